/*
 * Walks the view tree depth-first, clearing each node's background and image before its children
 * are visited and then detached.
 */
package com.quarira.transkey;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Frees a keypad view tree: drops its drawables and children.
 */
public class RecycleUtils {
    public static void recursiveRecycle(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            // The callback is cleared before the drawable is dropped, so the drawable no longer
            // holds the view through it.
            background.setCallback(null);
            view.setBackground(null);
        }
        if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            if (image instanceof BitmapDrawable) {
                image.setCallback(null);
            }
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recursiveRecycle(group.getChildAt(i));
            }
            // AdapterView does not support removeAllViews, so its children lose their drawables
            // but stay attached.
            if (!(view instanceof android.widget.AdapterView)) {
                group.removeAllViews();
            }
        }
    }
}
