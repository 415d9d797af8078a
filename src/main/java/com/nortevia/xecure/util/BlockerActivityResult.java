/*
 * Single-use result slot. The UI side calls setResult once and the waiting thread returns from
 * await and reads the fields.
 */
package com.nortevia.xecure.util;

import android.content.Intent;

import java.util.concurrent.CountDownLatch;

/**
 * What a blocking screen returned; the thread that started it waits here until it is set.
 */
public class BlockerActivityResult {
    private final CountDownLatch mDone = new CountDownLatch(1);
    private int mResultCode;
    private Intent mData;

    void setResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mData = data;
        // The fields are written before the count drops. CountDownLatch orders those writes before
        // await returns, so the waiter sees them.
        mDone.countDown();
    }

    void await() throws InterruptedException {
        mDone.await();
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Intent getData() {
        return mData;
    }
}
