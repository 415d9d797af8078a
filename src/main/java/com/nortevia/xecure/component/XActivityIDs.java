/*
 * Holds a single numeric window ID constant for activity code.
 */
package com.nortevia.xecure.component;

public class XActivityIDs {
    public static final int SIGN_CERT_PASSWORD_WINDOW_ID = 70510;
}
