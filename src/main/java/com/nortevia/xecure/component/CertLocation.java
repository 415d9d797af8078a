/*
 * Media ID codes for certificate storage; XecureSmart defaults to SDCARD.
 */
package com.nortevia.xecure.component;

public interface CertLocation {
    int SDCARD = 1401;
    int APPDATA = 1401;
    int PKCS11 = 401;
    int HDD = 1;
}
