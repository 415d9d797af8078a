/*
 * Restores the activity's pattern screen to its idle state: clears the pattern, restores the
 * default message text and color, and hides the status view. It touches views, so it must run on
 * the UI thread.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.view.View;

public class ResetPatternTask implements Runnable {
    public final BasePatternActivity activity;

    public ResetPatternTask(BasePatternActivity basePatternActivity) {
        activity = basePatternActivity;
    }

    @Override
    public void run() {
        activity.patternView.clearPattern();
        activity.messageText.setText(activity.defaultMessage);
        activity.messageText.setTextColor(activity.defaultMessageColor);
        activity.statusView.setVisibility(View.INVISIBLE);
    }
}
