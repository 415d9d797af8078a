/*
 * Lays a transparent full-screen window over each activity to see which input device a touch comes
 * from and, on request, to swallow touches from device id 0 or a virtual device. attach adds the
 * window in a pass-through state, and updateLayout switches it between pass-through and receiving
 * touches. The window's onTouchEvent records the device id, may block the event and otherwise
 * forwards it to the activity. One overlay is kept per Context in viewMap, while deviceId and
 * isNormalVirtualEnabled are shared, so the last attach and the last touch decide them.
 */
package com.telsarix.v3mobileplus.secureview;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class SecureView {

    /**
     * getDeviceId returns this until an overlay with applyDeviceId records a touch; attach and
     * detachAll restore it.
     */
    public static final int INVALID_DEVICE_ID = -999;
    private static final String TAG = SecureView.class.getSimpleName();

    private int deviceId = INVALID_DEVICE_ID;
    /**
     * Recomputed by each successful attach; while false, isFromVirtual never reports a virtual
     * device, so only device id 0 can be blocked.
     */
    private boolean isNormalVirtualEnabled = false;

    private V3MobilePlusCtl mV3MobilePlusCtl = null;
    /**
     * Weak keys let an activity be garbage-collected without detach, and the isViewAttached check
     * limits each Context to one overlay.
     */
    private final Map<Context, View> viewMap = new WeakHashMap<>();

    /**
     * Multi-window state is read once here, so an overlay keeps that value until it is detached
     * and attached again.
     */
    private View generateSecureView(final Context context, final boolean applyDeviceId, final boolean block) {
        final Activity activity = (Activity) context;
        final boolean isInMultiWindow = isInMultiWindowMode(activity);

        return new View(context) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event == null) {
                    return false;
                }
                if (applyDeviceId) {
                    setDeviceId(event.getDeviceId());
                }
                // A touch from device id 0 or a virtual source is recorded as 0, and with block
                // set it is consumed here and never reaches the activity.
                if (event.getDeviceId() == 0 || isFromVirtual(event)) {
                    if (applyDeviceId) {
                        setDeviceId(0);
                    }
                    if (block) {
                        return true;
                    }
                }
                // Outside multi-window the event is given its raw screen coordinates before it
                // goes to the activity; inside multi-window the overlay's own coordinates are
                // kept.
                if (!isInMultiWindow) {
                    event.setLocation(event.getRawX(), event.getRawY());
                }
                if (activity.getWindow() != null) {
                    activity.dispatchTouchEvent(event);
                    // Returning false after dispatch reports that the overlay itself did not
                    // consume the event.
                    return false;
                }
                return false;
            }
        };
    }

    /**
     * Only a virtual device without a touchscreen source counts, and only while
     * isNormalVirtualEnabled is true. A physical touchscreen, an event with no device or an API
     * level below 16 gives false. Example: with the flag set, a virtual keyboard-only device gives
     * true and a virtual touchscreen gives false.
     */
    private boolean isFromVirtual(MotionEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        final InputDevice device = event.getDevice();
        if (device == null) {
            return false;
        }
        if (!device.isVirtual() && supportsTouchScreen(event)) {
            return false;
        }
        if (device.isVirtual()) {
            if (!isNormalVirtualEnabled) {
                return false;
            }
            return !supportsTouchScreen(event);
        }
        return false;
    }

    private boolean supportsTouchScreen(MotionEvent event) {
        if (event.getDevice() == null) {
            return false;
        }
        return (event.getDevice().getSources() & InputDevice.SOURCE_TOUCHSCREEN)
                == InputDevice.SOURCE_TOUCHSCREEN;

    }

    private boolean isViewAttached(Context key) {
        return viewMap.containsKey(key);
    }

    private boolean isInMultiWindowMode(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    /**
     * True only when there is more than one display and at least one reports an owner package; a
     * single display, or a platform lacking getOwnerPackageName, gives false.
     */
    private boolean isVirtualDisplayUp(Context context) {
        boolean virtualDisplayExists = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager.getDisplays();
            if (displays.length == 1) {
                virtualDisplayExists = false;
            } else {
                Method getOwnerPackageName = null;
                try {
                    // Looked up by reflection; if it is missing, the failure is logged and the
                    // method returns false.
                    getOwnerPackageName = Display.class.getMethod("getOwnerPackageName");
                } catch (NoSuchMethodException e) {
                    Log.d(TAG, "NoSuchMethodException : " + e.getMessage());
                }

                if (getOwnerPackageName == null) {
                    return false;
                }

                for (Display display : displays) {
                    String packageName = null;
                    try {
                        packageName = (String) getOwnerPackageName.invoke(display);
                    } catch (IllegalAccessException e) {
                        Log.d(TAG, "IllegalAccessException : " + e.getMessage());
                    } catch (InvocationTargetException e) {
                        Log.d(TAG, "InvocationTargetException : " + e.getMessage());
                    }
                    if (packageName != null) {
                        virtualDisplayExists = true;
                        break;
                    }
                }
            }
        }
        return virtualDisplayExists;
    }

     /**
      * Goes through the enabled accessibility services of every feedback type and stops at the
      * first one canAddOnInteract accepts. Below API 21, or with no manager or list, it gives
      * false.
      */
     private boolean isAddOnEnabled(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        boolean ret = false;

        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager == null) return false;
        List<AccessibilityServiceInfo> monitoredAccessibilityList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        if (monitoredAccessibilityList == null) return false;
        for(AccessibilityServiceInfo serviceInfo : monitoredAccessibilityList) {
            if(canAddOnInteract(serviceInfo)){
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * From API 24 a service that can perform gestures qualifies; otherwise, including on API 21 to
     * 23, the service must request interactive windows.
     */
    private boolean canAddOnInteract(AccessibilityServiceInfo serviceInfo){
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
             return false;
         }else  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                 && (serviceInfo.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) == AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES){
             return true;
         }else{
             return ((serviceInfo.flags & AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS) == AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS);
         }
    }

    public SecureView() {}

    public int getDeviceId() {
        return deviceId;
    }

    private void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Compares class names from getAttachedList, so any attached instance of the same activity
     * class counts.
     */
    public boolean isAttached(Class<?> clazz) {
        return getAttachedList().contains(clazz.getName());
    }

    public Set<String> getAttachedList() {
        Set<String> names = new HashSet<>();
        for (Context context : viewMap.keySet()) {
            names.add(context.getClass().getName());
        }
        return names;
    }

    /**
     * applyDeviceId makes the overlay record touch device ids, block makes it consume touches from
     * id 0 or virtual sources, and hideFromSnapshot adds FLAG_SECURE.
     */
    public void attach(final Context context, final boolean applyDeviceId, final boolean block, boolean hideFromSnapshot) {

        // The stored device id resets on every call, even when this Context already has an overlay
        // and nothing else changes.
        setDeviceId(INVALID_DEVICE_ID);
        if (isViewAttached(context)) {
            return;
        }
        final View view = generateSecureView(context, applyDeviceId, block);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The window starts neither focusable nor touchable, so touches pass through to the
        // activity and onTouchEvent is not reached until updateLayout makes the window touchable.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        if (hideFromSnapshot) {
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_SECURE;
        }

        layoutParams.format = PixelFormat.TRANSLUCENT;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager == null) {
            Log.d(TAG, "[Attach] Failed to resolve window manager");
            return;
        }
        windowManager.addView(view, layoutParams);
        // The entry is added only after the window has been added, so a missing window manager
        // leaves nothing to detach.
        viewMap.put(context, view);

        boolean bIsVirtualDisplayUp = isVirtualDisplayUp(context);
        boolean bIsAddOnEnabled = isAddOnEnabled(context);
        Log.d(TAG, "bIsVirtualDisplayUp? :" + bIsVirtualDisplayUp + ", bIsAddOnEnabled? : " + bIsAddOnEnabled);
        // With no gesture-capable or window-reading accessibility service, virtual sources are
        // always checked; with such a service, they are checked only while an owned extra display
        // is up.
        isNormalVirtualEnabled = bIsAddOnEnabled ? bIsVirtualDisplayUp : true;
    }

    /**
     * With isOnTop true the window becomes touchable with FLAG_NOT_TOUCH_MODAL, so touches within
     * its full-screen bounds go through onTouchEvent. With false it goes back to the pass-through
     * flags used by attach. A Context without an overlay is ignored.
     */
    public void updateLayout(Context context, boolean isOnTop, boolean hideFromSnapshot) {
        View view = viewMap.get(context);
        if (view == null) {
            Log.d(TAG, "[Replace] View not initialized");
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            Log.d(TAG, "[Replace] Failed to resolve window manager");
            return;
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;

        if (hideFromSnapshot) {
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_SECURE;
        }
        if (isOnTop) {
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }
        windowManager.updateViewLayout(view, layoutParams);
    }

    public void detach(Context context) {
        if (!isViewAttached(context)) {
            return;
        }
        final View view = viewMap.get(context);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            Log.d(TAG, "[Detach] Failed to resolve window manager");
            return;
        }
        // The window is removed synchronously before its map entry is dropped.
        windowManager.removeViewImmediate(view);
        viewMap.remove(context);
    }

    /**
     * Every overlay is removed through the window manager of the given context, whichever Context
     * it was attached with. Entries whose view is already gone are cleared along with the rest.
     */
    public void detachAll(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            Log.d(TAG, "[DetachAll] Failed to resolve window manager");
            return;
        }
        setDeviceId(INVALID_DEVICE_ID);
        for (Context key : viewMap.keySet()) {
            View view = viewMap.get(key);
            if (view != null) {
                windowManager.removeViewImmediate(view);
                view.postInvalidate();
                view.destroyDrawingCache();
            }
        }
        viewMap.clear();
    }
}
