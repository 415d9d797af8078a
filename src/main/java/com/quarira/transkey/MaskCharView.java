/*
 * A plain TextView with no behaviour of its own, tied at construction to the TransKeyPopOver that
 * shows it.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/**
 * A typed character shown briefly in the popover's input field.
 */
public class MaskCharView extends TextView {
    public final TransKeyPopOver owner;

    public MaskCharView(TransKeyPopOver owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
