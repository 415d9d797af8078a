/*
 * Sends live objects to the keypad activity inside an Intent by parking this object in a static
 * map. Writing stores the object under a fresh integer key and puts only that key in the parcel;
 * the CREATOR reads the key back and removes the entry. Both steps lock the map, so allocating a
 * key and looking one up never overlap.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * What XKEditText hands to the keypad activity: its core wrapper, the field itself, the caller
 * activity and the blank logo image. These live objects stay in this process: the parcel carries
 * only a key under which they are kept until the keypad reads them back.
 */
public class XKParcelableParams implements Parcelable {
	/**
	 * Holds each written object until it is read; the entries exist only in this process's memory.
	 */
	private static final Map<Integer, XKParcelableParams> sPending = new HashMap<Integer, XKParcelableParams>();
	private static int sNextKey = 0;

	private XKCoreWrapper mXKCoreWrapper = null;
	private XKEditText mXKEditText = null;
	private Activity mActivity = null;
	private Drawable mBlankLogoImage = null;

	public XKParcelableParams(XKCoreWrapper coreWrapper, XKEditText editText, Activity activity, Drawable blankLogoImage) {
		mXKCoreWrapper = coreWrapper;
		mXKEditText = editText;
		mActivity = activity;
		mBlankLogoImage = blankLogoImage;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public Drawable getBlankLogoImage() {
		return mBlankLogoImage;
	}

	public XKCoreWrapper getXKCoreWrapper() {
		return mXKCoreWrapper;
	}

	public XKEditText getXKEditText() {
		return mXKEditText;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel contains no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		synchronized (sPending) {
			int key = sNextKey++;
			sPending.put(key, this);
			dest.writeInt(key);
		}
	}

	public static final Parcelable.Creator<XKParcelableParams> CREATOR = new Parcelable.Creator<XKParcelableParams>() {
		public XKParcelableParams createFromParcel(Parcel source) {
			synchronized (sPending) {
				// remove makes each key readable only once, so a second read of the same parcel,
				// or a read in another process, gets null.
				return sPending.remove(source.readInt());
			}
		}

		public XKParcelableParams[] newArray(int size) {
			return new XKParcelableParams[size];
		}
	};
}
