/*
 * Both callbacks deliver their result as an Intent, so listeners read every value through its
 * extras.
 */
package com.quarira.transkey;

import android.content.Intent;

/**
 * The app's listener for a finished keypad input: done with the result extras (cipher data and
 * its forms, secure key, length), or cancelled (with mTK_errorMessage on an error).
 */
public interface ITransKeyActionListener {
    void done(Intent data);

    void cancel(Intent data);
}
