/*
 * The values are snapshots that stay as last read until update runs again; init must come before
 * update, or update throws for want of a context.
 */
package com.quarira.transkey;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen a keypad is laid out on: size, density and orientation.
 */
public class ScreenMetrics {
    public static final int STATE_PORTRAIT = 0;
    public static final int STATE_LANDSCAPE = 1;

    public int width;
    public int height;
    public float density;
    public int screenState;
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    /** Reads the current display. */
    public void update() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        density = metrics.density;
        // A square screen counts as portrait, since only a width strictly greater than the height
        // is landscape.
        screenState = width > height ? STATE_LANDSCAPE : STATE_PORTRAIT;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getDensity() {
        return density;
    }

    /** height over width */
    public float getRatio() {
        // Before update, width is 0 and the ratio is 0 instead of Infinity or NaN; a 1080 by 2340
        // display gives about 2.17.
        return width == 0 ? 0 : (float) height / width;
    }

    public boolean isPortrait() {
        return screenState == STATE_PORTRAIT;
    }
}
