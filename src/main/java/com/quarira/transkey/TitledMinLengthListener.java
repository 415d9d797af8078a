/*
 * onClick closes the DialogInterface it receives, whichever button fired; the popover passed to
 * the constructor stays in a final field that this class never reads.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/**
 * Closes the popover's titled minimum-length alert; the input goes on.
 */
public class TitledMinLengthListener implements DialogInterface.OnClickListener {
    public final TransKeyPopOver owner;

    public TitledMinLengthListener(TransKeyPopOver owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface alert, int which) {
        alert.dismiss();
    }
}
