package com.nortevia.xecurekeypad;

/**
 * An app's customisation of the keypad's top bar, handed on by XKEditText to XKKeypadTopLayout.
 */
public interface XKKeypadCustomInterface {
}
