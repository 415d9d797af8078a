/*
 * A plain ImageView tagged with the TransKeyCtrl that owns it; the owner is set once at
 * construction and never changes.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * The mask image standing for a typed character in the control's input field.
 */
public class CtrlMaskImageView extends ImageView {
    public final TransKeyCtrl owner;

    public CtrlMaskImageView(TransKeyCtrl owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
