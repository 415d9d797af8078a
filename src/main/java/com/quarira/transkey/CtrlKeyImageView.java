/*
 * An ImageView that adds no behaviour of its own and only keeps a fixed reference to the
 * TransKeyCtrl that created it.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * A key image shown in the control's input field.
 */
public class CtrlKeyImageView extends ImageView {
    public final TransKeyCtrl owner;

    public CtrlKeyImageView(TransKeyCtrl owner, Context context) {
        super(context);
        this.owner = owner;
    }
}
