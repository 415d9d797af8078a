/*
 * The event codes are plain int constants, with no enum guarding their range.
 */
package com.quarira.transkey;

/**
 * Told of each input event: 0 a key typed, 1 a character deleted, 2 the input cleared.
 */
public interface ITransKeyActionListenerEx {
    void input(int type);
}
