/*
 * An ImageView with no behaviour of its own, bound at construction to the TransKeyDialog whose
 * input field shows it.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image of the key just pressed, shown in the dialog's input field.
 */
public class DialogKeyPressImageView extends ImageView {
    public final TransKeyDialog owner;

    public DialogKeyPressImageView(TransKeyDialog owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
