/*
 * Every alert button is handled alike, ignoring which; the only effect is dismissing the alert, so
 * the control keeps its typed input.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the control's minimum-length alert; the input goes on.
 */
public class MinLengthAlertListener implements DialogInterface.OnClickListener {
    public final TransKeyCtrl owner;

    public MinLengthAlertListener(TransKeyCtrl owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
