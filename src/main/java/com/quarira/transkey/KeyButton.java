/*
 * An ImageView carrying a key's code and layout box as public fields; the code is fixed at
 * construction and setKeyGeometry fills in the rest in one call.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/**
 * One key of a keypad view: its key code (a character word, or one of the KeypadViewDialog.KEY_
 * function codes) and where it sits.
 */
public class KeyButton extends ImageView {
    public int keyCode;
    public int keyIndex;
    public int keyLeft;
    public int keyTop;
    public int keyRight;
    public int keyBottom;
    public int row;
    public int column;
    public String label;
    /** the key's kind, for its background: 0 a character key */
    public int keyType;

    public KeyButton(Context context, int keyCode) {
        super(context);
        this.keyCode = keyCode;
    }

    /** Places the key: its index, its top-left corner and size, its row and column, its image name. */
    public void setKeyGeometry(int keyIndex, int left, int top, int width, int height, int row, int column, String label) {
        this.keyIndex = keyIndex;
        this.keyLeft = left;
        this.keyTop = top;
        // Width and height are stored as right and bottom edges, so left 10 with width 40 gives
        // keyRight 50.
        this.keyRight = left + width;
        this.keyBottom = top + height;
        this.row = row;
        this.column = column;
        this.label = label;
    }
}
