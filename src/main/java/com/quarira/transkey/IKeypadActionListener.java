/*
 * Both callbacks receive the KeyButton itself, so listeners can read its keyCode and position.
 */
package com.quarira.transkey;

/**
 * Told by a keypad view when a key is pressed, and when the pressed key's popup is drawn.
 */
public interface IKeypadActionListener {
    void onKey(KeyButton key);

    void onDrawPopup(KeyButton key);
}
