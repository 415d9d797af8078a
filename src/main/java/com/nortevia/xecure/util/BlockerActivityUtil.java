/*
 * Blocks a worker thread on a screen's result. Each call registers a fresh BlockerActivityResult
 * in sWaiting under a new integer key and passes the key in the Intent to BlockerActivity. finish
 * looks the key up, which ties a result to its waiter.
 */
package com.nortevia.xecure.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a screen and blocks the calling thread until it returns, so that SDK calls can answer
 * its result. Call from a worker thread: the screen needs the main thread to run.
 */
public class BlockerActivityUtil {
    static final String EXTRA_INTENT = "com.nortevia.xecure.util.BlockerActivity.INTENT";
    static final String EXTRA_KEY = "com.nortevia.xecure.util.BlockerActivity.KEY";

    private static final Map<Integer, BlockerActivityResult> sWaiting = new HashMap<Integer, BlockerActivityResult>();
    private static int sNextKey = 0;

    /**
     * @return the result; RESULT_FIRST_USER when the screen could not run or the wait was interrupted
     */
    public static BlockerActivityResult startBlockerActivity(Context context, Intent intent) {
        BlockerActivityResult result = new BlockerActivityResult();
        int key;
        synchronized (sWaiting) {
            // Keys come from a counter incremented under the map lock, so concurrent callers get
            // different keys. The first key is 0.
            key = sNextKey++;
            sWaiting.put(key, result);
        }
        Intent blocker = new Intent(context, BlockerActivity.class);
        blocker.putExtra(EXTRA_INTENT, intent);
        blocker.putExtra(EXTRA_KEY, key);
        if (!(context instanceof Activity)) {
            // Android requires NEW_TASK when an activity is started from a context that is not an
            // Activity, such as an application context.
            blocker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(blocker);
        try {
            result.await();
        } catch (InterruptedException e) {
            // On interrupt the waiter releases itself, which also removes the key. A result the
            // screen delivers later then finds no entry and is dropped.
            finish(key, Activity.RESULT_FIRST_USER, null);
        }
        return result;
    }

    static void finish(int key, int resultCode, Intent data) {
        BlockerActivityResult result;
        synchronized (sWaiting) {
            // remove ensures each key is delivered at most once. An unknown key, such as the -1
            // default, does nothing.
            result = sWaiting.remove(key);
        }
        if (result != null) {
            result.setResult(resultCode, data);
        }
    }
}
