/*
 * Every click closes the given alert without checking which button fired; the owner popover is set
 * once in the constructor and onClick never reads it.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the popover's minimum-length alert; the input goes on.
 */
public class UntitledMinLengthListener implements DialogInterface.OnClickListener {
    public final TransKeyPopOver owner;

    public UntitledMinLengthListener(TransKeyPopOver owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
