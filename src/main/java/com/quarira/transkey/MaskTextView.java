/*
 * A plain TextView with no behaviour of its own, bound at construction to the TransKeyPopOver that
 * shows it.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/**
 * A mask character of the popover's input field.
 */
public class MaskTextView extends TextView {
    public final TransKeyPopOver owner;

    public MaskTextView(TransKeyPopOver owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
