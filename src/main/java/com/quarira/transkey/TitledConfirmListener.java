/*
 * Any button press on the alert calls dismiss on it; the TransKeyPopOver owner is fixed at
 * construction and onClick does not read it.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the popover's titled symbol-disabled alert; the input goes on.
 */
public class TitledConfirmListener implements DialogInterface.OnClickListener {
    public final TransKeyPopOver owner;

    public TitledConfirmListener(TransKeyPopOver owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
