/*
 * Robolectric tests of the XecureSmart singleton: initialization callbacks and timing, counting,
 * listing and signing certificates stored through CertMgr, and calls that block until a screen
 * returns a result code. The helpers drive the main looper and worker threads so asynchronous
 * callbacks and screens get processed while a test waits.
 */
package com.nortevia.xecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.nortevia.xecure.component.CertLocation;
import com.nortevia.xecure.component.CertSearchType;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.BlockerActivity;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class XecureSmartTest {
    private static final String YESSIGN = "CN=yessignCA Class3,O=yessign,C=KR";
    /**
     * Callback names in arrival order; initialized clears the list on each call, so assertions see
     * only that call's events.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Polls up to 800 times, idling the main looper and sleeping 10 ms between checks so that work
     * posted to the looper runs; after roughly 8 s it fails with "timed out".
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

    private Activity initialized() throws Exception {
        // The test run must supply the native.lib.dir system property, whose value becomes the
        // application's nativeLibraryDir before the SDK initializes.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("native.lib.dir");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        events.clear();
        XecureSmart.getInstance().initialize(activity, new XecureSmart.XecureSmartResultInterface() {
            @Override public void startXecureSmartConfig() { events.add("start"); }
            @Override public void onFinishedInitialize() {
                events.add("finished " + new File(EnvironmentConfig.mConfigPath).exists());
            }
        });
        waitFor(() -> events.size() == 2);
        return activity;
    }

    @Test
    public void initializeConfiguresTheCoreThenWaitsWhenCurrent() throws Exception {
        initialized();
        assertEquals(List.of("start", "finished true"), events);
        assertEquals("1401\n", CertMgr.getInstance().getMediaList(1400, 1, 1));

        long started = System.currentTimeMillis();
        initialized();
        assertEquals(List.of("start", "finished true"), events);
        // The second initialization, with the config already present, must take about 2 s; 1900 ms
        // leaves slack for timer granularity.
        assertTrue("the current config takes the 2 s wait", System.currentTimeMillis() - started >= 1900);
    }

    @Test
    public void certificatesAreListedCountedAndSignedWithVid() throws Exception {
        initialized();
        KeyPair caKeys = TestPki.keys();
        KeyPair userKeys = TestPki.keys();
        long now = System.currentTimeMillis();
        // valid and expired share the issuer and policy OID, expired's validity ended 30 days ago,
        // and foreign has its own issuer and policy.
        X509Certificate valid = TestPki.user("CN=Hong Gildong,OU=personal,O=yessign,C=KR", userKeys, YESSIGN, caKeys, "1.2.410.200005.1.1.1");
        X509Certificate expired = TestPki.issue("CN=Hong Old,OU=personal,O=yessign,C=KR", userKeys, YESSIGN, caKeys.getPrivate(),
                now - 400 * TestPki.DAY, now - 30 * TestPki.DAY, "1.2.410.200005.1.1.1", false);
        X509Certificate foreign = TestPki.user("CN=Hong Private,O=Example,C=KR", userKeys, "CN=Private Test CA,O=Example,C=KR", caKeys, "1.3.6.1.4.1.99999.1");
        // All three certificates use userKeys, so one key encrypted under "pin-1234" serves every
        // entry.
        byte[] key = TestPki.encryptedKey(userKeys.getPrivate(), "pin-1234");
        for (X509Certificate cert : new X509Certificate[]{valid, expired, foreign}) {
            assertEquals(0, CertMgr.getInstance().saveCertificate(CertLocation.APPDATA, cert.getEncoded(), key));
        }

        XecureSmart smart = XecureSmart.getInstance();
        // The expected counts follow from the certificates above: ANY sees all 3, excluding
        // expired leaves valid and foreign, the official filter matches valid and expired, and the
        // private filter matches only foreign.
        assertEquals(3, smart.getTotalCertCount(CertSearchType.ANY));
        assertEquals(2, smart.getTotalCertCount(CertSearchType.ANY_EXCLUDE_EXPIRE));
        assertEquals(2, smart.getTotalCertCount(CertSearchType.OFFICAIL_ANY));
        assertEquals(1, smart.getTotalCertCount(CertSearchType.PRIVATE_ANY));
        // ISSUERRDN_CN keeps the two certificates issued under YESSIGN, and each reports the CN
        // part of that issuer name.
        ArrayList<XDetailData> byIssuer = smart.getCertList(CertSearchType.ISSUERRDN_CN);
        assertEquals(2, byIssuer.size());
        for (XDetailData data : byIssuer) {
            assertEquals("yessignCA Class3", data.issuerCN);
        }
        XDetailData chosen = null;
        for (XDetailData data : smart.getCertList(CertSearchType.ANY_EXCLUDE_EXPIRE)) {
            assertTrue(!data.subject.contains("Hong Old"));
            if (data.subject.contains("Hong Gildong")) {
                chosen = data;
            }
        }
        // serial is expected as lower-case hex without leading zeros, the form
        // BigInteger.toString(16) produces.
        assertEquals(valid.getSerialNumber().toString(16), chosen.serial);
        assertEquals(CertLocation.APPDATA, chosen.mediaID);

        KeyPair serverKeys = TestPki.keys();
        X509Certificate server = TestPki.user("CN=server,O=bank,C=KR", serverKeys, YESSIGN, caKeys, null);
        String serverPem = Base64.encodeToString(server.getEncoded(), Base64.DEFAULT);
        // Signs with the chosen certificate's subject, serial and PIN bytes; the result is Base64
        // CMS SignedData with the data attached.
        String signed = smart.SignDataWithVID(serverPem, "transfer 100", "9001011234567", 0, chosen.subject,
                "pin-1234".getBytes("UTF-8"), chosen.serial);
        CMSSignedData cms = new CMSSignedData(Base64.decode(signed, Base64.DEFAULT));
        // The first signer must verify against valid's public key, and the embedded content must
        // equal the input text.
        assertTrue(cms.getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(valid.getEncoded()))));
        assertEquals("transfer 100", new String((byte[]) cms.getSignedContent().getContent(), "UTF-8"));
        // GetVidInfo must answer Base64 CMS EnvelopedData whose single recipient is the server
        // certificate; decrypting it with serverKeys yields the identifier string passed to the
        // signing call.
        RecipientInformation recipient = new CMSEnvelopedData(Base64.decode(smart.GetVidInfo(), Base64.DEFAULT))
                .getRecipientInfos().getRecipients().iterator().next();
        assertEquals("9001011234567", new String(recipient.getContent(new JceKeyTransEnvelopedRecipient(serverKeys.getPrivate())), "UTF-8"));

        // A wrong PIN makes signing answer "", and GetVidInfo then answers "" too, so a failed
        // signing leaves no VID info behind.
        assertEquals("", smart.SignDataWithVID(serverPem, "transfer 100", "9001011234567", 0, chosen.subject,
                "wrong".getBytes("UTF-8"), chosen.serial));
        assertEquals("", smart.GetVidInfo());
    }

    /** Runs the blocking call on a worker thread, answers its screen with resultCode, and returns the call's answer. */
    private static int blockingScreen(Activity activity, Callable<Integer> call, int resultCode) throws Exception {
        // A single-thread executor is needed because the call doesn't return until the screen
        // answers, and meanwhile this thread must keep idling the looper.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<Integer> answer = worker.submit(call);
        final Intent[] blocker = new Intent[1];
        // Each poll consumes one started intent, so intents other than the BlockerActivity launch
        // are discarded.
        waitFor(() -> (blocker[0] = shadowOf(activity).getNextStartedActivity()) != null && blocker[0].getComponent() != null
                && blocker[0].getComponent().getClassName().equals(BlockerActivity.class.getName()));
        BlockerActivity screen = Robolectric.buildActivity(BlockerActivity.class, blocker[0]).setup().get();
        // BlockerActivity must start the caller's screen intent for a result; its action is
        // checked, then resultCode is delivered back to it.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("app.cert.SCREEN", started.intent.getAction());
        shadowOf(screen).receiveResult(started.intent, resultCode, null);
        // Waits up to 10 s for the blocked call; once it has answered, the blocker must be
        // finishing.
        int result = answer.get(10, TimeUnit.SECONDS);
        worker.shutdown();
        assertTrue(screen.isFinishing());
        return result;
    }

    @Test
    public void blockingScreensMapTheirResultCodes() throws Exception {
        // This test never calls initialized, and every call reuses the same screen Intent, so
        // extras put on it by one call stay for the next.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XecureSmart smart = XecureSmart.getInstance();
        Intent screen = new Intent("app.cert.SCREEN");
        assertEquals(0, blockingScreen(activity, () -> smart.login(activity, screen), 0));
        // login is expected to put media_id_key into the caller's intent; getIntExtra answers 0
        // when the extra is absent.
        assertEquals(CertLocation.SDCARD, screen.getIntExtra("media_id_key", 0));
        assertEquals(123003, blockingScreen(activity, () -> smart.changePwd(activity, screen), 123003));
        // Codes a call recognises pass through, and others come back as -1, such as 5 for delete
        // and 123003 for import.
        assertEquals(-1, blockingScreen(activity, () -> smart.delete(activity, screen), 5));
        assertEquals(123001, blockingScreen(activity, () -> smart.importCertWithXCS(activity, screen), 123001));
        assertEquals(-1, blockingScreen(activity, () -> smart.importCertWithXCS(activity, screen), 123003));
    }
}
