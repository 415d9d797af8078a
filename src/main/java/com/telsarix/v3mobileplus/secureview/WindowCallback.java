package com.telsarix.v3mobileplus.secureview;

import android.app.Activity;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Wraps an Activity window's existing Window.Callback, forwards every event to it, and tracks two
 * flags: window focus and keyboard visibility. Subclasses receive the combination of the two
 * through onFocusStateChanged. installCallback saves the old callback, installs this wrapper and
 * attaches an IMEListener. restoreOriginCallback detaches the listener and puts the old callback
 * back, so the two are used as a pair on the same Activity. Focus changes arrive through
 * onWindowFocusChanged and keyboard changes through the listener; each updates its own flag and
 * then checks the other flag to decide whether to report.
 */
public abstract class WindowCallback implements Window.Callback {
    private static final String TAG = WindowCallback.class.getSimpleName();

    /**
     * Every forwarding method calls this field without a null check, so the wrapper must only
     * receive events after installCallback has stored a non-null value.
     */
    private Window.Callback originCallback;
    // is input method opened?
    private boolean hasIME;
    // Is window in focus?
    private boolean hasFocus;
    // Input method listener
    private IMEListener mIMEListener;

    /**
     * Get the info whether have input method
     * 
     * @return true means IM is opened, false means IM is closed
     */
    public static boolean getHasIME(WindowCallback cb) {
        return cb.hasIME;
    }

    /**
     * Set the IME state(opened/closed) The method will invoke while IM state
     * changed
     * 
     * @param hasIME
     *            for new IM state
     * @return new IM state
     */
    public static boolean setHasIME(WindowCallback cb, boolean hasIME) {
        // Only the field changes here and no onFocusStateChanged report is made; the caller
        // reports if needed, as the IME listener does.
        cb.hasIME = hasIME;
        return hasIME;
    }

    /**
     * Get window focus state(has/have-not focus)
     * 
     * @return true means window in focus, false means window not-in focus.
     */
    public static boolean getHasFocus(WindowCallback cb) {
        return cb.hasFocus;
    }

    private void setIMEListener(final Activity act) {
        // set IM state listener/callback
        mIMEListener = new IMEListener() {

            @Override
            public void onKeyboardVisibilityChanged(boolean visible) {
                setHasIME(WindowCallback.this, visible);

                // Keyboard changes are reported only while the window has focus. For example, the
                // keyboard opening on a focused window reports false, and closing it again reports
                // true.
                if (!getHasFocus(WindowCallback.this)) {
                    return;
                }

                onFocusStateChanged(!getHasIME(WindowCallback.this));
            }
        };

        // start listening for IME changes on the activity
        mIMEListener.attachTo(act);
    }

    /**
     * Wrap the original window callback and forward every event to it.
     * 
     * @return -1 if the window has no callback, 0 otherwise
     */
    public int installCallback(Activity act) {
        // keep the origin callback to forward every event to it
        originCallback = act.getWindow().getCallback();

        // On -1 the window keeps its callback unchanged and no IME listener is attached.
        if (originCallback == null) {
            return -1;
        }

        // set new callback
        act.getWindow().setCallback(this);

        // set IM listener
        setIMEListener(act);

        return 0;
    }

    /**
     * Restore the original window callback.
     * 
     * @return -1 if no original callback was saved, 0 otherwise
     */
    public int restoreOriginCallback(Activity act) {
        // stop listening for IME changes
        if (mIMEListener != null) {
            // The listener is detached before the null check, so it is released even when no
            // callback was saved.
            mIMEListener.detachFrom(act);
        }

        if (originCallback == null) {
            return -1;
        }

        // restore origin callback
        act.getWindow().setCallback(originCallback);

        return 0;
    }

    /**
     * Fired when the window focus changes while no IME is open, and when the
     * IME opens or closes while the window has focus.
     * 
     * @param focus
     *            true if the window has focus and no IME is open
     */
    public abstract void onFocusStateChanged(boolean focus);

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // dispatchGenericMotionEvent exists from API 12 (HONEYCOMB_MR1); on older releases the
        // event is reported as unhandled instead of calling a method the platform lacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return originCallback.dispatchGenericMotionEvent(event);
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return originCallback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Each version guard follows the API level in which that Window.Callback method appeared;
        // below that level the wrapper returns false or null, or does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return originCallback.dispatchKeyShortcutEvent(event);
        }

        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return originCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch events pass through unchanged; the wrapper only observes focus and keyboard state.
        return originCallback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return originCallback.dispatchTrackballEvent(event);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            originCallback.onActionModeFinished(mode);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            originCallback.onActionModeStarted(mode);
        }
    }

    @Override
    public void onAttachedToWindow() {
        originCallback.onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
        originCallback.onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return originCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return originCallback.onCreatePanelView(featureId);
    }

    @Override
    public void onDetachedFromWindow() {
        originCallback.onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return originCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return originCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        originCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        return originCallback.onPreparePanel(featureId, v, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return originCallback.onSearchRequested();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        originCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The original callback sees the focus change before this wrapper records or reports it.
        originCallback.onWindowFocusChanged(hasFocus);

        // save window focus state
        this.hasFocus = hasFocus;

        // While the keyboard is open, a focus change is stored but not reported. Trace: focus is
        // lost with the keyboard open, so false is stored and the method returns. The keyboard
        // then closes, the listener sees hasFocus false and returns too, so no report is ever made
        // for that loss.
        if (hasIME) {
            return;
        }

        onFocusStateChanged(hasFocus);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return originCallback.onWindowStartingActionMode(callback);
        }

        return null;
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        // This SearchEvent overload and the typed onWindowStartingActionMode below exist only from
        // API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return originCallback.onSearchRequested(searchEvent);
        }

        return false;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return originCallback.onWindowStartingActionMode(callback, type);
        }

        return null;
    }
}
