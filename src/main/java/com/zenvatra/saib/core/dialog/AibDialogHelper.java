/*
 * Builds two modal input dialogs on the UI thread for callers that may be on another thread, and
 * hands each answer back by writing a string field on the Aib object instead of returning it. The
 * SMS dialog asks for a number and writes aib.smsInputString. The captcha dialog shows an image
 * decoded from the given bytes and writes aib.captchaInputString. Neither dialog is cancelable, so
 * it closes only through its buttons, and each button that closes a dialog dismisses it before
 * writing the field.
 */
package com.zenvatra.saib.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvatra.saib.core.log.AibLogger;
import com.zenvatra.saib.core.scriptInterface.Aib;

public class AibDialogHelper {
	private static AudioTrack audioTrack = null;
	private static byte[] 	  audioData  = new byte[0];
	private final static int  sampleRate = 11025;

	private static void playAudio(final Context context) {
		if(audioData.length == 0){
			Toast.makeText(context, "음성파일 다운로드 중입니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		int bufSize  = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		if(audioTrack != null){
			audioTrack.stop();
		}

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufSize,
				AudioTrack.MODE_STREAM);
		audioTrack.play();
		audioTrack.write(audioData, 0, audioData.length);
	}

	/**
	 * The context must be an Activity, because it is cast to one to reach runOnUiThread. The
	 * method returns at once, and the dialog appears later on the UI thread. Empty input shows a
	 * toast and keeps the dialog open. Any non-empty text is stored as typed, with no format
	 * check, and Cancel stores "#98#" instead.
	 */
	public static void showSmsInputDialog(final Context context, final Aib aib){
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder;
				final AlertDialog         dialog ;

				builder = new AlertDialog.Builder( context );

				LinearLayout layout = new LinearLayout (context);
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				layout.setBackgroundColor(Color.WHITE);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(layoutParam);

				final EditText inputEditText = new EditText(context);
				LinearLayout.LayoutParams inputEditTextParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				inputEditTextParam.setMargins(30,30,30,30);
				inputEditText.setLayoutParams(inputEditTextParam);
				inputEditText.setGravity(Gravity.CENTER);
				inputEditText.setTextColor(Color.BLACK);
				inputEditText.setHintTextColor(Color.GRAY);
				inputEditText.setHint("SMS수신번호입력");
				layout.addView(inputEditText);

				builder.setView(layout);
				builder.setTitle("SMS수신번호입력");

				// The dialog is created before its buttons exist. The buttons still appear because
				// the dialog keeps the same layout object that was passed to setView.
				dialog = builder.create();
				// Not cancelable, so Back or a tap outside cannot close the dialog without a
				// button writing smsInputString.
				dialog.setCancelable(false);

				Button inputButton = new Button(context);
				LinearLayout.LayoutParams btnLayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				btnLayoutParam.setMargins(30,30,30,30);
				inputButton.setLayoutParams(btnLayoutParam);
				inputButton.setText("입력");
				inputButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String inputString = inputEditText.getText().toString();
						if(inputString.length() == 0){
							Toast.makeText(context, "SMS수신번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
						}else{
							if( dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							aib.smsInputString =  inputString;
						}
					}
				});
				layout.addView(inputButton);

				Button cancelBtn = new Button(context);
				// This reuses the input button's LayoutParams object, so both buttons share the
				// same 30-pixel margins.
				cancelBtn.setLayoutParams(btnLayoutParam);
				cancelBtn.setText("취소");
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if( dialog != null && dialog.isShowing() )
							dialog.dismiss();

						// cancel code
						aib.smsInputString = "#98#";
					}
				});
				layout.addView(cancelBtn);

				dialog.show();


			}
		});
	}

	/**
	 * Shows openData, which must be image bytes that BitmapFactory can decode, above a text field
	 * and three buttons. Confirm stores the typed text in aib.captchaInputString, cancel stores
	 * "#99#" and refresh stores "#97#". Like the SMS dialog, it needs an Activity context and
	 * returns before the dialog is shown.
	 */
	public static void showCaptchaDialog(final Context context, final Aib aib, final byte[] openData){

		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int width    = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
				// Sizes come from the screen width. On a 1080-pixel-wide display, the layout and
				// image are 864 pixels wide and the image is 324 pixels high.
				int cpOtaWidth    = (int) (width * 0.8d);
				int cpOtaImgWidth = (int) (width * 0.8d);
				int cpOtaImgHeight= (int) (width * 0.3d);

				final  AlertDialog.Builder captchaBuilder = new AlertDialog.Builder(context);
				LinearLayout captchaLayout = new LinearLayout(context);
				// One LayoutParams instance is shared by the layout, the text field and all three
				// buttons, so changing it resizes all of them.
				LinearLayout.LayoutParams cpOtaParam = new LinearLayout.LayoutParams(cpOtaWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

				captchaLayout.setLayoutParams(cpOtaParam);
				captchaLayout.setOrientation(LinearLayout.VERTICAL);
				captchaBuilder.setView(captchaLayout);
				final AlertDialog captchaDialog = captchaBuilder.create();

				// In this branch the method writes the same value as the cancel button, so the
				// code reading captchaInputString still gets an answer.
				if(captchaDialog == null){
					AibLogger.d("ERROR: CapchaDialog is null");
					aib.captchaInputString = "#99#";
					return;
				}

				captchaDialog.setTitle("보안문자입력");

				final ImageView mImageView = new ImageView(context);
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(cpOtaImgWidth, cpOtaImgHeight);
				mImageView.setLayoutParams(layoutParam);
				mImageView.setImageBitmap(BitmapFactory.decodeByteArray(openData,0, openData.length));
				// FIT_XY stretches the bitmap to fill the fixed box and ignores its aspect ratio.
				mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				captchaLayout.addView(mImageView);

				final EditText mEditText = new EditText(context);
				mEditText.setHint("보안문자 입력");
				// Caps the typed text at 12 characters.
				mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
				mEditText.setLayoutParams(cpOtaParam);
				mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				captchaLayout.addView(mEditText);

				final  Button mButton = new Button(context);
				mButton.setText("확 인");
				mButton.setLayoutParams(cpOtaParam);
				captchaLayout.addView(mButton);

				mButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(mEditText.getText().toString().equals(null) || "".equals(mEditText.getText().toString().trim())) {
							Toast.makeText(context, "이미지의 텍스트를 입력하여 주십시오.", Toast.LENGTH_SHORT).show();
						}else {
							if(captchaDialog != null)
								captchaDialog.dismiss();

							// Stores the untrimmed text even though the empty check trims it, so
							// leading and trailing spaces are kept.
							aib.captchaInputString = mEditText.getText().toString();
						}
					}
				});

				Button cancelBtn = new Button(context);
				cancelBtn.setText("취 소");
				cancelBtn.setLayoutParams(cpOtaParam);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(captchaDialog != null)
							captchaDialog.dismiss();

						// cancel code
						aib.captchaInputString = "#99#";
					}
				});
				captchaLayout.addView(cancelBtn);

				Button refreshBtn = new Button(context);
				refreshBtn.setText("새로고침");
				refreshBtn.setLayoutParams(cpOtaParam);
				refreshBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(captchaDialog != null)
							captchaDialog.dismiss();

						// refresh code
						aib.captchaInputString = "#97#";
					}
				});
				captchaLayout.addView(refreshBtn);

				// Not cancelable, so the dialog closes only through one of its three buttons, and
				// each of them writes captchaInputString.
				captchaDialog.setCancelable(false);
				captchaDialog.show();
			}
		});

	}

}
