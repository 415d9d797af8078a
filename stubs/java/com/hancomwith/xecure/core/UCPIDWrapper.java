package com.hancomwith.xecure.core;

import android.content.Context;
import android.util.Base64;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.spongycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.Collections;

/**
 * Stand-in for another maker's native UCPID module (not to be had here), doing its work with
 * spongycastle: the certificate's policy OID and CA organisation, nonces, and CMS SignedData
 * (attached, SHA-256) over the consent and the personal-information request, signed with the
 * caller's certificate and private key. The password variants take the private key as the
 * certificate SDK's store keeps it: a PKCS#8 EncryptedPrivateKeyInfo opened with the password.
 * Return codes: 0, or one of the ERR_ codes below.
 */
public class UCPIDWrapper {
    public static final int ERR_CERTIFICATE = 2001;
    public static final int ERR_PRIVATE_KEY = 2002;
    public static final int ERR_PASSWORD = 2003;
    public static final int ERR_SIGN = 2004;
    public static final int ERR_NONCE = 2005;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void load(Context context) {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static String getHancomUCPIDModuleVersion() {
        return "UCPID module stand-in 1.0.0";
    }

    public static int generateNonce(int count, String[] outNonce) {
        if (count <= 0) {
            return ERR_NONCE;
        }
        byte[] nonce = new byte[count];
        RANDOM.nextBytes(nonce);
        outNonce[0] = Base64.encodeToString(nonce, Base64.NO_WRAP);
        return 0;
    }

    /**
     * oid: the first certificate policy; caOrgCode: the issuer's organisation (O).
     */
    public static int checkCertificateOID(byte[] cert, String[] oid, String[] caOrgCode) {
        try {
            X509CertificateHolder holder = new X509CertificateHolder(certificate(cert).getEncoded());
            CertificatePolicies policies = CertificatePolicies.fromExtensions(holder.getExtensions());
            RDN[] organisation = holder.getIssuer().getRDNs(BCStyle.O);
            if (policies == null || organisation.length == 0) {
                return ERR_CERTIFICATE;
            }
            oid[0] = policies.getPolicyInformation()[0].getPolicyIdentifier().getId();
            caOrgCode[0] = IETFUtils.valueToString(organisation[0].getFirst().getValue());
            return 0;
        } catch (Exception e) {
            return ERR_CERTIFICATE;
        }
    }

    public static int genSignedConsent(byte[] certData, byte[] priKey, byte[] pri, String consentInfo, String[] out) {
        return sign(certData, privateKey(priKey), utf8(consentInfo), out);
    }

    public static int ucpidSignDataCMS(byte[] certData, byte[] priKey, byte[] pri, String userAgreement, char userAgreeInfo,
                                       String ispUrlInfo, String ucpidNonce, String[] out) {
        return sign(certData, privateKey(priKey), requestInfo(userAgreement, userAgreeInfo, ispUrlInfo, ucpidNonce), out);
    }

    /**
     * cipherAlgo is not needed: the encrypted key names its own cipher.
     */
    public static int genEncryptedSignedConsent(byte[] certData, byte[] priKey, byte[] pri, String passwd, String consentInfo,
                                                int cipherAlgo, String[] out) {
        Object key = encryptedPrivateKey(priKey, passwd);
        return key instanceof Integer ? (Integer) key : sign(certData, key, utf8(consentInfo), out);
    }

    public static int ucpidEncryptedSignDataCMS(byte[] certData, byte[] priKey, byte[] pri, String passwd, String userAgreement,
                                                char userAgreeInfo, String ispUrlInfo, String ucpidNonce, int cipherAlgo, String[] out) {
        Object key = encryptedPrivateKey(priKey, passwd);
        return key instanceof Integer ? (Integer) key
                : sign(certData, key, requestInfo(userAgreement, userAgreeInfo, ispUrlInfo, ucpidNonce), out);
    }

    /** UCPIDRequestInfo ::= SEQUENCE { userAgreement UTF8String, userAgreeInfo BIT STRING, ispUrlInfo UTF8String, ucpidNonce UTF8String } */
    private static byte[] requestInfo(String userAgreement, char userAgreeInfo, String ispUrlInfo, String ucpidNonce) {
        try {
            return new DERSequence(new ASN1Encodable[]{
                    new DERUTF8String(userAgreement == null ? "" : userAgreement),
                    new DERBitString(new byte[]{(byte) userAgreeInfo}),
                    new DERUTF8String(ispUrlInfo == null ? "" : ispUrlInfo),
                    new DERUTF8String(ucpidNonce == null ? "" : ucpidNonce)}).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static X509Certificate certificate(byte[] cert) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    /** the key, or the error code as an Integer */
    private static Object privateKey(byte[] pkcs8) {
        try {
            return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(pkcs8));
        } catch (Exception e) {
            return ERR_PRIVATE_KEY;
        }
    }

    private static Object encryptedPrivateKey(byte[] encrypted, String passwd) {
        PKCS8EncryptedPrivateKeyInfo info;
        try {
            info = new PKCS8EncryptedPrivateKeyInfo(encrypted);
        } catch (Exception e) {
            return ERR_PRIVATE_KEY;
        }
        try {
            load(null);
            PrivateKeyInfo plain = info.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder()
                    .setProvider(BouncyCastleProvider.PROVIDER_NAME).build(passwd.toCharArray()));
            return new JcaPEMKeyConverter().getPrivateKey(plain);
        } catch (Exception e) {
            return ERR_PASSWORD;
        }
    }

    /**
     * CMS SignedData over content, after checking that the key belongs to the certificate.
     */
    private static int sign(byte[] certData, Object key, byte[] content, String[] out) {
        if (key instanceof Integer) {
            return (Integer) key;
        }
        if (content == null) {
            return ERR_SIGN;
        }
        X509Certificate cert;
        try {
            cert = certificate(certData);
        } catch (Exception e) {
            return ERR_CERTIFICATE;
        }
        try {
            load(null);
            PrivateKey privateKey = (PrivateKey) key;
            String algorithm = "SHA256with" + ("EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm());
            Signature probe = Signature.getInstance(algorithm);
            probe.initSign(privateKey);
            probe.update(content);
            byte[] probeSignature = probe.sign();
            probe.initVerify(cert.getPublicKey());
            probe.update(content);
            if (!probe.verify(probeSignature)) {
                return ERR_PRIVATE_KEY;
            }
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build())
                    .build(new JcaContentSignerBuilder(algorithm).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(privateKey), cert));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
            out[0] = Base64.encodeToString(generator.generate(new CMSProcessableByteArray(content), true).getEncoded(), Base64.NO_WRAP);
            return 0;
        } catch (Exception e) {
            return ERR_SIGN;
        }
    }
}
