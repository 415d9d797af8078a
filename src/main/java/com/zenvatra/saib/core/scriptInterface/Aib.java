/*
 * volatile makes a UI-thread write visible to the waiting thread without locking; a non-null value
 * signals completed input.
 */
package com.zenvatra.saib.core.scriptInterface;

/**
 * What the user typed into the SDK's input dialogs: written on the UI thread when a dialog's
 * button is pressed, read by the scraping thread that waits for it (null until then).
 */
public class Aib {
    public volatile String captchaInputString = null;
    public volatile String smsInputString = null;
}
