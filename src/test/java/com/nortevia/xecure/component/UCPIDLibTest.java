/*
 * Exercises UCPIDLib end to end with certificates minted by TestPki: an OID check, nonce
 * generation and CMS signing of consent data for several organisations. A static fixture builds
 * one CA key pair and two user certificates once per class, and each test loads the library into a
 * Robolectric context before calling it. Signed output is parsed as JSON, every CMS blob is
 * verified against the allowed certificate's public key, and the request structure is read back
 * with ASN.1 to check which agreement bits each organisation gets. Failures are checked through
 * the numeric code in brackets at the start of getErrorInfo or of the returned error string.
 */
package com.nortevia.xecure.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.nortevia.xecure.TestPki;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class UCPIDLibTest {
    /**
     * Issuer name shared by both user certificates; TestPki signs them with caKeys.
     */
    private static final String CA = "CN=yessignCA Class 3,O=yessign,C=KR";
    private static KeyPair caKeys;
    /**
     * Both user certificates carry this same key pair, so either private key signs for either
     * certificate; only the subject and the OID passed last to TestPki.user differ.
     */
    private static KeyPair userKeys;
    private static X509Certificate allowed;
    private static X509Certificate other;

    @BeforeClass
    public static void makeCertificates() throws Exception {
        caKeys = TestPki.keys();
        userKeys = TestPki.keys();
        allowed = TestPki.user("CN=Hong Gildong,OU=personal,O=yessign,C=KR", userKeys, CA, caKeys, "1.2.410.200005.1.1.1");
        // Same key and issuer as allowed but a different final OID argument, so the OID check is
        // the only thing that can tell the two apart.
        other = TestPki.user("CN=Kim Cheolsu,OU=personal,O=yessign,C=KR", userKeys, CA, caKeys, "1.2.410.200005.1.1.99");
    }

    @Test
    public void certificateOidIsCheckedAgainstTheAssetConfiguration() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The library is loaded before any other call; an Activity is used because
        // checkCertificateOID also takes a Context.
        UCPIDLib.UCPIDLibLoad(activity);
        // Return codes: 0 for the accepted OID, 1 when the certificate parses but its OID is not
        // accepted (reason 102), and 2001 when the bytes are not a certificate at all.
        assertEquals(0, UCPIDLib.checkCertificateOID(allowed.getEncoded(), activity));
        assertEquals(1, UCPIDLib.checkCertificateOID(other.getEncoded(), activity));
        assertTrue(UCPIDLib.getErrorInfo().startsWith("[102]"));
        assertEquals(2001, UCPIDLib.checkCertificateOID(new byte[]{1, 2, 3}, activity));
        assertTrue(UCPIDLib.getErrorInfo().startsWith("[2001]"));
    }

    @Test
    public void noncesDifferAndTheModuleHasAVersion() {
        UCPIDLib.UCPIDLibLoad(RuntimeEnvironment.getApplication());
        // generateNonce writes its Base64 result into slot 0 of the array and returns 0 on
        // success.
        String[] first = new String[1];
        String[] second = new String[1];
        assertEquals(0, UCPIDLib.generateNonce(16, first));
        assertEquals(0, UCPIDLib.generateNonce(16, second));
        // Asking for 16 bytes yields a Base64 string that decodes back to exactly 16 bytes, and
        // two calls must not repeat a value.
        assertEquals(16, Base64.decode(first[0], Base64.DEFAULT).length);
        assertFalse(first[0].equals(second[0]));
        assertFalse(UCPIDLib.getHancomUCPIDModuleVersion().isEmpty());
    }

    /**
     * Builds one organisation's request entry; only realName and ci vary, while birthDate is
     * always true and gender and nationalInfo always false, so the organisations' bit strings
     * differ only in those two flags.
     */
    private static JSONObject entry(String org, boolean realName, boolean ci) {
        JSONObject consent = new JSONObject();
        consent.put("consentType", "1");
        // The organisation code is embedded in the consent text so each signed consent can be
        // matched to its entry.
        consent.put("consent", "개인정보 제공에 동의합니다 " + org);
        JSONObject agree = new JSONObject();
        agree.put("realName", realName);
        agree.put("gender", false);
        agree.put("nationalInfo", false);
        agree.put("birthDate", true);
        agree.put("ci", ci);
        JSONObject request = new JSONObject();
        request.put("userAgreeInfo", agree);
        request.put("userAgreement", "동의");
        request.put("ispUrlInfo", "https://isp.example/" + org);
        request.put("ucpidNonce", "bm9uY2U=");
        JSONObject entry = new JSONObject();
        entry.put("orgCode", org);
        entry.put("consentInfo", consent);
        entry.put("ucpidRequestInfo", request);
        return entry;
    }

    private static String twoOrganisations() {
        JSONArray array = new JSONArray();
        array.add(entry("ORG1", true, true));
        array.add(entry("ORG2", false, false));
        return array.toJSONString();
    }

    /** Verifies the CMS signature against the certificate and answers the signed content. */
    private static byte[] verified(String signed) throws Exception {
        CMSSignedData data = new CMSSignedData(Base64.decode(signed, Base64.DEFAULT));
        // Only the first signer is checked; the verifier is built from the allowed certificate, so
        // a signature made with any other key fails the assertion.
        SignerInformation signer = data.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(allowed.getEncoded()))));
        // The signed content is read straight from the CMS, so the content must be encapsulated; a
        // detached signature would leave nothing to return.
        return (byte[]) data.getSignedContent().getContent();
    }

    private static void assertSignedForTwoOrganisations(String result) throws Exception {
        JSONObject json = (JSONObject) new JSONParser().parse(result);
        // caOrg must equal the organisation named in the certificates.
        assertEquals("yessign", json.get("caOrg"));
        JSONArray list = (JSONArray) json.get("signedDataList");
        assertEquals(2, list.size());
        int[] flags = new int[2];
        for (int i = 0; i < 2; i++) {
            JSONObject signed = (JSONObject) list.get(i);
            // Entries come back in input order, ORG1 then ORG2, each with its own signed consent
            // and signed person-info request.
            assertEquals("ORG" + (i + 1), signed.get("orgCode"));
            assertTrue(new String(verified((String) signed.get("signedConsent")), "UTF-8").contains("ORG" + (i + 1)));
            ASN1Sequence request = ASN1Sequence.getInstance(verified((String) signed.get("signedPersonInfoReq")));
            // The second element of the request sequence is a bit string; its first byte holds the
            // agreement flags, masked to 0..255.
            flags[i] = DERBitString.getInstance(request.getObjectAt(1)).getBytes()[0] & 0xff;
        }
        // ORG1 agreed to realName, birthDate and ci, giving three bits; ORG2 agreed only to
        // birthDate, so 0x10 is the birthDate bit and 0x80 and 0x08 belong to realName and ci.
        assertEquals(0x80 | 0x10 | 0x08, flags[0]);
        assertEquals("the second organisation carries only its own consent", 0x10, flags[1]);
    }

    @Test
    public void signedDataForEachOrganisationVerifiesAgainstTheCertificate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UCPIDLib.UCPIDLibLoad(activity);
        // The certificate passes the OID check before any signing is attempted.
        assertEquals(0, UCPIDLib.checkCertificateOID(allowed.getEncoded(), activity));
        // A plain PKCS#8 encoding of the user's private key, used by the four-argument call that
        // takes no password.
        byte[] key = userKeys.getPrivate().getEncoded();
        assertSignedForTwoOrganisations(UCPIDLib.makeUCPIDSignedData(twoOrganisations(), allowed.getEncoded(), key, null));

        // The same key encrypted under a PIN goes through the six-argument overload; the right PIN
        // yields the same verifiable output, a wrong one the 2003 error string.
        byte[] encrypted = TestPki.encryptedKey(userKeys.getPrivate(), "pin-1234");
        assertSignedForTwoOrganisations(UCPIDLib.makeUCPIDSignedData(twoOrganisations(), allowed.getEncoded(), encrypted, null, "pin-1234", 0));
        assertTrue(UCPIDLib.makeUCPIDSignedData(twoOrganisations(), allowed.getEncoded(), encrypted, null, "wrong", 0)
                .startsWith("NICEERROR [2003]"));

        // A freshly generated key that does not match the certificate gives 2002, and unparseable
        // request JSON gives 1001; errors come back as a string prefix, not as an exception.
        byte[] foreignKey = TestPki.keys().getPrivate().getEncoded();
        assertTrue(UCPIDLib.makeUCPIDSignedData(twoOrganisations(), allowed.getEncoded(), foreignKey, null)
                .startsWith("NICEERROR [2002]"));
        assertTrue(UCPIDLib.makeUCPIDSignedData("[not json", allowed.getEncoded(), key, null).startsWith("NICEERROR [1001]"));
    }
}
