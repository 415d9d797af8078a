/*
 * Immutable grid position with a fixed size of 10 and an id derived from row and column. Instances
 * come only from of, and the class also carries a character-wise string decoder under three names.
 */
package com.quarira.transkey.pattern.zhanghai;

public class PatternCell {

    public final int size = 10;

    public final int row;

    public final int column;

    public final int id;

    private PatternCell(int row, int column){
        this.row = row;
        this.column = column;
        // The id expects three columns: row 2, column 1 gives 7.
        id = row * 3 + column;
    }

    public static PatternCell of(int row, int column){

        return new PatternCell(row, column);

    }

    public int getColumn() {
        return column;
    }

    @Override
    public String toString(){
        return xorDecode("") + this.row + xorDecode("") + this.column + xorDecode("") + id + xorDecode("");

    }
    public int getRow() {
        return row;
    }
    /**
     * Works from the last character backward, XORing it with 62, the one before with 33, and so on
     * alternately; an empty input gives an empty string.
     */
    public static String xorDecode(String input) {
        final int n = input.length();
        final char[] result = new char[n];
        // Characters are taken from the end, alternating between two XOR keys
        for (int i = n - 1; i >= 0;) {
            result[i] = (char) (input.charAt(i--) ^ 62);
            if (i < 0) break;
            result[i] = (char) (input.charAt(i--) ^ 33);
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
