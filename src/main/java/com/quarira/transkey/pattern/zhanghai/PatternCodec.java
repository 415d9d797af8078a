/*
 * Converts a list of pattern cells to and from compact byte, Base64 and digest forms. Each cell
 * becomes one byte, row × dimension + column, and decoding divides that byte back into row and
 * column. The overloads without a dimension use 3. Base64 output uses NO_WRAP. The digest hashes
 * the same byte form with a MessageDigest whose algorithm name is decoded at call time. The class
 * also carries its own character-wise string decoder.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.util.Base64;

import com.quarira.transkey.PopupWindows;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class PatternCodec {

    /**
     * Private constructor: every member is static.
     */
    private PatternCodec(){

    }

    public static String toBase64(List<PatternCell> cells, int dimension) {
        return base64Encode(toBytes(cells, dimension));
    }

    public static List<PatternCell> fromBytes(byte[] bytes, int dimension) {

        List<PatternCell> cells = new ArrayList<>();

        for (byte b : bytes) {

            // With dimension 3, byte 5 decodes to row 1, column 2. Bytes are signed, so only
            // indexes up to 127 round-trip through toBytes.
            int row = b / dimension;
            int column = b % dimension;
            cells.add(PatternCell.of(row, column));
        }

        return cells;
    }

    public static String digestToBase64(List<PatternCell> cells) {
        return digestToBase64(cells, 3);
    }

    public static byte[] digestPattern(List<PatternCell> cells, int dimension) {
        return digestBytes(toBytes(cells, dimension));
    }

    public static byte[] toBytes(List<PatternCell> cells) {
        return toBytes(cells, 3);
    }

    public static String toBase64(List<PatternCell> cells) {
        return toBase64(cells, 3);
    }

    public static List<PatternCell> fromBytes(byte[] bytes) {
        return fromBytes(bytes, 3);
    }

    public static List<PatternCell> fromBase64(String base64, int dimension) {
        return fromBytes(base64Decode(base64), dimension);
    }

    public static List<PatternCell> fromBase64(String base64) {
        return fromBase64(base64, 3);
    }

    public static byte[] toBytes(List<PatternCell> cells, int dimension) {

        int size = cells.size();
        byte[] bytes = new byte[size];

        for (int index = 0; index < size; index++) {

            PatternCell cell = cells.get(index);
            // Row 2, column 1 with dimension 3 is stored as 7; an empty list gives an empty array.
            bytes[index] = (byte) (cell.getRow() * dimension + cell.getColumn());
        }
        return bytes;
    }

    public static String digestToBase64(List<PatternCell> cells, int dimension) {
        return base64Encode(digestPattern(cells, dimension));
    }

    private static byte[] base64Decode(String base64) {
        // Base64.DEFAULT decoding also accepts line breaks; malformed input makes Base64.decode
        // throw IllegalArgumentException.
        return Base64.decode(base64, Base64.DEFAULT);
    }

    public static byte[] digestPattern(List<PatternCell> cells) {
        return digestPattern(cells, 3);
    }

    private static String base64Encode(byte[] bytes){
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] digestBytes(byte[] message){
        try {

            // A missing algorithm is rethrown unchecked, so callers see a RuntimeException
            // wrapping the NoSuchAlgorithmException.
            MessageDigest digest = MessageDigest.getInstance(PopupWindows.decode(""));
            return digest.digest(message);

        }catch(NoSuchAlgorithmException e){

            throw new RuntimeException(e);
        }

    }

    /**
     * Same scheme as the other decoder, but with key 100 for the last character and 42 for the one
     * before, alternating backward.
     */
    public static String xorDecode(String input) {
        final int n = input.length();
        final char[] result = new char[n];
        // Characters are taken from the end, alternating between two XOR keys
        for (int i = n - 1; i >= 0;) {
            result[i] = (char) (input.charAt(i--) ^ 100);
            if (i < 0) break;
            result[i] = (char) (input.charAt(i--) ^ 42);
        }

        return new String(result);
    }


    /** The hidden strings' decoder under its other names: xorDecode. */
    public static String decode(String input) {
        return xorDecode(input);
    }

    public static String decodeString(String input) {
        return xorDecode(input);
    }
}
