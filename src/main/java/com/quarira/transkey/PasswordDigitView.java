/*
 * A plain ImageView with no behaviour of its own, tied at construction to the TransKeyDialog that
 * shows it.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * A masked digit of the dialog's input field.
 */
public class PasswordDigitView extends ImageView {
    public final TransKeyDialog owner;

    public PasswordDigitView(TransKeyDialog owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
