/*
 * A Runnable meant for delayed posting; each run adds the dialog's mask image for the last
 * character, then scrolls the field to its end.
 */
package com.quarira.transkey;

/**
 * Masks the character typed last in the dialog's input field, after the hide delay.
 */
public class KeypadHideTask implements Runnable {
    private final TransKeyDialog dialog;

    public KeypadHideTask(TransKeyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        TransKeyDialog.addDummyImage(dialog);
        TransKeyDialog.scrollToEnd(dialog);
    }
}
