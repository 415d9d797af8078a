/*
 * Looks up keypad image ids by resource name at run time, in the activity's own package, instead
 * of through compiled constants. Each key set is built from a name prefix, one of three character
 * tables and an optional "_pressed" suffix, which gives a normal array and a pressed array of
 * equal length. The function-key and magnifier getters each resolve one fixed name, and the
 * number-keypad variants forward to those shared getters.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;

/**
 * Drawable ids of the keypad images, looked up by name. Key image arrays follow the order of the
 * core's index table: digits "1234567890", letters in keyboard order "qwertyuiopasdfghjklzxcvbnm",
 * and the 32 ASCII symbols from '!' to '~'.
 */
public class XKKeypadResources {
	/**
	 * Index 9 of every digit array is '0', because the table starts at '1'.
	 */
	private static final String DIGITS = "1234567890";
	private static final String LETTERS = "qwertyuiopasdfghjklzxcvbnm";
	/**
	 * Holds 32 characters, so symbol arrays always have 32 entries against 10 for digits and 26
	 * for letters.
	 */
	private static final String SYMBOLS = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

	private Activity mActivity = null;

	public XKKeypadResources(Activity activity) {
		mActivity = activity;
	}

	private int getDrawableID(String name) {
		// Android returns 0 when no drawable of that name exists, so a missing image shows up as
		// id 0 rather than as an exception.
		return mActivity.getResources().getIdentifier(name, "drawable", mActivity.getPackageName());
	}

	private int[] getDrawableIDs(String prefix, String characters, boolean symbolCode, String suffix) {
		// The array has one id per table character, in table order.
		int[] ids = new int[characters.length()];
		for (int i = 0; i < ids.length; i++) {
			char c = characters.charAt(i);
			// Symbols are named by the two-digit lowercase hex of their character code rather than
			// by the character, so '!' becomes xk_key_symbol_21 and '/' becomes xk_key_symbol_2f;
			// digits and letters use the character itself.
			String key = symbolCode ? String.format("%02x", (int) c) : String.valueOf(c);
			ids[i] = getDrawableID(prefix + key + suffix);
		}
		return ids;
	}

	// 숫자 키패드
	public int[] getNumberImageIDs() {
		return getDrawableIDs("xk_key_", DIGITS, false, "");
	}

	public int[] getClickedNumberImageIDs() {
		// Pressed images use the normal name plus "_pressed", for example xk_key_1_pressed, so the
		// pressed array lines up index for index with the normal one.
		return getDrawableIDs("xk_key_", DIGITS, false, "_pressed");
	}

	/**
	 * The number keypad's function keys resolve to the same drawables as the shared function-key
	 * getters further down.
	 */
	public int getNumberBlankImageID() {
		return getBlankImageID();
	}

	public int getNumberRefreshImageID() {
		return getRefreshImageID();
	}

	public int getNumberDeleteImageID() {
		return getDeleteImageID();
	}

	public int getNumberCloseImageID() {
		return getCloseImageID();
	}

	// 쿼티 키패드
	public int[] getNumberQwertyImageIDs() {
		// The qwerty number row reuses the digit images of the number keypad.
		return getNumberImageIDs();
	}

	public int[] getClickedNumberQwertyImageIDs() {
		return getClickedNumberImageIDs();
	}

	public int[] getLowerQwertyImageIDs() {
		return getDrawableIDs("xk_key_lower_", LETTERS, false, "");
	}

	public int[] getClickedLowerQwertyImageIDs() {
		return getDrawableIDs("xk_key_lower_", LETTERS, false, "_pressed");
	}

	public int[] getUpperQwertyImageIDs() {
		return getDrawableIDs("xk_key_upper_", LETTERS, false, "");
	}

	public int[] getClickedUpperQwertyImageIDs() {
		return getDrawableIDs("xk_key_upper_", LETTERS, false, "_pressed");
	}

	public int[] getSymbolImageIDs() {
		return getDrawableIDs("xk_key_symbol_", SYMBOLS, true, "");
	}

	public int[] getClickedSymbolImageIDs() {
		return getDrawableIDs("xk_key_symbol_", SYMBOLS, true, "_pressed");
	}

	// 기능 키
	public int getBlankImageID() {
		return getDrawableID("xk_key_blank");
	}

	public int getRefreshImageID() {
		return getDrawableID("xk_key_refresh");
	}

	public int getDeleteImageID() {
		return getDrawableID("xk_key_delete");
	}

	public int getCloseImageID() {
		return getDrawableID("xk_key_complete");
	}

	public int getShiftImageID() {
		return getDrawableID("xk_key_shift");
	}

	public int getSpaceImageID() {
		return getDrawableID("xk_key_space");
	}

	public int getClickedSpaceImageID() {
		return getDrawableID("xk_key_space_pressed");
	}

	public int getSymbolImageID() {
		return getDrawableID("xk_key_symbols");
	}

	public int getEnglishImageID() {
		return getDrawableID("xk_key_english");
	}

	// 키 확대 팝업 배경
	public int getQwertyLeftMagImageID() {
		return getDrawableID("xk_key_magnifier_left");
	}

	public int getQwertyCenterMagImageID() {
		return getDrawableID("xk_key_magnifier_center");
	}

	public int getQwertyRightMagImageID() {
		return getDrawableID("xk_key_magnifier_right");
	}
}
