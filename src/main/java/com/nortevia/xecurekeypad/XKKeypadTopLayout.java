/*
 * Builds the top bar in code: the previous button, an input image that stretches to fill the
 * width, the timer text and the next button. The no-argument init creates these views only once.
 * The four-argument init then wires each button to a neighbouring field, or disables it, and
 * places the bar above the keypad in its RelativeLayout parent. A click finishes the keypad
 * activity and then focuses the neighbour. The session timer is a CountDownTimer that is replaced
 * on every refresh and shown as minutes and seconds.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The bar above the keypad: previous and next buttons that move to the caller's neighbouring
 * fields, the input image that shows the last pressed key, and the E2E session timer.
 */
public class XKKeypadTopLayout extends LinearLayout {
	private Button mPreviousButton = null;
	private Button mNextButton = null;
	private ImageView mInputImageView = null;
	private TextView mSessionTimerView = null;
	private CountDownTimer mSessionTimer = null;
	private XKKeypadCustomInterface mXKKeypadCustomInterface = null;

	public XKKeypadTopLayout(Context context) {
		super(context);
	}

	public XKKeypadTopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 상단 바 구성
	public void initKeypadTopLayout() {
		// The input image is created only here, so its presence means the bar is already built;
		// repeated calls from either init or from getInputImageView therefore add no duplicate
		// children.
		if (mInputImageView != null) {
			return;
		}
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mPreviousButton = new Button(getContext());
		mPreviousButton.setText("이전");
		mInputImageView = new ImageView(getContext());
		mInputImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mSessionTimerView = new TextView(getContext());
		mSessionTimerView.setTag("xk_session_timer");
		mSessionTimerView.setGravity(Gravity.CENTER);
		mNextButton = new Button(getContext());
		mNextButton.setText("다음");

		addView(mPreviousButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		// Width 0 with weight 1 makes the input image take all the width left after the three
		// wrap-content views.
		addView(mInputImageView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		addView(mSessionTimerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(mNextButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Builds the bar for the keypad of editText: previous and next move to its neighbouring fields,
	 * and the bar stands above the keypad keypadID.
	 */
	public void initKeypadTopLayout(Activity keypadActivity, Activity callerActivity, XKEditText editText, int keypadID) {
		// Builds the children first, so both buttons exist before they are wired or disabled
		// below.
		initKeypadTopLayout();

		// When the field names a containing view, neighbours are searched inside it; otherwise the
		// caller's whole decor view is searched.
		View viewIncludeEditText = editText.getViewIncludeEditText();
		int previousFocus = editText.getNextFocusUpId();
		int nextFocus = editText.getNextFocusDownId();

		// NO_ID means no neighbour field in that direction, so the button is disabled.
		if (previousFocus != View.NO_ID) {
			if (viewIncludeEditText != null) {
				setPreviousButtonEvent(keypadActivity, callerActivity, viewIncludeEditText, previousFocus);
			} else {
				setPreviousButtonEvent(keypadActivity, callerActivity, previousFocus);
			}
		} else {
			setPreviousButtonDisable();
		}

		if (nextFocus != View.NO_ID) {
			if (viewIncludeEditText != null) {
				setNextButtonEvent(keypadActivity, callerActivity, viewIncludeEditText, nextFocus);
			} else {
				setNextButtonEvent(keypadActivity, callerActivity, nextFocus);
			}
		} else {
			setNextButtonDisable();
		}

		// The parent must be a RelativeLayout, because setAboveKeypad casts the layout params to
		// that type.
		setAboveKeypad(keypadID);
		setXKKeypadCustomInterface(editText.getXKKeypadCustomInterface());
	}

	public ImageView getInputImageView() {
		if (mInputImageView == null) {
			// Builds the bar on demand, so the image exists even if no init has run yet.
			initKeypadTopLayout();
		}
		return mInputImageView;
	}

	// 화면 높이의 8% 를 상단 바 높이로 설정
	public void resizeKeypadTopLayout() {
		DisplayMetrics display = getResources().getDisplayMetrics();
		// Multiplying before dividing keeps integer precision: a screen 1920 pixels high gives 8 *
		// 1920 / 100 = 153 pixels. The view must already have layout params.
		getLayoutParams().height = 8 * display.heightPixels / 100;
		requestLayout();
	}

	// 키패드 위에 배치
	public void setAboveKeypad(int keypadID) {
		((RelativeLayout.LayoutParams) getLayoutParams()).addRule(RelativeLayout.ABOVE, keypadID);
	}

	public void setXKKeypadCustomInterface(XKKeypadCustomInterface customInterface) {
		mXKKeypadCustomInterface = customInterface;
	}

	public void setPreviousButtonEvent(Activity keypadActivity, Activity callerActivity, int focusID) {
		// Without a containing view, the caller's decor view is where focusID is looked up.
		setMoveEvent(mPreviousButton, keypadActivity, callerActivity.getWindow().getDecorView(), focusID);
	}

	public void setPreviousButtonEvent(Activity keypadActivity, Activity callerActivity, View viewIncludeEditText, int focusID) {
		setMoveEvent(mPreviousButton, keypadActivity, viewIncludeEditText, focusID);
	}

	public void setNextButtonEvent(Activity keypadActivity, Activity callerActivity, int focusID) {
		setMoveEvent(mNextButton, keypadActivity, callerActivity.getWindow().getDecorView(), focusID);
	}

	public void setNextButtonEvent(Activity keypadActivity, Activity callerActivity, View viewIncludeEditText, int focusID) {
		setMoveEvent(mNextButton, keypadActivity, viewIncludeEditText, focusID);
	}

	public void setPreviousButtonDisable() {
		mPreviousButton.setEnabled(false);
	}

	public void setNextButtonDisable() {
		mNextButton.setEnabled(false);
	}

	/**
	 * Completes this keypad and gives focus to the neighbouring field, whose keypad then opens.
	 */
	private void setMoveEvent(Button button, final Activity keypadActivity, final View container, final int focusID) {
		// Each setup either wires or disables a button, so wiring has to re-enable a button that
		// an earlier setup disabled.
		button.setEnabled(true);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The keypad returns RESULT_OK with the intent it was started with, so moving to a
				// neighbour counts as completed input.
				keypadActivity.setResult(Activity.RESULT_OK, keypadActivity.getIntent());
				keypadActivity.finish();

				// The lookup runs after finish; if no view with focusID exists inside the
				// container, the click only closes the keypad.
				View target = container.findViewById(focusID);
				if (target != null) {
					target.requestFocus();
				}
			}
		});
	}

	/**
	 * Starts the E2E session countdown again from the given seconds.
	 */
	public void refreshSessionTimer(int seconds) {
		// Cancels any running countdown first, so two timers never write to the same text.
		endSessionTimer();
		showRemaining(seconds * 1000L);
		// The milliseconds are computed as long, so large second counts don't overflow int; ticks
		// arrive once per second.
		mSessionTimer = new CountDownTimer(seconds * 1000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				showRemaining(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				showRemaining(0);
				// Clearing the field here makes a later endSessionTimer skip the cancel.
				mSessionTimer = null;
			}
		};
		mSessionTimer.start();
	}

	/**
	 * Stops the session countdown; a second call does nothing.
	 */
	public void endSessionTimer() {
		if (mSessionTimer != null) {
			mSessionTimer.cancel();
			mSessionTimer = null;
		}
	}

	private void showRemaining(long millis) {
		// Rounds up to whole seconds so a partial second still shows: 2500 ms gives 3 s, shown as
		// 00:03, and 90000 ms gives 90 s, shown as 01:30. Locale.US keeps the digits ASCII.
		long seconds = (millis + 999) / 1000;
		mSessionTimerView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
	}
}
