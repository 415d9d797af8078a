/*
 * Runs one certificate import off the main thread. run downloads the certificate and key pair
 * through the given XCSMobileDownload, stores it with CertMgr.saveCertificate and posts exactly
 * one success or failure code to the listener. finish may be called from another thread to
 * interrupt a run that is still going. An interrupt noticed after the download still produces a
 * failure code, not silence.
 */
package com.nortevia.xecure.component;

import android.os.Handler;
import android.os.Looper;

import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecurecertshare.client.XCSMobileDownload;

/**
 * Downloads the certificate the PC uploaded under the authentication code, saves it into the
 * certificate store (XecureSmart.defaultMediaID) and reports one result to the listener on the
 * main thread.
 */
public class XCSMobileImportCertificateThread extends Thread {

    private XCSMobileDownload xcsMobileDownload = null;
    private XCSMobile.ImportCertificateListener listener = null;

    public XCSMobileImportCertificateThread(XCSMobileDownload xcsMobileDownload,
            XCSMobile.ImportCertificateListener listener) {
        this.xcsMobileDownload = xcsMobileDownload;
        this.listener = listener;
    }

    /**
     * Posting through a Handler on the main looper means the listener always runs on the UI
     * thread, whichever thread reaches this method.
     */
    private void result(final int resultCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                listener.onCompleted(resultCode);
            }
        });
    }

    public void finish() {
        if (isAlive()) {
            this.interrupt();
        }
    }

    @Override
    public void run() {
        try {
            // signCert and signPri, or null when nothing was uploaded or the package is unreadable
            byte[][] certificate = xcsMobileDownload.downloadCertificate();

            // Success needs all three conditions: no interrupt, a non-null pair, and a save result
            // of 0. Any CertMgr error code, such as ERR_NO_MEDIA when the config names no
            // directory, takes the failure branch.
            if (!isInterrupted() && certificate != null
                    && CertMgr.getInstance().saveCertificate(XecureSmart.defaultMediaID, certificate[0], certificate[1]) == 0) {
                result(XCSMobile.ResultCode.ImportCertificateSuccess);
            } else {
                result(XCSMobile.ResultCode.ImportCertificateFail);
            }
        } catch (Throwable e) {
            result(XCSMobile.ResultCode.ImportCertificateFail);
        }
    }
}
