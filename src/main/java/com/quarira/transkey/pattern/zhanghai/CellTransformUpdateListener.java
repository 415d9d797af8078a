/*
 * Update listener that interpolates a cell's scale, center X and radius together from start to end
 * values by the animated phase, then redraws the view.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.animation.ValueAnimator;

public class CellTransformUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final PatternView view;
    public final CellState cell;

    public final float startScale, endScale, startCenterX, endCenterX, startRadius, endRadius;

    public CellTransformUpdateListener(PatternView patternView, CellState cellState, float startScale, float endScale, float startCenterX, float endCenterX, float startRadius, float endRadius){

        view = patternView;
        cell = cellState;

        this.startScale = startScale;
        this.endScale = endScale;
        this.startCenterX = startCenterX;
        this.endCenterX = endCenterX;
        this.startRadius = startRadius;
        this.endRadius = endRadius;

    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {

        float phase = (float) valueAnimator.getAnimatedValue();

        cell.scale = (startScale * (1 - phase) + endScale * phase);
        cell.centerX = (startCenterX * (1 - phase) + endCenterX * phase);
        // The radius pair are factors of half the dot size; for dot size 20, factors 1 to 0.5 at
        // phase 0.5 give 10 × 0.75 = 7.5.
        cell.radius = (PatternView.getDotSize(view) / 2) * (startRadius * (1 - phase) + endRadius * phase);

        view.invalidate();

    }
}
