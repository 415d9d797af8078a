/*
 * Animation listener that runs an optional action when the animation ends.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class OptionalRunnableListener extends AnimatorListenerAdapter {
    public final PatternView view;
    public final Runnable endAction;

    public OptionalRunnableListener(PatternView patternView, Runnable runnable){
        view = patternView;
        endAction = runnable;
    }

    @Override
    public void onAnimationEnd(Animator animation){
        // A null action is allowed and simply skipped, so callers may pass null when nothing
        // should follow.
        if(endAction != null){
            endAction.run();
        }
    }
}
