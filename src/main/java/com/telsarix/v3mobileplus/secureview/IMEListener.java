/*
 * Detects the soft keyboard opening or closing by measuring how much of an activity's window stays
 * visible after each layout pass, and reports the change through onKeyboardVisibilityChanged.
 * attachTo and detachFrom must be paired on the same activity because only the latest listener is
 * kept.
 */
package com.telsarix.v3mobileplus.secureview;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.ViewTreeObserver;

public abstract class IMEListener {

    /**
     * A height change of this many pixels or fewer is not treated as the keyboard opening or
     * closing.
     */
    private static final int KEYBOARD_MIN_PX = 150;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public abstract void onKeyboardVisibilityChanged(boolean keyboardVisible);

    public void attachTo(final Activity activity) {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            private final Rect displayFrame = new Rect();
            private int lastDecorViewHeight;
            {
                lastDecorViewHeight = activity.getWindow().getDecorView().getHeight();
            }

            @Override
            public void onGlobalLayout() {
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
                final int displayFrameHeight = displayFrame.height();

                // The decor view has no height before its first layout, so in that case the first
                // frame only sets the baseline.
                if (lastDecorViewHeight == 0) {
                    lastDecorViewHeight = displayFrameHeight;
                    return;
                }

                // Example: a baseline of 1920 and a visible height of 1100 give 1920 > 1250, so
                // the keyboard opened. Returning to 1920 gives 1250 < 1920, so it closed.
                if (lastDecorViewHeight > displayFrameHeight + KEYBOARD_MIN_PX) {
                    //opened
                    onKeyboardVisibilityChanged(true);
                } else if (lastDecorViewHeight + KEYBOARD_MIN_PX < displayFrameHeight) {
                    //closed
                    onKeyboardVisibilityChanged(false);
                }
                lastDecorViewHeight = displayFrameHeight;
            }
        };
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void detachFrom(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            activity.getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }
}
