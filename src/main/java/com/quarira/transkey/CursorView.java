package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * The typing cursor shown after the masked input.
 */
public class CursorView extends ImageView {
    public CursorView(Context context) {
        super(context);
    }
}
