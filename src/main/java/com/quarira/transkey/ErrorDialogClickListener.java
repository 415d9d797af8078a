/*
 * Every button of the alert is handled alike, ignoring which, and dismissing the alert is the only
 * effect; the dialog's input is left as it was.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the dialog's symbol-disabled alert; the input goes on.
 */
public class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    public final TransKeyDialog owner;

    public ErrorDialogClickListener(TransKeyDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
