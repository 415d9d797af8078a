/*
 * Builds and runs an on-screen keypad inside the host Activity: 54 key buttons plus five function
 * buttons, laid out in six rows of eleven columns. The keys carry three layers: a normal layer of
 * extra symbols, digits and letters, a shifted letter layer, and a symbol layer with digits on
 * top. initKeypad creates the rows and buttons, makeXKKeypadIndex fetches a 95-entry index from
 * XKKeypadInterface and assigns it with randomly placed blank keys, setXKKeypad adds the buttons
 * to the rows, and setXKKeypadButtonImage paints the keys and wires their listeners. Key presses
 * hand the button to XKKeypadInterface. This class keeps only the mode flags, the preview popup, a
 * 5-second timer for the top-layout input image and, for view type 1, a '*' dummy string. Refresh,
 * symbol and shift re-run the paint-and-wire step; complete and cancel finish the Activity with a
 * result.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * XKKeypad의 Qwerty 키패드 UI를 설정 및 동작을 제어한다.
 */
public class XKQwertySymbolKeypad {
	/**
	 * Position constants count slots before the extra-symbol row, and the code adds
	 * mAddSymbolCount to each. With 11, the shift is at slot 44, delete 54, refresh 55, symbol 56,
	 * space 57 and complete 58, while the space key's list index is 42 + 11 = 53.
	 */
	private final int QWERTY_KEYPAD_SHIFT_INDEX = 33;					/*!< 키패드에서 쉬프트 버튼의 인덱스 */
	private final int QWERTY_KEYPAD_SPACE_INDEX = 42;					/*!< 키패드에서 스페이스 버튼의 인덱스 */
	private final int QWERTY_KEYPAD_DELETE_INDEX = 43;					/*!< 키패드에서 백스페이스 버튼의 인덱스 */
	private final int QWERTY_KEYPAD_REFRESH_INDEX = 44;					/*!< 키패드에서 리프레쉬 버튼의 인덱스 */
	private final int QWERTY_KEYPAD_SYMBOL_INDEX = 45;					/*!< 키패드에서 특수문자전환 버튼의 인덱스 */
	private final int QWERTY_KEYPAD_COMPLETE_INDEX = 47;				/*!< 키패드에서 입력 버튼의 인덱스 */
	
	/**
	 * These counts feed the grid total in setXKKeypad: 11 + 6 + 36 + 5 + 1 = 59 slots, which is
	 * five full rows of 11 plus four views in the last row.
	 */
	private final int QWERTY_KEYPAD_FUNCTION_KEY_COUNT = 6;				/*!< 키패드의 함수키 개수 */
	private final int QWERTY_KEYPAD_NUMBER_KEY_COUNT = 10;				/*!< 키패드의 숫자키 개수 */
	private final int QWERTY_KEYPAD_QWERTY_KEY_COUNT = 26;				/*!< 키패드의 영문키 개수 */
	private final int QWERTY_KEYPAD_SYMBOL_KEY_COUNT = 32;				/*!< 키패드의 기호키 개수 */
	private final int QWERTY_KEYPAD_NUMBER_BLANK_COUNT = 1;				/*!< 키패드의 숫자에서 빈 공간의 개수 */
	/**
	 * The five letter blanks are placed by setQwertySymbolKeyIndex as one in the first letter row
	 * and two in each of the next two rows.
	 */
	private final int QWERTY_KEYPAD_QWERTY_BLANK_COUNT = 5;				/*!< 키패드의 영문에서 빈 공간의 개수 */
	private final int QWERTY_KEYPAD_SYMBOL_FIRST_LINE_BLANK_COUNT = 1;	/*!< 키패드의 기호의 첫번째 줄에서 빈 공간의 개수 */
	private final int QWERTY_KEYPAD_SYMBOL_SECOND_LINE_BLANK_COUNT = 3;	/*!< 키패드의 기호의 두번째 줄에서 빈 공간의 개수 */
	private final int QWERTY_KEYPAD_SYMBOL_THIRD_LINE_BLANK_COUNT = 3;	/*!< 키패드의 기호의 세번째 줄에서 빈 공간의 개수 */
	private final int QWERTY_KEYPAD_SYMBOL_FOURTH_LINE_BLANK_COUNT = 3;	/*!< 키패드의 기호의 네번째 줄에서 빈 공간의 개수 */
	private final int QWERTY_KEYPAD_SYMBOL_BLANK_COUNT = 10;			/*!< 키패드의 기호에서 빈 공간의 개수 */
	private final int QWERTY_KEYPAD_KEY_COUNT = QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_QWERTY_KEY_COUNT;				/*!< 숫자키와 영문키의 합 */
	private final int QWERTY_KEYPAD_BLANK_COUNT = QWERTY_KEYPAD_NUMBER_BLANK_COUNT + QWERTY_KEYPAD_QWERTY_BLANK_COUNT;			/*!< 숫자에서 빈 공간의 합 */
	
	/**
	 * Only the value 1 is tested; it turns on the '*' echo into mDummyEditText and the
	 * cancel-button wiring in initKeypad.
	 */
	private int mXKViewType = 0;										/*!< 입력받는 데이터의 타입(일반, 패스워드)  */
	private int mKeypadRowCount = 0;									/*!< 키패드의 라인 개수 */
	private int mKeypadColumnCount = 0;									/*!< 키패드의 한 줄 키의 개수 */
	/**
	 * makeXKKeypadIndex fills this with 95 entries. setQwertySymbolKeyIndex reads positions 0–61
	 * for digits and letters, with shifted values 26 positions further on, and 62–94 for symbols
	 * and space.
	 */
	private int mXKKeypadIndex[] = null;								/*!< 키패드의 인덱스 */
	private int mXKKeypadHeight = 0;									/*!< 키패드의 세로길이 */
	private int mXKKeyWidth = 0;										/*!< 키패드의 각 버튼의 가로길이 */
	private int mXKKeyHeight = 0;										/*!< 키패드의 각 버튼의 세로길이 */
	private int mXKKeyWidthMargin = 0;									/*!< 키패드의 각 버튼의 가로 간격 */
	private int mXKKeyHeightMargin = 0;									/*!< 키패드의 각 버튼의 세로 간격 */
	private int mPopupWindowBackgroundID = 0;							/*!< 키패드의 팝업 창의 배경 이미지 리소스 ID */
	/**
	 * Parallel to mXKKeypadIndex. The image setters read positions 0–9 for digit keys, 10–35 for
	 * unshifted letters, 36–61 for shifted letters and 62 onward for symbols, and use them as
	 * accessibility descriptions.
	 */
	private String mXKKeypadIndexText[] = null;							/*!< 키패드의 인덱스 텍스트 */
	private boolean mSymbolMode = false;								/*!< 키패드의 특수문자 여부 */
	private boolean mShiftMode = false;									/*!< 키패드의 쉬프트 여부 */
	private ImageView mInputImageView = null;								/*!< 입력 버튼의 이미지 레이아웃 */
	private Drawable mXKBlankLogoImage = null;							/*!< 빈 버튼의 로고 이미지 */
	private XKEditText mXKEditText = null;								/*!< 보안 키패드가 팝업으로 표시되는 EditText */
	private EditText mDummyEditText = null;								/*!< 비밀번호 키타입일때 * 표시를 위한 더미 에디트텍스트 */
	/**
	 * Holds one '*' per accepted press in view type 1. Delete removes one; refresh and long-press
	 * delete empty it.
	 */
	private StringBuffer mDummyBuffer = new StringBuffer();				/*!< 비밀번호 키타입일때 * 표시를 위한 더미 스트링버퍼 */
	private XKCoreWrapper mXKCoreWrapper = null;						/*!< 데이터를 처리하는 XKCoreWrapper 객체 */
	private XKKeypadInterface mXKKeypadInterface = null;				/*!< 키패드의 데이터를 처리하는 XKKeypadInterface 객체 */
	private XKKeypadResources mXKKeypadResources = null;				/*!< 키패드의 이미지 리소스를 제공하는 XKKeypadResources 객체 */
	private XKKeypadTopLayout mXKKeypadTopLayout = null;				/*!< 키패드의 상단 영역(타이틀 바, 입력 버튼)을 포함하는 XKKeypadTopLayout 객체*/
	/**
	 * Replaced on every key click. Its single task restores the top-layout input image after 5
	 * seconds, unless another click, complete or cancel cancels it first.
	 */
	private Timer mInputKeyTimer = null;								/*!< 입력버튼 눌림상태로 복귀를 위한 타이머 */
	/**
	 * The touch listener opens a preview only while this is null and sets it back to null on
	 * dismissal.
	 */
	private PopupWindow mXKPopupWindow = null;							/*!< 클릭한 버튼에 대응하는 팝업 창 */
	private ArrayList<LinearLayout> mKeypadLayoutList = null;			/*!< 키패드의 각 라인 레이아웃이 들어가는 리스트 */
	private ArrayList<XKKeyButton> mXKKeyList = null;					/*!< 키패드 버튼들이 들어가는 리스트 */
	private String mAddSymbolLine = null;								/*!< 추가 특수문자 목록 */
	/**
	 * Number of keys in the extra top row. Every grid position is offset by it, e.g. space index
	 * 42 + 11 = 53.
	 */
	private int mAddSymbolCount = 11;									/*!< 추가 특수문자 개수 */
	private XKKeyButton mShiftButton = null;							/*!< 키패드에서 쉬프트 버튼 */
	private XKKeyButton mDeleteButton = null;							/*!< 키패드에서 백스페이스 버튼 */
	private XKKeyButton mRefreshButton = null;							/*!< 키패드에서 리프레쉬 버튼 */
	private XKKeyButton mSymbolButton = null;							/*!< 키패드에서 특수문자전환 버튼 */
	private XKKeyButton mCompleteButton = null;							/*!< 키패드에서 입력 버튼  */
	private Context mContext = null;									/*!< 컨텍스트 */
	private Activity mActivity = null;									/*!< 키패드가 표시될 액티비티 */

