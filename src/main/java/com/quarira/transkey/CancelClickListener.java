/*
 * Calls finishTransKey(false) on the dialog it was built with, whichever view was clicked.
 */
package com.quarira.transkey;

import android.view.View;

/**
 * The dialog's cancel button: ends the input without a result.
 */
public class CancelClickListener implements View.OnClickListener {
    private final TransKeyDialog dialog;

    public CancelClickListener(TransKeyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.finishTransKey(false);
    }
}
