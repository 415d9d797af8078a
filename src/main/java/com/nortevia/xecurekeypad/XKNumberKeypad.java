/*
 * Builds and runs a number keypad whose ten digit keys are laid out from an index made by the
 * keypad interface, with two blank keys at random slots. initKeypad creates three row layouts,
 * twelve key buttons and the refresh, delete and complete buttons. makeXKKeypadIndex fills the
 * index and index text and assigns slots. setXKKeypad puts buttons into rows, and
 * setXKKeypadButtonImage draws images and wires every listener. initKeypad needs setXKEditText and
 * setXKCoreWrapper first, makeXKKeypadIndex needs the buttons, and setXKKeypadButtonImage needs
 * the index text. Sizes come from screen metrics and are recomputed by changeConfiguration, and
 * static accessors expose private state to the click listener and reset classes.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;

public class XKNumberKeypad {
	/**
	 * Ten digit keys plus two blanks give twelve slots, which initKeypad spreads over two rows of
	 * six.
	 */
	private final int NUMBER_KEYPAD_KEY_COUNT = 10;
	private final int NUMBER_KEYPAD_BLANK_COUNT = 2;
	private final int NUMBER_KEYPAD_FUNCTION_KEY_COUNT = 3;

	private int mXKViewType = 0;		// 0 : Normal View, 1: Full View

	private int mKeypadRowCount = 0;	// 키패드 줄 개수
	private int mKeypadColumnCount = 0;	// 키패드 칸 개수
	/**
	 * Ten digit indexes from the keypad interface, replaced on each makeXKKeypadIndex call and
	 * reused unchanged by the refresh button.
	 */
	private int[] mXKKeypadIndex = null;	// 키패드 인덱스
	private int mXKKeypadHeight = 0;	// 키패드 높이
	private int mXKKeyWidth = 0;		// 키 버튼 폭
	private int mXKKeyHeight = 0;		// 키 버튼 높이
	private int mXKKeyWidthMargin = 0;	// 키 버튼 폭 마진
	private int mXKKeyHeightMargin = 0;	// 키 버튼 높이 마진
	/**
	 * Per-digit text from the keypad interface, used as content descriptions in the same order as
	 * the digit keys are drawn.
	 */
	private String[] mXKKeypadIndexText = null;

	private ImageView mInputImageView = null;	// XKKeypadTopLayout에 있는 공백 이미지
	private Drawable mXKBlankLogoImage = null;	// 키패드 빈 이미지 (로고)

	private XKEditText mXKEditText = null;		// 입력 뷰
	private XKCoreWrapper mXKCoreWrapper = null;
	private XKKeypadResources mXKKeypadResources = null;
	private XKKeypadInterface mXKKeypadInterface = null;
	private XKKeypadTopLayout mXKKeypadTopLayout = null;

	/**
	 * At most one pending space-image reset. KeypadClickListener replaces it on every press and
	 * inputCancel cancels it.
	 */
	private Timer mInputKeyTimer = null;

	private EditText mDummyEditText = null;		// 보안입력뷰
	/**
	 * One asterisk per digit typed in full view, copied into mDummyEditText after each change.
	 * Delete removes one and a long press on delete empties it.
	 */
	private StringBuffer mDummyBuffer = new StringBuffer();

	private ArrayList<LinearLayout> mKeypadLayoutList = null;	// 키패드 줄 목록
	private ArrayList<XKKeyButton> mXKKeyList = null;			// 키패드 숫자 목록
	private XKKeyButton mDeleteButton = null;	// 백스페이스 버튼
	private XKKeyButton mRefreshButton = null;	// 리프레쉬 버튼
	private XKKeyButton mCompleteButton = null;	// 엔터 버튼

	private Context mContext = null;
	private Activity mActivity = null;

	/**
	 * The context is cast to Activity, so any other Context fails here. Window metrics, view
	 * lookups and the result all go through that activity.
	 */
	public XKNumberKeypad(Context context) {
		mContext = context;
		mActivity = (Activity)context;
	}

	// 키 버튼 전체 포커스 해제
	private void clearButtonFocus() {
		for (int i = 0; i < mXKKeyList.size(); i++) {
			mXKKeyList.get(i).clearFocus();
		}
	}

	// 키보드 버튼 초기화
	private void initKeypadButton() {
		// 화면 해상도에 따라 변하는 키 폭, 높이 비율을 정하기 위해 화면 크기를 얻음
		DisplayMetrics display = new DisplayMetrics();
		// Reads the current display size, so keys are sized for the orientation in effect when the
		// keypad is built.
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(display);
		int screenWidth = display.widthPixels;
		int screenHeight = display.heightPixels;

		// Margins are one percent of each screen side. For example, a 1080 by 1920 screen gives 10
		// px horizontally and 19 px vertically after integer division.
		mXKKeyWidthMargin = (int)(screenWidth * 1.0f) / 100;	// 키 폭 마진, 높이 마진
		mXKKeyHeightMargin = (int)(screenHeight * 1.0f) / 100;
		// The keypad takes 40 percent of screen height, so 1920 gives 768 px.
		mXKKeypadHeight = 40 * screenHeight / 100;							// 키패드 높이
		// Height left after row count plus one vertical margins is split over the rows: with three
		// rows, (768 - 4 * 19) / 3 = 230. This depends on initKeypad setting the row and column
		// counts first, since zero would divide by zero.
		mXKKeyHeight = (mXKKeypadHeight - ((mKeypadRowCount + 1) * mXKKeyHeightMargin)) / mKeypadRowCount;	// 키 버튼 높이
		// Width left after column count plus one margins is split over the columns: with six
		// columns, (1080 - 7 * 10) / 6 = 168. This is the size images are scaled to.
		mXKKeyWidth = (screenWidth - ((mKeypadColumnCount + 1) * mXKKeyWidthMargin)) / mKeypadColumnCount;	// 키 버튼 폭

		mXKKeyList = new ArrayList<XKKeyButton>();

		// 키 버튼 레이아웃을 생성한다.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
		// Weight 1 with wrap-content width lets the buttons of a row share its spare width.
		params.weight = 1.0f;
		params.gravity = Gravity.CENTER;

		mRefreshButton = new XKKeyButton(mContext);	// 리프레쉬 버튼
		mDeleteButton = new XKKeyButton(mContext);	// BackSpace 버튼
		mCompleteButton = new XKKeyButton(mContext);	// Enter 버튼

		// 버튼 간 마진을 위한 margin 설정
		params.rightMargin = mXKKeyWidthMargin;

		// Refresh and delete use the same params object, so a later change to one button's params
		// applies to both.
		mRefreshButton.setLayoutParams(params);
		mDeleteButton.setLayoutParams(params);

		LinearLayout.LayoutParams completeParmas = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
		completeParmas.weight = 1.0f;
		completeParmas.gravity = Gravity.CENTER;
		completeParmas.rightMargin = 0;		// 마지막 버튼에는 마진이 필요 없다.

		mCompleteButton.setLayoutParams(completeParmas);

		// Creates all twelve slot buttons. Digit or blank roles are given later by setKeyIndex.
		for (int i = 0; i < NUMBER_KEYPAD_KEY_COUNT + NUMBER_KEYPAD_BLANK_COUNT; i++) {
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
			buttonParams.weight = 1.0f;
			buttonParams.gravity = Gravity.CENTER;
			// With six columns, slots 0 and 6 start a row and get no left margin, so row padding
			// alone sets the outer edge.
			if (i % mKeypadColumnCount == 0) {
				// 각 줄의 첫번째 버튼은 왼쪽에 마진을 주지 않는다.
				buttonParams.leftMargin = 0;
			} else {
				buttonParams.leftMargin = mXKKeyWidthMargin;
			}

			XKKeyButton keyButton = new XKKeyButton(mContext);
			keyButton.initKeyButton();

			keyButton.setLayoutParams(buttonParams);

			mXKKeyList.add(keyButton);
		}
	}

	// 취소
	private void inputCancel() {
		// Stops a pending image reset so it does not run after the activity has been asked to
		// finish.
		if (mInputKeyTimer != null) {
			mInputKeyTimer.cancel();
			mInputKeyTimer.purge();
			mInputKeyTimer = null;
		}

		// Entered indexes are dropped before the activity returns RESULT_CANCELED with its own
		// starting intent.
		mXKKeypadInterface.clearIndex();

		// The session timer is stopped only when an E2E URL is set.
		if (mXKEditText.getE2EURL() != null) {
			mXKKeypadTopLayout.endSessionTimer();
		}

		Intent intent = mActivity.getIntent();
		mActivity.setResult(Activity.RESULT_CANCELED, intent);
		mActivity.finish();
	}

	// 확인
	private void inputComplete() {
		// Entered indexes and the input timer are left as they are. The session timer is stopped
		// only when the top layout exists and an E2E URL is set, then RESULT_OK is returned with
		// the activity's own intent.
		String modulVersion = mXKEditText.getE2EURL();
		if (mXKKeypadTopLayout != null && modulVersion != null) {
			mXKKeypadTopLayout.endSessionTimer();
		}

		Intent intent = mActivity.getIntent();
		mActivity.setResult(Activity.RESULT_OK, intent);
		mActivity.finish();
	}

	// Blank 버튼에 해당하는 인덱스 확인
	private boolean isBlankIndex(int[] blankIndex, int blankIndexLength, int index) {
		boolean blankCheck = false;

		// Linear scan over the first blankIndexLength entries. For blanks 2 and 9, index 9 gives
		// true and index 4 gives false.
		for (int i = 0; i < blankIndexLength; i++) {
			if (blankIndex[i] == index) {
				blankCheck = true;
				break;
			}
		}

		return blankCheck;
	}

	// SetOnClickListener
	private void setClickedEvent() {
		// Extra complete and cancel buttons exist only in full view with input buttons.
		// setButtonLayout, run just before in setXKKeypadButtonImage, tags them so they can be
		// found here.
		boolean useInputButton = mXKEditText.getUseInputButton();
		if (mXKViewType == 1 && useInputButton) {
			LinearLayout tempButtonLayout = (LinearLayout)mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_button_layout", "id", mActivity.getPackageName()));
			Button inputCompleteButton = (Button)tempButtonLayout.findViewWithTag("input_complete_button");
			Button inputCancelButton = (Button)tempButtonLayout.findViewWithTag("input_cancel_button");

			if (inputCompleteButton != null) {
				inputCompleteButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						XKNumberKeypad.invokeInputComplete(XKNumberKeypad.this);
						}
				});
			}

			if (inputCancelButton != null) {
				inputCancelButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						XKNumberKeypad.invokeInputCancel(XKNumberKeypad.this);
					}
				});
			}
		}

		// 기본 숫자 버튼 클릭시 이벤트 처리
		for (int i = 0; i < mXKKeyList.size(); i++) {
			XKKeyButton tempKeyButton = mXKKeyList.get(i);

			// Index -1 marks a blank from setKeyIndex. Buttons are reused across refreshes, so a
			// former digit key that became blank must lose its listener, focus and clickability
			// explicitly.
			if (tempKeyButton.getIndex() == -1) {
				// 공백 버튼은 클릭 이벤트를 주지 않는다.
				tempKeyButton.setOnClickListener(null);
				tempKeyButton.setFocusable(false);
				tempKeyButton.setFocusableInTouchMode(false);
				tempKeyButton.setClickable(false);
			} else {
				tempKeyButton.setFocusable(true);
				tempKeyButton.setFocusableInTouchMode(true);
				tempKeyButton.setClickable(true);
				// setOnClickListener replaces any earlier listener, so running this method again
				// after a refresh does not stack handlers.
				tempKeyButton.setOnClickListener(new KeypadClickListener(XKNumberKeypad.this));
				// Consumes every single-pointer event and clicks only on ACTION_UP, so a digit
				// registers on release. Events with more than one pointer return false and go to
				// the view's default handling.
				tempKeyButton.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View touchView, MotionEvent event) {
						XKKeyButton button = (XKKeyButton)touchView;
						int actionCode = event.getAction();

						if (event.getPointerCount() > 1) {
							return false;
						}

						if (actionCode == MotionEvent.ACTION_UP) {
							button.performClick();
						}

						return true;
					}
				});
			}
		}

		// 리프레쉬 버튼 클릭 이벤트 처리
		mRefreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 인덱스 설정 후 다시 이미지 설정하고 포커스를 설정함
				XKNumberKeypad.invokeSetKeyIndex(XKNumberKeypad.this, XKNumberKeypad.getKeypadIndex(XKNumberKeypad.this));
				// Images follow slot roles, so they are redrawn. That call ends in
				// setClickedEvent, which replaces this very listener with a fresh one.
				setXKKeypadButtonImage();
				XKNumberKeypad.invokeClearButtonFocus(XKNumberKeypad.this);		// 키패드 전체 포커스 고정 해제
				setFirstButtonFocus();		// 첫번째 버튼 포커스

				if (XKNumberKeypad.getXKKeypadTopLayout(XKNumberKeypad.this) != null) {
					XKNumberKeypad.getInputImageView(XKNumberKeypad.this).setImageResource(XKNumberKeypad.getXKKeypadResources(XKNumberKeypad.this).getClickedSpaceImageID());

					// In E2E mode a refresh also restarts the session timer with the core
					// wrapper's session time.
					if (XKNumberKeypad.getXKEditText(XKNumberKeypad.this).getE2EURL() != null) {
						XKNumberKeypad.getXKKeypadTopLayout(XKNumberKeypad.this).refreshSessionTimer(XKNumberKeypad.getXKCoreWrapper(XKNumberKeypad.this).getE2ESessionTime());
					}
				}
			}
        });

		// 삭제 버튼 클릭 이벤트 처리
		mDeleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (XKNumberKeypad.getViewType(XKNumberKeypad.this) == 1) {
					// In full view one asterisk is removed when any remain. deleteIndex is called
					// even when the buffer is empty.
					int bufferLength = XKNumberKeypad.getDummyBuffer(XKNumberKeypad.this).length();

					if (bufferLength > 0) {
						XKNumberKeypad.getDummyBuffer(XKNumberKeypad.this).deleteCharAt(bufferLength - 1);
						XKNumberKeypad.getDummyEditText(XKNumberKeypad.this).setText(XKNumberKeypad.getDummyBuffer(XKNumberKeypad.this));
					}
				}

				XKNumberKeypad.getXKKeypadInterface(XKNumberKeypad.this).deleteIndex();

				if (XKNumberKeypad.getXKKeypadTopLayout(XKNumberKeypad.this) != null) {
					XKNumberKeypad.getInputImageView(XKNumberKeypad.this).setImageResource(XKNumberKeypad.getXKKeypadResources(XKNumberKeypad.this).getClickedSpaceImageID());
				}
			}
        });
		// 삭제 버튼 롱클릭 이벤트 처리
		mDeleteButton.setOnLongClickListener(new OnLongClickListener() {
			// Empties the dummy buffer in full view, resets the space image and clears all indexes
			// in one step.
			public boolean onLongClick(View v) {
				if (XKNumberKeypad.getViewType(XKNumberKeypad.this) == 1) {
					XKNumberKeypad.getDummyBuffer(XKNumberKeypad.this).setLength(0);
					XKNumberKeypad.getDummyEditText(XKNumberKeypad.this).setText(XKNumberKeypad.getDummyBuffer(XKNumberKeypad.this));
				}

				if (XKNumberKeypad.getXKKeypadTopLayout(XKNumberKeypad.this) != null) {
					XKNumberKeypad.getInputImageView(XKNumberKeypad.this).setImageResource(XKNumberKeypad.getXKKeypadResources(XKNumberKeypad.this).getClickedSpaceImageID());
				}

				XKNumberKeypad.getXKKeypadInterface(XKNumberKeypad.this).clearIndex();

				// Returning false leaves the long press unconsumed, so the framework can still
				// deliver a normal click, which calls deleteIndex, when the finger lifts.
				return false;
			}
		});

		// 완료 버튼 클릭 이벤트 처리
		mCompleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				XKNumberKeypad.invokeInputComplete(XKNumberKeypad.this);
			}
        });
	}

	// 키 인덱스 지정
	private void setKeyIndex(int[] keypadIndex) {
		// Holds the two blank slots drawn for this layout.
		int[] blankIndex = new int[NUMBER_KEYPAD_BLANK_COUNT];

		for (int i = 0; i < mXKKeyList.size(); i++) {
			// Each key is re-initialized first because the same button objects are relabelled on
			// every refresh.
			mXKKeyList.get(i).initKeyButton();
		}

		mXKKeypadInterface.initRandom();
		// One blank is drawn with bounds 0 and 5 and the other with bounds 6 and 11, matching the
		// first and second six-slot rows.
		blankIndex[0] = mXKKeypadInterface.getRandom(0, 5);
		blankIndex[1] = mXKKeypadInterface.getRandom(6, 11);

		int index = 0;

		// Digits fill the non-blank slots in index order. With blanks at 2 and 9, slot 3 gets
		// keypadIndex[2] and slot 11 gets keypadIndex[9], using all ten entries.
		for (int keypadIndexCount = 0; keypadIndexCount < NUMBER_KEYPAD_KEY_COUNT + NUMBER_KEYPAD_BLANK_COUNT; keypadIndexCount++) {
			boolean isBlankIndex = isBlankIndex(blankIndex, NUMBER_KEYPAD_BLANK_COUNT, keypadIndexCount);
			int tempIndex = 0;

			if (isBlankIndex == true) {
				tempIndex = -1;		// Blank에 해당하는 위치에는 키 인덱스 부여하지 않음
			} else {
				tempIndex = keypadIndex[index];
				index++;
			}

			mXKKeyList.get(keypadIndexCount).setIndex(tempIndex);
		}
	}

	// 구성변경시 코드
	public void changeConfiguration() {
		// 화면 해상도에 따라 변하는 키 폭, 높이 비율을 정하기 위해 화면 크기를 얻음
		DisplayMetrics display = new DisplayMetrics();
		// Same size math as initKeypadButton, run against the new screen size. Row and column
		// counts from initKeypad are kept.
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(display);
		int screenWidth = display.widthPixels;
		int screenHeight = display.heightPixels;

		mXKKeyWidthMargin = (int)(screenWidth * 1.0f) / 100;	// 키 폭 마진, 높이 마진
		mXKKeyHeightMargin = (int)(screenHeight * 1.0f) / 100;
		mXKKeypadHeight = 40 * screenHeight / 100;							// 키패드 높이
		mXKKeyHeight = (mXKKeypadHeight - ((mKeypadRowCount + 1) * mXKKeyHeightMargin)) / mKeypadRowCount;	// 키 버튼 높이
		mXKKeyWidth = (screenWidth - ((mKeypadColumnCount + 1) * mXKKeyWidthMargin)) / mKeypadColumnCount;	// 키 버튼 폭

		// 레이아웃 레이아웃파라미터 재설정
		for (int i = 0; i < mKeypadLayoutList.size(); i++) {
			LinearLayout temp = mKeypadLayoutList.get(i);
			RelativeLayout.LayoutParams tempParams = (RelativeLayout.LayoutParams)temp.getLayoutParams();
			tempParams.topMargin = mXKKeyHeightMargin;

			temp.setLayoutParams(tempParams);

			// Only the last row, which holds the function buttons, gets bottom padding.
			if (i == mKeypadRowCount - 1) {
				temp.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);		// 마지막 레이아웃에는 아래쪽 패딩을 넣어준다.
			} else {
				temp.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
			}
		}

		// 키 버튼 레이아웃파라미터 재설정
		for (int i = 0; i < mXKKeyList.size(); i++) {
			LinearLayout.LayoutParams currentKeyParams = (LinearLayout.LayoutParams)mXKKeyList.get(i).getLayoutParams();
			currentKeyParams.height = mXKKeyHeight;
			// Left margins follow the same first-column rule as initKeypadButton, and heights take
			// the new key height.
			if (i % mKeypadColumnCount == 0) {
				currentKeyParams.leftMargin = 0;
			} else {
				currentKeyParams.leftMargin = mXKKeyWidthMargin;
			}

			mXKKeyList.get(i).setLayoutParams(currentKeyParams);
		}

		// 부가 버튼 레이아웃파라미터 리사이징
		LinearLayout.LayoutParams refreshButtonParams = (LinearLayout.LayoutParams)mRefreshButton.getLayoutParams();
		// The refresh and delete buttons share one params object, so these writes reach both
		// buttons.
		refreshButtonParams.height = mXKKeyHeight;
		refreshButtonParams.rightMargin = mXKKeyWidthMargin;
		mRefreshButton.setLayoutParams(refreshButtonParams);

		LinearLayout.LayoutParams deleteButtonParams = (LinearLayout.LayoutParams)mDeleteButton.getLayoutParams();
		deleteButtonParams.height = mXKKeyHeight;
		deleteButtonParams.rightMargin = mXKKeyWidthMargin;
		mDeleteButton.setLayoutParams(deleteButtonParams);

		// The complete button keeps its zero right margin as the last button in its row.
		LinearLayout.LayoutParams closeButtonParams = (LinearLayout.LayoutParams)mCompleteButton.getLayoutParams();
		closeButtonParams.height = mXKKeyHeight;
		mCompleteButton.setLayoutParams(closeButtonParams);

		// Images are rescaled to the new key size. In full view this also rebuilds the input
		// buttons for the new orientation and rewires every listener.
		setXKKeypadButtonImage();
	}

	// Getter
	// 키패드 풀 높이 값
	public int getXKKeypadHeight() {
		return mXKKeypadHeight;
	}

	// 키패드 레이아웃 리스트
	public ArrayList<LinearLayout> getXKKeypadLayoutList() {
		return mKeypadLayoutList;
	}

	// 키패드 인스턴스 생성 및 초기화
	// 인덱스 생성이나 인덱스 생성에 따른 키 세팅 변화 등이 없는 주소나 변화되지 않는 키패드의 기본 값을 설정한다.
	public void initKeypad() {
		// The view type is read from the edit text, so setXKEditText must have been called before
		// initKeypad.
		mXKViewType = mXKEditText.getKeypadViewType();

		mXKKeypadResources = new XKKeypadResources(mActivity);

		// The interface is built from the edit text and core wrapper, so setXKCoreWrapper must
		// also come first. Its indexes are cleared at once.
		mXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);
		mXKKeypadInterface.clearIndex();
		// The top layout is looked up by resource name. When it is absent, mInputImageView stays
		// null and the image updates elsewhere are skipped by their top-layout null checks.
		mXKKeypadTopLayout = (XKKeypadTopLayout)mActivity.findViewById(mActivity.getResources().getIdentifier("xk_keypad_top_layout", "id", mActivity.getPackageName()));
		if (mXKKeypadTopLayout != null) {
			mInputImageView = mXKKeypadTopLayout.getInputImageView();
			mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
		}

		// 전체 보기 상태인 경우 닫기 버튼에 대한 클릭시 이벤트를 추가하기 위해 현재 키보드의 mXKEditText 값을 이용한다.
		if (mXKViewType == 1) {
			// The close button of the full view only cancels input. It is wired here once because
			// no other method reaches it.
			ImageButton cancelButton = (ImageButton)mActivity.findViewById(mActivity.getResources().getIdentifier("cancel_button", "id", mActivity.getPackageName()));

			if (cancelButton != null) {
				cancelButton.setContentDescription("닫기");
				cancelButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						XKNumberKeypad.invokeInputCancel(XKNumberKeypad.this);
					}
				});
			}
		}

		// 레이아웃 생성
		mKeypadLayoutList = new ArrayList<LinearLayout>();
		// Ten keys at five per row give 2 digit rows, and twelve slots over 2 rows give 6 columns.
		mKeypadRowCount = NUMBER_KEYPAD_KEY_COUNT / 5;
		mKeypadColumnCount = (NUMBER_KEYPAD_KEY_COUNT + NUMBER_KEYPAD_BLANK_COUNT) / mKeypadRowCount;

		// 숫자 버튼과 스페이스 버튼을 포함하는 줄은 총 3개이므로 아래 변수의 값을 하나 증가시킨다. (상단 숫자 2줄, 하단 기능 버튼 1줄)
		mKeypadRowCount++;

		// 레이아웃 구성 및 세팅, 버튼 초기화
		initKeypadButton();

		// 상단 숫자 2줄, 하단 기능 버튼 1줄, 각각 레이아웃을 만들고 키패드 레이아웃에 삽입 후 버튼을 추가한다.
		for (int i = 0; i < mKeypadRowCount; i++) {
			// Creates one row layout for each of the three rows.
			LinearLayout tempLayout = new LinearLayout(mContext);
			RelativeLayout.LayoutParams tempParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			if (i != 0) {		// 첫번째 행에는 AddRule 할 아이디가 없으므로 무시
				tempParams.addRule(RelativeLayout.BELOW, mKeypadLayoutList.get(i - 1).getId());	// 이전 행 아래에 가로 패딩을 위한 레이아웃을 배치
			}
			tempParams.topMargin = mXKKeyHeightMargin;

			// The params object's hash code becomes the row's id, so the next row's BELOW rule can
			// point at it.
			tempLayout.setId(tempParams.hashCode());
			tempLayout.setLayoutParams(tempParams);
			if (i == mKeypadRowCount - 1) {
				tempLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);		// 마지막 레이아웃에는 아래쪽 패딩을 넣어준다.
			} else {
				tempLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
			}

			// Rows are not attached to any parent here. setXKKeypad fills them and
			// getXKKeypadLayoutList hands them to the caller.
			mKeypadLayoutList.add(tempLayout);
		}
	}

	// XKKeypad 인덱스 생성
	public int makeXKKeypadIndex() {
		// A fresh ten-entry array is made on each call, so refresh afterwards uses the latest
		// index.
		mXKKeypadIndex = new int[NUMBER_KEYPAD_KEY_COUNT];		// 설정 변수 초기화

		int ret = 0;
		// A non-null E2E URL selects makeIndexE2E with that URL, and otherwise makeIndex is used.
		// Both are asked for NUMBER_KEYPAD_KEY_COUNT entries.
		String modulVersion = mXKEditText.getE2EURL();

		// E2E URL이 있으면 E2E 인덱스를 생성한다.
		if (modulVersion != null) {
			ret = mXKKeypadInterface.makeIndexE2E(mXKKeypadIndex, NUMBER_KEYPAD_KEY_COUNT, 0, modulVersion);
		} else {
			ret = mXKKeypadInterface.makeIndex(mXKKeypadIndex, NUMBER_KEYPAD_KEY_COUNT, 0);
		}

		// On a non-zero result the buttons keep their old slot indexes and no index text is
		// fetched.
		if (ret != 0) {
			// 인덱스 생성 오류시 빠져나감
			return ret;
		}

		setKeyIndex(mXKKeypadIndex);

		// Index text is fetched only after a successful index, and its result becomes this
		// method's result.
		mXKKeypadIndexText = new String[NUMBER_KEYPAD_KEY_COUNT];
		ret = mXKKeypadInterface.getIndexText(mXKKeypadIndexText, NUMBER_KEYPAD_KEY_COUNT, 0);

		return ret;
	}

	// 키 버튼 중 첫번째 버튼에 포커스 주기
	public void setFirstButtonFocus() {
		// Focuses the first non-blank key in slot order. With a blank in slot 0, focus goes to
		// slot 1.
		for (int i = 0; i < mXKKeyList.size(); i++) {
			XKKeyButton keyButton = mXKKeyList.get(i);

			if (keyButton.getIndex() != -1) {
				keyButton.requestFocus();
				break;
			}
		}
	}

	// Blank 이미지 Setter
	public void setXKBlankLogoImage(Drawable resource) {
		mXKBlankLogoImage = resource;
	}

	/**
	 * These static invokers and accessors let KeypadClickListener, the reset classes and the
	 * anonymous listeners reach private members. setInputKeyTimer lets the listener swap the
	 * shared timer.
	 */
	public static void invokeInputCancel(XKNumberKeypad numberKeypad) {
		numberKeypad.inputCancel();
	}

	public static void invokeInputComplete(XKNumberKeypad numberKeypad) {
		numberKeypad.inputComplete();
	}

	public static XKEditText getXKEditText(XKNumberKeypad numberKeypad) {
		return numberKeypad.mXKEditText;
	}

	public static XKCoreWrapper getXKCoreWrapper(XKNumberKeypad numberKeypad) {
		return numberKeypad.mXKCoreWrapper;
	}

	public static Timer getInputKeyTimer(XKNumberKeypad numberKeypad) {
		return numberKeypad.mInputKeyTimer;
	}

	public static void setInputKeyTimer(XKNumberKeypad numberKeypad, Timer timer) {
		numberKeypad.mInputKeyTimer = timer;
	}

	public static XKKeypadTopLayout getXKKeypadTopLayout(XKNumberKeypad numberKeypad) {
		return numberKeypad.mXKKeypadTopLayout;
	}

	public static ImageView getInputImageView(XKNumberKeypad numberKeypad) {
		return numberKeypad.mInputImageView;
	}

	public static XKKeypadResources getXKKeypadResources(XKNumberKeypad numberKeypad) {
		return numberKeypad.mXKKeypadResources;
	}

	public static int getViewType(XKNumberKeypad numberKeypad) {
		return numberKeypad.mXKViewType;
	}

	public static StringBuffer getDummyBuffer(XKNumberKeypad numberKeypad) {
		return numberKeypad.mDummyBuffer;
	}

	public static EditText getDummyEditText(XKNumberKeypad numberKeypad) {
		return numberKeypad.mDummyEditText;
	}

	public static int[] getKeypadIndex(XKNumberKeypad numberKeypad) {
		return numberKeypad.mXKKeypadIndex;
	}

	public static void invokeSetKeyIndex(XKNumberKeypad numberKeypad, int[] keypadIndex) {
		numberKeypad.setKeyIndex(keypadIndex);
	}

	public static void invokeClearButtonFocus(XKNumberKeypad numberKeypad) {
		numberKeypad.clearButtonFocus();
	}

	public static XKKeypadInterface getXKKeypadInterface(XKNumberKeypad numberKeypad) {
		return numberKeypad.mXKKeypadInterface;
	}

	// 배경 이미지 Resize
	private Drawable resizeBackgroundImage(int imageId, int width, int height) {
		Drawable image = null;

		try {
			// Decodes at ARGB_8888 and scales with filtering to the exact target size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Bitmap tempBitmap = BitmapFactory.decodeResource(mActivity.getResources(), imageId, options);
			Bitmap resizeBitmap = Bitmap.createScaledBitmap(tempBitmap, width, height, true);
			image = new BitmapDrawable(mActivity.getResources(), resizeBitmap);
		} catch (IllegalArgumentException e) {
		} catch (NullPointerException e) {
		}

		// An IllegalArgumentException or NullPointerException during decoding or scaling leaves
		// the result null, which callers read as a missing image.
		return image;
	}

	// 입력 버튼 이미지 설정
	private void setButtonImage(Button inputCompleteButton, Button inputCancelButton) {
		LinearLayout edittextLayout = (LinearLayout)mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_layout", "id", mActivity.getPackageName()));
		LinearLayout.LayoutParams edittextLayoutParams = (LinearLayout.LayoutParams)edittextLayout.getLayoutParams();

		// Button height matches the height of the edit text layout.
		int buttonHeight = edittextLayoutParams.height;
		int buttonWidth = 0;
		int currentOrientation = mActivity.getResources().getConfiguration().orientation;

		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout.LayoutParams buttonCancelParams = (LinearLayout.LayoutParams)inputCancelButton.getLayoutParams();


			// 화면 해상도에 따라 변하는 키 폭, 높이 비율을 정하기 위해 화면 크기를 얻음
			DisplayMetrics display = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(display);
			// In landscape the buttons share the edit text row's 2 of 7 width, less margins. On a
			// 1920 px wide screen with zero margins that is 1920 * 2 / 7 = 548, so each button is
			// 274 px.
			int layoutWidth = display.widthPixels * 2 / 7 - edittextLayoutParams.leftMargin - (edittextLayoutParams.rightMargin * 2) - buttonCancelParams.leftMargin;

			buttonWidth = layoutWidth / 2;
		} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait each button is 100 dp wide, for example 300 px at density 3. With any
			// other orientation the width stays 0, scaling fails and both buttons are hidden.
			buttonWidth = (int)(mActivity.getResources().getDisplayMetrics().density * 100);
			buttonHeight = edittextLayoutParams.height;
		}

		int tempIdentifier;
		Drawable tempImage;

		tempIdentifier = mActivity.getResources().getIdentifier("fullview_ok", "drawable", mActivity.getPackageName());
		tempImage = resizeBackgroundImage(tempIdentifier, buttonWidth, buttonHeight);
		// A button whose image could not be made is hidden rather than shown without a background.
		if (tempImage != null) {
			inputCompleteButton.setBackgroundDrawable(tempImage);
			inputCompleteButton.setVisibility(Button.VISIBLE);
		} else {
			inputCompleteButton.setVisibility(Button.GONE);
		}

		tempIdentifier = mActivity.getResources().getIdentifier("fullview_cancel", "drawable", mActivity.getPackageName());
		tempImage = resizeBackgroundImage(tempIdentifier, buttonWidth, buttonHeight);
		if (tempImage != null) {
			inputCancelButton.setBackgroundDrawable(tempImage);
			inputCancelButton.setVisibility(Button.VISIBLE);
		} else {
			inputCancelButton.setVisibility(Button.GONE);
		}
	}

	// 입력 버튼 레이아웃 설정
	private void setButtonLayout() {
		Configuration config = mActivity.getResources().getConfiguration();

		LinearLayout buttonParentLayout = (LinearLayout)mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_button_layout", "id", mActivity.getPackageName()));

		// An earlier button row is found by its tag and removed, so repeated calls after
		// configuration changes do not stack rows.
		if (buttonParentLayout.findViewWithTag("input_button_layout") != null) {
			buttonParentLayout.removeView(buttonParentLayout.findViewWithTag("input_button_layout"));
		}

		LinearLayout edittextLayout = (LinearLayout)mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_layout", "id", mActivity.getPackageName()));
		LinearLayout.LayoutParams edittextLayoutParams = (LinearLayout.LayoutParams)edittextLayout.getLayoutParams();

		LinearLayout buttonLayout = new LinearLayout(mActivity);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

		Button inputCompleteButton = new Button(mActivity);
		Button inputCancelButton = new Button(mActivity);

		inputCompleteButton.setTag("input_complete_button");
		inputCancelButton.setTag("input_cancel_button");

		// In landscape the edit text and buttons sit side by side with weights 5 and 2, which
		// matches the 2 of 7 width setButtonImage computes.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			buttonParentLayout.setOrientation(LinearLayout.HORIZONTAL);

			edittextLayoutParams.width = 0;
			edittextLayoutParams.weight = 5.0f;
			edittextLayout.setLayoutParams(edittextLayoutParams);

			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, edittextLayoutParams.height, 2.0f);
			buttonLayoutParams.rightMargin = edittextLayoutParams.rightMargin;
			buttonLayout.setLayoutParams(buttonLayoutParams);

			buttonLayout.setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams inputCompleteParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			inputCompleteButton.setLayoutParams(inputCompleteParams);

			LinearLayout.LayoutParams inputCancelParmas = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			inputCancelParmas.leftMargin = (int)(mActivity.getResources().getDisplayMetrics().density * 5);
			inputCancelButton.setLayoutParams(inputCancelParmas);

			buttonLayout.addView(inputCompleteButton);
			buttonLayout.addView(inputCancelButton);
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait the buttons go on their own full-width row, 20 dp below the edit text
			// and aligned right.
			buttonParentLayout.setOrientation(LinearLayout.VERTICAL);

			edittextLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			edittextLayoutParams.weight = 0;
			edittextLayout.setLayoutParams(edittextLayoutParams);

			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, edittextLayoutParams.height);
			buttonLayoutParams.leftMargin = edittextLayoutParams.leftMargin;
			buttonLayoutParams.rightMargin = edittextLayoutParams.rightMargin;
			buttonLayoutParams.topMargin = (int)(mActivity.getResources().getDisplayMetrics().density * 20);
			buttonLayout.setLayoutParams(buttonLayoutParams);

			buttonLayout.setGravity(Gravity.RIGHT);

			LinearLayout.LayoutParams inputCompleteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			inputCompleteButton.setLayoutParams(inputCompleteParams);

			LinearLayout.LayoutParams inputCancelParmas = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			inputCancelParmas.leftMargin = (int)(mActivity.getResources().getDisplayMetrics().density * 5);
			inputCancelButton.setLayoutParams(inputCancelParmas);

			buttonLayout.addView(inputCompleteButton);
			buttonLayout.addView(inputCancelButton);
		}

		// The tag lets the next call remove this row. The button tags let setClickedEvent find the
		// buttons.
		buttonLayout.setTag("input_button_layout");
		buttonParentLayout.addView(buttonLayout);

		setButtonImage(inputCompleteButton, inputCancelButton);
	}

	// XKEditText Setter
	public void setXKEditText(XKEditText editText, EditText dummyEditText) {
		// The dummy field receives asterisks only in full view.
		mXKEditText = editText;
		mDummyEditText = dummyEditText;
	}

	// XKCoreWrapper Setter
	public void setXKCoreWrapper(XKCoreWrapper coreWrapper) {
		mXKCoreWrapper = coreWrapper;
	}

	// View에 키보드 버튼 설정 및 추가
	public void setXKKeypad() {
		// E2E URL이 있으면 XKKeypadTopLayout의 세션 타이머를 갱신한다.
		if (mXKEditText.getE2EURL() != null) {
			// In E2E mode the top layout is used without a null check, so it must exist.
			mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
		}

		// 키 버튼 추가 (줄별 버튼 개수는 mKeypadColumnCount)
		for (int i = 0, currentRow = 0; i < NUMBER_KEYPAD_KEY_COUNT + NUMBER_KEYPAD_BLANK_COUNT; i++) {
			mKeypadLayoutList.get(currentRow).addView(mXKKeyList.get(i));

			// 키 버튼 추가 후 mKeypadColumnCount 값마다 row값을 1씩 증가시킨다.
			if ((i + 1) % mKeypadColumnCount == 0) {
				currentRow++;
			}
		}

		// 하단 기능 버튼 추가 (리프레쉬, 백스페이스, 엔터)
		LinearLayout functionLayout = mKeypadLayoutList.get(mKeypadRowCount - 1);
		functionLayout.addView(mRefreshButton);
		functionLayout.addView(mDeleteButton);
		functionLayout.addView(mCompleteButton);
	}

	//키패드 이미지 설정
	public void setXKKeypadButtonImage() {
		boolean useInputButton = mXKEditText.getUseInputButton();
		int[] keypadImageId = null;
		int[] clickedKeypadImageId = null;

		// In full view with input buttons, the input button row is rebuilt on every call so it
		// follows the current orientation.
		if (mXKViewType == 1 && useInputButton) {
			setButtonLayout();
		}

		// The counter index advances only on non-blank slots, so the nth digit key in slot order
		// gets the nth entry of the image, clicked image and index text arrays.
		keypadImageId = mXKKeypadResources.getNumberImageIDs();	// 키패드 이미지 id 얻음
		clickedKeypadImageId = mXKKeypadResources.getClickedNumberImageIDs();	// 클릭된 키패드 이미지 id 얻음

		for (int i = 0, index = 0; i < NUMBER_KEYPAD_KEY_COUNT + NUMBER_KEYPAD_BLANK_COUNT; i++) {
			if (mXKKeyList.get(i).getIndex() == -1) {
				// A blank uses the supplied logo first, then the resized blank resource. If both
				// fail, only the key size is set and the background is cleared.
				Drawable tempDrawable = mXKBlankLogoImage;

				if (tempDrawable == null) {
					// Blank 버튼 이미지 resize
					tempDrawable = resizeBackgroundImage(mXKKeypadResources.getNumberBlankImageID(), mXKKeyWidth, mXKKeyHeight);
				}

				if (tempDrawable == null) {
					// 가져온 Blank 이미지가 잘못된 경우 키 버튼의 크기만 설정
					mXKKeyList.get(i).setWidth(mXKKeyWidth);
					mXKKeyList.get(i).setHeight(mXKKeyHeight);
				}

				mXKKeyList.get(i).setBackgroundDrawable(tempDrawable);
				// Blanks get no content description, while digit keys get their index text.
				mXKKeyList.get(i).setContentDescription(null);
			} else {
				Drawable keypadBackground = resizeBackgroundImage(keypadImageId[index], mXKKeyWidth, mXKKeyHeight);

				mXKKeyList.get(i).setBackgroundDrawable(keypadBackground);
				mXKKeyList.get(i).setClickedImageID(clickedKeypadImageId[index]);
				mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[index]);
				index++;
			}
		}

		DisplayMetrics display = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(display);
		int screenWidth = display.widthPixels;		// 리프레쉬, 백스페이스, 엔터 버튼 이미지 사이즈를 위해 스크린 사이즈를 얻음
		// Each function button image is one third of the screen width, for example 360 px on a
		// 1080 px screen.
		int fnButtonWidth = screenWidth / 3;

		// 리프레쉬 이미지 사이즈 조절 및 설정
		Drawable refreshButtonImage = resizeBackgroundImage(mXKKeypadResources.getNumberRefreshImageID(), fnButtonWidth, mXKKeyHeight);
		mRefreshButton.setBackgroundDrawable(refreshButtonImage);
		mRefreshButton.setContentDescription("리프레쉬");

		// 백스페이스 이미지 사이즈 조절 및 설정
		Drawable backspaceButtonImage = resizeBackgroundImage(mXKKeypadResources.getNumberDeleteImageID(), fnButtonWidth, mXKKeyHeight);
		mDeleteButton.setBackgroundDrawable(backspaceButtonImage);
		mDeleteButton.setContentDescription("백스페이스");

		// 엔터 이미지 사이즈 조절 및 설정
		Drawable enterButtonImage = resizeBackgroundImage(mXKKeypadResources.getNumberCloseImageID(), fnButtonWidth, mXKKeyHeight);
		mCompleteButton.setBackgroundDrawable(enterButtonImage);
		mCompleteButton.setContentDescription("엔터");

		// Listeners are rewired last because blank slots may have changed since the previous call.
		setClickedEvent();
	}
}
