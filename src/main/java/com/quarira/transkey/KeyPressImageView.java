/*
 * An ImageView with no behaviour of its own, bound at construction to the TransKeyPopOver whose
 * input field shows it.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image of the key just pressed, shown in the popover's input field.
 */
public class KeyPressImageView extends ImageView {
    public final TransKeyPopOver owner;

    public KeyPressImageView(TransKeyPopOver owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
