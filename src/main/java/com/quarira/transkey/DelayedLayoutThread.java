/*
 * A background thread that waits a fixed 100 ms, then hands the cursor insertion to the input
 * field's UI thread through post, so the views are only touched on the main thread.
 */
package com.quarira.transkey;

/**
 * Puts the control's cursor in once its input field has been laid out.
 */
public class DelayedLayoutThread extends Thread {
    private static final long WAIT_MILLIS = 100;
    private final TransKeyCtrl ctrl;

    public DelayedLayoutThread(TransKeyCtrl ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(WAIT_MILLIS);
        } catch (InterruptedException e) {
            // An interrupt during the wait ends the thread and skips the cursor insertion
            // entirely.
            return;
        }
        TransKeyCtrl.getInputField(ctrl).post(new Runnable() {
            @Override
            public void run() {
                TransKeyCtrl.addSeparator(ctrl, TransKeyCtrl.getInputLayout(ctrl), TransKeyCtrl.getContext(ctrl));
            }
        });
    }
}
