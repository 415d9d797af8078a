/*
 * A plain ImageView whose only added state is the public imageMode flag, which starts false; this
 * class itself never reads or sets it.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * The typing cursor shown after the masked input.
 */
public class CursorView extends ImageView {
    /** whether the cursor is drawn from an image rather than as a line */
    public boolean imageMode = false;

    public CursorView(Context context) {
        super(context);
    }
}
