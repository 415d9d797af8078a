/*
 * Splits the tree text into lines and each line into tab-separated fields, turning every line with
 * at least eight fields into one XDetailData record.
 */
package com.nortevia.xecure.util;

import java.util.ArrayList;

/**
 * Reads CertMgr.getCertTree's text: one certificate a line, its fields separated by tabs in the
 * order path, subject, issuer, issuer CN, serial, not before, not after (yyyyMMddHHmmss, UTC),
 * policy OID.
 */
public class XDetailDataParser {
    private static final int FIELD_COUNT = 8;

    public static ArrayList<XDetailData> parse(String certTree, int certType, int mediaID) {
        ArrayList<XDetailData> list = new ArrayList<XDetailData>();
        // Null input gives an empty list, not an exception.
        if (certTree == null) {
            return list;
        }
        for (String line : certTree.split("\n")) {
            // The -1 limit keeps trailing empty fields. A certificate with no policy ends in a tab
            // and still yields eight fields; without the limit the empty eighth field would be
            // dropped and the line skipped.
            String[] fields = line.split("\t", -1);
            // Short lines are skipped, including the single empty line that splitting "" gives.
            // Fields beyond the eighth are ignored.
            if (fields.length < FIELD_COUNT) {
                continue;
            }
            XDetailData data = new XDetailData();
            data.certType = certType;
            data.mediaID = mediaID;
            data.path = fields[0];
            data.subject = fields[1];
            data.issuer = fields[2];
            data.issuerCN = fields[3];
            data.serial = fields[4];
            data.notBefore = fields[5];
            data.notAfter = fields[6];
            data.policyOID = fields[7];
            list.add(data);
        }
        return list;
    }
}
