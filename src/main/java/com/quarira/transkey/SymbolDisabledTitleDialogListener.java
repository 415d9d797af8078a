/*
 * onClick closes the given DialogInterface for any button, and the stored TransKeyWebCtrl
 * reference sits in a final field that onClick does not use.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the web control's titled symbol-disabled alert; the input goes on.
 */
public class SymbolDisabledTitleDialogListener implements DialogInterface.OnClickListener {
    public final TransKeyWebCtrl owner;

    public SymbolDisabledTitleDialogListener(TransKeyWebCtrl owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
