/*
 * An Application subclass that puts a SecureView overlay on each started activity not excluded by
 * setExceptionClasses, and removes it when the activity stops. One ActivityLifecycleCallbacks
 * object does the work. onActivityStarted attaches the overlay and installs a WindowCallback whose
 * focus changes make the overlay touchable while the window has focus, and onActivityDestroyed
 * restores the original callback. The detection, blockTouch and flagSecure fields are read when
 * these events happen, so changes made by enableProtection apply from then on. onCreate registers
 * the callbacks with default flags, and releaseProtection or onTerminate removes overlays and
 * callbacks.
 */
package com.telsarix.v3mobileplus.secureview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * 라이브러리를 이용하기 위해서는 어플리케이션을 상속한 클래스를 생성해야 함
 * 런타임에서 {@link #getInstance()}를 호출하여 인스턴스를 얻어올 수 있음
 * 혹은 매니페스트 파일에 상속한 어플리케이션 클래스(ex: CustomApplication)를 등록하면
 * 어플리케이션 객체 내부에서 프로세스가 시작할때 라이브러리를 생성하도록 처리함
 */

public class SecureViewApplication extends Application {

    /**
     * 어플리케이션의 전체 액티비티 생명주기를 관장하는 콜백
     */
    private final ActivityLifecycleCallbacks callbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, @Nullable Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(final Activity activity) {

            // Creates the shared SecureView on first use if no earlier path has set one.
            if (secureView == null) {
                assignSecureView(new SecureView());
            }

            if (!shouldProtectActivity(activity)) {
                return;
            }
            // detection becomes applyDeviceId, blockTouch becomes block and flagSecure becomes
            // hideFromSnapshot; attach ignores an activity that already has an overlay.
            secureView.attach(activity, detection, blockTouch, flagSecure);

            // A restarted activity keeps its first WindowCallback, so only the overlay is attached
            // again.
            if (callbackMap.containsKey(activity)) {
                // 이미 콜백이 등록된 Activity
                return;
            }
            // The overlay starts pass-through, so if the window already has a focused view it is
            // made touchable now instead of waiting for a focus change.
            if (activity.getWindow().getCurrentFocus() != null) {
                secureView.updateLayout(activity, true, flagSecure);
            }
            WindowCallback callback = new WindowCallback() {
                @Override
                public void onFocusStateChanged(boolean hasFocused) {
                    secureView.updateLayout(activity, hasFocused, flagSecure);
                }
            };

            int result = callback.installCallback(activity);
            // The activity is stored even when installation fails, so later starts do not retry
            // and onActivityDestroyed still calls restoreOriginCallback for it.
            callbackMap.put(activity, callback);
            if (result != 0) {
                Log.d(TAG, "Cannot subscribe window focus change : callback not exists");
                return;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (secureView == null) {
                return;
            }
            // The check is by class name, so another attached instance of the same class also
            // leads here; detach does nothing for an activity without its own overlay.
            if (secureView.isAttached(activity.getClass())) {
                secureView.detach(activity);
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

            WindowCallback callback = callbackMap.get(activity);
            if (callback == null) {
                return;
            }
            int result = callback.restoreOriginCallback(activity);
            // The entry is removed whatever the result, so destroyed activities are not kept in
            // the map.
            callbackMap.remove(activity);
            if (result != 0) {
                Log.d(TAG, "Cannot cancel window focus change : callback not exists");
            }
        }
    };
    private boolean detection = true;
    private boolean blockTouch = true;
    private boolean flagSecure = true;

    private SecureView secureView;
    private Map<Activity, WindowCallback> callbackMap = new HashMap<>();
    private List<Class> exceptionList;

    private static final String TAG = SecureViewApplication.class.getSimpleName();
    /**
     * Set in onCreate when this class is the application; getInstance creates a plain instance
     * only if none has been set.
     */
    private static volatile SecureViewApplication instance;

    /**
     * 어플리케이션 객체를 반환한다.<br>
     * Android SDK 버전 4.1미만에서는 라이브러리가 사용되지 않도록 처리한다.
     */
    public static SecureViewApplication getInstance() {
        // Returns null below API 16, so callers must check the result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.d(TAG, "API version too low, requires at least 16");
            return null;
        }
        if (instance == null) {
            synchronized (SecureViewApplication.class) {
                if (instance == null) {
                    instance = new SecureViewApplication();
                }
            }
        }
        return instance;
    }

    private boolean shouldProtectActivity(Activity activity) {
        return checkCondition(activity);
    }


    /**
     * An activity without a window is never protected, and with no exception list every other
     * activity is.
     */
    private boolean checkCondition(Activity activity) {
        if (activity.getWindow() == null) {
            return false;
        }
        if (exceptionList != null && exceptionList.size() > 0) {
            return checkClass(activity.getClass());
        }
        return true;
    }

    /**
     * Recursive: an activity is excluded when its class or any superclass equals an entry.
     * Example: with [BaseLogin.class] and LoginActivity extends BaseLogin, the call for
     * LoginActivity recurses into BaseLogin, matches and returns false, so no overlay is attached.
     */
    private boolean checkClass(Class activityClass) {
        for (Class clazz : exceptionList) {
            if (activityClass.equals(clazz)) {
                return false;
            }
            if (activityClass.getSuperclass() != null) {
                if (!checkClass(activityClass.getSuperclass())) {
                    return false;
                }
            }
        }
        return true;
    }

    private void assignSecureView(SecureView secureView) {
        this.secureView = secureView;
    }

    private void detachSecureView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.d(TAG, "API version too low, requires at least 16");
            return;
        }
        if (this.secureView != null) {
            this.secureView.detachAll(SecureViewApplication.this);
        }
        unregisterActivityLifecycleCallbacks(callbacks);
        this.clearCallbacks();
    }

    /**
     * Original callbacks are restored only for activities whose decor view is still shown; all
     * others are simply dropped when the map is cleared.
     */
    private void clearCallbacks() {
        if (callbackMap == null) return;

        Iterator<Map.Entry<Activity, WindowCallback>> it = callbackMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Activity, WindowCallback> e = it.next();
            Activity activity = e.getKey();
            if (activity == null) continue;
            if (activity.getWindow() == null) continue;
            if (!activity.getWindow().getDecorView().isShown()) continue;
            e.getValue().restoreOriginCallback(activity);
        }
        callbackMap.clear();
    }

    /**
     * Registers the callbacks at process start with the default flags, which are all true;
     * unregistering first keeps a single registration.
     */
    private void setSecureView() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.d(TAG, "API version too low, requires at least 16");
            return;
        }
        if (secureView == null) {
            secureView = new SecureView();
        }

        try {
            unregisterActivityLifecycleCallbacks(callbacks);
            registerActivityLifecycleCallbacks(callbacks);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * 전체보안을 비활성화 한다<br>
     * 전달 된 {@link Context} 인스턴스는 어플리케이션 컨텍스트여야 한다
     *
     * @param context Context
     *
     */
    public void releaseProtection(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.d(TAG, "API version too low, requires at least 16");
            return;
        }

        // Callbacks are unregistered on the context's application, so the context passed in must
        // belong to the application that registered them.
        Application application = (Application) context.getApplicationContext();

        if (secureView == null) {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(callbacks);
            }
            return;
        }

        this.secureView.detachAll(context);

        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }

        this.clearCallbacks();
    }

    /**
     * 가상입력 차단 예외 페이지를 추가한다 <br>
     * focus가 예외 페이지인 동안은 전체보안이 비활성화 된다 <br>
     * 예외 페이지로 제외하려는 페이지를 나타내는 {@link Class} 객체를 입력한다 <br>
     * 해당 화면에서 입력할 때 가상입력이 차단되는 것을 방지 하고자 할 때 사용한다
     *
     *
     * @param clazz Class
     */
    public void setExceptionClasses(Class... clazz) {
        // Replaces any earlier list; the list is read at each activity start, so only activities
        // started after this call are affected.
        exceptionList = Arrays.asList(clazz);
    }

    /**
     * set += attach()
     *
     * @param context Context
     * @param enableDetection boolean
     * @param blockAllTouch boolean
     * @param bEnableFlagSecure boolean
     */
    public synchronized void enableProtection(Context context, boolean enableDetection, boolean blockAllTouch, boolean bEnableFlagSecure) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.d(TAG, "API version too low, requires at least 16");
            return;
        };

        // attach uses these on later activity starts, and flagSecure is read again on each focus
        // change; overlays already attached keep their detection and blocking settings.
        detection = enableDetection;
        blockTouch = blockAllTouch;
        flagSecure = bEnableFlagSecure;

        Application application = (Application) context.getApplicationContext();

        if (secureView == null) {
            secureView = new SecureView();
        }

        if (application != null) {
            try {
                // Unregistering and then registering leaves one registration however often this is
                // called.
                application.unregisterActivityLifecycleCallbacks(callbacks);
                application.registerActivityLifecycleCallbacks(callbacks);
            } catch (RuntimeException e) {
                Log.d(TAG, "Exception while setting secureview : " + e.getMessage());
            }

        }
    }

    /**
     * 현재 포커싱 된 디바이스 아이디를 확인할 수 있는 메서드이다.
     */
    public int getDeviceId() {
        // Reports INVALID_DEVICE_ID until a SecureView exists.
        if (secureView == null) {
            return SecureView.INVALID_DEVICE_ID;
        }
        return secureView.getDeviceId();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes the system-created application the instance that getInstance returns.
        instance = this;
        setSecureView();
    }

    @Override
    public void onTerminate() {
        detachSecureView();
        super.onTerminate();
    }
}
