/*
 * Builds and runs a randomised on-screen QWERTY keypad inside an Activity. Key sizes come from the
 * screen metrics. Key buttons and five row layouts are created, then each key gets its value from
 * an index array supplied by XKKeypadInterface, with blank keys placed at random per row. Key
 * images are drawn for number and letter mode, with lower or upper case, or for symbol mode, and
 * key presses are forwarded to the interface; complete or cancel finishes the activity. Callers
 * must use this order: setXKEditText and setXKCoreWrapper, then initKeypad, makeXKKeypadIndex,
 * setXKKeypad and setXKKeypadButtonImage; changeConfiguration resizes everything after a rotation.
 * The shift and symbol flags, the key-press timer and the masked dummy buffer are shared by the
 * click handlers and the image setters.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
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
 * Other classes reach this keypad's private state and private actions through the static accessors
 * below, each taking the keypad instance as its first argument.
 */
public class XKQwertyKeypad {

	/**
	 * Slot numbers in the 48-slot walk of setXKKeypad, with 11 slots per row: shift opens row 3,
	 * delete closes it, and refresh, symbol and complete sit in row 4. The space key takes slot 46
	 * in that walk.
	 */
	private final int QWERTY_KEYPAD_SHIFT_INDEX		  = 33;
	
	/**
	 * Unlike the slot constants around it, this is the space key's position in mXKKeyList, the
	 * last of its 43 buttons.
	 */
	private final int QWERTY_KEYPAD_SPACE_INDEX		  = 42;
	private final int QWERTY_KEYPAD_DELETE_INDEX	  = 43;
	private final int QWERTY_KEYPAD_REFRESH_INDEX	  = 44;
	private final int QWERTY_KEYPAD_SYMBOL_INDEX	  = 45;
	private final int QWERTY_KEYPAD_COMPLETE_INDEX	  = 47;
	private final int QWERTY_KEYPAD_FUNCTION_KEY_COUNT= 6;
	
	/**
	 * Character keys: 10 numbers plus 26 letters make the 36 of QWERTY_KEYPAD_KEY_COUNT.
	 */
	private final int QWERTY_KEYPAD_NUMBER_KEY_COUNT  = 10;
	private final int QWERTY_KEYPAD_QWERTY_KEY_COUNT  = 26;
	private final int QWERTY_KEYPAD_SYMBOL_KEY_COUNT  = 32;
	/**
	 * Blanks per mode: number row 1, letter rows 5, adding up to the 6 of
	 * QWERTY_KEYPAD_BLANK_COUNT.
	 */
	private final int QWERTY_KEYPAD_NUMBER_BLANK_COUNT= 1;
	private final int QWERTY_KEYPAD_QWERTY_BLANK_COUNT= 5;
	/**
	 * In symbol mode the same 42 list positions hold 32 symbols and 10 blanks.
	 */
	private final int QWERTY_KEYPAD_SYMBOL_BLANK_COUNT= 10;
	
	/**
	 * 36 keys plus 6 blanks fill list positions 0 to 41; with the space key at 42,
	 * initKeypadButton creates 43 list buttons.
	 */
	private final int QWERTY_KEYPAD_KEY_COUNT 		  = 36;
	private final int QWERTY_KEYPAD_BLANK_COUNT 	  = 6;
	
	/**
	 * Copied from the edit text in initKeypad; value 1 turns on the masked dummy field, the
	 * complete and cancel row and the top-right close button.
	 */
	private int mXKViewType						= 0;
	
	/**
	 * Set to 5 and 11 in initKeypad; the key sizes divide by them, so they must be set before
	 * initKeypadButton runs.
	 */
	private int mKeypadRowCount					= 0;
	private int mKeypadColumnCount				= 0;
	
	/**
	 * Filled by makeXKKeypadIndex with 95 entries (10 + 26 * 2 + 32 + 1). setQwertyKeyIndex reads
	 * it from 0 for plain keys, 26 ahead for shift values, and from 62 for symbols and the space
	 * key.
	 */
	private int[] mXKKeypadIndex				= null;
	
	/* button size */
	private int mXKKeypadHeight					= 0;
	/**
	 * Key size in pixels, shared by layout params, image scaling and popup sizing; recomputed by
	 * changeConfiguration.
	 */
	private int mXKKeyWidth						= 0;
	private int mXKKeyHeight					= 0;
	private int mXKKeyWidthMargin				= 0;
	private int mXKKeyHeightMargin				= 0;

	/**
	 * Only a scratch value inside setPopupWindow; each call overwrites it before use.
	 */
	private int mPopupWindowBackgroundID		= 0;
	
	/**
	 * Accessibility labels with the same length and offsets as mXKKeypadIndex; stays null until
	 * makeXKKeypadIndex succeeds.
	 */
	private String[] mXKKeypadIndexText			= null;
	
	/**
	 * Symbol mode takes priority: the shift handler returns early while it is set, and the symbol
	 * images replace the number and letter images.
	 */
	private boolean mSymbolMode					= false;
	private boolean mShiftMode					= false;
	
	/**
	 * Preview of the last pressed key, taken from the top layout; every use is guarded by a
	 * non-null check on mXKKeypadTopLayout.
	 */
	private ImageView mInputImageView			= null;
	/**
	 * Optional drawable for blank keys; when set, the same instance is used for every blank
	 * instead of scaling the blank image.
	 */
	private Drawable mXKBlankLogoImage			= null;

	private XKEditText mXKEditText 				= null;
	private EditText mDummyEditText				= null;
	/**
	 * Holds one '*' per entered key for view type 1, kept in step with key presses, delete and
	 * long-press clear, then pushed into mDummyEditText.
	 */
	private StringBuffer mDummyBuffer			= new StringBuffer();
	
	private XKCoreWrapper mXKCoreWrapper		= null;
	private XKKeypadInterface mXKKeypadInterface= null;
	private XKKeypadResources mXKKeypadResources= null;
	private XKKeypadTopLayout mXKKeypadTopLayout= null;
	
	/**
	 * At most one pending task: each key press cancels the previous timer before scheduling a new
	 * one, and complete and cancel release it.
	 */
	private Timer mInputKeyTimer				= null;
	/**
	 * Each key gets its own popup through XKKeyButton.setPopupWindow, so this field only refers to
	 * the most recently built one.
	 */
	private PopupWindow mXKPopupWindow			= null;
	/**
	 * Five row layouts created in initKeypad, filled by setXKKeypad, and re-margined by
	 * changeConfiguration.
	 */
	private ArrayList<LinearLayout> mKeypadLayoutList	= null;
	private ArrayList<XKKeyButton> mXKKeyList 	= null;

	/**
	 * Function buttons are created in initKeypadButton but kept out of mXKKeyList, so index loops
	 * and blank handling never touch them.
	 */
	private XKKeyButton mShiftButton			= null;
	private XKKeyButton mDeleteButton			= null;
	private XKKeyButton mRefreshButton			= null;
	private XKKeyButton mSymbolButton			= null;
	private XKKeyButton mCompleteButton			= null;
	
	private Context mContext					= null;
	private Activity mActivity					= null;
	

