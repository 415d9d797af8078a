/*
 * Uses certificates found through CertMgr.findCertificate and their encrypted private keys for two
 * jobs. signDataCMS builds an attached CMS SignedData over a message. envelopIdNum encrypts an id
 * number to a server certificate. Both open the key with openPrivateKey, where a wrong pin and an
 * unreadable key look the same. envelopIdNum stores its output in mVidInfo, so getVidInfo must be
 * called after it on the same instance.
 */
package com.nortevia.xecure.crypto;

import android.util.Base64;

import com.nortevia.xecure.util.XSLog;

import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.spongycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Signing and enveloping with a certificate of the store: CMS SignedData (attached) made with the
 * certificate's private key, opened with the user's pin; and the VID data, the user's id number
 * enveloped (CMS EnvelopedData, AES-128-CBC) to the server certificate.
 */
public class SignEnvelopMgr {
    /** sign option: SHA-1 digest; any other option signs with SHA-256 */
    public static final int OPTION_SHA1 = 1;

    public static final int ERR_NO_CERTIFICATE = 4001;
    public static final int ERR_PIN = 4002;
    public static final int ERR_SERVER_CERTIFICATE = 4003;
    public static final int ERR_CRYPTO = 4004;

    /**
     * Holds the Base64 EnvelopedData from the last envelopIdNum on this instance. It is reset to
     * "" at the start of each call.
     */
    private String mVidInfo = "";

    public SignEnvelopMgr() {
        // Registers the provider JVM-wide only when it is absent, so creating many instances adds
        // it once. Every setProvider call below looks it up by this name.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Signs message with the certificate identified by its subject DN (username) and serial.
     *
     * @return the Base64 CMS SignedData, or "" when the certificate is missing, the pin is wrong or signing fails
     */
    public String signDataCMS(long sessionID, String vid, int mediaID, String username, byte[] pin, String xserial, String message, int option) {
        try {
            // The username is matched as the certificate's subject DN, and xserial as its hex
            // serial.
            File entry = CertMgr.getInstance().findCertificate(mediaID, username, xserial);
            if (entry == null) {
                XSLog.e("[SignEnvelopMgr][certificate not found]");
                return "";
            }
            X509Certificate cert = CertMgr.readCertificate(new File(entry, CertMgr.CERT_FILE));
            PrivateKey key = openPrivateKey(entry, pin);
            if (key == null) {
                return "";
            }
            // The signature name joins the digest with the key's algorithm. An RSA key with option
            // 1 gives "SHA1withRSA"; with any other option it gives "SHA256withRSA".
            String algorithm = (option == OPTION_SHA1 ? "SHA1with" : "SHA256with") + key.getAlgorithm();
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build())
                    .build(new JcaContentSignerBuilder(algorithm).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(key), cert));
            // The signer certificate is embedded so that a verifier needs nothing else.
            generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
            // The true argument encapsulates the message bytes (UTF-8) inside the SignedData.
            byte[] signed = generator.generate(new CMSProcessableByteArray(message.getBytes("UTF-8")), true).getEncoded();
            // NO_WRAP gives a single line with no line breaks.
            return Base64.encodeToString(signed, Base64.NO_WRAP);
        } catch (Exception e) {
            XSLog.e("[SignEnvelopMgr][sign failed: " + e.getMessage() + "]");
            return "";
        }
    }

    /**
     * Envelopes idNum to the server certificate vid (Base64 or PEM) after checking the user's pin;
     * the result is kept for getVidInfo.
     *
     * @return 0, ERR_NO_CERTIFICATE, ERR_PIN, ERR_SERVER_CERTIFICATE or ERR_CRYPTO
     */
    public int envelopIdNum(long sessionID, String vid, int mediaID, String username, byte[] pin, String xserial, String idNum) {
        // Cleared first so that every failure path below leaves getVidInfo returning "".
        mVidInfo = "";
        File entry = CertMgr.getInstance().findCertificate(mediaID, username, xserial);
        if (entry == null) {
            return ERR_NO_CERTIFICATE;
        }
        // The opened key is not used in the envelope. Opening it only proves the pin, and it
        // returns ERR_PIN before the server certificate is even read.
        if (openPrivateKey(entry, pin) == null) {
            return ERR_PIN;
        }
        X509Certificate server;
        try {
            // Removes any "-----BEGIN …-----" and "-----END …-----" markers and all whitespace, so
            // PEM text and plain Base64 decode the same way. A Base64 decode error is also caught
            // and mapped to ERR_SERVER_CERTIFICATE.
            String base64 = vid.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            server = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)));
        } catch (Exception e) {
            return ERR_SERVER_CERTIFICATE;
        }
        try {
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            // Key transport: a fresh AES-128 content key is encrypted to the server certificate's
            // public key, so only that server's private key can recover idNum.
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(server).setProvider(BouncyCastleProvider.PROVIDER_NAME));
            byte[] enveloped = generator.generate(new CMSProcessableByteArray(idNum.getBytes("UTF-8")),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BouncyCastleProvider.PROVIDER_NAME).build()).getEncoded();
            mVidInfo = Base64.encodeToString(enveloped, Base64.NO_WRAP);
            return 0;
        } catch (Exception e) {
            XSLog.e("[SignEnvelopMgr][envelope failed: " + e.getMessage() + "]");
            return ERR_CRYPTO;
        }
    }

    /**
     * @return the VID data of the last envelopIdNum, "" when it failed
     */
    public String getVidInfo() {
        return mVidInfo;
    }

    /**
     * @return the certificate's private key, or null when the pin does not open it
     */
    private PrivateKey openPrivateKey(File entry, byte[] pin) {
        try {
            File file = new File(entry, CertMgr.KEY_FILE);
            // The buffer is sized from the file length. A missing file makes the FileInputStream
            // constructor throw, and the method returns null.
            byte[] encrypted = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < encrypted.length) {
                    read += in.read(encrypted, read, encrypted.length - read);
                }
            } finally {
                in.close();
            }
            // The pin bytes are decoded as UTF-8 and used as the PBE password. A wrong pin makes
            // decryption or key parsing throw, and the method returns null.
            return new JcaPEMKeyConverter().getPrivateKey(new PKCS8EncryptedPrivateKeyInfo(encrypted).decryptPrivateKeyInfo(
                    new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                            .build(new String(pin, "UTF-8").toCharArray())));
        } catch (Exception e) {
            XSLog.e("[SignEnvelopMgr][private key not opened: " + e.getMessage() + "]");
            return null;
        }
    }
}
