/*
 * Maps media ids to directories by reading the core config file, one "id=path" line per media, and
 * keeps one subdirectory per certificate under each directory. saveCertificate writes a
 * certificate and key into a new subdirectory. getCertTree and findCertificate scan those
 * subdirectories and parse each signCert.der. getCertTree filters the parsed certificates through
 * matches and prints them as tab-separated lines for XDetailDataParser. Every lookup rereads the
 * config, so EnvironmentConfig.mConfigPath must be set first, which XUtil.checkResourcesUpdate
 * does.
 */
package com.nortevia.xecure.crypto;

import com.nortevia.xecure.component.CertSearchType;
import com.nortevia.xecure.component.CertType;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XSLog;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.cert.X509CertificateHolder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The certificate store: per media (CertLocation id) a directory, listed in the core config, with
 * one directory per certificate holding signCert.der and signPri.key (the private key as a PKCS#8
 * EncryptedPrivateKeyInfo, opened with the user's pin).
 */
public class CertMgr {
    public static final String CERT_FILE = "signCert.der";
    public static final String KEY_FILE = "signPri.key";
    /** accredited (official) certificates carry a policy under one of these arcs */
    public static final String[] OFFICIAL_POLICY_ARCS = {"1.2.410.200004.5.", "1.2.410.200005.1."};

    public static final int ERR_NO_MEDIA = 3001;
    public static final int ERR_BAD_CERTIFICATE = 3002;
    public static final int ERR_WRITE = 3003;

    private static CertMgr mInstance = null;

    /**
     * Creates the single instance lazily; synchronized so two threads calling at the same time
     * cannot create two instances.
     */
    public static synchronized CertMgr getInstance() {
        if (mInstance == null) {
            mInstance = new CertMgr();
        }
        return mInstance;
    }

    /**
     * @return the directory of the media, or null when the config names none
     */
    public File getMediaDirectory(int mediaID) {
        // With no config path set, every media lookup fails, which callers see as ERR_NO_MEDIA or
        // an empty list.
        if (EnvironmentConfig.mConfigPath == null) {
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(EnvironmentConfig.mConfigPath));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The prefix includes "=", so id 1 matches "1=/x" but not "10=/y". The
                    // "version=" line never matches a numeric id. The first matching line wins.
                    if (line.startsWith(mediaID + "=")) {
                        return new File(line.substring(line.indexOf('=') + 1));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            XSLog.e("[CertMgr][config unreadable: " + e.getMessage() + "]");
        }
        return null;
    }

    /**
     * @param mediaType the media group: ids from mediaType to mediaType + 99
     * @return the ids of the configured media in that group, one a line
     */
    public String getMediaList(int mediaType, int option, int flag) {
        StringBuilder list = new StringBuilder();
        // Checks all 100 ids of the group, and each check rereads the whole config file. For
        // mediaType 100, ids 100 through 199 are tried.
        for (int id = mediaType; id < mediaType + 100; id++) {
            if (getMediaDirectory(id) != null) {
                list.append(id).append('\n');
            }
        }
        return list.toString();
    }

    /**
     * The certificates of one media that match the search, in XDetailDataParser's text format.
     *
     * @param certType CertType: USER lists end-entity certificates, ROOT and CA CA certificates
     * @param searchType CertSearchType
     * @param searchValue issuer CNs (comma separated) for ISSUERRDN_CN, the subject DN for SUBJECTRDN_FULL
     */
    public String getCertTree(int mediaID, int certType, int searchType, int contentLevel, String searchValue, String filter) {
        StringBuilder tree = new StringBuilder();
        File media = getMediaDirectory(mediaID);
        // A missing media or a path that is not a readable directory gives a null listing, and the
        // result is then an empty string.
        File[] entries = media == null ? null : media.listFiles();
        if (entries == null) {
            return "";
        }
        // Sorting by path gives a stable output order, because listFiles returns entries in no
        // fixed order.
        Arrays.sort(entries);
        for (File entry : entries) {
            // Entries without a parseable signCert.der, such as stray files, give null and are
            // skipped silently.
            X509Certificate cert = readCertificate(new File(entry, CERT_FILE));
            if (cert == null || !matches(cert, certType, searchType, searchValue)) {
                continue;
            }
            // Fields are written in the order XDetailDataParser expects. The serial is BigInteger
            // hex in lower case with no padding; serial 255 is written as "ff".
            tree.append(entry.getPath()).append('\t')
                    .append(cert.getSubjectX500Principal().getName()).append('\t')
                    .append(cert.getIssuerX500Principal().getName()).append('\t')
                    .append(issuerCN(cert)).append('\t')
                    .append(cert.getSerialNumber().toString(16)).append('\t')
                    .append(time(cert.getNotBefore())).append('\t')
                    .append(time(cert.getNotAfter())).append('\t')
                    .append(policy(cert)).append('\n');
        }
        return tree.toString();
    }

    /**
     * Stores a certificate and its encrypted private key on the media.
     *
     * @return 0, ERR_NO_MEDIA, ERR_BAD_CERTIFICATE or ERR_WRITE
     */
    public int saveCertificate(int mediaID, byte[] certificate, byte[] encryptedPrivateKey) {
        // Checked before parsing, so a missing media is reported as ERR_NO_MEDIA even when the
        // certificate bytes are also invalid.
        File media = getMediaDirectory(mediaID);
        if (media == null) {
            return ERR_NO_MEDIA;
        }
        X509Certificate cert;
        try {
            // Null or malformed bytes make parsing throw, and the exception is mapped to
            // ERR_BAD_CERTIFICATE. The private key bytes are not checked at all.
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
        } catch (Exception e) {
            return ERR_BAD_CERTIFICATE;
        }
        try {
            StringBuilder name = new StringBuilder();
            // The subdirectory name is the 40-character lower-case hex SHA-1 of the DER encoding.
            // Saving the same certificate again therefore reuses the same directory and overwrites
            // both files.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
                name.append(String.format("%02x", b));
            }
            File entry = new File(media, name.toString());
            entry.mkdirs();
            // The store keeps the re-encoded DER form, not the caller's bytes as given.
            write(new File(entry, CERT_FILE), cert.getEncoded());
            write(new File(entry, KEY_FILE), encryptedPrivateKey);
            return 0;
        } catch (Exception e) {
            XSLog.e("[CertMgr][save failed: " + e.getMessage() + "]");
            return ERR_WRITE;
        }
    }

    /**
     * @return the directory of the certificate with this subject DN and serial (hex) on the media, or null
     */
    public File findCertificate(int mediaID, String subjectDN, String serial) {
        // Scans in listing order and returns the first entry whose subject and serial both match.
        File media = getMediaDirectory(mediaID);
        File[] entries = media == null ? null : media.listFiles();
        if (entries == null) {
            return null;
        }
        for (File entry : entries) {
            X509Certificate cert = readCertificate(new File(entry, CERT_FILE));
            if (cert != null && cert.getSubjectX500Principal().getName().equals(subjectDN)
                    && cert.getSerialNumber().toString(16).equalsIgnoreCase(serial)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Any failure, including a missing file, returns null. Callers rely on this to skip
     * directories without a certificate.
     */
    public static X509Certificate readCertificate(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private boolean matches(X509Certificate cert, int certType, int searchType, String searchValue) {
        // getBasicConstraints returns -1 for a non-CA certificate and the path length (0 or more)
        // for a CA. For example, a leaf certificate gives -1, so isCA is false.
        boolean isCA = cert.getBasicConstraints() >= 0;
        // ROOT and CA requests both accept any CA certificate. A certType that is none of the
        // three passes this filter unchanged.
        if ((certType == CertType.mCERT_TYPE_USER && isCA) || ((certType == CertType.mCERT_TYPE_CA || certType == CertType.mCERT_TYPE_ROOT) && !isCA)) {
            return false;
        }
        switch (searchType) {
            case CertSearchType.ANY:
                return true;
            case CertSearchType.ANY_EXCLUDE_EXPIRE:
                Date now = new Date();
                // Both validity bounds are inclusive.
                return !now.before(cert.getNotBefore()) && !now.after(cert.getNotAfter());
            case CertSearchType.ISSUERRDN_CN:
                // The list is split on bare commas without trimming, so in "CA1, CA2" the second
                // name keeps its leading space and will not match an issuer CN of "CA2".
                return searchValue != null && Arrays.asList(searchValue.split(",")).contains(issuerCN(cert));
            case CertSearchType.OFFICAIL_ANY:
                return isOfficial(cert);
            case CertSearchType.PRIVATE_ANY:
                return !isOfficial(cert);
            case CertSearchType.SUBJECTRDN_FULL:
                // A null searchValue never matches.
                return cert.getSubjectX500Principal().getName().equals(searchValue);
            default:
                return false;
        }
    }

    private static boolean isOfficial(X509Certificate cert) {
        for (String arc : OFFICIAL_POLICY_ARCS) {
            // Only the first policy OID is tested. The trailing dot in each arc means
            // "1.2.410.200004.5.1" matches while "1.2.410.200004.50" does not.
            if (policy(cert).startsWith(arc)) {
                return true;
            }
        }
        return false;
    }

    private static String issuerCN(X509Certificate cert) {
        try {
            RDN[] cn = new X509CertificateHolder(cert.getEncoded()).getIssuer().getRDNs(BCStyle.CN);
            // Takes the first value of the first CN RDN of the issuer. No CN, or a parse failure,
            // gives "", which the tab format and the ISSUERRDN_CN search treat as an ordinary
            // value.
            return cn.length == 0 ? "" : IETFUtils.valueToString(cn[0].getFirst().getValue());
        } catch (Exception e) {
            return "";
        }
    }

    private static String policy(X509Certificate cert) {
        try {
            CertificatePolicies policies = CertificatePolicies.fromExtensions(new X509CertificateHolder(cert.getEncoded()).getExtensions());
            // Only the first PolicyInformation is returned. No CertificatePolicies extension gives
            // "", so such certificates count as not official.
            return policies == null ? "" : policies.getPolicyInformation()[0].getPolicyIdentifier().getId();
        } catch (Exception e) {
            return "";
        }
    }

    private static String time(Date date) {
        // Creates a new formatter on each call, since SimpleDateFormat must not be shared between
        // threads. The output is 14 digits in UTC, independent of the device time zone and locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static void write(File file, byte[] data) throws IOException {
        // Replaces any existing file, and fails if the parent directory is missing.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
