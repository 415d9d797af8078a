/*
 * A Timer task scheduled by KeypadClickListener five seconds after a key press. Timer runs it on a
 * background thread, so it touches no views and only posts a ClickResetRunnable to the Handler it
 * was given.
 */
package com.nortevia.xecurekeypad;

import android.os.Handler;

import java.util.TimerTask;

// 클릭된 입력 이미지를 Handler를 통해 원래 이미지로 되돌린다.
class ClickResetTask extends TimerTask {
    private final Handler handler;
    private final KeypadClickListener outerListener;

    public ClickResetTask(KeypadClickListener listener, Handler handler) {
        super();

        this.outerListener = listener;
        this.handler = handler;
    }

    public static KeypadClickListener getOuterListener(ClickResetTask task) {
        return task.outerListener;
    }

    public void run() {
        handler.post(new ClickResetRunnable(this));
    }
}
