/*
 * Input modes with a numeric code and label; only PATTERN, code 1, exists. codeOf returns the same
 * value as getCode and needs a non-null argument.
 */
package com.quarira.transkey.util;

public enum InputMode {
    PATTERN(1, "PATTERN");

    private final int code;
    private final String label;

    private InputMode(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public static int codeOf(InputMode inputMode){
        return inputMode.code;
    }
    public String getLabel(){
        return this.label;
    }

    public int getCode(){
        return this.code;
    }
}
