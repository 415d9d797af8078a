/*
 * Every alert button is handled alike, ignoring which; dismissing the titled alert is the only
 * effect, and the control keeps its typed input.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the control's titled minimum-length alert; the input goes on.
 */
public class MinLengthTitleAlertListener implements DialogInterface.OnClickListener {
    public final TransKeyCtrl owner;

    public MinLengthTitleAlertListener(TransKeyCtrl owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
