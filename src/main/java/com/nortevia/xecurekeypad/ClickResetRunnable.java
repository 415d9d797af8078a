/*
 * Runs on the Handler's thread once the reset delay ends. When the top layout exists, it puts the
 * space image back on the input image view, reaching the keypad through its task and that task's
 * listener.
 */
package com.nortevia.xecurekeypad;

class ClickResetRunnable implements Runnable {
    private final ClickResetTask outerTask;

    public ClickResetRunnable(ClickResetTask task) {
        super();

        outerTask = task;
    }

    public void run() {
        if (XKNumberKeypad.getXKKeypadTopLayout(KeypadClickListener.getOuterKeypad(ClickResetTask.getOuterListener(outerTask))) != null) {
            XKNumberKeypad.getInputImageView(KeypadClickListener.getOuterKeypad(ClickResetTask.getOuterListener(outerTask))).setImageResource(XKNumberKeypad.getXKKeypadResources(KeypadClickListener.getOuterKeypad(ClickResetTask.getOuterListener(outerTask))).getClickedSpaceImageID());
        }
    }
}
