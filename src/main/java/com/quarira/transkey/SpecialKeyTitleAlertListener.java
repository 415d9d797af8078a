/*
 * Dismisses whichever alert it is attached to, whatever button index arrives; the owner control is
 * kept in a final field, but nothing in this class reads it.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the control's titled special-keypad alert; the input goes on.
 */
public class SpecialKeyTitleAlertListener implements DialogInterface.OnClickListener {
    public final TransKeyCtrl owner;

    public SpecialKeyTitleAlertListener(TransKeyCtrl owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
