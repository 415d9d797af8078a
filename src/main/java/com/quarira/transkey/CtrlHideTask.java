/*
 * Each run calls two static TransKeyCtrl helpers on the control it was built with, first
 * addMaskedChar and then scrollToEnd.
 */
package com.quarira.transkey;

/**
 * Masks the character typed last in the control's input field, after the hide delay.
 */
public class CtrlHideTask implements Runnable {
    private final TransKeyCtrl ctrl;

    public CtrlHideTask(TransKeyCtrl ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public void run() {
        TransKeyCtrl.addMaskedChar(ctrl);
        TransKeyCtrl.scrollToEnd(ctrl);
    }
}