	public XKQwertyKeypad(Context context) {
		super();
		mContext = context;
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here.
		mActivity = (Activity) context;
	}

	
	/**
	 * Used before moving focus after a refresh or mode switch, so the old key does not keep focus.
	 */
	private void clearButtonFocus() {
		for(int i = 0; i < mXKKeyList.size(); i++) {
			XKKeyButton keyButton = mXKKeyList.get(i);
			keyButton.clearFocus();
		}
	}

	
	/**
	 * Requires mKeypadRowCount and mKeypadColumnCount to be set already. It computes the gaps and
	 * key sizes from the display, then creates the five function buttons and 43 list buttons with
	 * matching layout params.
	 */
	private void initKeypadButton() {
		DisplayMetrics metrics = new DisplayMetrics();
		int screenWidth = 0;
		int screenHeight = 0;
		
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		// The gaps are 0.5% of each screen dimension. Example: on a 1080 x 1920 screen the width
		// gap is 540 / 100 = 5 and the height gap is 960 / 100 = 9.
		mXKKeyWidthMargin = (int)(screenWidth * 0.5f) / 100;
		mXKKeyHeightMargin = (int)(screenHeight * 0.5f) / 100;
		
		// The keypad takes 48% of the screen height; 1920 gives 921, the fraction being truncated.
		mXKKeypadHeight = screenHeight * 48 / 100;
		
		// Rows and columns share the space left after one gap more than their count. Example: (921
		// - 6 * 9) / 5 = 173 px key height, and (1080 - 12 * 5) / 11 = 92 px key width.
		mXKKeyHeight = (mXKKeypadHeight - ((mKeypadRowCount + 1) * mXKKeyHeightMargin)) / mKeypadRowCount;
		mXKKeyWidth = (screenWidth - ((mKeypadColumnCount + 1) * mXKKeyWidthMargin)) / mKeypadColumnCount;

		/* key button 생성 */
		mXKKeyList = new ArrayList<XKKeyButton>();
		
		LinearLayout.LayoutParams lp = null;
		
		// Height is fixed to the computed key height. Width is the button's content plus an equal
		// share of leftover row space through weight 1.
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER;
		
		mRefreshButton = new XKKeyButton(mContext);
		mDeleteButton = new XKKeyButton(mContext);
		mCompleteButton = new XKKeyButton(mContext);
		mShiftButton = new XKKeyButton(mContext);
		mSymbolButton = new XKKeyButton(mContext);
		
		// Refresh, shift and symbol each start a row or are followed by another key, so their gap
		// goes on the right. Complete and delete end their rows, so their gap goes on the left.
		lp.rightMargin = mXKKeyWidthMargin;
		
		mRefreshButton.setLayoutParams(lp);
		mShiftButton.setLayoutParams(lp);
		mSymbolButton.setLayoutParams(lp);

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER;
		lp.rightMargin = 0;
		lp.leftMargin = mXKKeyWidthMargin;

		mCompleteButton.setLayoutParams(lp);
		mDeleteButton.setLayoutParams(lp);
		
		/* 일반 키(공백 포함)와 스페이스 키 생성 */
		for (int i = 0; i < QWERTY_KEYPAD_KEY_COUNT + QWERTY_KEYPAD_BLANK_COUNT + 1; i++) {
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
			lp.weight = 1;
			lp.gravity = Gravity.CENTER;
			
			// i % 11 == 0 picks positions 0, 11, 22 and 33, the first list key of each row. In row
			// 3 that is the key right after shift, whose right margin already supplies the gap.
			// The space key follows the symbol button for the same reason.
			if (i % mKeypadColumnCount == 0 || i == QWERTY_KEYPAD_SPACE_INDEX)
				lp.leftMargin = 0;
			else
				lp.leftMargin = mXKKeyWidthMargin;
			
			XKKeyButton keyButton = new XKKeyButton(mContext);
			keyButton.initKeyButton();
			keyButton.setLayoutParams(lp);
			mXKKeyList.add(keyButton);
		}
	}

	
	/**
	 * Cancels the pending preview timer and clears the entered index. It ends the session timer
	 * when an E2E URL is set, then finishes the activity with RESULT_CANCELED and the activity's
	 * own intent.
	 */
	private void inputCancel() {
		if(mInputKeyTimer != null) {
			mInputKeyTimer.cancel();
			mInputKeyTimer.purge();
			mInputKeyTimer = null;
		}
		
		mXKKeypadInterface.clearIndex();
		
		/* release timer */
		String e2eURL = mXKEditText.getE2EURL();
		if(e2eURL != null)
			mXKKeypadTopLayout.endSessionTimer();
		
		Intent intent = mActivity.getIntent();
		mActivity.setResult(Activity.RESULT_CANCELED, intent);
		mActivity.finish();
	}

	
	private void inputComplete() {
		// Unlike inputCancel, this leaves the entered index untouched; the pending key timer is
		// released. It finishes with RESULT_OK and the activity's own intent.
		if(mInputKeyTimer != null) {
			mInputKeyTimer.cancel();
			mInputKeyTimer.purge();
			mInputKeyTimer = null;
		}

		String e2eURL = mXKEditText.getE2EURL();
		
		/* release timer */
		if(mXKKeypadTopLayout != null) {
			if(e2eURL != null)
				mXKKeypadTopLayout.endSessionTimer();
		}
		
		/* call-back */
		Intent intent = mActivity.getIntent();
		mActivity.setResult(Activity.RESULT_OK, intent);
		mActivity.finish();
	}

	
	/**
	 * Linear scan of the first arrayLength entries; returns true as soon as compareNum is found,
	 * false when arrayLength is 0.
	 */
	private boolean isBlankIndex(int[] index, int arrayLength, int compareNum) {
		boolean isBlank = false;
		
		for(int i = 0; i < arrayLength; i++) {
			if(index[i] == compareNum) {
				isBlank = true;
				break;
			}
		}
		
		return isBlank;
	}

	
	/**
	 * Returns null instead of throwing when an image cannot be made. BitmapFactory.decodeResource
	 * yields null for an undecodable resource, which makes createScaledBitmap throw
	 * NullPointerException. A zero or negative target size makes it throw
	 * IllegalArgumentException. Callers handle null by hiding the button, fixing the key size or
	 * passing it on as the background.
	 */
	private Drawable resizeBackgroundImage(int imageID, int newWidth, int newHeight) {
		Drawable resizeImage = null;
		
		try {
			Bitmap resizeBitmap = null;
			
			/* RGB 각각 8bit, 즉 채널당 8bit며 alpha 채널도 8bit 로 32bit pixel(ARGB) 사용 */
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			resizeBitmap = BitmapFactory.decodeResource(mActivity.getResources(), imageID, options);
			resizeBitmap = Bitmap.createScaledBitmap(resizeBitmap, newWidth, newHeight, true);
			resizeImage = new BitmapDrawable(mActivity.getResources(), resizeBitmap);
		} catch(IllegalArgumentException e) {
			resizeImage = null;
		} catch (NullPointerException e) {
			resizeImage = null;
		}

		return resizeImage;
	}

	
	/**
	 * Scales the complete and cancel images to the edit-text row height and to a width chosen by
	 * orientation. A button whose image cannot be made is hidden.
	 */
	private void setButtonImage(Button completeButton, Button cancelButton) {
		Resources resources = mActivity.getResources();
		Drawable buttonInputComplete = null;
		Drawable buttonCancel = null;
		
		int id = resources.getIdentifier("edittext_layout", "id", mActivity.getPackageName());
		LinearLayout editTextLayout = (LinearLayout) mActivity.findViewById(id);
		// The layout named edittext_layout must exist with LinearLayout params; otherwise this
		// throws before any image is set.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) editTextLayout.getLayoutParams();
		int height = lp.height;
		int width = 0;
		int orientation = mActivity.getResources().getConfiguration().orientation;
		
		// In any orientation other than landscape or portrait, width stays 0, resizing fails, and
		// both buttons become GONE.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout.LayoutParams lpCancel = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
			DisplayMetrics metrics = new DisplayMetrics();
			int widthPixels = 0;
			
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			widthPixels = metrics.widthPixels;
			
			// The button row gets 2/7 of the width, per the weights in setButtonLayout, and is
			// split between two buttons after margins. Example: 1920 px with zero margins gives
			// 1920 * 2 / 7 = 548, so each button is 274 px wide.
			width = ((widthPixels * 2 / 7) - lp.leftMargin - (lp.rightMargin * 2) - lpCancel.leftMargin) / 2;
		} else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = (int) (100 * mActivity.getResources().getDisplayMetrics().density);
			height = lp.height;
		}
		
		id = resources.getIdentifier("fullview_ok", "drawable", mActivity.getPackageName());
		buttonInputComplete = resizeBackgroundImage(id, width, height);
		if (buttonInputComplete != null) {
			completeButton.setBackgroundDrawable(buttonInputComplete);
			completeButton.setVisibility(Button.VISIBLE);
		} else {
			completeButton.setVisibility(Button.GONE);
		}
		
		id = resources.getIdentifier("fullview_cancel", "drawable", mActivity.getPackageName());
		buttonCancel = resizeBackgroundImage(id, width, height);
		
		if(buttonCancel != null) {
			cancelButton.setBackgroundDrawable(buttonCancel);
			cancelButton.setVisibility(Button.VISIBLE);
		} else {
			cancelButton.setVisibility(Button.GONE);
		}
	}


	/**
	 * Rebuilds the complete and cancel row next to or under the edit text, depending on
	 * orientation, then sizes its images. It runs on every image refresh, so it first removes the
	 * row added last time.
	 */
	private void setButtonLayout() {
		Resources resources = mActivity.getResources();
		Configuration configuration = resources.getConfiguration();

		int id = resources.getIdentifier("edittext_button_layout", "id", mActivity.getPackageName());
		LinearLayout parentLayout = (LinearLayout) mActivity.findViewById(id);
		
		/* 기존에 만들어진 view 는 제거 */
		View buttonLayout = parentLayout.findViewWithTag("input_button_layout"); 
		// Without this removal, each refresh, rotation or mode switch would add another button
		// row.
		if(buttonLayout != null)
			parentLayout.removeView(buttonLayout);
		
		id = resources.getIdentifier("edittext_layout", "id", mActivity.getPackageName());
		LinearLayout editTextLayout = (LinearLayout) mActivity.findViewById(id);
		LinearLayout.LayoutParams lpParent = (LinearLayout.LayoutParams) editTextLayout.getLayoutParams();
		
		LinearLayout linearLayout = new LinearLayout(mActivity);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		Button buttonCancel = new Button(mActivity);
		Button buttonComplete = new Button(mActivity);
		buttonComplete.setTag("input_complete_button");
		buttonCancel.setTag("input_cancel_button");

		int orientation = configuration.orientation;
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			parentLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			lpParent.width = 0;
			// Weight 5 here and 2 for the button row give the field 5/7 and the buttons 2/7 of the
			// width, which setButtonImage assumes when sizing images.
			lpParent.weight = 5;
			editTextLayout.setLayoutParams(lpParent);
			
			LinearLayout.LayoutParams lpChild = new LinearLayout.LayoutParams(0, lpParent.height, 2);
			lpChild.rightMargin = lpParent.rightMargin;
			linearLayout.setLayoutParams(lpChild);
			linearLayout.setGravity(Gravity.CENTER);
			
			lpChild = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			buttonComplete.setLayoutParams(lpChild);
			
			lpChild = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			lpChild.leftMargin = (int) (5 * mActivity.getResources().getDisplayMetrics().density);
			buttonCancel.setLayoutParams(lpChild);
		
			linearLayout.addView(buttonComplete);
			linearLayout.addView(buttonCancel);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			parentLayout.setOrientation(LinearLayout.VERTICAL);

			lpParent.width = LinearLayout.LayoutParams.FILL_PARENT; 
			lpParent.weight = 0; // weight = 0 으로 적용함으로써, width 변화가 없도록 고정
			editTextLayout.setLayoutParams(lpParent);

			// Portrait stacks the button row under the field, sets its side margins to the field's
			// own and right-aligns the buttons.
			LinearLayout.LayoutParams lpChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, lpParent.height);
			lpChild.leftMargin  = lpParent.leftMargin;
			lpChild.rightMargin = lpParent.rightMargin;
			lpChild.topMargin = (int) (20 * mActivity.getResources().getDisplayMetrics().density);
			linearLayout.setLayoutParams(lpChild);
			linearLayout.setGravity(Gravity.RIGHT);
			
			lpChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonComplete.setLayoutParams(lpChild);
			
			lpChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpChild.leftMargin = (int) (5 * mActivity.getResources().getDisplayMetrics().density);
			buttonCancel.setLayoutParams(lpChild);

			linearLayout.addView(buttonComplete);
			linearLayout.addView(buttonCancel);
		}

		// The next call finds this row by the tag and removes it; setClickedEvent finds the two
		// buttons by their own tags.
		linearLayout.setTag("input_button_layout");
		parentLayout.addView(linearLayout);
		
		setButtonImage(buttonComplete, buttonCancel);
	}

	
	/**
	 * Draws letter keys at list positions 11 to 41. Image arrays are indexed by the count of
	 * non-blank keys seen so far, and labels start at 10 (lower case) or 36 (shift). Example with
	 * shift off and a blank at 15: keys 11 to 14 use images 0 to 3 and labels 10 to 13, key 15 is
	 * blank, and key 16 uses image 4 and label 14.
	 */
	private void setCharacterButtonImages() {
		int[] qwertyImages			= null;
		int[] qwertyClickedImages	= null;
		int index = 0;
		int qwertyKeyIndex = (mShiftMode) ? QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_QWERTY_KEY_COUNT : QWERTY_KEYPAD_NUMBER_KEY_COUNT;
		
		if (mShiftMode) {
			qwertyImages		= mXKKeypadResources.getUpperQwertyImageIDs();
			qwertyClickedImages	= mXKKeypadResources.getClickedUpperQwertyImageIDs();
		} else {
			qwertyImages		= mXKKeypadResources.getLowerQwertyImageIDs();
			qwertyClickedImages	= mXKKeypadResources.getClickedLowerQwertyImageIDs();
		}
		
		for(int i = QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_NUMBER_BLANK_COUNT; i < QWERTY_KEYPAD_KEY_COUNT + QWERTY_KEYPAD_BLANK_COUNT; i++) {
			Drawable resizeImage = null;

			// Mode flags are pushed to each button before its getIndex() value is checked below.
			mXKKeyList.get(i).setShiftMode(mShiftMode);
			mXKKeyList.get(i).setSymbolMode(mSymbolMode);

			if(mXKKeyList.get(i).getIndex() == -1) {
				/* 이미지 변경 -> 공백 */
				Drawable blankImage = null;
				
				if(mXKBlankLogoImage != null)
					blankImage = mXKBlankLogoImage;
				else
					blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
				
				// With no blank image, an explicit size keeps the empty key occupying its column.
				if(blankImage == null) {
					/* draw resource가 기기에 존재하지 않는 경우 */
					mXKKeyList.get(i).setWidth(mXKKeyWidth);
					mXKKeyList.get(i).setHeight(mXKKeyHeight);
				}
				
				mXKKeyList.get(i).setBackgroundDrawable(blankImage);
				
				/* accessibility 설정 */
				mXKKeyList.get(i).setContentDescription(null);
			} else {
				/* 이미지 변경 -> index */
				resizeImage = resizeBackgroundImage(qwertyImages[index], mXKKeyWidth, mXKKeyHeight);
				
				mXKKeyList.get(i).setBackgroundDrawable(resizeImage);
				mXKKeyList.get(i).setClickedImageID(qwertyClickedImages[index]);
				
				/* accessibility 설정 */
				mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[qwertyKeyIndex]);

				index++;
				qwertyKeyIndex++;
			}
			
			/* set popup window */
			setPopupWindow(mXKKeyList.get(i));
		}
	}

	/**
	 * Runs after every image refresh. setOnClickListener replaces any earlier listener, so
	 * handlers do not pile up across refreshes.
	 */
	private void setClickedEvent() {
		boolean useInputButton = mXKEditText.getUseInputButton();
		
		/* (오른쪽 닫기 버튼 or complete 버튼) click event 설정 */
		if(mXKViewType == 1 && useInputButton == true) {
			Resources resources = mActivity.getResources();

			int id = resources.getIdentifier("edittext_button_layout", "id", mActivity.getPackageName());
			LinearLayout linearLayout = (LinearLayout) mActivity.findViewById(id);
			
			Button completeButton = (Button) linearLayout.findViewWithTag("input_complete_button"); 
			Button cancelButton = (Button) linearLayout.findViewWithTag("input_cancel_button"); 

			/* 완료 버튼 이벤트 */
			if(completeButton != null) {
				completeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						inputComplete();
					}
				});
			}

			/* 취소 버튼 이벤트 */
			if(cancelButton != null) {
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						inputCancel();
					}
				});
			}
		}
		
		for(int i = 0; i < mXKKeyList.size(); i++) {
			/* Qwerty keypad click event */
			XKKeyButton keyButton = mXKKeyList.get(i);

			// Blank keys get no listener and are not clickable, so presses on them never reach the
			// index.
			if(keyButton.getIndex() == -1) {
				keyButton.setOnClickListener(null);
				keyButton.setClickable(false);
			} else {
				keyButton.setClickable(true);
				keyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int maxLength = mXKEditText.getKeypadMaxLength();
						// The Handler binds to the thread running onClick, the main thread. The
						// Timer task runs on the timer's own thread, so it posts the image change
						// back through this Handler.
						final Handler handler = new Handler();
						
						// Presses are ignored once the core wrapper's index count equals the edit
						// text's max length.
						if(mXKCoreWrapper.getIndexCount() == maxLength)
							return;

						// Restarts the preview reset delay: only the most recent press keeps a
						// pending reset.
						if(mInputKeyTimer != null) {
							mInputKeyTimer.cancel();
							mInputKeyTimer.purge();
							mInputKeyTimer = null;
						}
						
						mInputKeyTimer = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								/* UI thread 를 사용하기 위해 */
								handler.post(new Runnable() {
									@Override
									public void run() {
										if(mXKKeypadTopLayout != null) {
											mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
										}
									}
								});
							}
						};

						// 5000 ms after the latest press, the preview returns to the clicked-space
						// image.
						int delay = 5000;
						mInputKeyTimer.schedule(task, delay);

						XKKeyButton keyButton = (XKKeyButton) view;
						if(mXKKeypadTopLayout != null) {
							mInputImageView.setImageResource(keyButton.getClickedImageID());
						}
						// The interface records the pressed key; the keypad itself never stores
						// the entered value.
						mXKKeypadInterface.getIndexData(keyButton);
						
						if(mXKViewType == 1) {
							mDummyBuffer.append("*");
							mDummyEditText.setText(mDummyBuffer);
						}
					}
				});
				
				// Returning false leaves the event to the click handling, so the popup shows on
				// press and hides on release while the click still fires.
				keyButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						XKKeyButton keyButton = (XKKeyButton) view;
						
						int action = event.getAction();
						if (action == MotionEvent.ACTION_DOWN && keyButton.getIndex() != -1) {
							keyButton.showPopupWindow();
						} else if (action == MotionEvent.ACTION_UP) {
							keyButton.dismissPopupWindow();
						}
						
						return false;
					}
				});
			}
		}
		
		/* refresh button click event 설정 */
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/* 키패드 버튼 랜덤 갱신 */
				setQwertyKeyIndex(mXKKeypadIndex);
				setXKKeypadButtonImage();
				
				clearButtonFocus(); // 이전 버튼의 포커스 제거
				setFirstButtonFocus(); // 첫 번째 버튼에 포커스

				if(mXKKeypadTopLayout != null) {
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
					
					/* refresh e2e session timer */
					if(mXKEditText.getE2EURL() != null) {
						// A refresh also restarts the E2E session timer with the core wrapper's
						// session time.
						mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
					}
				}
			}
		});

		
		/* delete button click event 설정 */
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The masked field loses one '*' per delete and never goes below empty.
				if(mXKViewType == 1) {
					int position = mDummyBuffer.length();
					if(position > 0) {
						mDummyBuffer.deleteCharAt(position - 1);
						mDummyEditText.setText(mDummyBuffer);
					}
				}
				
				mXKKeypadInterface.deleteIndex();
				
				if(mXKKeypadTopLayout != null)
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
			}
		});
		
		/* delete button long-click event 설정 */
		mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long press empties both the masked field and the interface's index in one step.
				if(mXKViewType == 1) {
					mDummyBuffer.setLength(0);
					mDummyEditText.setText(mDummyBuffer);
				}
				
				if(mXKKeypadTopLayout != null)
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
				
				mXKKeypadInterface.clearIndex();
				return false;
			}
		});
		
		/* complete button click event 설정 */
		mCompleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputComplete();
			}
		});
		
		/* shift button click event 설정 */
		mShiftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mSymbolMode)
					return;
				
				// Shift only redraws images; the index mapping set by setQwertyKeyIndex stays as
				// it is.
				mShiftMode = !mShiftMode;
				setXKKeypadButtonImage();
				if(mXKKeypadTopLayout != null)
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
			}
		});
		
		/* symbol button click event 설정 */
		mSymbolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shift mode keeps its value during symbol mode and takes effect again on return.
				// Focus moves because the old focused key may now be blank.
				mSymbolMode		= !mSymbolMode;

				setXKKeypadButtonImage();
				clearButtonFocus(); // 이전 버튼의 포커스 제거
				setFirstButtonFocus(); // 첫 번째 버튼에 포커스
				if(mXKKeypadTopLayout != null)
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
			}
		});
	}

	
	/**
	 * Scales the function images so that they span whole columns plus the gaps between them:
	 * refresh and symbol 2, complete 3, space 4, which fills row 4's 11 columns. Example with a 92
	 * px key and a 5 px gap: 189, 189, 286 and 383 px.
	 */
	private void setFunctionButtonImages() {
		Drawable resizeImage = null;

		/* 새로고침 버튼 이미지 변경 */
		resizeImage = resizeBackgroundImage(mXKKeypadResources.getRefreshImageID(), (mXKKeyWidth * 2) + mXKKeyWidthMargin, mXKKeyHeight);
		mRefreshButton.setBackgroundDrawable(resizeImage);

		/* accessibility 설정 */
		mRefreshButton.setContentDescription("리프레쉬");
		
		/* 특수문자 버튼 이미지 변경 */
		if(mSymbolMode) {
			// In symbol mode this button shows the image for going back to letters, otherwise the
			// symbol image.
			resizeImage = resizeBackgroundImage(mXKKeypadResources.getEnglishImageID(), (mXKKeyWidth * 2) + mXKKeyWidthMargin, mXKKeyHeight);
		} else {
			resizeImage = resizeBackgroundImage(mXKKeypadResources.getSymbolImageID(), (mXKKeyWidth * 2) + mXKKeyWidthMargin, mXKKeyHeight);
		}

		mSymbolButton.setBackgroundDrawable(resizeImage);

		/* accessibility 설정 */
		mSymbolButton.setContentDescription("특수문자 전환");

		/* 닫기 버튼 이미지 변경 */
		resizeImage = resizeBackgroundImage(mXKKeypadResources.getCloseImageID(), (mXKKeyWidth * 3) + (mXKKeyWidthMargin * 2), mXKKeyHeight);
		mCompleteButton.setBackgroundDrawable(resizeImage);
		
		/* accessibility 설정 */
		mCompleteButton.setContentDescription("엔터");
		
		/* 스페이스 버튼 이미지 변경 */
		resizeImage = resizeBackgroundImage(mXKKeypadResources.getSpaceImageID(), (mXKKeyWidth * 4) + (mXKKeyWidthMargin * 3), mXKKeyHeight);
		// The space key is the only list key drawn here; the mode setters and setPopupWindow skip
		// it.
		mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX).setBackgroundDrawable(resizeImage);
		mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX).setClickedImageID(mXKKeypadResources.getClickedSpaceImageID());

		/* accessibility 설정 */
		mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX).setContentDescription("스페이스");

		/* shift 버튼 이미지 변경 */
		resizeImage = resizeBackgroundImage(mXKKeypadResources.getShiftImageID(), mXKKeyWidth, mXKKeyHeight);
		mShiftButton.setBackgroundDrawable(resizeImage);
		
		/* accessibility 설정 */
		mShiftButton.setContentDescription("대소문자 전환");

		/* delete 버튼 이미지 변경 */
		resizeImage = resizeBackgroundImage(mXKKeypadResources.getDeleteImageID(), mXKKeyWidth, mXKKeyHeight);
		mDeleteButton.setBackgroundDrawable(resizeImage);
		
		/* accessibility 설정 */
		mDeleteButton.setContentDescription("백스페이스");
	}

	
	/**
	 * Draws list positions 0 to 10: ten number keys and one blank. Label and image index both
	 * count non-blank keys, so labels run 0 to 9.
	 */
	private void setNumberButtonImages() {
		int[] numberImages			= mXKKeypadResources.getNumberQwertyImageIDs();
		int[] numberClickedImages	= mXKKeypadResources.getClickedNumberQwertyImageIDs();
		int index = 0;
		
		for(int i = 0; i < QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_NUMBER_BLANK_COUNT; i++) {
			Drawable resizeImage = null;

			mXKKeyList.get(i).setSymbolMode(mSymbolMode);

			if(mXKKeyList.get(i).getIndex() == -1) {
				/* 이미지 변경 -> 공백 */
				Drawable blankImage = null;
				
				if(mXKBlankLogoImage != null)
					blankImage = mXKBlankLogoImage;
				else
					blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
				
				if(blankImage == null) {
					/* draw resource가 기기에 존재하지 않는 경우 */
					mXKKeyList.get(i).setWidth(mXKKeyWidth);
					mXKKeyList.get(i).setHeight(mXKKeyHeight);
				}
				
				mXKKeyList.get(i).setBackgroundDrawable(blankImage);
				
				/* accessibility 설정 */
				mXKKeyList.get(i).setContentDescription(null);
			} else {
				/* 이미지 변경 -> index */
				resizeImage = resizeBackgroundImage(numberImages[index], mXKKeyWidth, mXKKeyHeight);

				mXKKeyList.get(i).setBackgroundDrawable(resizeImage);
				mXKKeyList.get(i).setClickedImageID(numberClickedImages[index]);

				/* accessibility 설정 */
				mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[index]);

				index++;
			}
			
			/* set popup window */
			setPopupWindow(mXKKeyList.get(i));
		}
	}

	
	/**
	 * Static wrappers: each forwards to or exposes the given keypad instance's private member.
	 */
	public static void  cancelInput(XKQwertyKeypad keypad) {
		keypad.inputCancel();
	}

	
	public static void  completeInput(XKQwertyKeypad keypad) {
		keypad.inputComplete();
	}

	
	public static int  getViewType(XKQwertyKeypad keypad) {
		return keypad.mXKViewType;
	}

	
	public static StringBuffer  getDummyBuffer(XKQwertyKeypad keypad) {
		return keypad.mDummyBuffer;
	}

	
	public static EditText  getDummyEditText(XKQwertyKeypad keypad) {
		return keypad.mDummyEditText;
	}

	
	public static int[]  getKeypadIndex(XKQwertyKeypad keypad) {
		return keypad.mXKKeypadIndex;
	}


	public static void  setQwertyKeyIndex(XKQwertyKeypad keypad, int pIndex[]) {
		keypad.setQwertyKeyIndex(pIndex);
	}

	
	public static void  clearAllButtonFocus(XKQwertyKeypad keypad) {
		keypad.clearButtonFocus();
	}
	
	
	public static boolean  isSymbolMode(XKQwertyKeypad keypad) {
		return keypad.mSymbolMode;
	}

	
	public static boolean  isShiftMode(XKQwertyKeypad keypad) {
		return keypad.mShiftMode;
	}

	
	/**
	 * Only sets the flag; images and the mapping stay as they are until setXKKeypadButtonImage
	 * runs.
	 */
	public static void  setShiftMode(XKQwertyKeypad keypad, boolean enable) {
		keypad.mShiftMode = enable;
	}

	
	public static void  setSymbolMode(XKQwertyKeypad keypad, boolean enable) {
		keypad.mSymbolMode = enable;
	}

	
	public static XKEditText  getXKEditText(XKQwertyKeypad keypad) {
		return keypad.mXKEditText;
	}

	
	public static XKCoreWrapper  getXKCoreWrapper(XKQwertyKeypad keypad) {
		return keypad.mXKCoreWrapper;
	}

	
	public static Timer  getInputKeyTimer(XKQwertyKeypad keypad) {
		return keypad.mInputKeyTimer;
	}

	
	public static void  setInputKeyTimer(XKQwertyKeypad keypad, Timer inputKeyTimer) {
		keypad.mInputKeyTimer = inputKeyTimer;
	}

	
	public static XKKeypadTopLayout  getXKKeypadTopLayout(XKQwertyKeypad keypad) {
		return keypad.mXKKeypadTopLayout;
	}

	
	public static ImageView  getInputImageView(XKQwertyKeypad keypad) {
		return keypad.mInputImageView;
	}
	
	
	public static XKKeypadResources  getXKKeypadResources(XKQwertyKeypad keypad) {
		return keypad.mXKKeypadResources;
	}

	
	/**
	 * Reinitialises every button, draws random blank positions per row for both modes, then
	 * assigns each list position its normal, shift and symbol value from index.
	 */
	private void  setQwertyKeyIndex(int[] index) {

		/* 일반 모드 공백 키 위치 */
		int[] blankPositions = new int[QWERTY_KEYPAD_BLANK_COUNT];
		/* 특수문자 모드 공백 키 위치 */
		int[] symbolBlankPositions = new int[QWERTY_KEYPAD_SYMBOL_BLANK_COUNT];
		
		for(int i = 0; i < mXKKeyList.size(); i++) {
			mXKKeyList.get(i).initKeyButton();
		}
		
		/* 행마다 공백 키 위치를 중복 없이 랜덤 선택 */
		mXKKeypadInterface.initRandom();
		// Ranges follow the list rows: 0-10, 11-21, 22-32 and 33-41. Normal mode gets 1, 1, 2 and
		// 2 blanks; symbol mode gets 1, 3, 3 and 3. Do-while loops redraw until the blanks in a
		// row differ.
		blankPositions[0] = mXKKeypadInterface.getRandom(0, 10);
		
		blankPositions[1] = mXKKeypadInterface.getRandom(11, 21);
		
		blankPositions[2] = mXKKeypadInterface.getRandom(22, 32);
		
		do {
			blankPositions[3] = mXKKeypadInterface.getRandom(22, 32);
		} while(blankPositions[3] == blankPositions[2]);
		
		blankPositions[4] = mXKKeypadInterface.getRandom(33, 41);
		
		do {
			blankPositions[5] = mXKKeypadInterface.getRandom(33, 41);
		} while(blankPositions[5] == blankPositions[4]);
		
		symbolBlankPositions[0] = mXKKeypadInterface.getRandom(0, 10);
		
		symbolBlankPositions[1] = mXKKeypadInterface.getRandom(11, 21);
		do {
			symbolBlankPositions[2] = mXKKeypadInterface.getRandom(11, 21);
		} while(symbolBlankPositions[2] == symbolBlankPositions[1]);
		do {
			symbolBlankPositions[3] = mXKKeypadInterface.getRandom(11, 21);
		} while(symbolBlankPositions[3] == symbolBlankPositions[1] || symbolBlankPositions[3] == symbolBlankPositions[2]);
		
		symbolBlankPositions[4] = mXKKeypadInterface.getRandom(22, 32);
		do {
			symbolBlankPositions[5] = mXKKeypadInterface.getRandom(22, 32);
		} while(symbolBlankPositions[5] == symbolBlankPositions[4]);
		do {
			symbolBlankPositions[6] = mXKKeypadInterface.getRandom(22, 32);
		} while(symbolBlankPositions[6] == symbolBlankPositions[4] || symbolBlankPositions[6] == symbolBlankPositions[5]);
		
		symbolBlankPositions[7] = mXKKeypadInterface.getRandom(33, 41);
		do {
			symbolBlankPositions[8] = mXKKeypadInterface.getRandom(33, 41);
		} while(symbolBlankPositions[8] == symbolBlankPositions[7]);
		do {
			symbolBlankPositions[9] = mXKKeypadInterface.getRandom(33, 41);
		} while(symbolBlankPositions[9] == symbolBlankPositions[7] || symbolBlankPositions[9] == symbolBlankPositions[8]);
		
		/* shift index 는 공백 키가 아니면 이전 값을 유지 (스페이스 키 포함) */
		int shiftIndex = 0;
		// keyIndex walks the 36 plain values from 0; symbolKeyIndex walks the symbol values from
		// 62.
		for(int i = 0, keyIndex = 0, symbolKeyIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT + (QWERTY_KEYPAD_QWERTY_KEY_COUNT * 2); i < QWERTY_KEYPAD_KEY_COUNT + QWERTY_KEYPAD_BLANK_COUNT + 1; i++) {
			int drawIndex = -1;
			int symbolIndex = -1;

			// A normal-mode blank gets draw index -1 and shift index -1, but it can still carry a
			// symbol value.
			if(isBlankIndex(blankPositions, QWERTY_KEYPAD_BLANK_COUNT, i)) {
				shiftIndex = -1;
			} else if(i == QWERTY_KEYPAD_SPACE_INDEX) {
				// The space key takes the symbol counter's current value. Once all 32 symbol keys
				// in 0 to 41 have been counted, that is 62 + 32 = 94, the last array entry.
				drawIndex = index[symbolKeyIndex];
			} else {
				drawIndex = index[keyIndex];
				// Shift values sit 26 entries after the plain ones. Example: the first non-blank
				// key takes index[0] and shift value index[26]. The space key inherits the shift
				// value left by the key before it.
				shiftIndex = index[keyIndex + QWERTY_KEYPAD_QWERTY_KEY_COUNT];
				keyIndex++;
			}

			/* SYMBOL INDEX */
			if(!isBlankIndex(symbolBlankPositions, QWERTY_KEYPAD_SYMBOL_BLANK_COUNT, i)) {
				symbolIndex = index[symbolKeyIndex];
				symbolKeyIndex++;
			}

			mXKKeyList.get(i).setIndex(drawIndex, shiftIndex, symbolIndex);
		}
	}


	/**
	 * Draws list positions 0 to 41 for symbol mode. Image arrays count non-blank keys from 0, and
	 * labels start at 62, where the symbol block of mXKKeypadIndexText begins.
	 */
	private void setSymbolButtonImages() {
		int[] symbolImages			= mXKKeypadResources.getSymbolImageIDs();
		int[] symbolClickedImages	= mXKKeypadResources.getClickedSymbolImageIDs();
		int index = 0;
		int symbolKeyIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT + (QWERTY_KEYPAD_QWERTY_KEY_COUNT * 2); 
		
		for(int i = 0; i < QWERTY_KEYPAD_KEY_COUNT + QWERTY_KEYPAD_BLANK_COUNT; i++) {
			Drawable resizeImage = null;

			mXKKeyList.get(i).setSymbolMode(mSymbolMode);

			if(mXKKeyList.get(i).getIndex() == -1) {
				/* 이미지 변경 -> 공백 */
				Drawable blankImage = null;
				
				if(mXKBlankLogoImage != null)
					blankImage = mXKBlankLogoImage;
				else
					blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
				
				if(blankImage == null) {
					/* draw resource가 기기에 존재하지 않는 경우 */
					mXKKeyList.get(i).setWidth(mXKKeyWidth);
					mXKKeyList.get(i).setHeight(mXKKeyHeight);
				}
				
				mXKKeyList.get(i).setBackgroundDrawable(blankImage);
				
				/* accessibility 설정 */
				mXKKeyList.get(i).setContentDescription(null);
			} else {
				/* 이미지 변경 -> index */
				resizeImage = resizeBackgroundImage(symbolImages[index], mXKKeyWidth, mXKKeyHeight);
				mXKKeyList.get(i).setBackgroundDrawable(resizeImage);
				mXKKeyList.get(i).setClickedImageID(symbolClickedImages[index]);

				/* accessibility 설정 */
				mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[symbolKeyIndex]);

				index++;
				symbolKeyIndex++;
			}
			
			/* set popup window */
			setPopupWindow(mXKKeyList.get(i));
		}

	}
	

	public static XKKeypadInterface  getXKKeypadInterface(XKQwertyKeypad keypad) {
		return keypad.mXKKeypadInterface;
	}
	

	/**
	 * Recomputes gaps and key sizes with the same formulas as initKeypadButton, applies them to
	 * the existing rows and buttons, and then redraws. Views stay in place; only their params and
	 * images change.
	 */
	public void  changeConfiguration() {
		/* configuration 재설정 */
		DisplayMetrics metrics = new DisplayMetrics();
		int screenWidth = 0;
		int screenHeight = 0;
		
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		mXKKeyWidthMargin = (int)(screenWidth * 0.5f) / 100;
		mXKKeyHeightMargin = (int)(screenHeight * 0.5f) / 100;
		
		mXKKeypadHeight = screenHeight * 48 / 100;
		
		mXKKeyHeight = (mXKKeypadHeight - ((mKeypadRowCount + 1) * mXKKeyHeightMargin)) / mKeypadRowCount;
		mXKKeyWidth = (screenWidth - ((mKeypadColumnCount + 1) * mXKKeyWidthMargin)) / mKeypadColumnCount;
		
		for (int i = 0; i < mKeypadLayoutList.size(); i++) {
			LinearLayout layout = mKeypadLayoutList.get(i);

			/* linear layout margin size 변경 */
			RelativeLayout.LayoutParams lpLayout = (RelativeLayout.LayoutParams) layout.getLayoutParams();
			lpLayout.topMargin = mXKKeyHeightMargin;
			layout.setLayoutParams(lpLayout);
			
			// Only the last row gets bottom padding, so the bottom gap appears once.
			if(i == mKeypadRowCount - 1) {
				layout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
			} else {
				layout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
			}
		}
		
		/* button height margin size 변경 */
		for (int i = 0; i < mXKKeyList.size(); i++) {
			LinearLayout.LayoutParams lpButton = (LinearLayout.LayoutParams) mXKKeyList.get(i).getLayoutParams();
			lpButton.height = mXKKeyHeight;
			
			if(i % mKeypadColumnCount == 0 || i == QWERTY_KEYPAD_SPACE_INDEX)
				lpButton.leftMargin = 0;
			else
				lpButton.leftMargin = mXKKeyWidthMargin;

			mXKKeyList.get(i).setLayoutParams(lpButton);
		}

		LinearLayout.LayoutParams lpButton = (LinearLayout.LayoutParams) mRefreshButton.getLayoutParams();
		lpButton.height = mXKKeyHeight;
		lpButton.rightMargin = mXKKeyWidthMargin;
		mRefreshButton.setLayoutParams(lpButton);

		lpButton = (LinearLayout.LayoutParams) mShiftButton.getLayoutParams();
		lpButton.height = mXKKeyHeight;
		lpButton.rightMargin = mXKKeyWidthMargin;
		mShiftButton.setLayoutParams(lpButton);
		
		lpButton = (LinearLayout.LayoutParams) mSymbolButton.getLayoutParams();
		lpButton.height = mXKKeyHeight;
		lpButton.rightMargin = mXKKeyWidthMargin;
		mSymbolButton.setLayoutParams(lpButton);
		
		lpButton = (LinearLayout.LayoutParams) mDeleteButton.getLayoutParams();
		lpButton.height = mXKKeyHeight;
		lpButton.leftMargin = mXKKeyWidthMargin;
		mDeleteButton.setLayoutParams(lpButton);

		lpButton = (LinearLayout.LayoutParams) mCompleteButton.getLayoutParams();
		lpButton.height = mXKKeyHeight;
		lpButton.leftMargin = mXKKeyWidthMargin;
		mCompleteButton.setLayoutParams(lpButton);

		// Redrawing rescales every image and popup to the new key size and reattaches listeners.
		setXKKeypadButtonImage();
	}
	

	/* 현재 키패드 높이 return */
	public int getXKKeypadHeight() {
		return mXKKeypadHeight;
	}
	

	/* 키패드 리스트 return */
	public ArrayList<LinearLayout> getXKKeypadLayoutList() {
		return mKeypadLayoutList;
	}
	

	/**
	 * Needs mXKEditText and mXKCoreWrapper set beforehand, because both feed the interface and the
	 * view type. It creates the resources and interface, looks up the optional top layout, wires
	 * the close button for view type 1 and builds the five empty rows.
	 */
	public void  initKeypad() {
		/* 뷰 타입 설정 */
		mXKViewType = mXKEditText.getKeypadViewType();
		
		mXKKeypadResources = new XKKeypadResources(mActivity);
		mXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);
		mXKKeypadInterface.clearIndex();
		
		Resources resources = mActivity.getResources();
		int id = resources.getIdentifier("xk_keypad_top_layout", "id", mActivity.getPackageName());
		// findViewById gives null when the layout has no such view; preview and session-timer
		// features then stay off wherever they are guarded.
		mXKKeypadTopLayout = (XKKeypadTopLayout)mActivity.findViewById(id);
		
		if(mXKKeypadTopLayout != null) {
			mInputImageView = mXKKeypadTopLayout.getInputImageView();
			mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
		}
		
		/* FULL VIEW 타입의 닫기 버튼 설정 */
		if (mXKViewType == 1) {
			id = resources.getIdentifier("cancel_button", "id", mActivity.getPackageName());
			ImageButton cancelButton = (ImageButton) mActivity.findViewById(id);

			if(cancelButton != null) {
				/* accessibility 설정 */
				cancelButton.setContentDescription("닫기");
				
				/* 오른쪽 상단 닫기 버튼 이벤트 */
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						inputCancel();
					}
				});
			}
		}

		mKeypadLayoutList = new ArrayList<LinearLayout>();

		/* key button 생성 */
		mKeypadRowCount = 5;
		mKeypadColumnCount = 11;

		initKeypadButton();
		
		for (int i = 0; i < mKeypadRowCount; i++) {
			LinearLayout tempLayout = new LinearLayout(mContext);

			RelativeLayout.LayoutParams tempLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Each row sits below the previous one in the RelativeLayout; the first row has no
			// rule and stays at the top.
			if(i != 0)
				tempLayoutParams.addRule(RelativeLayout.BELOW, mKeypadLayoutList.get(i - 1).getId());
			tempLayoutParams.topMargin = mXKKeyHeightMargin;

			// The layout's hashCode becomes its view id so the next row's BELOW rule can refer to
			// it.
			tempLayout.setId(tempLayout.hashCode());
			tempLayout.setLayoutParams(tempLayoutParams);
			
			if(i == mKeypadRowCount - 1) {
				tempLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
			} else {
				tempLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
			}
			
			mKeypadLayoutList.add(tempLayout);
		}
	}

	
	/**
	 * Requests 95 index values from the interface, through the E2E path when a URL is set. On a 0
	 * result it maps them onto the keys and fetches the matching labels. It returns the
	 * interface's code; on failure the keys and labels are left unset.
	 */
	public int makeXKKeypadIndex() {
		int error = 0;

		mXKKeypadIndex = new int[QWERTY_KEYPAD_NUMBER_KEY_COUNT + (QWERTY_KEYPAD_QWERTY_KEY_COUNT * 2) + QWERTY_KEYPAD_SYMBOL_KEY_COUNT + 1];
		String e2eURL = mXKEditText.getE2EURL();
		
		if(e2eURL != null) {
			error = mXKKeypadInterface.makeIndexE2E(mXKKeypadIndex, QWERTY_KEYPAD_NUMBER_KEY_COUNT + (QWERTY_KEYPAD_QWERTY_KEY_COUNT * 2) + QWERTY_KEYPAD_SYMBOL_KEY_COUNT + 1, 1, e2eURL);
		} else {
			error = mXKKeypadInterface.makeIndex(mXKKeypadIndex, QWERTY_KEYPAD_NUMBER_KEY_COUNT + (QWERTY_KEYPAD_QWERTY_KEY_COUNT * 2) + QWERTY_KEYPAD_SYMBOL_KEY_COUNT + 1, 1);
		}
		
		if(error == 0) {
			// Keys must be mapped before setXKKeypadButtonImage runs, since every image setter
			// checks getIndex() for blanks.
			setQwertyKeyIndex(mXKKeypadIndex);
	
			mXKKeypadIndexText = new String[QWERTY_KEYPAD_NUMBER_KEY_COUNT + (QWERTY_KEYPAD_QWERTY_KEY_COUNT * 2) + QWERTY_KEYPAD_SYMBOL_KEY_COUNT + 1];
			error = mXKKeypadInterface.getIndexText(mXKKeypadIndexText, QWERTY_KEYPAD_NUMBER_KEY_COUNT + (QWERTY_KEYPAD_QWERTY_KEY_COUNT * 2) + QWERTY_KEYPAD_SYMBOL_KEY_COUNT + 1, 1);
		}
		
		return error;
	}
	
	
	/* 새로고침 눌렀을 때 첫 번째 key button focus 설정 */
	public void  setFirstButtonFocus() {
		// Focuses the first non-blank key in list order: position 0 unless that key is blank.
		for(int i = 0; i < mXKKeyList.size(); i++) {
			XKKeyButton keyButton = mXKKeyList.get(i);
			if(keyButton.getIndex() == -1)
				continue;
			
			keyButton.requestFocus();
			break;
		}
	}
	
	
	public void  setXKBlankLogoImage(Drawable blankLogoImage) {
		this.mXKBlankLogoImage = blankLogoImage;
	}
	
	
	public void  setXKCoreWrapper(XKCoreWrapper coreWrapper) {
		mXKCoreWrapper = coreWrapper;
	}
	
	
	public void  setXKEditText(XKEditText editText) {
		mXKEditText = editText;
	}
	

	/* 키패드 설정 */
	public void  setXKKeypad() {
		int layoutIndex = 0;
		int keyIndex = 0;
		String e2eURL = mXKEditText.getE2EURL();
		
		/* set topView */
		if(e2eURL != null)
			mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
		
		for (int i = 0; i < QWERTY_KEYPAD_BLANK_COUNT + QWERTY_KEYPAD_KEY_COUNT + QWERTY_KEYPAD_FUNCTION_KEY_COUNT; i++) {
			LinearLayout layout = mKeypadLayoutList.get(layoutIndex);
			
			// Slots map to rows as 0-10, 11-21, 22-32, 33-43 and 44-47. Slots 34 to 42 take list
			// keys 33 to 41, and slot 46 takes list key 42, the space key.
			if (i == QWERTY_KEYPAD_SHIFT_INDEX) {
				layout.addView(mShiftButton);
			} else if (i == 46) {
				/* 마지막 줄의 스페이스 키 위치 */
				layout.addView(mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX));
				keyIndex++;
			} else if (i == QWERTY_KEYPAD_DELETE_INDEX) {
				layout.addView(mDeleteButton);
			} else if (i == QWERTY_KEYPAD_REFRESH_INDEX) {
				layout.addView(mRefreshButton);
			} else if (i == QWERTY_KEYPAD_SYMBOL_INDEX) {
				layout.addView(mSymbolButton);
			} else if (i == QWERTY_KEYPAD_COMPLETE_INDEX) {
				layout.addView(mCompleteButton);
			} else {
				layout.addView(mXKKeyList.get(keyIndex));
				keyIndex++;
			}
			
			// Moves to the next row after every 11th slot.
			if((i + 1) % mKeypadColumnCount == 0) {
				layoutIndex++;
			}
		}
	}

	
	/**
	 * Redraws every key for the current mode and then reattaches listeners. setClickedEvent comes
	 * last because it looks up the button row that setButtonLayout has just rebuilt.
	 */
	public void  setXKKeypadButtonImage() {
		boolean useInputButton = mXKEditText.getUseInputButton();
		
		/* (FULL view type - complete, cancel 버튼) button layout 설정 */
		if(mXKViewType == 1 && useInputButton == true) {
			setButtonLayout();
		}
		
		if(mSymbolMode == false) {
			/* 숫자키패드 image 설정 */
			setNumberButtonImages();
			setCharacterButtonImages();
			setFunctionButtonImages();
		} else {
			setSymbolButtonImages();
			setFunctionButtonImages();
		}
		
		setClickedEvent();
	}
	

	/**
	 * View type 1 needs this overload, because the key handlers write the masked '*' text into the
	 * dummy field.
	 */
	public void  setXKEditText(XKEditText editText, EditText dummyEditText) {
		mXKEditText = editText;
		mDummyEditText = dummyEditText;
	}
	
	
	/* Qwerty key button click시 Popup Window 설정 */
	private void  setPopupWindow(XKKeyButton button) {
		// The key's list position decides whether it gets a popup and which edge image is used.
		int position = mXKKeyList.indexOf(button);
		
		/* space key button popup window 예외처리 */
		if(position == QWERTY_KEYPAD_SPACE_INDEX)
			return;

		/* popup window 내부 이미지 초기화 */
		LinearLayout linearLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		linearLayout.setLayoutParams(lp);
		linearLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		linearLayout.setPadding(0, 10, 0, 0);

		/* set popup window image */
		Drawable popupWindowImage = resizeBackgroundImage(button.getClickedImageID(), mXKKeyWidth, mXKKeyHeight);
		ImageView imageView = new ImageView(mContext);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(lp);
		imageView.setBackgroundDrawable(popupWindowImage);
		
		linearLayout.addView(imageView);
		
		/* PopupWindow 설정 */
		mXKPopupWindow = new PopupWindow(linearLayout);

		int height = 0;
		int width = 0;

		int orientation = mActivity.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Popups are twice the key height. Width is 1.65 keys in landscape and 2 keys in
			// portrait; example for a 92 px key: 92 + 5980 / 100 = 151 px, or 184 px.
			height = mXKKeyHeight * 2;

			width = mXKKeyWidth + ((mXKKeyWidth * 65) / 100);
		} else {
			height = mXKKeyHeight * 2;
			width = mXKKeyWidth * 2;
		}
		
		// The negative height is the offset passed to the button.
		final int y = 0 - height;
		mXKPopupWindow.setHeight(height);
		mXKPopupWindow.setWidth(width);

		int x = 0;
		// Positions 0, 11 and 22 get the left-edge image with no x shift. Position 33 follows
		// shift, so it is treated as a centre key.
		if(position % mKeypadColumnCount == 0 && position != QWERTY_KEYPAD_SHIFT_INDEX) { // 왼쪽 처리 (단 left shift key 제외)
			mPopupWindowBackgroundID = mXKKeypadResources.getQwertyLeftMagImageID();
			x = 0;
		} else if(position % mKeypadColumnCount == (mKeypadColumnCount -1)) { // 오른쪽 처리
			mPopupWindowBackgroundID = mXKKeypadResources.getQwertyRightMagImageID();
			x = 0 - ((orientation == Configuration.ORIENTATION_LANDSCAPE) ? (width - mXKKeyWidth) : (mXKKeyWidth));
		} else {
			mPopupWindowBackgroundID = mXKKeypadResources.getQwertyCenterMagImageID();
			// Centre keys are shifted left by half the extra width. Example in landscape: (151 -
			// 92) / 2 = 29 px.
			x = 0 - ((orientation == Configuration.ORIENTATION_LANDSCAPE) ? ((width - mXKKeyWidth) / 2) : (mXKKeyWidth / 2));
		}

		linearLayout.setBackgroundDrawable(resizeBackgroundImage(mPopupWindowBackgroundID, width, height));
		mXKPopupWindow.setContentView(linearLayout);

		/* set animation style */
		int resourceID = mActivity.getResources().getIdentifier("XKKeypadAnimations.PopupWindow", "style", mActivity.getPackageName());
		mXKPopupWindow.setAnimationStyle(resourceID);

		button.setPopupWindow(mXKPopupWindow, x, y);
	}
}
