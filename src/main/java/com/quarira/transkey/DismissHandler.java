/*
 * Runs whenever the popover window closes, whatever the cause, and cancels only when the popover
 * reports its input unfinished, passing no cancel data.
 */
package com.quarira.transkey;

/**
 * The popover closed: an input that did not finish is cancelled.
 */
public class DismissHandler implements QuickAction.OnDismissListener {
    private final TransKeyPopOver popOver;

    public DismissHandler(TransKeyPopOver popOver) {
        this.popOver = popOver;
    }

    @Override
    public void onDismiss() {
        if (!TransKeyPopOver.isTransKeyFinished(popOver)) {
            TransKeyPopOver.cancelInput(popOver, null);
        }
    }
}
