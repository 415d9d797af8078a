/*
 * Wraps an org.json array without copying, so edits through this view reach the same array its
 * parent object holds; the package-private constructor means only JSONObject creates one.
 */
package com.telsarix.v3mobileplus.interfaces.parser.json;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A JSON array over Android's org.json; its iterator's remove deletes from the array.
 */
public class JSONArray implements Iterable<Object> {
    final org.json.JSONArray mArray;

    JSONArray(org.json.JSONArray array) {
        mArray = array;
    }

    @Override
    public Iterator<Object> iterator() {
        return new Iterator<Object>() {
            private int mNext = 0;

            @Override
            public boolean hasNext() {
                return mNext < mArray.length();
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Nested objects and arrays come back freshly wrapped on every call.
                return JSONObject.wrap(mArray.opt(mNext++));
            }

            @Override
            public void remove() {
                if (mNext == 0) {
                    throw new IllegalStateException();
                }
                // Deletes the element that next just returned and steps back: with [a,b,c], next
                // gives a, remove leaves [b,c], and the following next gives b.
                mArray.remove(--mNext);
            }
        };
    }

    @Override
    public String toString() {
        return mArray.toString();
    }
}
