/*
 * Transparent bridge screen started by BlockerActivityUtil. It starts the wrapped Intent for a
 * result and passes that result, tagged with the waiter's key, to BlockerActivityUtil.finish. That
 * call releases the thread blocked in startBlockerActivity, and then this screen closes.
 */
package com.nortevia.xecure.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * The transparent screen BlockerActivityUtil starts: it starts the caller's Intent for result and
 * hands the result to the waiting thread.
 */
public class BlockerActivity extends Activity {
    private static final int REQUEST_CODE = 70500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the target is already running, so it is not started again; its result
        // still arrives through onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        Intent target = getIntent().getParcelableExtra(BlockerActivityUtil.EXTRA_INTENT);
        try {
            startActivityForResult(target, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            XSLog.e("[BlockerActivity][" + e.getMessage() + "]");
            // When no app can handle the Intent, the waiter is released with RESULT_FIRST_USER and
            // no data, so it never blocks forever.
            BlockerActivityUtil.finish(getIntent().getIntExtra(BlockerActivityUtil.EXTRA_KEY, -1), RESULT_FIRST_USER, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fixed request code separates the target's result from any other result delivered to
        // this screen.
        if (requestCode == REQUEST_CODE) {
            BlockerActivityUtil.finish(getIntent().getIntExtra(BlockerActivityUtil.EXTRA_KEY, -1), resultCode, data);
            finish();
        }
    }
}
