/*
 * This click handler only dismisses the alert passed in and ignores the which index; the owner web
 * control is kept, but this class never reads it.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the web control's symbol-disabled alert; the input goes on.
 */
public class SymbolDisabledDialogListener implements DialogInterface.OnClickListener {
    public final TransKeyWebCtrl owner;

    public SymbolDisabledDialogListener(TransKeyWebCtrl owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
