/*
 * Holds the view and a keep flag; scheduleClear posts a ClearPatternTask on the view, and the
 * static getters let code holding a manager read both private fields.
 */
package com.quarira.transkey.pattern;

import com.quarira.transkey.pattern.zhanghai.PatternView;

/**
 * Clears a pattern view a while after its pattern was drawn, unless the pattern is to be kept.
 */
public class TransKeyPatternManager {
    private final PatternView patternView;
    private final boolean keepPattern;

    public TransKeyPatternManager(PatternView patternView, boolean keepPattern) {
        this.patternView = patternView;
        this.keepPattern = keepPattern;
    }

    /** Posts ClearPatternTask to run after the delay. */
    public void scheduleClear(long delayMillis) {
        // Each call posts a new task without removing earlier ones, so repeated calls queue
        // several.
        patternView.postDelayed(new ClearPatternTask(this), delayMillis);
    }

    public static boolean shouldKeepPattern(TransKeyPatternManager manager) {
        return manager.keepPattern;
    }

    public static PatternView getPatternView(TransKeyPatternManager manager) {
        return manager.patternView;
    }
}
