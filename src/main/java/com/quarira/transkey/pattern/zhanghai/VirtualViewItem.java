/*
 * Holds one virtual cell's cached description text, which accessibility events read, and the
 * helper that created it.
 */
package com.quarira.transkey.pattern.zhanghai;

public class VirtualViewItem {

    public CharSequence text;
    public final PatternAccessibilityHelper helper;

    public VirtualViewItem(PatternAccessibilityHelper patternAccessibilityHelper, CharSequence charSequence) {
        helper = patternAccessibilityHelper;
        text = charSequence;
    }
}
