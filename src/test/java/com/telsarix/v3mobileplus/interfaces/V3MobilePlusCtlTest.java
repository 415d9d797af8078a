/*
 * Robolectric tests of V3MobilePlusCtl and SecureViewController. AntiMalwareDevice installs the
 * app package and supplies an AppInterfaceService that records what it receives. Tests issue
 * RmCtlV3MobilePlus commands and check the listener events, the config and task arguments the
 * service got, binding and unbinding, timeouts, installer intents and secure overlay windows. The
 * Ctl and the controller come from getInstance(), so resetSdk() runs before each test to clear
 * what earlier tests left behind. The overlays are found by reading the window list of
 * WindowManagerGlobal through reflection.
 */
package com.telsarix.v3mobileplus.interfaces;

import static com.telsarix.v3mobileplus.interfaces.AntiMalwareDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.telsarix.v3mobileplus.secureview.SecureViewApplication;
import com.telsarix.v3mobileplus.secureview.SecureViewManager;
import com.telsarix.v3mobileplusapp.AppInterfaceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class V3MobilePlusCtlTest {
    /**
     * Listener events in the order they arrive, as "started" or "error <code>".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void freshSdk() throws Exception {
        AntiMalwareDevice.resetSdk();
    }

    /**
     * OnPatchState is ignored because no test checks it.
     */
    private V3MobilePlusCtl ctlWithListeners() {
        V3MobilePlusCtl ctl = V3MobilePlusCtl.getInstance(app());
        ctl.registerResultListener(new V3MobilePlusResultWithTimeoutListener() {
            @Override public void OnV3MobilePlusStarted() { events.add("started"); }
            @Override public void OnV3MobilePlusError(int errorCode) { events.add("error " + errorCode); }
            @Override public void OnPatchState(boolean update) { }
        });
        return ctl;
    }

    @Test
    public void startWithOptionsReachesTheAppAndStopUnbinds() {
        AppInterfaceService service = AntiMalwareDevice.installApp(2100);
        V3MobilePlusCtl ctl = ctlWithListeners();
        // The builder is given 0x403 as the root-check scope, but the service receives 3, which is
        // the value asserted below.
        OptionsElement options = new OptionsElement.Builder(app()).setRootCheckScope(0x403).setExcludeDeletedApps(true).build();
        assertEquals(0, ctl.setOptionsElements(options));
        ctl.setIntroType(V3MobilePlusCtl.INTRO_TYPE_NONE);

        assertEquals(V3MobilePlusCtl.ERR_SUCCESS, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START_WITH_ROOT, "LICENCE", 5));
        // Idling lets the service connection and the start request be delivered on the main looper
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("started"), events);
        assertEquals(3, service.rootCheckScope);
        assertEquals(V3MobilePlusCtl.INTRO_TYPE_NONE, service.config.getInt(V3MobilePlusCtl.INTRO_TYPE));
        OptionsElement sent = service.config.getParcelable(V3MobilePlusCtl.OPTION_ELEMENT);
        assertTrue(sent.isExcludeDeletedApps());
        assertEquals(1, service.getCallbacks().size());
        // The task holds a non-null first element, then the command, the caller's package, the
        // licence and a version string.
        Object[] task = service.tasks.get(0);
        assertNotNull(task[0]);
        assertEquals(V3MobilePlusCtl.RMCTLV3_CMD_START_WITH_ROOT, task[1]);
        assertEquals(app().getPackageName(), task[2]);
        assertEquals("LICENCE", task[3]);
        assertEquals("2.5.16.164", task[4]);
        // Starting also turns on the controller's host-exclude flag.
        assertTrue(SecureViewController.getInstance(app()).getTeamViewerHostExclude());
        assertTrue(ctl.isV3MobileRunning(app().getPackageName()));

        // STOP: the app refuses the licence ("-1|104"); the Ctl answers it and unbinds.
        assertEquals(AppInterfaceService.ERR_INVALID_LICENSE, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_STOP, "LICENCE"));
        assertTrue(service.activated);
        assertTrue(service.getCallbacks().isEmpty());
        assertFalse(ctl.isV3MobileRunning(app().getPackageName()));
        // The Ctl's own connection shows up among those unbound.
        assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(ctl.serviceConnection));
    }

    @Test
    public void keepAliveClosesOnTheRefusedLicence() {
        AppInterfaceService service = AntiMalwareDevice.installApp(2100);
        V3MobilePlusCtl ctl = ctlWithListeners();
        // Keep-alive returns 0 at once. The refusal arrives only after idling, and then the Ctl
        // stops and unbinds.
        assertEquals(0, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_KEEPALIVE, "LICENCE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(V3MobilePlusCtl.RMCTLV3_CMD_KEEPALIVE, service.tasks.get(0)[1]);
        assertFalse(ctl.isV3MobileRunning(app().getPackageName()));
        assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(ctl.serviceConnection));
    }

    @Test
    public void notInstalledAndTimeoutAreReported() {
        V3MobilePlusCtl ctl = ctlWithListeners();
        // The not-installed error is returned and reported to the listener at once, before any
        // idling.
        assertEquals(V3MobilePlusCtl.ERR_NOT_INSTALLED, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, "LICENCE", 3));
        assertEquals(List.of("error " + V3MobilePlusCtl.ERR_NOT_INSTALLED), events);
        // The app is still not installed, yet a null licence gives the licence error, so the
        // licence is checked before installation.
        assertEquals(V3MobilePlusCtl.ERR_INVALIED_LICENSEKEY, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, null, 3));

        // installed, but its service never connects: the timeout fires once
        events.clear();
        // The package is installed with no service, so binding never connects. The last argument
        // of 2 followed by 3 seconds of looper time makes the timeout fire exactly once.
        AntiMalwareDevice.install(AntiMalwareDevice.PACKAGE, 2100, null);
        assertEquals(0, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, "LICENCE", 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("error " + V3MobilePlusCtl.ERR_V3M_TIMEOUT), events);
    }

    @Test
    public void installCallsStartTheirIntents() throws Exception {
        V3MobilePlusCtl ctl = V3MobilePlusCtl.getInstance(app());
        assertFalse(ctl.isV3MobileInstalled());
        File apk = new File(app().getFilesDir(), "v3.apk");
        assertTrue(apk.createNewFile());
        // The local installer starts an intent with the package-archive type and the file's path
        // as data. A null path gives -1.
        assertEquals(0, ctl.startLocalProductInstaller(apk.getPath()));
        Intent local = shadowOf(app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", local.getType());
        assertEquals(apk.getPath(), local.getData().getPath());
        assertEquals(-1, ctl.startLocalProductInstaller(null));

        assertEquals(0, ctl.startProductMarketInstaller());
        assertEquals("market://details?id=com.telsarix.v3mobileplus", shadowOf(app()).getNextStartedActivity().getDataString());
        assertEquals(0, ctl.startProductInstallURL("https://example.org/v3"));
        assertEquals("https://example.org/v3", shadowOf(app()).getNextStartedActivity().getDataString());
        // Each store method gives 0 and starts a market details intent limited to that store's
        // package. Two of the methods name the same package.
        assertStore("com.priralio.appstore", ctl.installPriraLio());
        assertStore("com.skt.skaf.A000Z00040", ctl.installTStore());
        assertStore("com.kt.olleh.storefront", ctl.installOlleh());
        assertStore("com.skt.skaf.A000Z00040", ctl.installOneStore());
    }

    private static void assertStore(String store, int result) {
        assertEquals(0, result);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(store, intent.getPackage());
        assertEquals("market://details?id=com.telsarix.v3mobileplus", intent.getDataString());
    }

    /**
     * Overlay windows are added through WindowManager, so they appear in the private mViews list
     * of WindowManagerGlobal. They are picked out by the name prefix of SecureView's nested
     * classes.
     */
    private static List<View> secureOverlays() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> overlays = new ArrayList<>();
        for (Object view : (List<?>) views.get(instance)) {
            if (view.getClass().getName().startsWith("com.telsarix.v3mobileplus.secureview.SecureView$")) {
                overlays.add((View) view);
            }
        }
        return overlays;
    }

    private static View secureOverlay() throws Exception {
        List<View> overlays = secureOverlays();
        return overlays.isEmpty() ? null : overlays.get(0);
    }

    @Test
    public void secureViewProtectsStartedActivitiesAndBlocksDeviceZeroTouches() throws Exception {
        SecureViewController controller = SecureViewController.getInstance(app());
        // 112 is returned while the app is not installed, and 0 once it is.
        assertEquals(112, controller.setSecureViewOnly());

        AntiMalwareDevice.installApp(2100);
        assertEquals(0, controller.setSecureViewOnly());
        assertEquals(SecureViewController.SECUREVIEW_VIEW_ONLY, controller.getSecureViewOption());
        // The manager is set on the application before the activity is built, and the overlay then
        // appears for that activity.
        SecureViewManager.getInstance().set(app());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();

        View overlay = secureOverlay();
        assertNotNull("overlay attached to the started activity", overlay);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        long now = SystemClock.uptimeMillis();
        // An event from MotionEvent.obtain has device id 0. The overlay consumes it, and the
        // controller then reports device id 0.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertEquals(0, touch.getDeviceId());
        assertTrue("a device-id-0 touch is consumed", overlay.onTouchEvent(touch));
        assertEquals(0, controller.getDeviceId());

        // a second screen of the same Activity class gets its own overlay, and keeps it when the first stops
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(2, secureOverlays().size());
        // Once the first activity stops, only one overlay is left, and its context is the second
        // activity.
        first.pause().stop();
        assertEquals(List.of(second.get()), secureOverlays().stream().map(View::getContext).collect(Collectors.toList()));

        // Removing the secure view returns 0, sets the option back to unused and leaves no
        // overlays.
        assertEquals(0, controller.removeSecureView());
        assertEquals(SecureViewController.SECUREVIEW_UNUSED, controller.getSecureViewOption());
        assertEquals(null, secureOverlay());
    }

    @Test
    public void theApplicationTheFrameworkCreatedIsTheSecureViewInstance() {
        // The application is built directly, and onCreate() is what sets the static instance that
        // getInstance() returns.
        SecureViewApplication application = new SecureViewApplication();
        application.onCreate();
        assertSame(application, SecureViewApplication.getInstance());
    }
}
