/*
 * Callbacks for a pattern gesture: its start, clearing, each added cell and completion.
 */
package com.quarira.transkey.pattern.zhanghai;

import java.util.List;

public interface PatternListener {

    void onPatternStart();

    void onPatternCleared();

    void onPatternCellAdded(List<PatternCell> cells);

    void onPatternDetected(List<PatternCell> cells);
}
