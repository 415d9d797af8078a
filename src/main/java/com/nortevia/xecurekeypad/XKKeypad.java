/*
 * Hosts an on-screen keypad, either a number pad (type 0) or a qwerty pad (type 1), as chosen by
 * the attached XKEditText, and builds it in the background before showing it. The setters must run
 * before showXKKeypad, because the task's initKeypad reads the edit text, core wrapper, dummy
 * field and logo image when it creates the keypad. The task builds the keypad index off the UI
 * thread and then, on the UI thread, adds the button images and rows as children. In view type 0
 * it also moves the caller's layout up so the keypad does not cover the edit text. If the build
 * fails or is cancelled, the hosting activity finishes with result code 200000.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class XKKeypad extends RelativeLayout {
    private int mXKType = -1;   // keypad type 0: number, 1: qwerty; none until showXKKeypad builds it
    /**
     * View type taken from the edit text in initKeypad; 0 means the keypad sits inside the
     * caller's layout and triggers the layout shifting in resizeBackgroundLayout.
     */
    private int mXKViewType = 0;
    /**
     * Id of the caller's root layout that gets shifted; it is read only when the view type is 0.
     */
    private int mLayoutIdentifier = 0;

    private XKQwertyKeypad mXKQwertyKeypad = null;
    private XKNumberKeypad mXKNumberKeypad = null;
    private XKKeypadTopLayout mXKKeypadTopLayout = null;
    private XKEditText mXKEditText = null;
    private XKCoreWrapper mXKCoreWrapper = null;
    private EditText mDummyEditText = null;
    private Drawable mXKBlankLogoImage = null;
    private Activity mCallerActivity = null;
    private Context mContext = null;
    private Activity mActivity = null;

    /**
     * Runs the build in three stages: onPreExecute creates the keypad object and shows a progress
     * dialog, doInBackground builds the index, and onPostExecute attaches the views or finishes
     * the activity.
     */
    public class XKKeypadIndexTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog mProgressDialog = null;

        private XKKeypadIndexTask() {}

        @Override
        public Integer doInBackground(Void... params) {
            int result = 0;

            // The keypad's own makeXKKeypadIndex runs off the UI thread; a nonzero result sends
            // onPostExecute down the failure branch.
            result = XKKeypad.this.makeXKKeypadIndex();

            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            // A result of 0 means the index was built, so button images are set before the rows
            // are added to this layout.
            if(result == 0) {
                XKKeypad.this.setXKKeypadButtonImage();
                XKKeypad.this.setXKKeypad();

                // view type 0: keypad shown inside the caller's layout
                if(mXKViewType == 0) {
                    // Resizes once now, then once more after the next layout pass, when positions
                    // and heights are final.
                    XKKeypad.this.resizeBackgroundLayout();

                    // This is a one-shot listener: it removes itself in its first callback. The
                    // isEnabled check relies on setXKKeypad having enabled this view.
                    mCallerActivity.findViewById(mLayoutIdentifier).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if(XKKeypad.this.isEnabled()) {
                                XKKeypad.this.resizeBackgroundLayout();
                            }

                            // Jelly Bean introduced removeOnGlobalLayoutListener; older versions
                            // only have the older removeGlobalOnLayoutListener name.
                            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                mCallerActivity.findViewById(mLayoutIdentifier).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }else {
                                mCallerActivity.findViewById(mLayoutIdentifier).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                }
            }else {
                // On failure the activity that holds this view (the constructor's context) closes
                // with result code 200000, carrying its own intent back.
                Intent intent = mActivity.getIntent();

                mActivity.setResult(200000, intent);
                mActivity.finish();
            }

            // The dialog is dismissed on both branches before focus moves to the keypad's first
            // button.
            mProgressDialog.dismiss();

            XKKeypad.this.setFirstButtonFocus();

            super.onPostExecute(result);
        }

        @Override
        public void onCancelled() {
            // Reached when the progress dialog is cancelled. It closes the host activity with the
            // same result code as the failure path.
            mProgressDialog.dismiss();

            cancel(true);

            Intent intent = mActivity.getIntent();

            mActivity.setResult(200000, intent);
            mActivity.finish();

            super.onCancelled();
        }

        @Override
        public void onPreExecute() {
            // initKeypad runs here on the UI thread, before doInBackground, so the keypad object
            // exists when makeXKKeypadIndex is called.
            XKKeypad.this.initKeypad();

            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage("보안키패드를 생성중입니다");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // The dialog is cancelable but ignores outside touches, so only the back key cancels
            // it. Its listener cancels the task, which then goes to onCancelled instead of
            // onPostExecute.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    cancel(true);
                }
            });
            mProgressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Both constructors cast the context to Activity, so this view must be inflated or created
     * with an Activity context.
     */
    public XKKeypad(Context context) {
        super(context);
        mContext = context;
        mActivity = (Activity)mContext;
    }

    public XKKeypad(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mActivity = (Activity)mContext;
    }

    /**
     * Creates the keypad that matches the edit text's type and gives it the shared core wrapper,
     * the edit text, the dummy field and the logo. A type other than 0 or 1 creates no keypad.
     */
    private void initKeypad() {
        mXKType = mXKEditText.getKeypadType();
        mXKViewType = mXKEditText.getKeypadViewType();

        if(mXKViewType == 0) {
            mLayoutIdentifier = mXKEditText.getLayoutIdentifier();
        }

        // keypad type 0: number, 1: qwerty
        if(mXKType == 0) {
            mXKNumberKeypad = new XKNumberKeypad(mContext);
            mXKNumberKeypad.setXKCoreWrapper(mXKCoreWrapper);
            mXKNumberKeypad.setXKEditText(mXKEditText, mDummyEditText);
            mXKNumberKeypad.setXKBlankLogoImage(mXKBlankLogoImage);
            mXKNumberKeypad.initKeypad();
        }else if(mXKType == 1) {
            mXKQwertyKeypad = new XKQwertyKeypad(mContext);
            mXKQwertyKeypad.setXKCoreWrapper(mXKCoreWrapper);
            mXKQwertyKeypad.setXKEditText(mXKEditText, mDummyEditText);
            mXKQwertyKeypad.setXKBlankLogoImage(mXKBlankLogoImage);
            mXKQwertyKeypad.initKeypad();
        }
    }

    private int makeXKKeypadIndex() {
        int result = 0;

        // Returns 0, which counts as success, when the type is neither 0 nor 1.
        if(mXKType == 0) {
            result = mXKNumberKeypad.makeXKKeypadIndex();
        }else if(mXKType == 1) {
            result = mXKQwertyKeypad.makeXKKeypadIndex();
        }

        return result;
    }

    private void setXKKeypadButtonImage() {
        if(mXKType == 0) {
            mXKNumberKeypad.setXKKeypadButtonImage();
        }else if(mXKType == 1) {
            mXKQwertyKeypad.setXKKeypadButtonImage();
        }
    }

    private void setXKKeypad() {
        ArrayList<LinearLayout> keypadAllLayout = null;

        if(mXKType == 0) {
            mXKNumberKeypad.setXKKeypad();
            keypadAllLayout = mXKNumberKeypad.getXKKeypadLayoutList();
        }else if(mXKType == 1) {
            mXKQwertyKeypad.setXKKeypad();
            keypadAllLayout = mXKQwertyKeypad.getXKKeypadLayoutList();
        }

        // Each row layout the keypad returns is added as a child in list order.
        for(int i = 0; i < keypadAllLayout.size(); i++) {
            this.addView(keypadAllLayout.get(i));
        }

        // The top layout is found by resource name in the host activity (an XKKeypadTopLayout
        // with id xk_keypad_top_layout); a layout without one has no top bar.
        mXKKeypadTopLayout = (XKKeypadTopLayout)mActivity.findViewById(getResources().getIdentifier("xk_keypad_top_layout", "id", mActivity.getPackageName()));
        if(mXKKeypadTopLayout != null) {
            mXKKeypadTopLayout.resizeKeypadTopLayout();
            mXKKeypadTopLayout.setVisibility(VISIBLE);
            mXKKeypadTopLayout.setEnabled(true);
        }

        // This view is shown and enabled last; the enabled state is what the global layout
        // listener checks.
        this.setVisibility(VISIBLE);
        this.setEnabled(true);
    }

    private void setFirstButtonFocus() {
        if(mXKType == 0) {
            mXKNumberKeypad.setFirstButtonFocus();
        }else if(mXKType == 1) {
            mXKQwertyKeypad.setFirstButtonFocus();
        }
    }

    /**
     * Shifts the caller's layout up by the amount the keypad and top bar would overlap the edit
     * text's bottom edge, including its padding, its bottom margin and 4 extra pixels.
     */
    private void resizeBackgroundLayout() {
        int[] xy = new int[2];

        mXKEditText.getLocationInWindow(xy);

        MarginLayoutParams marginsParams = (MarginLayoutParams)mXKEditText.getLayoutParams();

        if(marginsParams == null) {
            // Without layout params there is no bottom margin to measure, so no shift is made.
            return;
        }

        int bottomMarginValue = marginsParams.bottomMargin;
        int keypadHeight = 0;
        int topLayoutHeight = 0;

        if(mXKType == 0) {
            keypadHeight = mXKNumberKeypad.getXKKeypadHeight();
        }else if(mXKType == 1) {
            keypadHeight = mXKQwertyKeypad.getXKKeypadHeight();
        }

        if(mXKKeypadTopLayout != null) {
            topLayoutHeight = mXKKeypadTopLayout.getLayoutParams().height;
        }

        // Example: window height 1920, keypad 800, top bar 100, edit text at y=1000 with height
        // 100, padding 10 and margin 6 gives 1920-800-100-(1000+100+10+6+4) = -100, so the layout
        // moves up 100 pixels.
        int heightDifference = mCallerActivity.getWindow().getDecorView().getRootView().getHeight()-keypadHeight-topLayoutHeight-(xy[1]+mXKEditText.getHeight()+mXKEditText.getPaddingBottom()+bottomMarginValue+4);

        // shift the caller's layout up when the keypad would cover the edit text
        if(heightDifference < 0) {
            // layout() moves the view's bounds directly, up by the same amount at the top and
            // bottom, without changing its layout params.
            mCallerActivity.findViewById(mLayoutIdentifier).layout(mCallerActivity.findViewById(mLayoutIdentifier).getLeft(),
                    mCallerActivity.findViewById(mLayoutIdentifier).getTop() + heightDifference,
                    mCallerActivity.findViewById(mLayoutIdentifier).getRight(),
                    mCallerActivity.findViewById(mLayoutIdentifier).getBottom() + heightDifference);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On a configuration change the existing keypad adapts itself through changeConfiguration,
        // and the top bar is resized.
        if(mXKType == 0) {
            mXKNumberKeypad.changeConfiguration();
        }else if(mXKType == 1) {
            mXKQwertyKeypad.changeConfiguration();
        }

        if(mXKKeypadTopLayout != null) {
            mXKKeypadTopLayout.resizeKeypadTopLayout();
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * The caller activity supplies the window height and the layout to shift, both used only in
     * view type 0.
     */
    public void setCallerActivity(Activity activity) {
        mCallerActivity = activity;
    }

    public void setXKBlankLogoImage(Drawable blankLogoImage) {
        mXKBlankLogoImage = blankLogoImage;
    }

    public void setXKCoreWrapper(XKCoreWrapper xkCoreWrapper) {
        mXKCoreWrapper = xkCoreWrapper;
    }

    public void setXKEditText(XKEditText editText) {
        mXKEditText = editText;
    }

    /**
     * The dummy edit text is passed on to whichever keypad initKeypad creates.
     */
    public void setXKEditText(XKEditText editText, EditText dummyEditText) {
        mXKEditText = editText;
        mDummyEditText = dummyEditText;
    }

    public void showXKKeypad() {
        AsyncTask task = new XKKeypadIndexTask();

        // On Honeycomb and later, the thread pool executor lets this task run alongside other
        // AsyncTasks instead of waiting in the default serial queue.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }else {
            task.execute(new Void[0]);
        }
    }
}
