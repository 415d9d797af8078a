/*
 * Every alert button is handled alike, ignoring which; dismissing the alert is the only effect,
 * and the dialog's typed input stays intact.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the dialog's minimum-length alert; the input goes on.
 */
public class LengthErrorClickListener implements DialogInterface.OnClickListener {
    public final TransKeyDialog owner;

    public LengthErrorClickListener(TransKeyDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
