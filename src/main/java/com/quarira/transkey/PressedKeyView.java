/*
 * An ImageView with no behaviour of its own, bound at construction to the TransKeyCtrl whose
 * keypad it appears above.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image of the key just pressed, shown above the control's keypad.
 */
public class PressedKeyView extends ImageView {
    public final TransKeyCtrl owner;

    public PressedKeyView(TransKeyCtrl owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
