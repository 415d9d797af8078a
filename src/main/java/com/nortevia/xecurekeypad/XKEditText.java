/*
 * Gives an EditText that opens a separate keypad Activity in place of the system keyboard. Each
 * instance takes its hashCode as session ID and gets an XKCoreWrapper from a static map keyed by
 * that ID. Clicking or focusing the field hides the system keyboard and calls startKeypad.
 * startKeypad runs DoProgress, which shows a progress dialog, packs the wrapper, this view, the
 * host Activity and the logo into XKParcelableParams, and starts the keypad Activity for a result.
 * The keypad Activity calls setXKKeypadViewActivity and the input methods; the getData methods
 * later read the collected indexes from the wrapper.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

public class XKEditText extends EditText {
	private Activity mActivity														= null;
	private Activity mXKKeypadViewActivity											= null;
	private Drawable mXKBlankLogoImage												= null;
	private int mXKBackgroundAlpha													= -1;
	private int mXKBackgroundID														= 0;
	private int mXKInputMaxLength													= 0;
	private int mXKType																= 0;
	private int mXKViewType															= 0;
	private int mLayoutIdentifier													= -1;
	private String mSessionID														= null;
	private String mE2EURL															= null;
	private String mSubTitle														= null;
	private View mViewIncludeEditText												= null;
	/**
	 * Static and shared by every instance, keyed by session ID.
	 */
	private static Map<String, XKCoreWrapper> mCoreMap								= new HashMap<String, XKCoreWrapper>();
	private XKCoreWrapper mXKCoreWrapper											= null;
	private XKKeypadCustomInterface mXKKeypadCustomInterface						= null;
	private boolean mUseFocus														= true;
	private boolean mUseFocusableInTouchMode										= true;
	private boolean mUseInputButton													= false;
	
	public int getBackgroundAlpha() 
	{
		return mXKBackgroundAlpha;
	}
	
	public int getBackgroundID() 
	{
		return mXKBackgroundID;
	}	
	
	public String getData() 
	{
		// When no wrapper is set, each of these getters returns an empty string in place of
		// calling native code.
		String unPackedData = "";
		if ( mXKCoreWrapper != null )
		{
			unPackedData = mXKCoreWrapper.getUnpackedData();
		}
		
		return unPackedData;
	}

	public String getDataE2E() 
	{
		String packedData = "";
		if ( mXKCoreWrapper != null )
		{
			packedData = mXKCoreWrapper.getpackedData();
		}
		
		return packedData;
	}		
	
	public String getE2ESessionID() 
	{
		return mXKCoreWrapper.getE2ESessionID();
	}	
	
	public String getE2EToken() 
	{
		return mXKCoreWrapper.getE2EToken();
	}
	
	public String getE2EURL() 
	{
		return mE2EURL;
	}
	
	public String getEncryptedData(byte[] key) 
	{
		String encryptedData = "";
		if ( mXKCoreWrapper != null )
		{
			encryptedData = mXKCoreWrapper.getEncryptedData(key);
		}	
		
		return encryptedData;
	}	

	public String getKeypadID() 
	{
		return mSessionID;
	}	
	
	public int getKeypadMaxLength() 
	{
		return mXKInputMaxLength;
	}	
	
	public int getKeypadType() 
	{
		return mXKType;
	}	
	
	public int getKeypadViewType() 
	{
		return mXKViewType;
	}	
		
	public int getLayoutIdentifier() 
	{
		return mLayoutIdentifier;
	}
	
	public String getSubTitle()
	{
		return this.mSubTitle;
	}
	
	public boolean getUseInputButton() 
	{
		return mUseInputButton;
	}	
	
	public View getViewIncludeEditText()
	{
		return mViewIncludeEditText;
	}
	
	public XKKeypadCustomInterface getXKKeypadCustomInterface() 
	{
		return mXKKeypadCustomInterface;
	}
	
	public void inputAutoComplete()
	{
		// Requires setXKKeypadViewActivity first; the keypad Activity returns RESULT_OK with its
		// own Intent and then closes.
		Intent intent	= mXKKeypadViewActivity.getIntent();
		mXKKeypadViewActivity.setResult(Activity.RESULT_OK, intent);
		mXKKeypadViewActivity.finish();		
	}
	
	public void inputCancel()
	{
		// Goes through onBackPressed so the keypad Activity runs its normal back handling.
		mXKKeypadViewActivity.onBackPressed();
	}
	
	public void inputComplete()
	{
		// Closes the keypad Activity without setting a result of its own.
		mXKKeypadViewActivity.finish();
	}	
	
	public void setBackground(int backgroundID, int backgroundAlpha)
	{
		mXKBackgroundID	= backgroundID;
		mXKBackgroundAlpha = backgroundAlpha;
	}
	
	public void setBlankLogoImage(Drawable blankLogoImage)
	{
		mXKBlankLogoImage	= blankLogoImage;
	}
	
	public void setE2EURL(String e2eURL)
	{
		mE2EURL	= e2eURL;
	}	
	
	public void setFocus()
	{
		// Restores the focus flags that the click handler saved before it forced the view
		// focusable.
		this.setFocusableInTouchMode(mUseFocusableInTouchMode);
		this.setFocusable(mUseFocus);
	}
	
	public void setLayoutIdentifier(int layoutIdentifier)
	{
		mLayoutIdentifier = layoutIdentifier;
	}	
	
	public void setSubTitle(String subTitle)
	{
		mSubTitle	= subTitle;
	}
	
	public void setUseInputButton(boolean useInputButton)
	{
		mUseInputButton	= useInputButton;
	}	
	
	public void setViewIncludeEditText(View view)
	{
		mViewIncludeEditText = view;
	}	
	
	public void setXKCoreWrapper(XKCoreWrapper coreWrapper)
	{
		mXKCoreWrapper = coreWrapper;
	}
	
	public void setXKKeypadCustomInterface(XKKeypadCustomInterface keypadCustomInterface)
	{
		mXKKeypadCustomInterface	= keypadCustomInterface;
	}	
	 
	public void setXKKeypadMaxLength(int maxLength) 
	{
		mXKInputMaxLength = maxLength;
	}

	public void setXKKeypadType(int type) 
	{
		mXKType	= type;
	}
	
	public void setXKKeypadViewActivity(Activity activity) 
	{
		mXKKeypadViewActivity = activity;
	}
	
	public void setXKViewType(int viewType) 
	{
		mXKViewType	= viewType;
	}	
	
	public void startKeypad()
	{
		AsyncTask<Void, Void, Void> doProgress = new DoProgress(this);		
		// From HONEYCOMB on, the task runs on the thread pool executor; before that, the default
		// execute is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	doProgress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
	    	doProgress.execute();
		}
	}
	
	private void hideSoftKeyboard(View view)
    {
    	// Sets the window to keep the soft keyboard hidden and also hides any keyboard already
    	// showing for this view's window.
    	mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	InputMethodManager inputMethodManager = (InputMethodManager) super.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }	
	
	private void initialize(Context context)
	{		
		// The session ID is this view's hashCode as text; it keys mCoreMap and is passed to every
		// native call made through the wrapper.
		mSessionID	= String.valueOf(this.hashCode());
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		mActivity	= (Activity)context; 
		mXKType	= XKConstants.XKKeypadType.XKKeypadTypeQwerty;
		mXKInputMaxLength = XKConstants.XKKeypadDefaultMaxLength;

		// Reuses a wrapper already stored under this ID, then writes the entry back, so the map
		// holds exactly one wrapper per ID.
		mXKCoreWrapper	= mCoreMap.get(String.valueOf( mSessionID ));
		if ( mXKCoreWrapper == null )
		{
			mXKCoreWrapper = new XKCoreWrapper( mSessionID );
		}
		
		if ( mCoreMap.containsKey( mSessionID ) )
		{
			mCoreMap.remove( mSessionID );
		}
		
		mCoreMap.put( mSessionID, mXKCoreWrapper );
		mXKCoreWrapper.setUseSessionRefresh(true);
		
		setEvent();
	}    

	public class DoProgress extends AsyncTask<Void, Void, Void> {
		private Intent mIntent	= null;
		private ProgressDialog mProgressDialog	= null;
		private XKEditText mXKEditText			= null;
		
		public DoProgress(XKEditText xkEditText) {
			mXKEditText	= xkEditText;
		}

		@Override
		public Void doInBackground(Void... arg0) {
	        // Runs on a worker thread: the full-screen view type picks XKKeypadFullView, and every
	        // other value picks XKKeypadView.
	        XKParcelableParams params	= new XKParcelableParams(mXKCoreWrapper, mXKEditText, mActivity, mXKBlankLogoImage);
	        if ( mXKViewType == XKConstants.XKViewType.XKViewTypeFullView )
	        {
	        	mIntent	= new Intent(mActivity, XKKeypadFullView.class);
	        }
	        else
	        {
	        	mIntent	= new Intent(mActivity, XKKeypadView.class);
	        }

	        mIntent.putExtra(XKConstants.XKKeypadParcelableParams, params);
			return null;
		}

		@Override
		public void onCancelled() {
			mProgressDialog.dismiss();
			cancel(true);
			super.onCancelled();
		}

		@Override
		public void onPreExecute() {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage("보안키패드를 호출합니다");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(true);
			// Cancelling the dialog cancels the task, so onCancelled runs in place of
			// onPostExecute and the keypad is never started.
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

		@Override
		public void onPostExecute(Void result) {
			// The host Activity receives the keypad result in onActivityResult under
			// XKKeypadRequestCode.
			mActivity.startActivityForResult(mIntent, XKConstants.XKKeypadRequestCode);
			mProgressDialog.dismiss();
			cancel(true);
			super.onPostExecute(result);
		}
	};

	private void setEvent()
	{
		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        mUseFocus							= isFocusable();
		        mUseFocusableInTouchMode	= isFocusableInTouchMode();
		        // A field that takes no focus in either mode is first made focusable, and
		        // requestFocus then opens the keypad through the focus listener; any other field
		        // opens the keypad directly.
		        if ( (mUseFocus == false) && (mUseFocusableInTouchMode == false))	{
		            setFocusableInTouchMode( true );
		            setFocusable( true );
		            requestFocus();
		        } else {
		        	hideSoftKeyboard(v);
		        	startKeypad();
		        }
			}
		});
		
		// 시스템 키보드가 뜨지 않도록 입력 타입을 잠시 비운 상태로 터치를 처리
		this.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int inputType	= getInputType();
				setInputType(InputType.TYPE_NULL);
				// onTouchEvent is called directly so normal click and focus handling still runs,
				// and returning true stops the default dispatch from running it a second time.
				onTouchEvent(event);
				setInputType(inputType);
				return true;
			}
		});
		
		this.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {			
				if (hasFocus) {
					hideSoftKeyboard(v);
					startKeypad();
				}
			}		
		});
	}
	
	/**
	 * Every constructor ends in initialize, so each instance gets its session, wrapper and
	 * listeners.
	 */
	public XKEditText(Context context) {
		super(context);
		initialize(context);
	}
	
	public XKEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}	
	
	public XKEditText (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
}