	/**
	 * The context must be an Activity: the cast throws ClassCastException otherwise, and all
	 * window, resource and result calls go through it.
	 */
	public XKQwertySymbolKeypad(Context context) {
		this.mContext = context;
		this.mActivity = (Activity)mContext;
	}

	public static Timer getInputKeyTimer(XKQwertySymbolKeypad keypad) {
		return keypad.mInputKeyTimer;
	}

	/**
	 * Replacing the timer here does not cancel the one it replaces.
	 */
	public static void setInputKeyTimer(XKQwertySymbolKeypad keypad, Timer timer) {
		keypad.mInputKeyTimer = timer;
	}
	public static StringBuffer getDummyBuffer(XKQwertySymbolKeypad keypad) {
		return keypad.mDummyBuffer;
	}

	/**
	 * Only keys in mXKKeyList lose focus; the function buttons are not in that list. This runs
	 * before setFirstButtonFocus after a refresh or symbol switch.
	 */
	private void clearButtonFocus() {
		for (int i = 0; i < mXKKeyList.size(); i++) {
			XKKeyButton button = mXKKeyList.get(i);
			button.clearFocus();
		}
	}

	public static EditText getDummyEditText(XKQwertySymbolKeypad keypad) {
		return keypad.mDummyEditText;
	}

	public static PopupWindow getXKPopupWindow(XKQwertySymbolKeypad keypad) {
		return keypad.mXKPopupWindow;
	}

	/**
	 * Opens a preview without first checking mXKPopupWindow, unlike the touch listener.
	 */
	public static void showKeyPopup(XKQwertySymbolKeypad keypad,
			XKKeyButton xkKeyButton) {
		keypad.showPopupWindow(xkKeyButton);
	}

	public static void setXKPopupWindow(XKQwertySymbolKeypad keypad,
			PopupWindow popupWindow) {
		keypad.mXKPopupWindow = popupWindow;
	}

	public static void clearAllButtonFocus(XKQwertySymbolKeypad keypad) {
		keypad.clearButtonFocus();
	}

	public static boolean isSymbolMode(XKQwertySymbolKeypad keypad) {
		return keypad.mSymbolMode;
	}

	/**
	 * Computes margins and key sizes from the default display, then creates all key buttons.
	 * mKeypadRowCount and mKeypadColumnCount must already be set (initKeypad sets 6 and 11), or
	 * the divisions fail.
	 */
	private void initKeypadButton() {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		/** 기본 틈을 둔다. */
		int correctionScreenSizeWidthRatio = 100;
		int correctionScreenSizeHeightRatio = 100;
		// Margins are 1% of width and 0.5% of height, with integer division; for 1080x1920 this
		// gives 10 and 960 / 100 = 9. The keypad gets 45% of height, 864, and each of 6 rows is
		// (864 - 7 * 9) / 6 = 133 high. Each of 11 columns is (1080 - 12 * 10) / 11 = 87 wide,
		// because n keys need n + 1 gaps.
		this.mXKKeyWidthMargin = (int) (screenWidth * 1f) / correctionScreenSizeWidthRatio;
		this.mXKKeyHeightMargin = (int) (screenHeight * 0.5f) / correctionScreenSizeHeightRatio;

		/** 키패드의 크기를 결정하는 값이다. */
		this.mXKKeypadHeight = screenHeight * 45 / 100;

		/** 라인수에 따라 세로 간격을 뺀 button의 세로 길이 */
		this.mXKKeyHeight = (this.mXKKeypadHeight - (this.mKeypadRowCount + 1) * this.mXKKeyHeightMargin) / this.mKeypadRowCount;

		/** 컬럼수에 따라 가로 간격을 뺀 button의 가로 길이 */
		this.mXKKeyWidth = (screenWidth - (this.mKeypadColumnCount + 1) * this.mXKKeyWidthMargin) / this.mKeypadColumnCount;

		mXKKeyList = new ArrayList<XKKeyButton>();

		// This one params object goes to refresh, shift and symbol, so later edits through any of
		// them reach all three. Weight 1 lets the row share its leftover width.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, this.mXKKeyHeight);
		layoutParams.weight = 1;
		layoutParams.gravity = Gravity.CENTER;

		/** 기능키 설정 */
		mRefreshButton = new XKKeyButton(mContext);
		mDeleteButton = new XKKeyButton(mContext);
		mCompleteButton = new XKKeyButton(mContext);
		mShiftButton = new XKKeyButton(mContext);
		mSymbolButton = new XKKeyButton(mContext);

		layoutParams.rightMargin = this.mXKKeyWidthMargin;
		mRefreshButton.setLayoutParams(layoutParams);

		mShiftButton.setLayoutParams(layoutParams);
		mSymbolButton.setLayoutParams(layoutParams);

		// A separate shared instance for delete and complete, with the margin on the left instead
		// of the right.
		LinearLayout.LayoutParams rowEndParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, this.mXKKeyHeight);
		rowEndParams.weight = 1;
		rowEndParams.gravity = Gravity.CENTER;
		rowEndParams.rightMargin = 0;
		rowEndParams.leftMargin = this.mXKKeyWidthMargin;
		mCompleteButton.setLayoutParams(rowEndParams);

