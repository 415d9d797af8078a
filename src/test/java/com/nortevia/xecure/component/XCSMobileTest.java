/*
 * Drives XCSMobile against a local CertShareRelay, with the test acting as both the phone and the
 * PC that uploads a certificate package. Setup points the native library path at the test build,
 * initialises XecureSmart and waits for it, then starts a relay and writes its address into the
 * static EnvironmentConfig.mCertShareAddr. Callbacks land in the shared results list, which each
 * helper clears before its call and then polls while idling the main looper. A package is uploaded
 * under the authentication code by a plain HTTP POST, after which getCertificate imports it into
 * the certificate store exactly once.
 */
package com.nortevia.xecure.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.nortevia.xecure.TestPki;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecurecertshare.relay.CertShareRelay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class XCSMobileTest {
    private CertShareRelay relay;
    /**
     * Each callback's arguments as one array: [code, text] for an authentication code, [code] for
     * an import.
     */
    private final List<Object[]> results = new ArrayList<>();

    /**
     * Polls up to 800 times with 10 ms sleeps, about 8 seconds, idling the main looper each round
     * so callbacks posted to it can run.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 800 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            done = condition.getAsBoolean();
        }
        assertTrue("timed out", done);
    }

    @Before
    public void setUp() throws Exception {
        // The native library directory comes from a system property so the native code can be
        // found; it has to be set before initialize runs.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("native.lib.dir");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] ready = new boolean[1];
        XecureSmart.getInstance().initialize(activity, new XecureSmart.XecureSmartResultInterface() {
            @Override public void startXecureSmartConfig() { }
            @Override public void onFinishedInitialize() { ready[0] = true; }
        });
        waitFor(() -> ready[0]);
        relay = new CertShareRelay();
        // Static, so each test's setUp resets it; the second test later overwrites it to reach a
        // closed port.
        EnvironmentConfig.mCertShareAddr = relay.getAddress();
    }

    @After
    public void tearDown() {
        relay.stop();
    }

    private String authenticationCode(XCSMobile mobile) throws InterruptedException {
        results.clear();
        // Returns the text, which is the code itself; the result code stays in results for the
        // caller to check.
        mobile.getAuthenticationCode((code, text) -> results.add(new Object[]{code, text}));
        waitFor(() -> !results.isEmpty());
        return (String) results.get(0)[1];
    }

    private int importCertificate(XCSMobile mobile) throws InterruptedException {
        results.clear();
        mobile.getCertificate(code -> results.add(new Object[]{code}));
        waitFor(() -> !results.isEmpty());
        return (Integer) results.get(0)[0];
    }

    /** The PC's side: uploads a package under the code. */
    private void upload(String code, byte[] body) throws Exception {
        // The code is appended to the query without encoding, and the relay must answer 200 for
        // the upload to count.
        HttpURLConnection connection = (HttpURLConnection) new URL(relay.getAddress() + "/xcs/upload?code=" + code).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void certificateUploadedByThePcIsImportedIntoTheStore() throws Exception {
        KeyPair caKeys = TestPki.keys();
        KeyPair userKeys = TestPki.keys();
        X509Certificate cert = TestPki.user("CN=Hong From PC,OU=personal,O=yessign,C=KR", userKeys,
                "CN=yessignCA Class3,O=yessign,C=KR", caKeys, "1.2.410.200005.1.1.1");

        XCSMobile mobile = new XCSMobile();
        String code = authenticationCode(mobile);
        assertEquals(XCSMobile.ResultCode.GetEnticateCodeSuccess, results.get(0)[0]);
        // The authentication code is twelve characters long.
        assertEquals(12, code.length());

        // The package is JSON holding the DER certificate and a PIN-encrypted private key, each in
        // Base64 without line breaks.
        upload(code, new JSONObject()
                .put("signCert", Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP))
                .put("signPri", Base64.encodeToString(TestPki.encryptedKey(userKeys.getPrivate(), "pin"), Base64.NO_WRAP))
                .toString().getBytes("UTF-8"));
        assertEquals(XCSMobile.ResultCode.ImportCertificateSuccess, importCertificate(mobile));
        boolean listed = false;
        // The certificate is found by a substring of its subject among every certificate in the
        // store.
        for (XDetailData data : XecureSmart.getInstance().getCertList(CertSearchType.ANY)) {
            listed |= data.subject.contains("Hong From PC");
        }
        assertTrue("the imported certificate is listed", listed);

        // handed out once: a second import finds nothing
        assertEquals(XCSMobile.ResultCode.ImportCertificateFail, importCertificate(mobile));
        mobile.finish();
    }

    @Test
    public void missingUploadBadPackageAndDownRelayFail() throws Exception {
        XCSMobile mobile = new XCSMobile();
        String code = authenticationCode(mobile);
        // Importing before anything is uploaded fails, and so does a package whose values do not
        // parse as a certificate and key.
        assertEquals(XCSMobile.ResultCode.ImportCertificateFail, importCertificate(mobile));
        upload(code, "{\"signCert\":\"AAAA\",\"signPri\":\"AAAA\"}".getBytes("UTF-8"));
        assertEquals(XCSMobile.ResultCode.ImportCertificateFail, importCertificate(mobile));
        mobile.finish();

        int closedPort;
        // Binding port 0 picks a free port; closing the socket at the end of the try leaves
        // nothing listening there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        EnvironmentConfig.mCertShareAddr = "http://127.0.0.1:" + closedPort;
        XCSMobile offline = new XCSMobile();
        // With the relay unreachable the callback gives an empty code and GetEnticateCodeFail.
        assertEquals("", authenticationCode(offline));
        assertEquals(XCSMobile.ResultCode.GetEnticateCodeFail, results.get(0)[0]);
        offline.finish();
    }
}
