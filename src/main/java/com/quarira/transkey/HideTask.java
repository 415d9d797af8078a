/*
 * A Runnable meant for delayed posting; each run first masks the last character, then scrolls the
 * field so its end stays in view.
 */
package com.quarira.transkey;

/**
 * Masks the character typed last in the popover's input field, after the hide delay.
 */
public class HideTask implements Runnable {
    private final TransKeyPopOver popOver;

    public HideTask(TransKeyPopOver popOver) {
        this.popOver = popOver;
    }

    @Override
    public void run() {
        TransKeyPopOver.maskLastInput(popOver);
        TransKeyPopOver.scrollInputToEnd(popOver);
    }
}
