/*
 * Connects keypad key presses to XKCoreWrapper, which holds the entered indexes. Each change to
 * the indexes is followed by showMask, so the XKEditText always shows one "*" per index the core
 * holds and never the values themselves. makeIndex and makeIndexE2E ask the core for a
 * comma-separated index table and parse it into the caller's array.
 */
package com.nortevia.xecurekeypad;

import java.security.SecureRandom;

/**
 * Between a keypad and the core: builds the key index table and its texts through XKCoreWrapper,
 * records the index of each pressed key, and keeps one mask character per recorded index in the
 * XKEditText.
 */
public class XKKeypadInterface {
	private static final String MASK_CHARACTER = "*";

	private XKEditText mXKEditText = null;
	private XKCoreWrapper mXKCoreWrapper = null;
	private SecureRandom mRandom = null;

	public XKKeypadInterface(XKEditText editText, XKCoreWrapper coreWrapper) {
		mXKEditText = editText;
		mXKCoreWrapper = coreWrapper;
		// Seeded from the system so that random values from getRandom cannot be predicted.
		mRandom = new SecureRandom();
	}

	// 입력된 인덱스 전체 삭제
	public void clearIndex() {
		mXKCoreWrapper.clearIndex();
		showMask();
	}

	// 마지막 인덱스 삭제
	public void deleteIndex() {
		mXKCoreWrapper.deleteIndex();
		showMask();
	}

	// 눌린 키의 인덱스 저장
	public void getIndexData(XKKeyButton keyButton) {
		mXKCoreWrapper.putIndex(String.valueOf(keyButton.getIndex()));
		showMask();
	}

	/**
	 * Fills indexText with the core's text for each of the first count indexes.
	 *
	 * @return 0, or XKKeypadError.MakeIndexError when the core has no text for them
	 */
	public int getIndexText(String[] indexText, int count, int type) {
		// The core returns one text per line. The -1 split keeps trailing empty texts so that they
		// still count toward count.
		String text = mXKCoreWrapper.getIndexText(type);
		if (text == null) {
			return XKConstants.XKKeypadError.MakeIndexError;
		}
		String[] texts = text.split("\n", -1);
		if (texts.length < count) {
			return XKConstants.XKKeypadError.MakeIndexError;
		}
		System.arraycopy(texts, 0, indexText, 0, count);
		return 0;
	}

	// 키 배치용 난수 생성기 초기화
	public void initRandom() {
		mRandom = new SecureRandom();
	}

	/**
	 * @return a random number from min to max, both included
	 */
	public int getRandom(int min, int max) {
		// Both bounds are inclusive: getRandom(0, 9) calls nextInt(10) and returns 0 through 9. If
		// max is less than min, nextInt throws.
		return min + mRandom.nextInt(max - min + 1);
	}

	/**
	 * Builds a new index table for the session and copies its first count entries into index.
	 *
	 * @return 0, or XKKeypadError.MakeIndexError when the core could not build it
	 */
	public int makeIndex(int[] index, int count, int type) {
		return parseIndex(mXKCoreWrapper.makeIndex(type), index, count);
	}

	/**
	 * Like makeIndex, for an E2E session; the wrapper keeps the session's id, token and time.
	 */
	public int makeIndexE2E(int[] index, int count, int type, String e2eURL) {
		// The table is tied to the edit text's keypad id.
		return parseIndex(mXKCoreWrapper.makeIndexE2E(type, mXKEditText.getKeypadID()), index, count);
	}

	private int parseIndex(String indexData, int[] index, int count) {
		if (indexData == null) {
			return XKConstants.XKKeypadError.MakeIndexError;
		}
		// Values are trimmed, so "3, 7,1" parses as 3, 7 and 1. Values beyond count are ignored.
		String[] values = indexData.split(",");
		if (values.length < count) {
			return XKConstants.XKKeypadError.MakeIndexError;
		}
		try {
			for (int i = 0; i < count; i++) {
				// On a bad number the error is returned, but entries before it have already been
				// written into index.
				index[i] = Integer.parseInt(values[i].trim());
			}
		} catch (NumberFormatException e) {
			return XKConstants.XKKeypadError.MakeIndexError;
		}
		return 0;
	}

	// XKEditText 에 입력 개수만큼 마스크 문자 표시
	private void showMask() {
		StringBuilder mask = new StringBuilder();
		// The length comes from the core's count, not from the text, so the mask stays in step
		// after clear, delete or put.
		for (int i = 0; i < mXKCoreWrapper.getIndexCount(); i++) {
			mask.append(MASK_CHARACTER);
		}
		mXKEditText.setText(mask);
	}
}
