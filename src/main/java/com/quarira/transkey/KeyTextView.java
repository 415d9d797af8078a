/*
 * A plain TextView with no behaviour of its own, tied at construction to the TransKeyDialog that
 * shows it.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/**
 * A typed character shown briefly in the dialog's input field.
 */
public class KeyTextView extends TextView {
    public final TransKeyDialog owner;

    public KeyTextView(TransKeyDialog owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
