/*
 * This handler only dismisses: the alert closes for every button value, and the owning popover is
 * kept in a final field that onClick leaves alone.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the popover's symbol-disabled alert; the input goes on.
 */
public class UntitledConfirmListener implements DialogInterface.OnClickListener {
    public final TransKeyPopOver owner;

    public UntitledConfirmListener(TransKeyPopOver owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
