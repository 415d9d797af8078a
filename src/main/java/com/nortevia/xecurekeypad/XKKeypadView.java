/*
 * Runs the small keypad as its own activity. It copies the caller's window flags, adds
 * FLAG_SECURE, inflates its layout by resource name, gives the field, caller and core wrapper to
 * the top bar and the XKKeypad view, and shows the keypad last. Finishing stops the session timer
 * when an E2E URL is set and then returns focus to the field; back first clears both the field and
 * the core's input.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * The small keypad (view type normal): a translucent activity whose keypad sits at the bottom over
 * the caller's screen, which XKKeypad shifts up so the field stays visible. It reads its setup from
 * an XKParcelableParams extra, which must be present.
 */
public class XKKeypadView extends Activity {
    private Activity mCallerActivity = null;
    private XKEditText mXKEditText = null;
    private XKKeypadTopLayout mKeypadTopViewLayout = null;
    private XKCoreWrapper mXKCoreWrapper = null;

    @Override
    public void finish() {
        if(mXKEditText.getE2EURL() != null) {
            mKeypadTopViewLayout.endSessionTimer();
        }

        mXKEditText.setFocus();

        super.finish();
    }

    @Override
    public void onBackPressed() {
        mXKEditText.setText("");
        mXKCoreWrapper.clearIndex();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, because window features can't be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        XKParcelableParams params = intent.getParcelableExtra(XKConstants.XKKeypadParcelableParams);
        mCallerActivity = params.getActivity();

        WindowManager.LayoutParams windowManagerParams = getWindow().getAttributes();
        // FLAG_SECURE keeps the keypad window out of screenshots and off non-secure displays;
        // OR-ing in the caller's flags makes this window carry the same settings as the screen
        // beneath.
        windowManagerParams.flags |= mCallerActivity.getWindow().getAttributes().flags | WindowManager.LayoutParams.FLAG_SECURE;
        this.getWindow().setAttributes(windowManagerParams);

        setContentView(getResources().getIdentifier("xk_keypad_view_activity", "layout", getPackageName()));

        mXKEditText = params.getXKEditText();
        mXKCoreWrapper = params.getXKCoreWrapper();

        mKeypadTopViewLayout = (XKKeypadTopLayout)findViewById(getResources().getIdentifier("xk_keypad_top_layout", "id", getPackageName()));
        // The keypad's id is passed in so the bar can be placed above it in the RelativeLayout.
        mKeypadTopViewLayout.initKeypadTopLayout(this, mCallerActivity, mXKEditText,
                getResources().getIdentifier("xk_keypad", "id", getPackageName()));

        // inputComplete, inputCancel and inputAutoComplete act on this activity.
        mXKEditText.setXKKeypadViewActivity(this);

        // All setters run before showXKKeypad, so the field, caller, core and logo are already set
        // when the keypad is shown.
        XKKeypad xkKeypad = (XKKeypad)findViewById(getResources().getIdentifier("xk_keypad", "id", getPackageName()));
        xkKeypad.setCallerActivity(mCallerActivity);
        xkKeypad.setXKEditText(mXKEditText);
        xkKeypad.setXKCoreWrapper(mXKCoreWrapper);
        xkKeypad.setXKBlankLogoImage(params.getBlankLogoImage());
        xkKeypad.showXKKeypad();
    }
}
