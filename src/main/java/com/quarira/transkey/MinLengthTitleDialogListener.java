/*
 * Any button of the titled alert has the same effect, ignoring which: the alert is dismissed and
 * the web control's input is left untouched.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the web control's titled minimum-length alert; the input goes on.
 */
public class MinLengthTitleDialogListener implements DialogInterface.OnClickListener {
    public final TransKeyWebCtrl owner;

    public MinLengthTitleDialogListener(TransKeyWebCtrl owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
