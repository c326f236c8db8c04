package com.bralazo.randomizer.ui;

import android.app.Activity;
import android.view.View;

/**
 * Long-press the lockup to toggle btn mode and recreate.
 */
public final class YpModeToggle implements View.OnLongClickListener {

    private final Activity act;

    public YpModeToggle(Activity act) {
        this.act = act;
    }

    @Override
    public boolean onLongClick(View v) {
        YpUi.toggleBtn(act);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
