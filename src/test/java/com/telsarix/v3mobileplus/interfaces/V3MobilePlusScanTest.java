/*
 * Drives V3MobilePlusCtl against a simulated anti-malware app under Robolectric, and checks that
 * root-check, threat-app, malware and status results travel back to the registered listeners. Each
 * test starts the Ctl with a licence. It then calls methods on the AppInterfaceService returned by
 * AntiMalwareDevice.installApp to produce results, while TdsServer answers the HTTP requests made
 * for attestation verdicts. Root-check and threat-app callbacks share one queue that next() reads
 * in arrival order, so each test must take every result it causes before asserting on the
 * following one. The last test blocks the service binding, so the Ctl has to reach the app through
 * its content provider.
 */
package com.telsarix.v3mobileplus.interfaces;

import static com.telsarix.v3mobileplus.interfaces.AntiMalwareDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telsarix.servers.TdsServer;
import com.telsarix.v3mobileplus.contentprovider.ContentProviderManager;
import com.telsarix.v3mobileplusapp.AppInterfaceProvider;
import com.telsarix.v3mobileplusapp.AppInterfaceService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class V3MobilePlusScanTest {
    /**
     * Shared by the root-check listener, which adds four-element arrays (integrity, checker,
     * description, error code), and by any threat-app listener a test registers, which adds
     * one-element arrays holding the result JSON.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private TdsServer tds;
    private AppInterfaceService app;
    private V3MobilePlusCtl ctl;

    @Before
    public void setUp() throws Exception {
        // Called before the app is installed and the Ctl instance is taken, so every test begins
        // from the state resetSdk leaves.
        AntiMalwareDevice.resetSdk();
        tds = new TdsServer();
        // The standard http.proxyHost and http.proxyPort properties route plain-HTTP URL
        // connections through the local TdsServer, so verdict requests are answered by
        // tds.setVerdict; tearDown clears them again.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(tds.getPort()));
        // Installs the app at version 2100 and keeps its AppInterfaceService, through which tests
        // set attestation, file-system root and known threats, and trigger checks directly.
        app = AntiMalwareDevice.installApp(2100);
        ctl = V3MobilePlusCtl.getInstance(app());
        // The four callback arguments are stored in order, so next()[0] is integrity, [1] the
        // checker, [2] the description JSON and [3] the error code.
        ctl.registerRootCheckResultListener((integrity, checker, description, errorCode) ->
                results.add(new Object[]{integrity, checker, description, errorCode}));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        tds.stop();
    }

    private void start(OptionsElement options) {
        // Null keeps whatever options the Ctl already holds.
        if (options != null) {
            ctl.setOptionsElements(options);
        }
        ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, "LICENCE");
        // Runs the work the start command posted to the main thread, so it has finished before the
        // test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object[] next() throws InterruptedException {
        // Results may arrive from another thread; ten seconds bounds the wait, and a missing
        // result fails with a message instead of a null index.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no result reached the listeners", result != null);
        return result;
    }

    @Test
    public void rootCheckIntegrityComesFromTds() throws Exception {
        start(null);
        // Asked through the Ctl, the app refuses (no licence accepted): the code reaches the listeners.
        assertEquals(V3MobilePlusCtl.ERR_SUCCESS, ctl.startRootcheck(3));
        // ERR_SUCCESS from startRootcheck does not mean the check passed: the refusal arrives
        // separately as the callback's error code.
        assertEquals(AppInterfaceService.ERR_INVALID_LICENSE, next()[3]);

        // With attestation id 7001, the TdsServer verdict for that id decides integrity: "0" gives
        // integrity 0 with checker 3 and detectedType 0.
        app.setAttestation("7001");
        tds.setVerdict("7001", "0");
        app.performRootCheck(app().getPackageName(), 3);
        Object[] pass = next();
        assertEquals(0, pass[0]);
        assertEquals(3, pass[1]);
        assertEquals(0, new JSONObject((String) pass[2]).getInt("detectedType"));

        // Changing the verdict for the same id to -2004 turns integrity to 1 on the next check,
        // with nothing else on the device changed.
        tds.setVerdict("7001", "-2004");
        app.performRootCheck(app().getPackageName(), 3);
        assertEquals(1, next()[0]);
    }

    @Test
    public void rootCheckWithoutAttestationChecksTheAppCertificateLocally() throws Exception {
        start(null);
        // No verdict is set on tds in this test; with attestation "-1", the result depends on how
        // the package is installed on the device, and setUp's install gives integrity 0.
        app.setAttestation("-1");
        app.performRootCheck(app().getPackageName(), 3);
        assertEquals(0, next()[0]);
        // Reinstalling the same package at the same version 2100, with the certificate argument
        // "3082", makes the next check report integrity 1.
        AntiMalwareDevice.install(AntiMalwareDevice.PACKAGE, 2100, "3082");
        app.performRootCheck(app().getPackageName(), 3);
        assertEquals(1, next()[0]);
    }

    @Test
    public void teamViewerHostIsRemovedWhenTheOptionAsks() throws Exception {
        // Three root signs are planted before start: two extra packages and an empty su file under
        // the directory later passed to setFileSystemRoot.
        AntiMalwareDevice.install("com.topjohnwu.magisk", 1, null);
        AntiMalwareDevice.install("com.teamviewer.host.market", 1, null);
        File root = new File(app().getFilesDir(), "rooted");
        // Both calls must return true, since a failed mkdirs or an already existing file would
        // leave the fixture incomplete.
        assertTrue(new File(root, "system/xbin").mkdirs() && new File(root, "system/xbin/su").createNewFile());
        app.setFileSystemRoot(root);
        start(null);

        // 0x403 is 0x400 plus checker 3; the callback reports checker 3, and the 0x400 bit makes
        // the next performRootCheck leave the second package out of the description.
        ctl.startRootcheck(0x403);
        assertEquals(3, next()[1]);
        app.performRootCheck(app().getPackageName(), 3);
        JSONObject found = new JSONObject((String) next()[2]);
        // Findings are joined with ';', with the su path before the package names.
        assertEquals("/system/xbin/su;com.topjohnwu.magisk", found.getString("description"));

        // Starting again with plain 3 drops that choice, so the same device now lists all three
        // findings with detectedType 1.
        ctl.startRootcheck(3);
        next();
        app.performRootCheck(app().getPackageName(), 3);
        found = new JSONObject((String) next()[2]);
        assertEquals(1, found.getInt("detectedType"));
        assertEquals("/system/xbin/su;com.topjohnwu.magisk;com.teamviewer.host.market", found.getString("description"));
    }

    @Test
    public void threatAppScanDropsUninstalledAppsAndNeedsTheEntitlement() throws Exception {
        // Options go in through start(), before the start command, so this Ctl runs with
        // excludeDeletedApps on.
        start(new OptionsElement.Builder(app()).setExcludeDeletedApps(true).build());
        assertTrue(ctl.registerThreatAppListener(result -> results.add(new Object[]{result})));
        // Through the Ctl, the threat-app scan and its permission request are both refused with
        // ERR_V3M_NOT_IN_PROFILE, while the root-checker permission moves from ERR_V3M_PERMISSION
        // to 0 once requested.
        assertEquals(V3MobilePlusCtl.ERR_V3M_NOT_IN_PROFILE, ctl.startThreatAppScan(0));
        assertEquals(V3MobilePlusCtl.ERR_V3M_NOT_IN_PROFILE, ctl.requestThreatAppScanPermission());
        assertEquals(V3MobilePlusCtl.ERR_V3M_PERMISSION, ctl.checkRootCheckerPermission());
        assertEquals(0, ctl.requestRootCheckerPermission());
        assertEquals(0, ctl.checkRootCheckerPermission());

        // One known threat is installed and one is not; the second argument of
        // performThreatAppScan decides whether the uninstalled one is reported: true yields 1
        // entry, false yields 2.
        AntiMalwareDevice.install("bad.installed", 1, null);
        app.addKnownThreatApp("bad.installed");
        app.addKnownThreatApp("bad.removed");
        app.performThreatAppScan(app().getPackageName(), true);
        // Entries sit under mobileDeviceThreatInfo[0].data, each with a packageName.
        JSONArray data = new JSONObject((String) next()[0]).getJSONArray("mobileDeviceThreatInfo").getJSONObject(0).getJSONArray("data");
        assertEquals(1, data.length());
        assertEquals("bad.installed", data.getJSONObject(0).getString("packageName"));

        app.performThreatAppScan(app().getPackageName(), false);
        data = new JSONObject((String) next()[0]).getJSONArray("mobileDeviceThreatInfo").getJSONObject(0).getJSONArray("data");
        assertEquals(2, data.length());
    }

    @Test
    public void malwareListAndRemoteAccessStatusReachTheApp() throws Exception {
        // A separate queue, since this listener receives a list of DetectedMalwareInfo rather than
        // root-check arguments.
        BlockingQueue<List<DetectedMalwareInfo>> malware = new LinkedBlockingQueue<>();
        ctl.registerMalwareDetectListener(malware::add);
        start(null);
        // Secure view is set to view-only first, so a later SECUREVIEW_UNUSED can only come from
        // the status report.
        SecureViewController.getInstance(app()).setSecureViewOnly();

        app.reportMalware(List.of(new DetectedMalwareInfo("evil.app", "Trojan/Test")));
        // If nothing arrives within five seconds, the null poll result fails here with an
        // exception rather than an assertion.
        assertEquals("Trojan/Test", malware.poll(5, TimeUnit.SECONDS).get(0).malwareName);

        // The status change is applied on the main looper, hence the idle before reading the
        // option.
        app.reportStatus(1, "{\"RA\":\"N\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SecureViewController.SECUREVIEW_UNUSED, SecureViewController.getInstance(app()).getSecureViewOption());
    }

    @Test
    public void contentProviderFallbackCarriesCommandsAndScans() throws Exception {
        // Robolectric refuses binding to the app's service, so the Ctl cannot use the service and
        // has to fall back to the content provider.
        shadowOf(app()).declareComponentUnbindable(AntiMalwareDevice.SERVICE);
        // A one-element array lets the anonymous listener set a flag that the test reads
        // afterwards.
        boolean[] started = new boolean[1];
        List<Integer> errors = new ArrayList<>();
        ctl.registerResultListener(new V3MobilePlusResultWithTimeoutListener() {
            @Override public void OnV3MobilePlusStarted() { started[0] = true; }
            @Override public void OnV3MobilePlusError(int errorCode) { errors.add(errorCode); }
            @Override public void OnPatchState(boolean update) { }
        });
        // Start arms a timeout from setTimeOut(2); the 3-second idles below are long enough for it
        // to fire.
        ctl.setOptionsElements(new OptionsElement.Builder(app()).setExcludeDeletedApps(true).setTimeOut(2).build());

        // no provider answers: not connectable, then the armed timeout reports 110
        assertEquals(V3MobilePlusCtl.ERR_NOT_CONNECTABLE, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, "LICENCE", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of(V3MobilePlusCtl.ERR_NOT_CONNECTABLE, V3MobilePlusCtl.ERR_V3M_TIMEOUT), errors);

        errors.clear();
        // Once the provider is registered under ContentProviderManager.AUTHORITY, the same start
        // succeeds, calls OnV3MobilePlusStarted before returning, and leaves no timeout to report
        // during the next 3 seconds.
        Robolectric.setupContentProvider(AppInterfaceProvider.class, ContentProviderManager.AUTHORITY);
        assertEquals(V3MobilePlusCtl.ERR_SUCCESS, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, "LICENCE", -1));
        assertTrue(started[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of(), errors);
        assertTrue(ContentProviderManager.getInstance(app()).isContentProvider());
        // The licence string passed to start reaches the app as index 3 of its first recorded
        // task.
        assertEquals("LICENCE", app.tasks.get(0)[3]);

        // Over the provider, startRootcheck returns ERR_FAILURE rather than ERR_SUCCESS, yet the
        // licence refusal still reaches the listener.
        assertEquals(V3MobilePlusCtl.ERR_FAILURE, ctl.startRootcheck(3));
        assertEquals(AppInterfaceService.ERR_INVALID_LICENSE, next()[3]);
        app.setAttestation("-1");
        app.performRootCheck(app().getPackageName(), 3);
        Object[] result = next();
        assertEquals(0, result[0]);
        // Integrity 0 with error code 0 is the passing result over the provider.
        assertEquals(0, result[3]);
        // The threat-app restriction holds on this path too; the only known threat is not
        // installed, so with exclusion on, the data array is empty.
        assertEquals(V3MobilePlusCtl.ERR_V3M_NOT_IN_PROFILE, ctl.startThreatAppScan(0));
        ctl.registerThreatAppListener(threats -> results.add(new Object[]{threats}));
        app.addKnownThreatApp("bad.removed");
        app.performThreatAppScan(app().getPackageName(), true);
        assertEquals(0, new JSONObject((String) next()[0]).getJSONArray("mobileDeviceThreatInfo").getJSONObject(0).getJSONArray("data").length());

        started[0] = false;
        // Stop succeeds without calling OnV3MobilePlusStarted again and switches the Ctl off the
        // content provider.
        assertEquals(V3MobilePlusCtl.ERR_SUCCESS, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_STOP, "LICENCE"));
        assertFalse(started[0]);
        assertFalse(ContentProviderManager.getInstance(app()).isContentProvider());
    }
}
