/*
 * Full-screen activity that hosts an XKKeypad for an XKEditText handed over in an
 * XKParcelableParams intent extra. onCreate copies the caller window's flags, adds FLAG_SECURE,
 * keeps the soft keyboard hidden, applies the edit text's subtitle and background, and sets up the
 * optional top bar. It then configures the keypad found in its layout and starts the build.
 * Pressing back clears the text and the core index before closing. Closing ends the top bar's
 * session timer when the edit text has an E2E URL, then hands focus back to the edit text.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class XKKeypadFullView extends Activity {
    private Activity mCallerActivity = null;
    private Drawable mBlankLogoImage = null;
    private EditText mDummyText = null;
    private XKEditText mXKEditText = null;
    private XKKeypadTopLayout mKeypadTopViewLayout = null;
    private XKCoreWrapper mXKCoreWrapper = null;

    @Override
    public void finish() {
        if(mXKEditText.getE2EURL() != null && mKeypadTopViewLayout != null) {
            mKeypadTopViewLayout.endSessionTimer();
        }

        mXKEditText.setFocus();

        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back discards what was typed, both the edit text and the wrapper's index, before
        // closing.
        mXKEditText.setText("");
        mXKCoreWrapper.clearIndex();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        XKParcelableParams params = intent.getParcelableExtra(XKConstants.XKKeypadParcelableParams);
        mCallerActivity = params.getActivity();

        WindowManager.LayoutParams attrs = mCallerActivity.getWindow().getAttributes();
        // Only the flags are copied from the caller's window. FLAG_SECURE is added so the content
        // is kept out of screenshots and non-secure displays.
        WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();
        windowManagerParams.flags = attrs.flags;
        windowManagerParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;

        this.getWindow().setAttributes(windowManagerParams);

        // Layouts and ids are resolved by name at runtime from this app's package resources.
        setContentView(getResources().getIdentifier("xk_keypad_fullview_activity", "layout", getPackageName()));

        mXKEditText = params.getXKEditText();
        mXKCoreWrapper = params.getXKCoreWrapper();
        mBlankLogoImage = params.getBlankLogoImage();

        mDummyText = (EditText)findViewById(getResources().getIdentifier("xk_keypad_fullview_edittext", "id", getPackageName()));
        // The dummy field shows text but is disabled and can't take focus, and the soft keyboard
        // is hidden so only the keypad gives input.
        mDummyText.setEnabled(false);
        mDummyText.setFocusable(false);
        mDummyText.setFocusableInTouchMode(false);

        XKKeypadFullView.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        InputMethodManager imeManager = (InputMethodManager)super.getSystemService(Context.INPUT_METHOD_SERVICE);
        imeManager.hideSoftInputFromWindow(mDummyText.getWindowToken(), 0);

        String subTitle = mXKEditText.getSubTitle();

        // The subtitle view is set only when the subtitle is non-null and non-empty.
        if(subTitle != null) {
            if(subTitle.length() > 0) {
                TextView subTitleView = (TextView)findViewById(getResources().getIdentifier("xk_keypad_fullview_subtitle", "id", getPackageName()));
                subTitleView.setText(subTitle);
            }
        }

        int backgroundID = mXKEditText.getBackgroundID();

        // A background id of 0 means none is set; alpha is applied only when it is 0 or more.
        if(backgroundID != 0) {
            Drawable backgroundDrawable = getResources().getDrawable(backgroundID);

            if(mXKEditText.getBackgroundAlpha() > -1) {
                backgroundDrawable.setAlpha(mXKEditText.getBackgroundAlpha());
            }

            LinearLayout dummyLinearLayout = (LinearLayout)findViewById(getResources().getIdentifier("xk_keypad_fullview_layout", "id", getPackageName()));
            dummyLinearLayout.setBackgroundDrawable(backgroundDrawable);
        }

        mKeypadTopViewLayout = (XKKeypadTopLayout)findViewById(getResources().getIdentifier("xk_keypad_top_layout", "id", getPackageName()));

        // The top bar is optional. It receives this activity, the caller, the edit text and the
        // keypad's id.
        if(mKeypadTopViewLayout != null) {
            mKeypadTopViewLayout.initKeypadTopLayout(this, mCallerActivity, mXKEditText,
                    getResources().getIdentifier("xk_keypad", "id", getPackageName()));
        }

        mXKEditText.setXKKeypadViewActivity(this);

        XKKeypad xkKeypad = (XKKeypad)findViewById(getResources().getIdentifier("xk_keypad", "id", getPackageName()));
        // All setters must come before showXKKeypad, because the task's onPreExecute reads them
        // when it creates the keypad.
        xkKeypad.setXKEditText(mXKEditText, mDummyText);
        xkKeypad.setXKCoreWrapper(mXKCoreWrapper);
        xkKeypad.setXKBlankLogoImage(mBlankLogoImage);
        xkKeypad.showXKKeypad();
    }
}
