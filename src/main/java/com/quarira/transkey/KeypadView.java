/*
 * Builds its keys once in the constructor and again on reArrangeKey, always in table order, inside
 * one horizontal row nested in a vertical root. The key array keeps the character keys first and
 * the back and complete keys in its last two slots, which the accessors rely on. Clicks go to a
 * single listener, which may be absent, and the screen density read at construction becomes the
 * scale rate.
 */
package com.quarira.transkey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The keypad the embedded controls show: a key for each code of the keypad type's key-code table
 * (TransKeyActivity), then the back (delete) and complete keys; pressed keys go to the listener.
 */
public class KeypadView extends LinearLayout implements View.OnClickListener {
    public static final int KEY_BACK = -8;
    public static final int KEY_COMPLETE = -5;

    /**
     * Taken from the settings once in the constructor; a later change takes effect only at the
     * next rebuild, when keyCodes reads it again.
     */
    public int keyPadType;
    public KeyButton[] keyViews;
    public LinearLayout keypadLayout;
    public ScreenMetrics keypadSize;
    private IKeypadActionListener actionListener;
    private float scaleRate;

    public KeypadView(Context context, DialogState settings, boolean reArrange, AttributeSet attrs) {
        super(context, attrs);
        keyPadType = settings.keypadType;
        // init must come before update, because update reads the context that init stores.
        keypadSize = new ScreenMetrics();
        keypadSize.init(context);
        keypadSize.update();
        scaleRate = keypadSize.getDensity();
        setOrientation(VERTICAL);
        keypadLayout = new LinearLayout(context);
        addView(keypadLayout);
        buildKeys();
    }

    private int[] keyCodes() {
        // Types 4 to 8 have their own tables; any other value, including 9, 0 or a negative type,
        // falls back to the type-9 table.
        switch (keyPadType) {
            case 4:
                return TransKeyActivity.type4KeyCodes;
            case 5:
                return TransKeyActivity.type5KeyCodes;
            case 6:
                return TransKeyActivity.type6KeyCodes;
            case 7:
                return TransKeyActivity.type7KeyCodes;
            case 8:
                return TransKeyActivity.type8KeyCodes;
            default:
                return TransKeyActivity.type9KeyCodes;
        }
    }

    private void buildKeys() {
        // Old keys are removed first, so a rebuild replaces the row instead of adding to it.
        keypadLayout.removeAllViews();
        int[] codes = keyCodes();
        // Two extra slots: for a 10-code table, indices 0 to 9 hold character keys, 10 the back
        // key and 11 the complete key.
        keyViews = new KeyButton[codes.length + 2];
        for (int i = 0; i < codes.length; i++) {
            keyViews[i] = new KeyButton(getContext(), codes[i]);
            keyViews[i].keyIndex = i;
        }
        keyViews[codes.length] = new KeyButton(getContext(), KEY_BACK);
        keyViews[codes.length + 1] = new KeyButton(getContext(), KEY_COMPLETE);
        for (KeyButton key : keyViews) {
            key.setOnClickListener(this);
            // Width 0 with weight 1 shares the row equally among all keys, function keys included.
            keypadLayout.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F));
        }
    }

    /** Builds the keys again. */
    public void reArrangeKey() {
        buildKeys();
    }

    public void setKeypadActionListener(IKeypadActionListener listener) {
        actionListener = listener;
    }

    public float getScaleRate() {
        return scaleRate;
    }

    /** The character key at the index. */
    public KeyButton getKey(int index) {
        // There is no bounds check: an index past the character keys returns a function key, and
        // one past the array throws.
        return keyViews[index];
    }

    public KeyButton getBackButton() {
        // Relies on buildKeys putting the back key second to last, just before the complete key.
        return keyViews[keyViews.length - 2];
    }

    public KeyButton getCompleteButton() {
        return keyViews[keyViews.length - 1];
    }

    public void setCompleteButtonHidden(boolean hidden) {
        // INVISIBLE keeps the key's share of the row, so the other keys do not widen.
        getCompleteButton().setVisibility(hidden ? INVISIBLE : VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // With no listener set, presses are dropped silently.
        if (actionListener != null) {
            // The cast holds because buildKeys registers this listener only on KeyButtons.
            actionListener.onKey((KeyButton) view);
        }
    }
}
