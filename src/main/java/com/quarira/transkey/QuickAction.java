/*
 * Wraps one PopupWindow whose content is a vertical LinearLayout; items are stacked into that
 * layout, and the window is sized only at show time. Closing the window, for any cause, is relayed
 * to at most one listener, which can be set or replaced after construction.
 */
package com.quarira.transkey;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * The popover window holding the keypad view, shown at an anchor view.
 */
public class QuickAction {
    public interface OnDismissListener {
        void onDismiss();
    }

    private final PopupWindow window;
    private final LinearLayout rootView;
    private OnDismissListener dismissListener;

    public QuickAction(Context context) {
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        window = new PopupWindow(context);
        window.setContentView(rootView);
        // The inner listener reads dismissListener only when the window closes, so a listener set
        // after construction is still told.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    public View getRootView() {
        return rootView;
    }

    public void addActionItem(View item) {
        // A view can have only one parent, so it is detached first; adding a view that is already
        // here moves it to the end.
        if (item.getParent() != null) {
            ((ViewGroup) item.getParent()).removeView(item);
        }
        rootView.addView(item);
    }

    public void removeAllActionItem() {
        rootView.removeAllViews();
    }

    /** Animation styles 1 to 5, each a framework window animation. */
    public void setAnimStyle(int style) {
        int[] styles = {android.R.style.Animation_Dialog, android.R.style.Animation_Dialog, android.R.style.Animation_Toast,
                android.R.style.Animation_Translucent, android.R.style.Animation_InputMethod};
        // The style is clamped into 1 to 5: 0 or a negative value picks the first entry, 7 picks
        // the last, and styles 1 and 2 look the same.
        window.setAnimationStyle(styles[Math.max(0, Math.min(styles.length - 1, style - 1))]);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    /** Shows the popover at the anchor with the given gravity, width in pixels. */
    public void show(View anchor, int gravity, int width) {
        // A width of 0 or less means wrap content; the height always wraps.
        window.setWidth(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both offsets are zero, so placement comes from the gravity alone, within the anchor's
        // window.
        window.showAtLocation(anchor, gravity, 0, 0);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }
}
