/*
 * A plain ImageView with no behaviour of its own, tied at construction to the TransKeyPopOver that
 * shows it.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * A key image shown in the popover's input field.
 */
public class KeyImageView extends ImageView {
    public final TransKeyPopOver owner;

    public KeyImageView(TransKeyPopOver owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
