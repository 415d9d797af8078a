/*
 * A plain TextView with no behaviour of its own, tied at construction to the TransKeyDialog that
 * shows it.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/**
 * A placeholder character of the dialog's input field.
 */
public class PlaceholderTextView extends TextView {
    public final TransKeyDialog owner;

    public PlaceholderTextView(TransKeyDialog owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