		mDeleteButton.setLayoutParams(rowEndParams);

		// With mAddSymbolCount 11, the space is list index 53 and 54 buttons are created, indices
		// 0 to 53.
		int spaceIndex = QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount;

		int maxARow = this.mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX + 1;

		/** 입력 키 설정 */
		for (int i = 0; i < maxARow; i++) {
			LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, this.mXKKeyHeight);

			keyParams.weight = 1;
			keyParams.gravity = Gravity.CENTER;

			// Keys whose list index is a multiple of 11, and the space key, get no left margin;
			// the row's padding supplies the edge gap.
			if ((i % this.mKeypadColumnCount == 0) || (i == spaceIndex)) {
				keyParams.leftMargin = 0;
			} else {
				keyParams.leftMargin = this.mXKKeyWidthMargin;
			}
			XKKeyButton keyButton = new XKKeyButton(mContext);
			keyButton.initKeyButton();
			keyButton.setLayoutParams(keyParams);

			mXKKeyList.add(keyButton);

		}
	}

	private boolean isBlankIndex(int blankIndex[], int numberOfBlank,
			int valueIndex) {
		boolean result = false;
		// Linear search over the first numberOfBlank entries; returns false when numberOfBlank is
		// 0.
		for (int i = 0; i < numberOfBlank; i++) {
			if (blankIndex[i] == valueIndex) {
				result = true;
				break;
			}
		}
		return result;
	}

	/* 자판의 쉬프트 여부를 반환한다. */
	public static boolean isShiftMode(XKQwertySymbolKeypad keypad) {
		return keypad.mShiftMode;
	}

	/* 자판의 쉬프트기능을 설정한다. */
	public static void setShiftMode(XKQwertySymbolKeypad keypad, boolean mode) {
		keypad.mShiftMode = mode;
	}

	public static void setSymbolMode(XKQwertySymbolKeypad keypad, boolean mode) {
		keypad.mSymbolMode = mode;
	}

	public static XKKeypadInterface getXKKeypadInterface(XKQwertySymbolKeypad keypad) {
		return keypad.mXKKeypadInterface;
	}

	public static XKEditText getXKEditText(XKQwertySymbolKeypad keypad) {
		return keypad.mXKEditText;
	}

	public static XKKeypadTopLayout getXKKeypadTopLayout(XKQwertySymbolKeypad keypad) {
		return keypad.mXKKeypadTopLayout;
	}
	public static Activity getActivity(XKQwertySymbolKeypad keypad) {
		return keypad.mActivity;
	}

	public static XKCoreWrapper getXKCoreWrapper(XKQwertySymbolKeypad keypad) {
		return keypad.mXKCoreWrapper;
	}
	
	public static  ImageView getInputImageView(XKQwertySymbolKeypad keypad){
		return keypad.mInputImageView;
	}

	/* 이미지 리소스의 비트맵을 주어진 크기로 조절 후 드로어블 객체를 반환한다. */
	private Drawable resizeBackgroundImage(int resId, int nw, int nh) {

		Drawable drawable = null;
		// Decodes at ARGB_8888 and scales to exactly nw x nh with filtering. A failed decode makes
		// createScaledBitmap throw NullPointerException, which is caught, so null is returned.
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Resources r = mActivity.getResources();

			Bitmap bitmap = BitmapFactory.decodeResource(r, resId, options);
			bitmap = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
			drawable = new BitmapDrawable(r, bitmap);
		} catch (NullPointerException e) {
		}
		return drawable;
	}

	public static XKKeypadResources getXKKeypadResources(XKQwertySymbolKeypad keypad){
		return keypad.mXKKeypadResources;
	}
	/**
	 * 주어진 범위에서 겹치지 않는 빈 공간 인덱스를 무작위로 정한다.
	 * 
	 * @param blankIndex
	 *            빈공간 인덱스 배열
	 * @param startIndex
	 *            시작 버튼 인덱스
	 * @param endIndex
	 *            마지막 버튼 인덱스
	 * @param blankIndexOffset
	 *            빈 공간 인덱스 배열의 오프셋 값
	 * @param numberOfBlank
	 *            빈 공간 개수
	 */
	private void setBlankIndex(int blankIndex[], int startIndex, int endIndex,
			int blankIndexOffset, int numberOfBlank) {
		// Draws from getRandom until it gets a value not yet picked, so the range must hold at
		// least numberOfBlank values or the loop never ends. Example: offset 3 with two blanks
		// writes blankIndex[3] and blankIndex[4].
		ArrayList<Integer> list = new ArrayList<Integer>();

		for (int i = 0; i < numberOfBlank; i++) {
			while (true) {

				int r = mXKKeypadInterface.getRandom(startIndex, endIndex);

				if (list.indexOf(Integer.valueOf(r)) == -1) {
					list.add(r);
					break;
				}
			}
		}

		for (int i = 0; i < numberOfBlank; i++) {
			blankIndex[blankIndexOffset + i] = list.get(i);
		}
	}
	
	private void setCharacterButtonImages() {
		// Letter keys are list indices 22 to 52: rows of 11, 11 and 9 slots holding 26 letters and
		// 5 blanks.
		int startQwertyIndex = mAddSymbolCount + 11;
		int endQwertyIndex = mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX;
		
		int qwertyImageIDs[] = null;
		int clickedQwertyImageIDs[] = null;
		
		int imageIndex = 0;
		
		// Descriptions start at text position 10 for lowercase and 36 for uppercase, and advance
		// only on non-blank keys, in step with imageIndex.
		int textIndex = 10;
		if (mShiftMode == true) {
			qwertyImageIDs = mXKKeypadResources.getUpperQwertyImageIDs();
			clickedQwertyImageIDs = mXKKeypadResources.getClickedUpperQwertyImageIDs();
			textIndex = 36;
		} else {
			qwertyImageIDs = mXKKeypadResources.getLowerQwertyImageIDs();
			clickedQwertyImageIDs = mXKKeypadResources.getClickedLowerQwertyImageIDs();
		}
		
		for (int i = startQwertyIndex; i < endQwertyIndex; i++) {
			mXKKeyList.get(i).setShiftMode(mShiftMode);
			mXKKeyList.get(i).setSymbolMode(mSymbolMode);
			
			// Index -1 marks a blank slot. It gets the supplied logo or the resized blank image,
			// and no description.
			if (mXKKeyList.get(i).getIndex() == -1) {
				
				Drawable blankImage = null;
				
				if(mXKBlankLogoImage != null) {
					blankImage = mXKBlankLogoImage; 
				} else  {
					blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), 
							mXKKeyWidth, mXKKeyHeight);
				}
				
				// With no image available, the button is given the key size directly.
				if(blankImage == null) {
					mXKKeyList.get(i).setWidth(mXKKeyWidth);
					mXKKeyList.get(i).setHeight(mXKKeyHeight);
				}
				
				mXKKeyList.get(i).setBackgroundDrawable(blankImage);
				mXKKeyList.get(i).setContentDescription(null);
			} else {
				// The n-th non-blank key gets the n-th image, pressed image and text. This matches
				// the order in which setQwertySymbolKeyIndex handed out letter entries, so both
				// walks must stay in list order.
				Drawable qwertyImage = resizeBackgroundImage(
						qwertyImageIDs[imageIndex],
						mXKKeyWidth, mXKKeyHeight);			

					mXKKeyList.get(i).setBackgroundDrawable(qwertyImage);
					mXKKeyList.get(i).setClickedImageID(clickedQwertyImageIDs[imageIndex]);
					mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[textIndex]);
					++imageIndex;
					++textIndex;
			}
		}
	}

	/* 버튼 클릭의 이벤트 핸들러 동작을 정의한다. */
	private void setClickedEvent() {

		// Runs on every repaint, so each call replaces the listeners set before.
		for (int i = 0; i < mXKKeyList.size(); i++) {

			XKKeyButton button = mXKKeyList.get(i);

			// Blank keys get no click handler, no focus and no clickability.
			if (button.getIndex() == -1) {
				button.setOnClickListener(null);
				button.setFocusable(false);
				button.setFocusableInTouchMode(false);
				button.setClickable(false);
				 
			} else {
				button.setFocusable(true);
				button.setFocusableInTouchMode(true);
				button.setClickable(true);
				button.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						
						XKKeyButton xkKeyButton = (XKKeyButton) v;

						int nKeypadMaxLength = mXKEditText.getKeypadMaxLength();

						// Created here on the UI thread, so the timer thread can post the image
						// reset back to it.
						final Handler handler = new Handler();

						// Once XKCoreWrapper's count equals the edit text's maximum length,
						// presses are dropped and nothing is shown or stored.
						if (mXKCoreWrapper.getIndexCount() == nKeypadMaxLength) {
							return;
						}
						
						// Cancels the pending reset from the previous press, so only the latest
						// press schedules one.
						if (mInputKeyTimer != null) {
							mInputKeyTimer.cancel();
							mInputKeyTimer.purge();
							mInputKeyTimer = null;
						}

						mInputKeyTimer = new Timer();

						TimerTask inputKeyTimerTask = new TimerTask() {
							@Override
							public void run() {
								handler.post(new Runnable() {
									public void run() {
										// mInputImageView is set only when the top layout exists,
										// so this check guards it.
										if( mXKKeypadTopLayout != null){
											mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
										}
									}
								});
							}
						};
						
						mInputKeyTimer.schedule(inputKeyTimerTask, 5000);

						if( mXKKeypadTopLayout != null){
							mInputImageView.setImageResource(xkKeyButton.getClickedImageID());
						}

						// The button goes to XKKeypadInterface, which reads its index; this method
						// keeps no copy of the value.
						mXKKeypadInterface.getIndexData(xkKeyButton);

						if (mXKViewType == 1) {
							mDummyBuffer.append("*");
							mDummyEditText.setText(mDummyBuffer);
						}
					}
				});

				button.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						XKKeyButton button = (XKKeyButton) v;
						final int action = event.getAction();

						// Multi-touch gestures are ignored and not consumed.
						if (event.getPointerCount() > 1) {
							return false;
						}

						if (action == MotionEvent.ACTION_DOWN
								&& button.getIndex() != -1) {

							if (mXKPopupWindow == null) {
								showPopupWindow(button);
							}

						} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
							if (mXKPopupWindow != null) {
								mXKPopupWindow.dismiss();
								mXKPopupWindow = null;
							}
							// The click is fired from ACTION_UP after the preview closes; a
							// cancelled touch only closes it.
							if (action == MotionEvent.ACTION_UP) {
								button.performClick();
							}
						}
						// Consuming every single-pointer event stops the default click handling,
						// so clicks come only from performClick on ACTION_UP.
						return true;
					}
				});
			}
		}

		// Empties the input, builds a new index and blank layout, repaints and focuses the first
		// non-blank key. When an E2E URL is set, it also restarts the session timer.
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (mXKViewType == 1) {
					mDummyBuffer.setLength(0);
					mDummyEditText.setText(mDummyBuffer);
				}

				mXKKeypadInterface.clearIndex();
				makeXKKeypadIndex();
				setXKKeypadButtonImage();

				clearAllButtonFocus(XKQwertySymbolKeypad.this);
				setFirstButtonFocus();

				if( mXKKeypadTopLayout != null){
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
				
					if( mXKEditText.getE2EURL() != null){
						mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
					}
				}
			}
		});

		// Drops one '*' if any exist and removes the last entry through deleteIndex.
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (mXKViewType == 1) {
					int dummyLength = mDummyBuffer.length();
					if (dummyLength > 0) {
						mDummyBuffer.deleteCharAt(dummyLength - 1);
						mDummyEditText.setText(mDummyBuffer);
					}
				}

				mXKKeypadInterface.deleteIndex();
				
				if( mXKKeypadTopLayout != null){
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
				}
			}
		});

		// Clears everything. Returning false lets the framework still deliver the regular click on
		// release.
		mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				
				if (mXKViewType == 1) {
					mDummyBuffer.setLength(0);
					mDummyEditText.setText(mDummyBuffer);
				}
				
				if( mXKKeypadTopLayout != null){
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
				}
				mXKKeypadInterface.clearIndex();
				return false;
			}
		});

		// Stops the reset timer and, when an E2E URL and top layout exist, the session timer. It
		// then returns RESULT_OK with the Activity's launching Intent and finishes.
		mCompleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (mInputKeyTimer != null) {
					mInputKeyTimer.cancel();
					mInputKeyTimer.purge();
					mInputKeyTimer = null;
				}

				String e2eURL = mXKEditText.getE2EURL();
				if( mXKKeypadTopLayout != null && e2eURL != null ){
					mXKKeypadTopLayout.endSessionTimer();
				}
				
				
				Intent intent = mActivity.getIntent();
				mActivity.setResult(Activity.RESULT_OK, intent);
				mActivity.finish();
			}
		});

		mShiftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Symbol mode paints no letter images, so the shift flag has no effect there.
				if (isSymbolMode(XKQwertySymbolKeypad.this)) {
					return;
				}
				
				XKQwertySymbolKeypad.setShiftMode(XKQwertySymbolKeypad.this, !XKQwertySymbolKeypad.isShiftMode(XKQwertySymbolKeypad.this));
				// Repainting also re-registers all listeners through setClickedEvent.
				setXKKeypadButtonImage();
				
				if( mXKKeypadTopLayout != null){
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
				}
			}
		});

		mSymbolButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Switching swaps which rows show digits and symbols. The shift flag is left as it
				// is and applies again when symbol mode ends.
				XKQwertySymbolKeypad.setSymbolMode(XKQwertySymbolKeypad.this, !XKQwertySymbolKeypad.isSymbolMode(XKQwertySymbolKeypad.this));
				setXKKeypadButtonImage();

				clearAllButtonFocus(XKQwertySymbolKeypad.this);

				setFirstButtonFocus();
				
				if( mXKKeypadTopLayout != null){
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
				}
			}
		});
	}

	/* 자판의 함수 버튼의 이미지를 설정한다. */
	private void setFunctionButtonImages() {
		
		Drawable keyImage = null;
		
		// Refresh and symbol each span two columns plus the gap between them, e.g. 2 * 87 + 10 =
		// 184 pixels.
		int refreshKeyWidth = mXKKeyWidth * 2 + this.mXKKeyWidthMargin;

		keyImage = resizeBackgroundImage(mXKKeypadResources.getRefreshImageID(), 
				refreshKeyWidth, mXKKeyHeight);

		mRefreshButton.setBackgroundDrawable(keyImage);
		mRefreshButton.setContentDescription("\ub9ac\ud504\ub808\uc26c");

		keyImage = resizeBackgroundImage(mXKKeypadResources.getSymbolImageID(), 
				refreshKeyWidth, mXKKeyHeight);
		mSymbolButton.setBackgroundDrawable(keyImage);
		mSymbolButton.setContentDescription("\ud2b9\uc218\ubb38\uc790 \uc804\ud658");

		// Complete spans three columns (3 * 87 + 2 * 10 = 281) and space four (4 * 87 + 3 * 10 =
		// 378). Together with refresh and symbol they fill the 11 columns of the last row.
		int deleteKeyWidth = mXKKeyWidth * 3 + mXKKeyWidthMargin * 2;

		keyImage = resizeBackgroundImage(mXKKeypadResources.getCloseImageID(), 
				deleteKeyWidth, mXKKeyHeight);

		mCompleteButton.setBackgroundDrawable(keyImage);
		mCompleteButton.setContentDescription("\uc5d4\ud130");

		int spaceKeyWidth = mXKKeyWidth * 4 + mXKKeyWidthMargin * 3;

		keyImage = resizeBackgroundImage(
				mXKKeypadResources.getSpaceImageID(), spaceKeyWidth, mXKKeyHeight);

		// Space is list index 53, unlike the other function keys, so it uses the list's click and
		// touch handling; showPopupWindow skips previews for it.
		mXKKeyList.get(mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX).setBackgroundDrawable(keyImage);

		mXKKeyList.get(mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX).setClickedImageID(
				mXKKeypadResources.getClickedSpaceImageID());

		mXKKeyList.get(mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX).setContentDescription("\uc2a4\ud398\uc774\uc2a4");

		keyImage = resizeBackgroundImage(
				mXKKeypadResources.getShiftImageID(), mXKKeyWidth, mXKKeyHeight);

		mShiftButton.setBackgroundDrawable(keyImage);
		mShiftButton.setContentDescription("\ub300\uc18c\ubb38\uc790 \uc804\ud658");

		keyImage = resizeBackgroundImage(
				mXKKeypadResources.getDeleteImageID(), mXKKeyWidth, mXKKeyHeight);

		mDeleteButton.setBackgroundDrawable(keyImage);
		mDeleteButton.setContentDescription("\ubc31\uc2a4\ud398\uc774\uc2a4");
	}

	/* 자판의 숫자 버튼 이미지를 설정한다. */
	private void setNumberButtonImages() {
		// Digits sit in the top row (0–10) in symbol mode and in the second row (11–21) in normal
		// mode. Either range has 11 slots for 10 digits and 1 blank.
		int startNumberIndex = 0;
		int endNumberIndex = 0;

		if (mSymbolMode) {
			endNumberIndex = startNumberIndex
					+ QWERTY_KEYPAD_NUMBER_KEY_COUNT
					+ QWERTY_KEYPAD_NUMBER_BLANK_COUNT;
		} else {
			startNumberIndex = mAddSymbolCount;
			endNumberIndex = startNumberIndex
					+ QWERTY_KEYPAD_NUMBER_KEY_COUNT
					+ QWERTY_KEYPAD_NUMBER_BLANK_COUNT;
		}

		int imageIndex = 0;
		
		int numberImageIDs[] = mXKKeypadResources.getNumberQwertyImageIDs();
		int clickedNumberImageIDs[] = mXKKeypadResources.getClickedNumberQwertyImageIDs();
		
		// Digit descriptions come from text positions 0–9 whichever row is used.
		int textIndex = 0;
		for (int i = startNumberIndex; i < endNumberIndex; i++) {
			
			mXKKeyList.get(i).setSymbolMode(mSymbolMode);
			if (mXKKeyList.get(i).getIndex() == -1) {
				
				Drawable blankImage = null;
				
				if(mXKBlankLogoImage != null) {
					blankImage = mXKBlankLogoImage; 
				} else  {
					blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), 
							mXKKeyWidth, mXKKeyHeight);
				}
				
				if(blankImage == null) {
					mXKKeyList.get(i).setWidth(mXKKeyWidth);
					mXKKeyList.get(i).setHeight(mXKKeyHeight);
				}
				
				mXKKeyList.get(i).setBackgroundDrawable(blankImage);
				mXKKeyList.get(i).setContentDescription(null);
			} else {

					Drawable numberImage = resizeBackgroundImage(
							numberImageIDs[imageIndex],
							mXKKeyWidth, mXKKeyHeight);
					mXKKeyList.get(i).setBackgroundDrawable(numberImage);
					mXKKeyList.get(i).setClickedImageID(clickedNumberImageIDs[imageIndex]);
					mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[textIndex]);
					++imageIndex;
					++textIndex;
				
			}
		}
	}

	/* 자판의 버튼 인덱스를 설정한다. */
	private void setQwertySymbolKeyIndex(final int[] keyIndex) {

		// Builds two blank layouts: srcBlankIndex for the normal layer (7 blanks) and
		// dstBlankIndex for the symbol layer (11 blanks). It then gives each key its normal,
		// shifted and symbol entries.
		int numberOfBlank = 0;
		int srcBlankIndex[] = new int[7];
		int dstBlankIndex[] = new int[11];

		int startBlankIndex = 0;
		int endBlankIndex = 0;

		for (int i = 0; i < mXKKeyList.size(); i++) {
			// Every key is reset before entries are reassigned.
			mXKKeyList.get(i).initKeyButton();
		}

		mXKKeypadInterface.initRandom();

		/** 일반 모드에서 줄마다 빈 공간 인덱스를 정한다. */
		startBlankIndex = 0;
		// Normal layer: one blank each in the top row, the digit row and the first letter row, and
		// two in each of the next two rows. Offsets 0, 1, 2, 3 and 5 keep the seven entries apart.
		endBlankIndex = startBlankIndex + QWERTY_KEYPAD_NUMBER_KEY_COUNT;
		numberOfBlank = QWERTY_KEYPAD_NUMBER_BLANK_COUNT;
		
		setBlankIndex(srcBlankIndex, startBlankIndex, endBlankIndex, 0,
				numberOfBlank);

		startBlankIndex = 11;
		endBlankIndex = startBlankIndex + QWERTY_KEYPAD_NUMBER_KEY_COUNT;
		numberOfBlank = QWERTY_KEYPAD_SYMBOL_FIRST_LINE_BLANK_COUNT;
		
		setBlankIndex(srcBlankIndex, startBlankIndex, endBlankIndex, 1, numberOfBlank);

		startBlankIndex = 22;
		endBlankIndex = startBlankIndex + 10;
		
		numberOfBlank = 1;
		setBlankIndex(srcBlankIndex, startBlankIndex, endBlankIndex, 2, numberOfBlank);

		startBlankIndex = 33;
		endBlankIndex = startBlankIndex + 10;
		numberOfBlank = QWERTY_KEYPAD_SYMBOL_THIRD_LINE_BLANK_COUNT - 1;
		setBlankIndex(srcBlankIndex, startBlankIndex, endBlankIndex, 3, numberOfBlank);

		startBlankIndex = 44;
		endBlankIndex = startBlankIndex + 8;
		numberOfBlank = QWERTY_KEYPAD_SYMBOL_FOURTH_LINE_BLANK_COUNT - 1;
		setBlankIndex(srcBlankIndex, startBlankIndex, endBlankIndex, 5, numberOfBlank);
		
		/** 특수문자 모드에서 줄마다 빈 공간 인덱스를 정한다. */
		dstBlankIndex[0] = mXKKeypadInterface.getRandom(0, QWERTY_KEYPAD_NUMBER_KEY_COUNT);
		dstBlankIndex[1] = mXKKeypadInterface.getRandom(11, 21);
		
		dstBlankIndex[2] = mXKKeypadInterface.getRandom(22,32);
		
		do {
			dstBlankIndex[3] = mXKKeypadInterface.getRandom(22,32);
		} while(dstBlankIndex[3] == dstBlankIndex[2]);

		do {
			dstBlankIndex[4] = mXKKeypadInterface.getRandom(22,32);
		} while(dstBlankIndex[4] == dstBlankIndex[2] ||  
				dstBlankIndex[4] == dstBlankIndex[3]);

		dstBlankIndex[5] = mXKKeypadInterface.getRandom(33,43);

		do {
			dstBlankIndex[6] = mXKKeypadInterface.getRandom(33,43);
		} while(dstBlankIndex[6] == dstBlankIndex[5]);
		

		do {
			dstBlankIndex[7] = mXKKeypadInterface.getRandom(33,43);
		} while(dstBlankIndex[7] == dstBlankIndex[5] || 
				dstBlankIndex[7] == dstBlankIndex[6]);
		
		dstBlankIndex[8] = mXKKeypadInterface.getRandom(44,52);

		do {
			dstBlankIndex[9] = mXKKeypadInterface.getRandom(44,52);
		} while(dstBlankIndex[9] == dstBlankIndex[8]);
		
		do {
			dstBlankIndex[10]= mXKKeypadInterface.getRandom(44,52);
		} while(dstBlankIndex[10] == dstBlankIndex[8] ||
				dstBlankIndex[10] == dstBlankIndex[9] ); 

		// symbolKeyIndex walks symbol entries for the normal-layer top row. symbolIndex walks the
		// symbol layer and also feeds the space.
		int symbolIndex = 62;
		int symbolKeyIndex = 62;
		int engIndex = 0;
		int firstNumber = 0;
		int shiftKey = 0;

		// Trace with mAddSymbolCount 11. Indices 0–10 take entries from 62 in the normal layer and
		// digits 0–9 in the symbol layer. Indices 11–52 take digits and letters from engIndex and
		// symbols from symbolIndex. Index 53 takes keyIndex[symbolIndex], which is 62 + 32 = 94
		// once the 32 non-blank symbol slots have been counted.
		for (int i = 0; i <= mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX; i++) {
			int normalKey;
			int symbolKey = -1;

			// Slots blank in the normal layer get -1 for both normal and shifted entries.
			if (isBlankIndex(srcBlankIndex, srcBlankIndex.length, i)) {
				shiftKey = -1;
				normalKey = -1;
			} else if (i == mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX) { // space 특수문자
				normalKey = keyIndex[symbolIndex];
			} else if (i < mAddSymbolCount) {
				normalKey = keyIndex[symbolKeyIndex];
				shiftKey = keyIndex[symbolKeyIndex];
				symbolKeyIndex++;
			} else {
				normalKey = keyIndex[engIndex];
				shiftKey = keyIndex[engIndex
						+ QWERTY_KEYPAD_QWERTY_KEY_COUNT];
				engIndex++;
			}

			// Slots blank in the symbol layer keep symbolKey at -1.
			if (isBlankIndex(dstBlankIndex, dstBlankIndex.length, i) == false) {
				if (i < mAddSymbolCount) {
					symbolKey = keyIndex[firstNumber];
					firstNumber++;
				} else {
					symbolKey = keyIndex[symbolIndex];
					symbolIndex++;
				}
			}

			mXKKeyList.get(i).setIndex(normalKey, shiftKey, symbolKey);
		}
	}
	

	/* 자판의 특수문자 버튼 이미지를 설정한다. */
	private void setSymbolButtonImages() {
		// Symbols fill indices 11–52 in symbol mode (32 symbols plus 10 blanks) and the top row
		// 0–10 in normal mode. Descriptions start at text position 62.
		int startSymbolIndex = 0;
		int endSymbolIndex = 0;

		if (mSymbolMode) {
			startSymbolIndex = mAddSymbolCount;
			endSymbolIndex = startSymbolIndex + QWERTY_KEYPAD_SYMBOL_KEY_COUNT
					+ QWERTY_KEYPAD_SYMBOL_BLANK_COUNT;
		} else {
			endSymbolIndex = startSymbolIndex + mAddSymbolCount;
		}

		int imageIndex = 0;
		
		int symbolImageIDs[] = mXKKeypadResources.getSymbolImageIDs();
		
		int clickedSymbolImageIDs[] = mXKKeypadResources.getClickedSymbolImageIDs();
		
		int textIndex = 62;
		for (int i = startSymbolIndex; i < endSymbolIndex; i++) {
			mXKKeyList.get(i).setSymbolMode(mSymbolMode);
			if (mXKKeyList.get(i).getIndex() == -1) {
				
				Drawable blankImage = null;
				
				if(mXKBlankLogoImage != null) {
					blankImage = mXKBlankLogoImage; 
				} else  {
					blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), 
							mXKKeyWidth, mXKKeyHeight);
				}
				
				if(blankImage == null) {
					mXKKeyList.get(i).setWidth(mXKKeyWidth);
					mXKKeyList.get(i).setHeight(mXKKeyHeight);
				}
				
				mXKKeyList.get(i).setBackgroundDrawable(blankImage);
				mXKKeyList.get(i).setContentDescription(null);
			} else {
				
					Drawable symbolImage = resizeBackgroundImage(symbolImageIDs[imageIndex], 
							mXKKeyWidth, mXKKeyHeight);
					
					mXKKeyList.get(i).setBackgroundDrawable(symbolImage);
					mXKKeyList.get(i).setClickedImageID(clickedSymbolImageIDs[imageIndex]);
					mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[textIndex]);
					++imageIndex;
					++textIndex;
			}
		}

	}

	/* 데이터 입력 버튼의 클릭 이벤트에 대응하는 팝업 윈도우를 동작시킨다. */
	private void showPopupWindow(XKKeyButton button) {

		// The list index decides placement; the column is the index % 11.
		int keyButtonIndex = mXKKeyList.indexOf(button);

		if (keyButtonIndex == mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX) { // space
			return;
		}

		LinearLayout ll = new LinearLayout(mContext);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		ll.setPadding(0, 10, 0, 0);

		Drawable clickedImage = resizeBackgroundImage(button.getClickedImageID(),
				mXKKeyWidth, mXKKeyHeight);

		ImageView clickedImageView = new ImageView(mContext);
		clickedImageView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		
		clickedImageView.setBackgroundDrawable(clickedImage);
		ll.addView(clickedImageView);

		
		mXKPopupWindow = new PopupWindow(ll);
		
		
		int orientation = mActivity.getResources().getConfiguration().orientation;
		
		// Portrait example with 87x133 keys: the popup is 174x266, and yOff -266 lifts it so its
		// bottom meets the key's bottom. Landscape width is 87 * 65 / 100 + 87 = 143.
		int popupWindowWidth = mXKKeyWidth * 2;
		int popupWindowHeight = mXKKeyHeight * 2;
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			popupWindowWidth = mXKKeyWidth * 65 / 100 + mXKKeyWidth;
		} 
		
		int xOff = 0;
		int yOff = -popupWindowHeight;
		
		mXKPopupWindow.setHeight(popupWindowHeight);
		mXKPopupWindow.setWidth(popupWindowWidth);
		
		// First-column keys use the left-edge image with no shift. Index 44 is excluded even
		// though 44 % 11 == 0, because the shift button comes before it in its row.
		if (keyButtonIndex % mKeypadColumnCount == 0  
				&& keyButtonIndex != this.mAddSymbolCount + QWERTY_KEYPAD_SHIFT_INDEX) {
			mPopupWindowBackgroundID = mXKKeypadResources.getQwertyLeftMagImageID();
			xOff = 0;
		} else if (keyButtonIndex % mKeypadColumnCount == (mKeypadColumnCount - 1)) {
			mPopupWindowBackgroundID = mXKKeypadResources.getQwertyRightMagImageID();
			
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				xOff = -(popupWindowWidth - mXKKeyWidth);
			} else {
				xOff = -mXKKeyWidth;
			}
		} else {
			mPopupWindowBackgroundID = mXKKeypadResources.getQwertyCenterMagImageID();
			
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				xOff = -((popupWindowWidth - mXKKeyWidth) / 2);
			} else {
				xOff = -(mXKKeyWidth / 2);
			}
		}
		
		Drawable popupBackgroundImage = resizeBackgroundImage(mPopupWindowBackgroundID, 
				popupWindowWidth, popupWindowHeight);

		ll.setBackgroundDrawable(popupBackgroundImage); 

		mXKPopupWindow.setContentView(ll);

		Resources r = mActivity.getResources();
		// The style is looked up by name; getIdentifier returns 0 when it is absent.
		int id = r.getIdentifier("XKKeypadAnimations.PopupWindow", "style", mActivity.getPackageName());
		mXKPopupWindow.setAnimationStyle(id);

		mXKPopupWindow.showAsDropDown(button, xOff, yOff);
	}

	public static int getXKViewType(XKQwertySymbolKeypad keypad) {
		return keypad.mXKViewType;
	}

	/* 디스플레이 화면의 설정이 변경한 경우 키패드의 레이아웃을 다시 재배치 한다. */
	public void changeConfiguration() {
		// Recomputes sizes exactly as initKeypadButton does and pushes them into the existing rows
		// and buttons. initKeypad and setXKKeypad must have run first.
		DisplayMetrics dm = new DisplayMetrics();
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		int dWidth = dm.widthPixels;
		int dHeight = dm.heightPixels;

		/** 기본 틈을 둔다. */
		int correctionScreenSizeWidthRatio = 100;
		int correctionScreenSizeHeightRatio = 100;

		this.mXKKeyWidthMargin = (int) (dWidth * 1f) / correctionScreenSizeWidthRatio;
		this.mXKKeyHeightMargin = (int) (dHeight * 0.5f) / correctionScreenSizeHeightRatio;

		this.mXKKeypadHeight = dHeight * 45 / 100;
		
		this.mXKKeyHeight = (this.mXKKeypadHeight - (this.mKeypadRowCount + 1) * this.mXKKeyHeightMargin)
				/ this.mKeypadRowCount;

		this.mXKKeyWidth = (dWidth - (this.mKeypadColumnCount + 1) * this.mXKKeyWidthMargin)
				/ this.mKeypadColumnCount;

		/** 각라인단위 */
		for (int i = 0; i < mKeypadLayoutList.size(); i++) {
			LinearLayout linear = mKeypadLayoutList.get(i);

			// Rows were given RelativeLayout params in initKeypad, so the cast holds.
			RelativeLayout.LayoutParams relLayoutParam = (RelativeLayout.LayoutParams) linear.getLayoutParams();
			relLayoutParam.topMargin = this.mXKKeyHeightMargin;
			linear.setLayoutParams(relLayoutParam);

			if (i == mKeypadRowCount - 1) { // 마지막라인
				linear.setPadding(mXKKeyWidthMargin, 0,
						mXKKeyWidthMargin, mXKKeyHeightMargin);
			} else {
				linear.setPadding(mXKKeyWidthMargin, 0,
						mXKKeyWidthMargin, 0);
			}
		}

		for (int i = 0; i < mXKKeyList.size(); i++) {
			LinearLayout.LayoutParams layouParams = (LinearLayout.LayoutParams) mXKKeyList.get(i).getLayoutParams();

			layouParams.height = this.mXKKeyHeight;

			// Same left-margin rule as initKeypadButton, by list index.
			if (i % this.mKeypadColumnCount == 0
					|| i == mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX) {
				layouParams.leftMargin = 0;
			} else {
				layouParams.leftMargin = this.mXKKeyWidthMargin;
			}
			mXKKeyList.get(i).setLayoutParams(layouParams);
		}

		// Refresh, shift and symbol share one params object, and delete and complete share
		// another.
		LinearLayout.LayoutParams refreshParams = (LinearLayout.LayoutParams) mRefreshButton.getLayoutParams();

		refreshParams.height = this.mXKKeyHeight;
		refreshParams.rightMargin = this.mXKKeyWidthMargin;
		mRefreshButton.setLayoutParams(refreshParams);

		LinearLayout.LayoutParams shiftParams = (LinearLayout.LayoutParams) mShiftButton.getLayoutParams();
		shiftParams.height = this.mXKKeyHeight;
		shiftParams.rightMargin = this.mXKKeyWidthMargin;
		mShiftButton.setLayoutParams(shiftParams);

		LinearLayout.LayoutParams symbolParams = (LinearLayout.LayoutParams) mSymbolButton.getLayoutParams();
		symbolParams.height = this.mXKKeyHeight;
		symbolParams.rightMargin = this.mXKKeyWidthMargin;
		mSymbolButton.setLayoutParams(symbolParams);

		LinearLayout.LayoutParams deleteParams = (LinearLayout.LayoutParams) mDeleteButton.getLayoutParams();
		deleteParams.height = this.mXKKeyHeight;
		deleteParams.leftMargin = this.mXKKeyWidthMargin;
		mDeleteButton.setLayoutParams(deleteParams);

		LinearLayout.LayoutParams completeParams = (LinearLayout.LayoutParams) mCompleteButton.getLayoutParams();
		completeParams.height = this.mXKKeyHeight;
		completeParams.leftMargin = this.mXKKeyWidthMargin;
		mCompleteButton.setLayoutParams(completeParams);

		// Resizes all images to the new key size and re-sets the listeners.
		setXKKeypadButtonImage();
	}

	/* 키패드의 세로길이를 반환한다. */
	public int getXKKeypadHeight() {
		return this.mXKKeypadHeight;
	}

	public ArrayList<LinearLayout> getXKKeypadLayoutList() {
		return this.mKeypadLayoutList;
	}

	/* 키패드의 동작을 설정한다. */
	public void initKeypad() {
		// setXKEditText and setXKCoreWrapper must be called first; both feed XKKeypadInterface.
		mXKViewType = mXKEditText.getKeypadViewType();
		mXKKeypadResources = new XKKeypadResources(mActivity);
		mXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);
		mXKKeypadInterface.clearIndex();
		
		// Found by resource name and may be null; mInputImageView is taken from it only when it is
		// present.
		mXKKeypadTopLayout = (XKKeypadTopLayout) mActivity
				.findViewById(mActivity.getResources().getIdentifier(
						"xk_keypad_top_layout", "id", mActivity.getPackageName()));
		
		if( mXKKeypadTopLayout != null){
		
			mInputImageView = mXKKeypadTopLayout.getInputImageView();
			mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
		}
		
		// Wired only for view type 1 and only if the button exists. It clears input, stops the
		// timers and returns RESULT_CANCELED.
		if(mXKViewType == 1) {
			ImageButton ibnCancel = (ImageButton) mActivity.findViewById(mActivity
					.getResources().getIdentifier("cancel_button", "id", mActivity.getPackageName()));
			
			if (ibnCancel != null) {
				ibnCancel.setContentDescription("\ub2eb\uae30");
				ibnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						if (mInputKeyTimer != null) {
							mInputKeyTimer.cancel();
							mInputKeyTimer.purge();
							mInputKeyTimer = null;
						}
						
						mXKKeypadInterface.clearIndex();
						
						String e2eURL = mXKEditText.getE2EURL();
						if( e2eURL != null){
							mXKKeypadTopLayout.endSessionTimer();
						}

						Intent intent = mActivity.getIntent();
						mActivity.setResult(Activity.RESULT_CANCELED, intent);
						mActivity.finish();
					}
				});
			}
		}

		mKeypadLayoutList = new ArrayList<LinearLayout>();

		// Five key rows plus one function row, 11 columns; initKeypadButton divides by both.
		this.mKeypadRowCount = 5 + 1; // 함수키 1;
		this.mKeypadColumnCount = 11;

		initKeypadButton();

		for (int i = 0; i < mKeypadRowCount; i++) {

			LinearLayout linear = new LinearLayout(mContext);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// Each row after the first is placed below the previous row by its id, so ids must be
			// set before the next iteration reads them.
			if (i != 0) {
				layoutParams.addRule(RelativeLayout.BELOW, mKeypadLayoutList.get(i-1).getId());
			}

			layoutParams.topMargin = this.mXKKeyHeightMargin;

			// The row id is taken from its params object's hash code.
			linear.setId(layoutParams.hashCode());
			
			linear.setLayoutParams(layoutParams);

			// Only the last row gets bottom padding, equal to the vertical margin.
			if (i == mKeypadRowCount - 1) { // 마지막 라인
				linear.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin,
						mXKKeyHeightMargin);
			} else {
				linear.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
			}

			mKeypadLayoutList.add(linear);
		}
	}

	/* 키패드의 인덱스를 생성한다. */
	public int makeXKKeypadIndex() {

		// 95 entries: 62 digit and letter values, then 33 symbol and space values.
		mXKKeypadIndex = new int[95];

		String devseckey = mXKEditText.getE2EURL();

		// With an E2E URL the index comes from makeIndexE2E using that value; otherwise from
		// makeIndex.
		if (devseckey != null) {
			mXKKeypadInterface.makeIndexE2E(mXKKeypadIndex, mXKKeypadIndex.length, 0,
					devseckey);
		} else {
			mXKKeypadInterface.makeIndex(mXKKeypadIndex, mXKKeypadIndex.length, 0);

		}

		// Assigning entries also redraws the random blank slots.
		setQwertySymbolKeyIndex(mXKKeypadIndex);

		mXKKeypadIndexText = new String[mXKKeypadIndex.length];

		int indexCount = mXKKeypadInterface.getIndexText(mXKKeypadIndexText, mXKKeypadIndexText.length, 0);

		return indexCount;
	}

	/* 키패드에서 첫번째 버튼에 포커스를 준다. */
	public void setFirstButtonFocus() {
		// Focuses the first non-blank key in list order; if every key were blank, nothing would be
		// focused.
		for (int i = 0; i < mXKKeyList.size(); i++) {
			XKKeyButton button = mXKKeyList.get(i);
			if (button.getIndex() != -1) {
				button.requestFocus();
				break;
			}
		}
	}

	/* 빈버튼의 이미지를 설정한다.*/
	public void setXKBlankLogoImage(Drawable image) {	
		this.mXKBlankLogoImage = image;
	}
	
	/* 보안 키패드의 데이터를 처리하는 XKCoreWrapper 객체를 설정한다.*/
	public void setXKCoreWrapper(XKCoreWrapper coreWrapper) {
		this.mXKCoreWrapper = coreWrapper;
	}

	/* 보안 키패드가 팝업으로 나타나는 에디트텍스트를 설정한다.*/
	public void setXKEditText(XKEditText editText) {
		this.mXKEditText = editText;

	}
	
	/* 키패드를 설정한다.*/
	public void setXKKeypad() {
		
		// The top layout must exist whenever the edit text has an E2E URL.
		if (this.mXKEditText.getE2EURL() != null) {
			mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
		}
		
		// 59 slots = 11 extra symbols + 6 function slots + 36 digits and letters + 5 letter blanks
		// + 1 digit blank. 54 come from mXKKeyList and 5 are function buttons.
		int allOfKey = mAddSymbolCount + QWERTY_KEYPAD_FUNCTION_KEY_COUNT + 
				QWERTY_KEYPAD_KEY_COUNT + QWERTY_KEYPAD_QWERTY_BLANK_COUNT + 
				QWERTY_KEYPAD_NUMBER_BLANK_COUNT;

		int numberRow = 0;
		// i walks grid slots and j walks mXKKeyList. The space, list index 53, is added at slot
		// 57, after keys 0–52.
		for (int i = 0, j = 0; i < allOfKey; i++) {

			LinearLayout linear = mKeypadLayoutList.get(numberRow);

			if (i == mAddSymbolCount + QWERTY_KEYPAD_SHIFT_INDEX) {
				linear.addView(mShiftButton);
			} else if (i == (mAddSymbolCount + QWERTY_KEYPAD_SYMBOL_INDEX + 1)) {
				// space
				linear.addView(mXKKeyList.get(mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX));
				++j;
			} else if (i == (mAddSymbolCount + QWERTY_KEYPAD_DELETE_INDEX)) {
				linear.addView(mDeleteButton);
			} else if (i == (mAddSymbolCount + QWERTY_KEYPAD_REFRESH_INDEX)) {
				linear.addView(mRefreshButton);
			} else if (i == (mAddSymbolCount + QWERTY_KEYPAD_SYMBOL_INDEX)) {
				linear.addView(mSymbolButton);
			} else if (i == (mAddSymbolCount + QWERTY_KEYPAD_COMPLETE_INDEX)) {
				linear.addView(mCompleteButton);
			} else {
				linear.addView(mXKKeyList.get(j));
				++j;
			}
			// Every 11 slots start a new row. Slots 44–54 hold shift, keys 44–52 and delete, and
			// slots 55–58 hold refresh, symbol, space and complete.
			if ((i + 1) % this.mKeypadColumnCount == 0) {
				++numberRow;
			}
		}
	}
	
	/* 키패드 버튼의 이미지를 설정한다. */
	public void setXKKeypadButtonImage() {
		
		// Symbol mode paints digits in the top row and symbols below, skipping letters. Normal
		// mode paints top-row symbols, digits and letters. setClickedEvent then matches listeners
		// to the current blank pattern.
		if (mSymbolMode) { // symbol mode
			setNumberButtonImages();
			setSymbolButtonImages();
			setFunctionButtonImages();
		} else {
			setSymbolButtonImages();
			setNumberButtonImages();
			setCharacterButtonImages();
			setFunctionButtonImages();
		}

		setClickedEvent();
	}	

	/**
	 * Also supplies the dummy field used for the '*' echo in view type 1; the one-argument setter
	 * leaves it unset.
	 */
	public void setXKEditText(XKEditText editText, EditText dummyEditText) {		
		this.mXKEditText = editText;
		this.mDummyEditText = dummyEditText;
	}
}
