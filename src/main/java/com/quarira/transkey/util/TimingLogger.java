package com.quarira.transkey.util;

import com.quarira.transkey.PopupWindows;
import com.quarira.transkey.pattern.zhanghai.PatternCell;

/**
 * A simple class for timing a series of events.
 *
 * To use, first call markTime() to establish a starting timestamp.
 * Call logElapsed() to log the time elapsed since the last timestamp when an event has completed.
 */
public class TimingLogger {
    private static String tag = "";


    private static TimingLogger instance;

    private TimingLogger() {
    }

    public static TimingLogger getInstance(){
        if(instance == null){
            instance = new TimingLogger();
        }

        return instance;
    }
    private long now, startTime;
    private long lastTime = 0;

    /*
     * Establish a new starting point for timing.
     */
    public void markTime() {
        if(lastTime == 0){
            DebugLog.info(tag, PopupWindows.decode(""));
            this.startTime = System.currentTimeMillis();
        }

        lastTime = System.currentTimeMillis();

    }

    /*
     * Log a timing message, using elapsed time relative to the last recorded timestamp.
     */
    public void logElapsed(String message) {
        now = System.currentTimeMillis();

        DebugLog.info(tag, PatternCell.xorDecode("") + (now - lastTime) / 1000.0 + PopupWindows.decode("") + message);

        if (lastTime != 0) {
            lastTime = now;
        }

        if(message.equals(PatternCell.xorDecode(""))){
            DebugLog.info(tag, PopupWindows.decode("") + (now - startTime) / 1000.0 + PatternCell.xorDecode(""));
        }
    }
}
