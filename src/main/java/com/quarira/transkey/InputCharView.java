/*
 * A plain TextView with no behaviour of its own, tied at construction to the TransKeyCtrl that
 * shows it.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/**
 * A typed character shown briefly in the control's input field.
 */
public class InputCharView extends TextView {
    public final TransKeyCtrl owner;

    public InputCharView(TransKeyCtrl owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
