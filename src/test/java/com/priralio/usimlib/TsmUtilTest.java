package com.priralio.usimlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;

import com.priralio.tsmserver.VersionCheckServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TsmUtilTest {
    private VersionCheckServer server;

    @Before
    public void pointAtStandInServer() throws Exception {
        server = new VersionCheckServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        TsmUtil.setVersionCheckServerType(TsmUtil.SERVER_DEVELOPMENT);
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        TsmUtil.setVersionCheckServerType(TsmUtil.SERVER_PRODUCTION);
        server.stop();
    }

    private static void installAgent(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = TsmUtil.proxyPackageName;
        info.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static JSONObject checkVersion() throws InterruptedException {
        final JSONObject[] result = new JSONObject[1];
        TsmUtil.requestVersionCheck(RuntimeEnvironment.getApplication(), r -> result[0] = r);
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no version check answer", result[0]);
        return result[0];
    }

    @Test
    public void versionCheckAnswersEachResultCode() throws Exception {
        server.setLatestVersion("2.0.0");
        assertEquals(TsmUtil.VERSION_CODE_NOT_INSTALLED, checkVersion().getInt("resultCode"));

        installAgent("1.2.3");
        assertEquals(TsmUtil.VERSION_CODE_REQUIRE, checkVersion().getInt("resultCode"));
        server.setLatestVersion("1.3.0");
        assertEquals(TsmUtil.VERSION_CODE_SELECTION, checkVersion().getInt("resultCode"));
        server.setLatestVersion("1.2.4");
        assertEquals(TsmUtil.VERSION_CODE_SELECTION, checkVersion().getInt("resultCode"));
        server.setLatestVersion("1.2.3");
        assertEquals(TsmUtil.VERSION_CODE_LATEST, checkVersion().getInt("resultCode"));

        server.setLatestVersion(null);
        JSONObject error = checkVersion();
        assertEquals(TsmUtil.VERSION_CODE_ERROR, error.getInt("resultCode"));
        assertEquals("server result code: 9001", error.getString("resultMsg"));
        assertTrue(TsmUtil.getVersionCheckUrl(RuntimeEnvironment.getApplication()).endsWith("&agent_version=123"));

        installAgent("2.0.0");
        server.setLatestVersion("1.3.1");
        assertEquals("an installed agent newer than the server's", TsmUtil.VERSION_CODE_LATEST, checkVersion().getInt("resultCode"));
    }

    @Test
    public void installOpensStorePageAndHelpersWork() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TsmUtil.installUsimAgent(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.priralio.tsmproxy", started.getData().toString());

        assertEquals("0AFF", TsmUtil.toHexString(new byte[]{0x0a, (byte) 0xff}));
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, TsmUtil.hexToBytes("0a FF"));
        installAgent("3.1.0");
        assertEquals("3.1.0", TsmUtil.getInstalledVersionName(activity, TsmUtil.proxyPackageName));

        ShadowLog.clear();
        TsmUtil.logDebug("T", "hidden");
        TsmUtil.setLogLevel(Log.DEBUG);
        TsmUtil.logDebug("T", "shown");
        TsmUtil.setLogLevel(Log.ASSERT);
        assertEquals(1, ShadowLog.getLogsForTag(TsmUtil.logTag).size());
        assertEquals("T, shown", ShadowLog.getLogsForTag(TsmUtil.logTag).get(0).msg);
    }
}
