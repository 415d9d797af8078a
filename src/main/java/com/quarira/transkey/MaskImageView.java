/*
 * A plain ImageView tagged with the TransKeyPopOver that owns it; the owner is set once at
 * construction and never changes.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * The mask image standing for a typed character in the popover's input field.
 */
public class MaskImageView extends ImageView {
    public final TransKeyPopOver owner;

    public MaskImageView(TransKeyPopOver owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
