/*
 * Mutable drawing state of one pattern cell, written by this package's animator listeners;
 * translations start at Float.MIN_VALUE, the smallest positive float.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.animation.ValueAnimator;

public class CellState {

    public float centerX;

    public float radius;

    public float scale = 1.0F;

    public int row;

    public int column;
    public ValueAnimator animator;

    public float translationX = Float.MIN_VALUE;

    public float translationY = Float.MIN_VALUE;


}
