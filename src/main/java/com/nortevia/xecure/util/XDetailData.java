/*
 * Plain holder for one line of CertMgr.getCertTree as filled by XDetailDataParser. The strings are
 * kept exactly as printed, with the serial in lower-case hex and times as 14-digit UTC.
 */
package com.nortevia.xecure.util;

/**
 * One certificate as the certificate list shows it: subject, issuer, serial, validity, policy and
 * where it is stored.
 */
public class XDetailData {
    /**
     * certType and mediaID come from the parse call, not from the text.
     */
    public int certType;
    public int mediaID;
    public String path;
    public String subject;
    public String issuer;
    public String issuerCN;
    public String serial;
    public String notBefore;
    public String notAfter;
    public String policyOID;
}
