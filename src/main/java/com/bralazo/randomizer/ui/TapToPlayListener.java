package com.bralazo.randomizer.ui;

import android.view.View;

/**
 * Tap to play — hands the click to WelcomeActivity.tapToPlay().
 */
public final class TapToPlayListener implements View.OnClickListener {

    private final WelcomeActivity activity;

    public TapToPlayListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored, so any view given this listener starts play.
        activity.tapToPlay();
    }
}
