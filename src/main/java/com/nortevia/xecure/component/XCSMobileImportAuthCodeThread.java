/*
 * Runs the first step of certificate import: run() starts a helper thread that builds the download
 * client, polls for it up to four times a second apart, and posts one result to the listener on
 * the main thread. The volatile client field passes between the helper thread, the polling thread,
 * finish and getXcsMobileDownload. finish sets the finished flag under this object's lock, so a
 * client the helper builds afterwards is released instead of stored.
 */
package com.nortevia.xecure.component;

import android.os.Handler;
import android.os.Looper;

import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecurecertshare.client.XCSMobileDownload;

public class XCSMobileImportAuthCodeThread extends Thread {

    private volatile XCSMobileDownload xcsMobileDownload = null;
    private Thread connectServerThread = null;
    /**
     * Read and written only under this object's lock, by finish and by the helper thread.
     */
    private boolean finished = false;

    /**
     * A code counts as valid only at exactly this length; any other length reports failure.
     */
    private final int mAuthenticationcodeLength = 12;
    private XCSMobile.ImportAuthenticationCodeListener listener = null;

    public XCSMobileImportAuthCodeThread(
            XCSMobile.ImportAuthenticationCodeListener listener) {
        this.listener = listener;
    }

    private void connectServerThread() {
        connectServerThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Built off the polling thread; run() watches this field for it. A client built
                // after finish is released at once.
                if (xcsMobileDownload == null) {
                    XCSMobileDownload download = new XCSMobileDownload(EnvironmentConfig.mCertShareAddr);
                    synchronized (XCSMobileImportAuthCodeThread.this) {
                        if (finished) {
                            download.releaseObject();
                        } else {
                            xcsMobileDownload = download;
                        }
                    }
                }
            }

        });
        connectServerThread.start();
    }

    /**
     * Posts to the main looper, so the listener always runs on the main thread whichever thread
     * calls this.
     */
    private void result(final int resultCode, final String authenticationcode) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                listener.onCompleted(resultCode, authenticationcode);
            }
        });

    }

    /**
     * Interrupting run() breaks its sleep, so the catch below still sends a failure to the
     * listener after finish.
     */
    public synchronized void finish() {
        finished = true;

        if (isAlive()) {
            this.interrupt();
        }

        if (connectServerThread != null && connectServerThread.isAlive()) {
            connectServerThread.interrupt();
        }

        if (this.xcsMobileDownload != null) {
            this.xcsMobileDownload.releaseObject();
        }

        this.xcsMobileDownload = null;
    }

    public XCSMobileDownload getXcsMobileDownload() {
        return this.xcsMobileDownload;
    }

    @Override
    public void run() {
        try {
            connectServerThread();

            // Polls for the client at i = 0 to 3, sleeping one second each time it is missing; if
            // it is still missing after the sleep at i = 3, about four seconds in, failure is
            // reported. Once the client exists the first result ends the loop.
            for (int i = 0; i <= 3; i++) {
                if (xcsMobileDownload != null) {

                    String authenticateCode = xcsMobileDownload.getAuthenticateCode();

                    if (authenticateCode != null && authenticateCode.length() == mAuthenticationcodeLength) {
                        result(XCSMobile.ResultCode.GetEnticateCodeSuccess, authenticateCode);
                        break;
                    } else {
                        result(XCSMobile.ResultCode.GetEnticateCodeFail, "");
                        break;
                    }
                } else {
                    Thread.sleep(1000);

                    if (i == 3) {
                        result(XCSMobile.ResultCode.GetEnticateCodeFail, "");
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            result(XCSMobile.ResultCode.GetEnticateCodeFail, "");
        }
    }
}
