/*
 * Holds the activity it was built with and forwards each click to it, so sound state stays in the
 * activity.
 */
package com.bralazo.randomizer.ui;

import android.view.View;

/** Sound icon — toggles sound on/off. */
public final class SoundToggleListener implements View.OnClickListener {

    private final WelcomeActivity activity;

    public SoundToggleListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored.
        activity.toggleSound();
    }
}
