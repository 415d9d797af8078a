/*
 * Holds bytes in a ByteArrayOutputStream: wrap and append copy data in, getBytes hands out a fresh
 * copy, and toString maps each byte to one char.
 */
package com.zenvatra.saib.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * A growing byte buffer for response data; close empties it.
 */
public class CustomCharSequence implements Closeable {
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public static CustomCharSequence wrap(byte[] data) {
        CustomCharSequence sequence = new CustomCharSequence();
        sequence.bytes.write(data, 0, data.length);
        return sequence;
    }

    public void append(CustomCharSequence other) throws IOException {
        // Copies other's bytes onto the end and leaves other unchanged.
        other.bytes.writeTo(bytes);
    }

    public byte[] getBytes() {
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        // Resets the length to zero; the object stays usable afterwards.
        bytes.reset();
    }

    @Override
    public String toString() {
        return new String(getBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
