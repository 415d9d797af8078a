/*
 * A single-method callback, so it can be written as a lambda or method reference.
 */
package com.quarira.transkey;

import android.view.View;

/**
 * Told when the keypad dialog has built its views, with the layout's hidden field.
 */
public interface TransKeyDialogListener {
    void onDialogCreated(TransKeyDialog dialog, View hiddenField);
}
