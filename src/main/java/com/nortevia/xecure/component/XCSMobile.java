/*
 * Runs a two-step certificate import: getAuthenticationCode starts a thread that connects to the
 * sharing server and reports a code, and getCertificate hands that thread's download client to a
 * second thread. getCertificate does nothing unless the first thread already holds a client, so it
 * must follow a successful getAuthenticationCode and come before finish, which stops both threads
 * and releases the client.
 */
package com.nortevia.xecure.component;

import com.nortevia.xecurecertshare.client.XCSMobileDownload;

public class XCSMobile {


    /**
     * Codes passed to the listeners; the auth-code thread sends only the first two.
     */
    public interface ResultCode {
        public static final int GetEnticateCodeSuccess = 0;

        public static final int GetEnticateCodeFail = 1;

        public static final int ImportCertificateFail = 2;

        public static final int ImportCertificateSuccess = 3;
    }

    public interface ImportAuthenticationCodeListener {
        public void onCompleted(int resultCode, String authenticationcode);
    }

    public interface ImportCertificateListener {
        public void onCompleted(int resultCode);
    }

    private XCSMobileImportAuthCodeThread xcsMobileImportAuthCodeThread = null;
    private XCSMobileImportCertificateThread xcsMobileImportCertificateThread = null;

    public XCSMobile() {
    }

    /**
     * Asks the certificate-sharing relay for an authentication code; the listener gets it on the
     * main thread. getCertificate then imports what the PC uploads under that code.
     */
    public void getAuthenticationCode(ImportAuthenticationCodeListener listener) {
        xcsMobileImportAuthCodeThread = new XCSMobileImportAuthCodeThread(listener);
        xcsMobileImportAuthCodeThread.start();
    }

    /**
     * Either thread may be null if its step never started; finish on the auth-code thread also
     * drops the client getCertificate needs.
     */
    public void finish() {

        if (xcsMobileImportAuthCodeThread != null) {
            xcsMobileImportAuthCodeThread.finish();
        }

        if (xcsMobileImportCertificateThread != null) {
            xcsMobileImportCertificateThread.finish();
        }
    }

    /**
     * Returns without calling the listener when no client exists yet, so a caller waiting on the
     * listener gets no reply in that case.
     */
    public void getCertificate(ImportCertificateListener listener) {

        XCSMobileDownload xcsMobileDownload = null;

        if (xcsMobileImportAuthCodeThread != null) {
            xcsMobileDownload = xcsMobileImportAuthCodeThread.getXcsMobileDownload();
        }

        if (xcsMobileDownload != null) {
            xcsMobileImportCertificateThread = new XCSMobileImportCertificateThread(xcsMobileDownload, listener);
            xcsMobileImportCertificateThread.start();
        }
    }
}
