/*
 * Update listener that copies each animated value straight into a cell's radius and asks the view
 * to redraw.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.animation.ValueAnimator;

public class CellScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final PatternView view;
    public final CellState cell;

    public CellScaleUpdateListener(PatternView patternView, CellState c) {
        view= patternView;
        cell = c;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Float values, or this cast fails.
        cell.radius = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        view.invalidate();
    }
}
