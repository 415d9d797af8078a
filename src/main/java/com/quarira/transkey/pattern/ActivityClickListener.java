/*
 * Forwards every click on the view it is registered on to the pattern activity's handleClick,
 * whichever view was clicked.
 */
package com.quarira.transkey.pattern;

import android.view.View;

public class ActivityClickListener implements View.OnClickListener {
    public final TransKeyPatternActivity activity;

    public ActivityClickListener(TransKeyPatternActivity transKeyPatternActivity) {
        activity = transKeyPatternActivity;
    }

    @Override
    public void onClick(View view) {
        activity.handleClick();
    }
}
