/*
 * Both callbacks carry no data; they only signal which length limit was hit.
 */
package com.quarira.transkey;

/**
 * Told, instead of an alert, when the input reaches its maximum length or falls short of its
 * minimum.
 */
public interface ITransKeyCallbackListener {
    void minTextSizeCallback();

    void maxTextSizeCallback();
}
