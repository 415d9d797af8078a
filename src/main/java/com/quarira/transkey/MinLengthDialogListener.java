/*
 * Any button of the alert has the same effect, ignoring which: the alert is dismissed and the web
 * control's input is left untouched.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the web control's minimum-length alert; the input goes on.
 */
public class MinLengthDialogListener implements DialogInterface.OnClickListener {
    public final TransKeyWebCtrl owner;

    public MinLengthDialogListener(TransKeyWebCtrl owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
