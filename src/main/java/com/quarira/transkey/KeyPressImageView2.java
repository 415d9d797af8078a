package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image of the key just pressed, shown in the dialog's input field.
 */
public class KeyPressImageView2 extends ImageView {
    public final TransKeyDialog owner;

    public KeyPressImageView2(TransKeyDialog owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
