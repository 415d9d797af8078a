/*
 * A plain TextView with no behaviour of its own, tied at construction to its owning TransKeyCtrl.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/**
 * A mask character of the control's input field.
 */
public class MaskedCharView extends TextView {
    public final TransKeyCtrl owner;

    public MaskedCharView(TransKeyCtrl owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
