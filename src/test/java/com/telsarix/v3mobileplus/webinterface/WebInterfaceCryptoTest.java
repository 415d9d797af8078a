/*
 * Round-trips values through the encryption of RootCheckerManager, V3MobileManager and
 * LicenseKeyManager to check how results are decrypted and validated. App results are JSON objects
 * whose VR and item values are each encrypted as "value;time" under key version CV. The result
 * getters decrypt them, drop the time, and compare both the outer time and each item's own time
 * against a tolerance. Failures come back as negative code strings in place of the values. The
 * licence test decrypts a token by hand, using the same minute string it was made with.
 */
package com.telsarix.v3mobileplus.webinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WebInterfaceCryptoTest {
    /**
     * Built once per class in the yyyy-MM-dd-HH:mm form the getters expect, and used both as the
     * items' time and as the outer time, so fresh results pass.
     */
    private static final String NOW = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.KOREA).format(new Date());

    /** The result JSON as the anti-malware app hands it over: each value encrypted with its time. */
    private static String appResult(String item, String verify, String data, String itemName) {
        RootCheckerManager rc = RootCheckerManager.getInstance();
        int ver = rc.getCryptoKeyVersion();
        // CV carries the version used to encrypt, here the manager's current one, which the first
        // test shows is 1.
        return "{\"VR\":\"" + rc.getEncString(verify + ";" + NOW, ver) + "\",\""
                + itemName + "\":\"" + rc.getEncString(data + ";" + NOW, ver) + "\",\"CV\":" + ver + "}";
    }

    @Test
    public void rootCheckResultIsDecryptedAndVerifyCodeMapped() throws Exception {
        // The last argument, 10, is the allowed age; a verify value of -2008 comes back as "1",
        // and the decrypted data loses its ";time" suffix.
        JSONObject result = new JSONObject(RootCheckerManager.getInstance()
                .getRootCheckerResult(appResult("RC", "-2008", "rooted", "RC"), NOW, 10));
        assertEquals("1", result.getString("VR"));
        assertEquals("rooted", result.getString("RC"));
        assertEquals(1, result.getInt("CV"));

        result = new JSONObject(RootCheckerManager.getInstance()
                .getDeviceId(appResult("DI", "-2005", "device-7", "DI"), NOW, 10));
        assertEquals("0", result.getString("VR"));
        assertEquals("device-7", result.getString("DI"));
    }

    @Test
    public void threatAppResultKeepsSemicolonsBeforeTheTime() throws Exception {
        V3MobileManager manager = V3MobileManager.getInstance();
        String enc = "{\"VR\":\"" + manager.getEncString("0;" + NOW, 1) + "\",\"TI\":\""
                + manager.getEncString("a.b;c.d;" + NOW, 1) + "\",\"CV\":1}";
        JSONObject result = new JSONObject(manager.getThreatAppResult(enc, NOW, 10));
        assertEquals("0", result.getString("VR"));
        assertEquals("a.b;c.d", result.getString("TI"));
    }

    @Test
    public void staleUnreadableAndBrokenInputsGiveTheirCodes() throws Exception {
        RootCheckerManager rc = RootCheckerManager.getInstance();
        String good = appResult("RC", "0", "clean", "RC");
        // Eleven minutes ago is one past the tolerance of 10, which gives -6.
        String old = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.KOREA)
                .format(new Date(System.currentTimeMillis() - 11 * 60 * 1000L));
        assertEquals("-6", new JSONObject(rc.getRootCheckerResult(good, old, 10)).getString("VR"));
        // An outer time that cannot be parsed fails the item with -14, and input that is not JSON
        // fails VR with -4.
        assertEquals("-14", new JSONObject(rc.getRootCheckerResult(good, "yesterday", 10)).getString("RC"));
        assertEquals("-4", new JSONObject(rc.getRootCheckerResult("{not json", NOW, 10)).getString("VR"));
        // an old result replayed under a fresh outer timestamp: the items' own time is checked
        String verifyThen = rc.getEncString("0;" + old, 1), dataThen = rc.getEncString("clean;" + old, 1);
        JSONObject result = new JSONObject(rc.getRootCheckerResult(
                "{\"VR\":\"" + verifyThen + "\",\"RC\":\"" + dataThen + "\",\"CV\":1}", NOW, 10));
        assertEquals("-6", result.getString("VR"));
        assertEquals("-6", result.getString("RC"));
        result = new JSONObject(V3MobileManager.getInstance().getThreatAppResult(
                "{\"VR\":\"" + verifyThen + "\",\"TI\":\"" + dataThen + "\",\"CV\":1}", NOW, 10));
        assertEquals("-6", result.getString("VR"));
        assertEquals("-6", result.getString("TI"));
        // A bare -2 in VR comes back unchanged as the result's VR.
        String verifyError = "{\"VR\":\"-2\",\"RC\":\"x\",\"CV\":1}";
        assertEquals("-2", new JSONObject(rc.getRootCheckerResult(verifyError, NOW, 10)).getString("VR"));
        // An unknown key version, 9, makes getEncString in both managers return "-1".
        assertEquals("-1", rc.getEncString("x", 9));
        assertEquals("-1", V3MobileManager.getInstance().getEncString("x", 9));
    }

    @Test
    public void licenceTokenDecryptsWithTheMinuteKey() {
        LicenseKeyManager manager = LicenseKeyManager.getInstance();
        // The minute string is fetched once and reused for encrypting and decrypting, so crossing
        // a minute boundary between them cannot change the key.
        String time = manager.getTimeValueForGettingEncLicenseKey();
        assertTrue(time.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d"));
        String token = manager.getEncLicenseKey("LICENCE-123", time);

        // The token is a decimal integer; toByteArray gives its two's-complement bytes, which may
        // lack leading zero bytes, so they are left-padded with sign bytes up to a multiple of the
        // 16-byte block.
        byte[] raw = new BigInteger(token).toByteArray();
        byte[] blocks = new byte[(raw.length + 15) / 16 * 16];
        int pad = blocks.length - raw.length;
        Arrays.fill(blocks, 0, pad, raw[0] < 0 ? (byte) 0xff : 0);
        System.arraycopy(raw, 0, blocks, pad, raw.length);
        // When the length is one over a block multiple because of a leading zero sign byte, that
        // byte is dropped instead: 33 bytes become 32, where padding would have given 48.
        if (raw.length % 16 == 1 && raw[0] == 0) {
            blocks = Arrays.copyOfRange(raw, 1, raw.length);
        }
        // trim() strips any control or space characters left around the decrypted text.
        String plain = new String(new TelsaRixSecuritySeed(time + "KEY_PASSWORD_PLACEHOLDER").decrypt(blocks)).trim();
        assertEquals("V3Mobile+ for Transaction AUTHKEY:LICENCE-123", plain);
    }
}
