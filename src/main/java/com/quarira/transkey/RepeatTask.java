/*
 * Each run toggles the cursor: when removeSeparator returns false, the separator is added instead.
 * It then reposts the task the control returns, not necessarily this instance, 500 ms later, so
 * blinking goes on until that posting is removed.
 */
package com.quarira.transkey;

/**
 * Blinks the control's cursor: each run takes it away or puts it back, then runs again.
 */
public class RepeatTask implements Runnable {
    private static final long BLINK_MILLIS = 500;
    private final TransKeyCtrl ctrl;

    public RepeatTask(TransKeyCtrl ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public void run() {
        if (!TransKeyCtrl.removeSeparator(ctrl, TransKeyCtrl.getInputLayout(ctrl))) {
            TransKeyCtrl.addSeparator(ctrl, TransKeyCtrl.getInputLayout(ctrl), TransKeyCtrl.getContext(ctrl));
        }
        TransKeyCtrl.getInputField(ctrl).postDelayed(TransKeyCtrl.getRepeatTask(ctrl), BLINK_MILLIS);
    }
}
