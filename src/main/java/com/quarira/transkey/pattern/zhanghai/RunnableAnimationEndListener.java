/*
 * Runs the given action when the animation ends, which Android also reports after a cancel. Unlike
 * OptionalRunnableListener, the action must not be null.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class RunnableAnimationEndListener extends AnimatorListenerAdapter {

    public final PatternView view;
    public final Runnable endAction;

    public RunnableAnimationEndListener(PatternView patternView, Runnable runnable) {
        view = patternView;
        endAction = runnable;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        endAction.run();
    }
}
