/*
 * Checks that PatchManager reports, through each listener's OnPatchState, whether a build newer
 * than the installed package's versionCode 2040 exists. PatchServer serves the build info and is
 * reached through the HTTP proxy properties set in setUp. Each reported state is queued so the
 * test can wait for it. The timeout and stop cases check that a slow or cancelled check reports
 * false once and nothing after.
 */
package com.telsarix.v3mobileplus.interfaces.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.telsarix.servers.PatchServer;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultWithTimeoutListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PatchManagerTest {
    private PatchServer server;
    private final BlockingQueue<Boolean> states = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = new PatchServer();
        // Routes plain-HTTP connections to PatchServer, so the build info comes from setBldInfo.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.telsarix.v3mobileplus";
        info.versionCode = 2040;
        // Server build numbers are compared with this versionCode of 2040.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private ArrayList<V3MobilePlusResultListener> listeners() {
        ArrayList<V3MobilePlusResultListener> list = new ArrayList<>();
        list.add(new V3MobilePlusResultListener() {
            @Override public void OnV3MobilePlusStarted() { }
            @Override public void OnV3MobilePlusStatus(int state, String value) { }
            @Override public void OnPatchState(boolean update) { states.add(update); }
        });
        return list;
    }

    /**
     * Returns the first state delivered within 10 seconds; unboxing would throw if none arrived.
     */
    private boolean check(String bldInfo) throws InterruptedException {
        server.setBldInfo(bldInfo);
        new PatchManager().checkPatch(RuntimeEnvironment.getApplication(), listeners());
        return states.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void updateExistsOnlyForNewerBuild() throws Exception {
        // The last part of BuildNumber is compared with 2040: 2041 gives true and 2040 gives
        // false. A number outside the [Build] section counts for nothing, even at 9999, and no
        // build info gives false.
        assertEquals(true, check("[Build]\nBuildNumber=2.5.16.2041\n"));
        assertEquals(false, check("; build info\n[Build]\nBuildNumber=2.5.16.2040\n"));
        assertEquals(false, check("[Other]\nBuildNumber=2.5.16.9999\n"));
        assertEquals(false, check(null));
    }

    @Test
    public void slowServerAndStopTellFalse() throws Exception {
        server.setBldInfo("[Build]\nBuildNumber=2.5.16.3000\n");
        // The 1500 ms reply delay exceeds the 300 ms timeout set below, so the timed check reports
        // false.
        server.setDelay(1500);
        ArrayList<V3MobilePlusResultWithTimeoutListener> timeoutListeners = new ArrayList<>();
        timeoutListeners.add(new V3MobilePlusResultWithTimeoutListener() {
            @Override public void OnV3MobilePlusStarted() { }
            @Override public void OnV3MobilePlusError(int errorCode) { }
            @Override public void OnPatchState(boolean update) { states.add(update); }
        });
        PatchManager manager = new PatchManager();
        manager.setTimeout(300);
        manager.checkPatchWithTimeout(RuntimeEnvironment.getApplication(), timeoutListeners);
        assertEquals(false, states.poll(10, TimeUnit.SECONDS));

        PatchManager stopped = new PatchManager();
        stopped.checkPatch(RuntimeEnvironment.getApplication(), listeners());
        // The short sleep lets the check get under way before stopPatch cancels it.
        Thread.sleep(100);
        stopped.stopPatch();
        // stopPatch has reported false by the time it returns; the 2500 ms wait outlasts the
        // server's 1500 ms delay, so any later report from the abandoned request would show up
        // here.
        assertEquals(false, states.poll(0, TimeUnit.SECONDS));
        assertNull("a stopped check tells nothing more", states.poll(2500, TimeUnit.MILLISECONDS));
    }
}
