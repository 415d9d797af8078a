/*
 * Holds the one shared SecureRandomSource, built when this class is first initialized.
 */
package com.quarira.transkey.util;

public class SecureRandomHolder {
    public static final SecureRandomSource source = new SecureRandomSource();
    private SecureRandomHolder(){

    }
}
