/*
 * Animator update listener that moves one cell's translation linearly from its start to its end
 * point as the animation runs, then invalidates the view so it redraws.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.animation.ValueAnimator;

public class CellPositionUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final PatternView view;
    public final CellState cell;

    public final float startX, endX, startY, endY;

    public CellPositionUpdateListener(PatternView patternView, CellState cellState, float startX, float endX, float startY, float endY){

        view = patternView;
        cell = cellState;

        this.startX = startX;
        this.endX = endX;
        this.startY = startY;
        this.endY = endY;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {

        float phase = (float) valueAnimator.getAnimatedValue();
        // Each axis blends start and end by the animated phase; for phase 0.25, startX 0 and endX
        // 100 give 25.
        cell.translationX = startX * (1 - phase) + endX * phase;
        cell.translationY = startY * (1 - phase) + endY * phase;
        view.invalidate();

    }

}
