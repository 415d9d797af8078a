/*
 * When run, clears the manager's pattern view unless the manager says to keep the pattern; that
 * check is made at run time, not when the task is created.
 */
package com.quarira.transkey.pattern;

public class ClearPatternTask implements Runnable {
    public final TransKeyPatternManager manager;

    public ClearPatternTask(TransKeyPatternManager tKPatternManager) {
        manager = tKPatternManager;
    }

    @Override
    public void run() {

            if (!TransKeyPatternManager.shouldKeepPattern(manager)) {
                TransKeyPatternManager.getPatternView(manager).clearPattern();
            }

        }
    }
