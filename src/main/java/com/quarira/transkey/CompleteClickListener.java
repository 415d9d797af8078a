/*
 * Calls finishTransKey(true) on the dialog it was built with. The clicked view is ignored, so one
 * instance can serve any button.
 */
package com.quarira.transkey;

import android.view.View;

/**
 * The dialog's complete button: ends the input with its result.
 */
public class CompleteClickListener implements View.OnClickListener {
    private final TransKeyDialog dialog;

    public CompleteClickListener(TransKeyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.finishTransKey(true);
    }
}
