/*
 * Search-type codes for certificate queries; getCertList sends its issuer list only for
 * ISSUERRDN_CN.
 */
package com.nortevia.xecure.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CertSearchType {
    int ANY = 0;
    int ANY_EXCLUDE_EXPIRE = 25;
    int ISSUERRDN_CN = 20;
    int OFFICAIL_ANY = 30;
    int PRIVATE_ANY = 50;
    int SUBJECTRDN_FULL = 14;
}
