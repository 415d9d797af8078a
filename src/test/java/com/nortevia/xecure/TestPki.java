/*
 * Builds test PKI material with SpongyCastle: RSA key pairs, X.509 certificates signed by a given
 * issuer key, and PKCS#8 private keys encrypted under a PIN. The static block registers the
 * provider that encryptedKey names as "SC". SERIAL gives every certificate made in one JVM a
 * distinct serial number.
 */
package com.nortevia.xecure;

import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.spongycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/** Certificates and keys the certificate-SDK tests make: a CA and the users it issues. */
public final class TestPki {
    /**
     * incrementAndGet makes the first serial 1001, and serials stay unique even when tests build
     * certificates on several threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(1000);
    public static final long DAY = 24L * 3600 * 1000;

    static {
        // Registers SpongyCastle under the name "SC" once per JVM; encryptedKey's
        // setProvider("SC") depends on it.
        if (Security.getProvider("SC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private TestPki() {
    }

    public static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** A certificate for subject, signed by issuer's key (self-signed when issuerKey is subject's own). */
    public static X509Certificate issue(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey,
                                        long notBefore, long notAfter, String policyOid, boolean ca) throws Exception {
        // The issuer name and issuerKey aren't checked against each other, so a mismatched pair
        // yields a certificate whose signature won't verify against the named issuer.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(notBefore), new Date(notAfter),
                new X500Name(subject), subjectKeys.getPublic());
        // basicConstraints is critical and carries the ca flag; the policy extension is
        // non-critical and is added only when policyOid is non-null.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (policyOid != null) {
            builder.addExtension(Extension.certificatePolicies, false,
                    new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policyOid))));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /** A user certificate valid now, issued by the CA. */
    public static X509Certificate user(String subject, KeyPair keys, String caName, KeyPair caKeys, String policyOid) throws Exception {
        long now = System.currentTimeMillis();
        // Validity starts a day in the past, so the certificate is already valid at the current
        // time and stays valid for a year.
        return issue(subject, keys, caName, caKeys.getPrivate(), now - DAY, now + 365 * DAY, policyOid, false);
    }

    /** The private key as the certificate store keeps it: PKCS#8, PBES2 with AES-256-CBC. */
    public static byte[] encryptedKey(PrivateKey key, String pin) throws Exception {
        // Wraps the key's PKCS#8 encoding, encrypts it with a key derived from the PIN, and
        // returns the DER bytes of the encrypted structure.
        return new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(key.getEncoded()))
                .build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider("SC").build(pin.toCharArray()))
                .getEncoded();
    }
}
