/*
 * Robolectric tests of NiceUsimManager that give telephony known identifiers and permissions,
 * install agent packages at chosen versions, and check the JSON device info produced for each
 * carrier path. collect() sets the network operator name and builds a manager, which starts its
 * work on construction. It then pumps the main looper until the callback reports completion and
 * parses getDeviceInfo(). The agents keep static state such as registered keys and counters, so
 * both are reset before every test. Inside one test that state carries over from one collect()
 * call to the next.
 */
package com.quaronia.nicecertmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.kt.ollehusimmanager.otaclient.OllehUsimAgent;
import com.priralio.tsmproxy.agent.SimulatedUsim;
import com.priralio.tsmproxy.agent.TsmAgentService;
import com.priralio.tsmserver.VersionCheckServer;
import com.priralio.usimlib.TsmUtil;
import com.skt.usp.SeioAgent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class NiceUsimManagerTest {
    /**
     * These fixed identifiers are expected back unchanged in the JSON of the successful paths.
     */
    private static final String IMEI = "356938035643809";
    private static final String ICCID = "8982061234567890123";
    private static final String IMSI = "450061234567890";
    private Application app;
    private ShadowTelephonyManager telephony;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // The permissions are granted so that reads of the IMEI, SIM serial, subscriber id and
        // line number are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                "android.permission.READ_PRIVILEGED_PHONE_STATE");
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setImei(IMEI);
        telephony.setSimSerialNumber(ICCID);
        telephony.setSubscriberId(IMSI);
        telephony.setLine1Number("+821012345678");
        // The SIM operator code is set here. The last test clears it and shows the telecom then
        // being taken from the network operator name.
        telephony.setSimOperator("45005");
        SeioAgent.reset();
        OllehUsimAgent.reset();
    }

    /**
     * The package goes into the shadow package manager. Version code and name are chosen per test
     * to pass or fail the agents' checks: SeioAgent at 13/"1.3" gives "15", while 20/"2.0" passes.
     */
    private void install(String packageName, int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The carrier's identity, from the start an app makes to the callback. */
    private JSONObject collect(String operatorName, String sktKey, String ktKey, String lguKey) throws Exception {
        telephony.setNetworkOperatorName(operatorName);
        // A one-element array, because the lambda cannot assign to a local variable.
        boolean[] done = new boolean[1];
        NiceUsimManager manager = new NiceUsimManager(finished -> done[0] = finished, app, sktKey, ktKey, lguKey);
        // The loop runs at most 1500 rounds of idle plus 10 ms sleep, about 15 seconds. Sleeping
        // lets work on other threads, such as service binding and https calls, move on. Idling
        // runs whatever that work posts to the main looper.
        for (int i = 0; i < 1500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no callback", done[0]);
        // getDeviceInfo() returns the JSON as a string, and it is parsed here only after the
        // callback has reported completion.
        return new JSONObject(manager.getDeviceInfo());
    }

    @Test
    public void sktPathReadsIdentifiersThroughTheUspClient() throws Exception {
        // SeioAgent path: the agent is installed at version 20, the partner key is registered and
        // setUcp(true, false) is set.
        install(SeioAgent.PACKAGE, 20, "2.0");
        SeioAgent.registerPartnerKey("skt-partner");
        SeioAgent.setUcp(true, false);
        JSONObject info = collect("SKTelecom", "skt-partner", "", "");
        assertEquals("00", info.getString("result"));
        assertEquals(IMEI, info.getString("imei"));
        assertEquals(ICCID, info.getString("iccid"));
        assertEquals(IMSI, info.getString("imsi"));
        assertEquals("SKTelecom", info.getString("mobileco"));
        assertEquals("+821012345678", info.getString("mobileno"));

        // A key that was never registered gives "11".
        assertEquals("a refused partner key is disconnected with -84", "11", collect("SKTelecom", "stolen", "", "").getString("result"));
        // With the second setUcp flag true, the result becomes "01" and the manager asks the agent
        // for an EF refresh.
        SeioAgent.setUcp(true, true);
        assertEquals("01", collect("SKTelecom", "skt-partner", "", "").getString("result"));
        assertTrue("an EF refresh was asked for", SeioAgent.getEFRefreshCount() > 0);
    }

    @Test
    public void sktAgentMissingOrTooOldGives15() throws Exception {
        SeioAgent.registerPartnerKey("skt-partner");
        // No agent installed gives "15", and so does an agent at version 13.
        assertEquals("15", collect("SKTelecom", "skt-partner", "", "").getString("result"));
        install(SeioAgent.PACKAGE, 13, "1.3");
        assertEquals("15", collect("SKTelecom", "skt-partner", "", "").getString("result"));
    }

    @Test
    public void ktPathReadsIdentifiersOrRequestsCarrierPrivilege() throws Exception {
        install(OllehUsimAgent.PACKAGE, 150, "1.5.0");
        OllehUsimAgent.registerPartnerKey("kt-partner");
        JSONObject requested = collect("KT", "", "kt-partner", "");
        // The first run asks for carrier privilege and gives "18". The agent's state carries over,
        // so the second run in the same test reads the identifiers.
        assertEquals("the privilege answer arrives as message 200", "18", requested.getString("result"));
        assertEquals(1, OllehUsimAgent.getPrivilegeRequestCount());

        JSONObject info = collect("KT", "", "kt-partner", "");
        assertEquals("00", info.getString("result"));
        assertEquals(IMEI, info.getString("imei"));
        assertEquals(ICCID, info.getString("iccid"));
        // This path puts no "imsi" key in the JSON at all.
        assertFalse("no IMSI is taken for KT", info.has("imsi"));
        // A null line number does not stop the path from succeeding.
        telephony.setLine1Number(null);
        assertEquals("a SIM that knows no line number", "00", collect("KT", "", "kt-partner", "").getString("result"));

        // A partner key that was never registered gives "01" on this path.
        assertEquals("01", collect("KT", "", "stolen", "").getString("result"));
    }

    @Test
    public void lguPathChecksTheAgentVersionThenAsksTheTsmAgent() throws Exception {
        // The agent's version name "1.2.3" is compared with what the version server reports: a
        // latest of "1.2.3" gives "00" and "2.0.0" gives "15".
        install("com.priralio.tsmproxy", 30, "1.2.3");
        SimulatedUsim usim = new SimulatedUsim();
        TsmAgentService agent = new TsmAgentService(app, usim);
        agent.registerCommonApiAuthKey("lgu-partner");
        // bindService calls for TsmAgentService.COMPONENT are routed to this in-process agent,
        // which holds the registered key.
        shadowOf(app).setComponentNameAndServiceForBindService(TsmAgentService.COMPONENT, agent);

        // The default socket factory is global to the JVM, so it is saved here and put back in
        // finally.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (TlsTestNetwork network = new TlsTestNetwork("tsm.example")) {
            VersionCheckServer server = new VersionCheckServer(network.serverContext);
            server.setLatestVersion("1.2.3");
            network.tunnelTo(server.getPort());
            // HttpsURLConnection then trusts only the certificate made by TlsTestNetwork.
            HttpsURLConnection.setDefaultSSLSocketFactory(network.clientContext.getSocketFactory());
            // These proxy properties send https connections through the local proxy. Its CONNECT
            // tunnel leads to the version server whatever host the code asks for.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(network.proxyPort()));

            JSONObject info = collect("LG U+", "", "", "lgu-partner");
            assertEquals("00", info.getString("result"));
            assertEquals(IMEI, info.getString("imei"));
            assertEquals(ICCID, info.getString("iccid"));
            assertEquals(IMSI, info.getString("imsi"));

            server.setLatestVersion("2.0.0");
            assertEquals("an agent update is required", "15", collect("LG U+", "", "", "lgu-partner").getString("result"));
            server.stop();
        } finally {
            // The proxy properties, the socket factory and TsmUtil's version-check server type are
            // global, so they are set back here even if an assertion fails.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            TsmUtil.setVersionCheckServerType(TsmUtil.SERVER_PRODUCTION);
        }
    }

    @Test
    public void unknownCarrierNoSimAndNoOperatorCode() throws Exception {
        // An operator name that matches no path gives "10", and the name is still reported as
        // mobileco.
        JSONObject other = collect("Roaming Net", "", "", "");
        assertEquals("10", other.getString("result"));
        assertEquals("Roaming Net", other.getString("mobileco"));

        telephony.setSimOperator(null);
        telephony.setNetworkOperatorName("SKTelecom");
        // With no SIM operator code, getTelecom() falls back to the network operator name. Only
        // getTelecom() is called, so a null callback is enough.
        assertEquals("skt", new NiceUsimManager(null, app, "", "", "").getTelecom());

        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // An absent SIM gives a JSON object holding only result "16", with no identifiers at all.
        assertEquals("{\"result\":\"16\"}", collect("KT", "", "", "").toString());
    }
}
