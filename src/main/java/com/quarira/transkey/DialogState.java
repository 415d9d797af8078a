package com.quarira.transkey;

/**
 * The state a keypad or pattern view keeps while input runs, under the names the controllers
 * read and write.
 */
public class DialogState {
    /** pattern input: whether noise blocks are mixed between the encrypted cells */
    public boolean noiseEnabled = false;
    /** pattern input: the encrypted 16-byte blocks recorded so far */
    public byte[] encryptedData = null;
    /** pattern input: the cells recorded so far */
    public int inputCount = 0;

    public DialogState() {
    }

    /** Forgets the input recorded so far. */
    public void reset() {
        encryptedData = null;
        inputCount = 0;
    }
}
