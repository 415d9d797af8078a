/*
 * A plain ImageView with no behaviour of its own; the TransKeyDialog that shows it is fixed at
 * construction.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * The mask image standing for a typed character in the dialog's input field.
 */
public class DummyImageView extends ImageView {
    public final TransKeyDialog owner;

    public DummyImageView(TransKeyDialog owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
