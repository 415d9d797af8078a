/*
 * Runs a popup on-screen keypad for secret input in which each key press is packed into a 16-byte
 * block, encrypted with TransKeyCipher and appended to a growing cipher buffer. The visible field
 * shows only key images, generic password images or blank mask characters, while a parallel string
 * of random dummy characters tracks the count. init binds the host views and reads the
 * configuration Intent through applyIntent, and that must happen before showKeypad, which runs a
 * KeypadChecker, builds a KeypadViewDialog and shows it in a QuickAction. Key events return
 * through onKey, which routes them to recording, deletion, keypad switching, confirm or cancel.
 * The shared DialogState holds input length, cipher data and options, and fillResultExtras turns
 * it into the extras passed to the ITransKeyActionListener's done or cancel.
 */
package com.quarira.transkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.crypto.RsaPacketEncryptor;
import com.quarira.transkey.crypto2.Pbkdf2;
import com.quarira.transkey.support.CryptoHelper;
import com.quarira.transkey.strings.StringTable;
import com.quarira.transkey.util.DebugLog;
import com.quarira.transkey.util.KeypadChecker;
import com.quarira.transkey.util.SecureRandomSource;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TransKeyPopOver implements View.OnClickListener, IKeypadActionListener {

	private final static String logTag = "TransKeyCtrl";
	/**
	 * Drawable resource name of the generic password image, used both to mask shown keys and as
	 * the invisible spacer that follows the cursor.
	 */
	public static String inputPasswordResName = "transkey_input_password";

	/**
	 * Resource-name prefixes chosen by addKeyImages: index 0 for lowercase letters, 1 for
	 * uppercase, 2 for digits and symbols in columns 10 to 20, and 3 for the other symbols.
	 */
	public static String[] resourcePrefixes = new String[] {
		StringTable.decode(""),
		PopupWindows.decode(""),
		StringTable.decode(""),
		PopupWindows.decode(""),
		StringTable.decode("") };

	/**
	 * Overwritten by applyIntent from the mTK_use_dummy_string extra; the dummy string that grows
	 * with input and is reported lives in settings.dummyString.
	 */
	public static String dummyString = "";

	/**
	 * Used as the empty text for mask views and for the cleared hint.
	 */
	private final String blankText = "";

	/**
	 * addKeyImage and addMaskChar post hideTask on this handler, and each path that changes or
	 * ends input removes it first, so only the latest key's timer stays pending.
	 */
	private Handler handler = new Handler();
	private Runnable hideTask = new HideTask(this);

	private LinearLayout passwordLayout;
	private HorizontalScrollView scrollView;
	private EditText inputField;

	/**
	 * Options from the Intent plus inputLength, cipherData and dummyString, shared by every input
	 * path; null until applyIntent runs, so most methods need init first.
	 */
	private DialogState settings = null;

	private SoundPool soundPool;

	private Context context;

	private Resources resources;

	private KeypadViewDialog keypadView;

	private int keypadStyle = 0;
	/**
	 * Shift lock used with useShiftOption; while false, a shifted keypad is one-shot and recordKey
	 * drops back to the unshifted type after one key.
	 */
	private boolean shifted = false;
	/**
	 * Stored by showKeypad so that changeOrientation can rebuild the same keypad type with the
	 * same animation.
	 */
	private int keypadType;
	private int animStyle;
	private TransKeyCipher cipher;
	private int soundId;
	private QuickAction quickAction;

	private Toast toast = null;

	private ImageButton clearButton = null;
	private boolean clearButtonEnabled = true;
	private boolean preventCapture = false;

	// Seconds
	private int hideDelaySeconds = 2;

	public ITransKeyActionListener actionListener;
	public ITransKeyCallbackListener callbackListener;
	public ITransKeyActionListenerEx actionListenerEx;

	/**
	 * Written to KeypadPreferences by the setter and again before every keypad build.
	 */
	private boolean reArrangeKeypad = true;

	/**
	 * Set when input ends through confirm, cancel or finishTransKey, and cleared when a keypad is
	 * shown; cancelWithMessage wipes the data only while it is set.
	 */
	private boolean finished = false;

	/**
	 * Pixel width last used for the popup; switchKeypad reuses it so that changing keypad type
	 * keeps the same width.
	 */
	private int popupWidth = 0;

	private float scaledDensity;

	/**
	 * Input field text size captured in applyIntent before any hint size override, used as the
	 * base size for mask characters.
	 */
	private float textSize;

	/**
	 * When true, recordKey fills the 14 bytes after the key information with random data.
	 */
	private boolean sameKeyEncrypt = true;

	private boolean inputLabelHidden = false;

	// PBKDF2
	private byte[] keySeed = null;

	private String alertTitle = "";

	/**
	 * When non-empty, fillResultExtras adds an RSA-formatted copy of the extended cipher text.
	 */
	private String rsaPublicKey = "";

	/**
	 * Upper limit in dp for the computed popup width; compactWidthDp replaces it for keypad type
	 * 4.
	 */
	private final int maxWidthDp = 700;
	private final int compactWidthDp = 200; // default for keytype=4 calc keypad

	/**
	 * Reads density and builds the QuickAction popup once; views, settings and cipher stay null
	 * until init, so init must be called before any other method.
	 */
	public TransKeyPopOver(Context context) {
		this.context = context;
		this.resources = context.getResources();
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		quickAction = new QuickAction(context);
		quickAction.setOnDismissListener(new DismissHandler(this));
	}

	/**
	 * 수신한 인텐트의 값을 클래스에 설정한다.
	 *
	 * @param intent
	 *            calledIntent
	 */
	private void applyIntent(Intent intent) {

		// A new DialogState replaces any earlier one; the assignments further down store the
		// validated values into it.
		settings = new DialogState(intent.getExtras());

		int cryptType = intent.getIntExtra("mTK_cryptType", 0);

		// Only 0 and 1 are accepted crypt types; anything else falls back to 0, which uses a
		// freshly generated key.
		if (cryptType != 0 && cryptType != 1) {
			cryptType = 0;
		}

		String cryptAlgorithm = intent.getStringExtra("mTK_cryptAlgorithm");

		// The cipher algorithm defaults to SEED when the extra is absent.
		if (cryptAlgorithm == null) {
			cryptAlgorithm = "SEED";
		}

		cipher = new TransKeyCipher(cryptAlgorithm);

		byte[] intentSecureKey = null;

		// Key choice: type 0 generates a key; type 1 prefers a PBKDF2 key derived from keySeed,
		// then the mTK_secureKey extra, and generates one only when keySeed is null and the extra
		// is missing.
		if (cryptType == 0) {
			// Generate secure key
			cipher.generateSecureKey();
		} else {

			if (this.keySeed == null) {

				intentSecureKey = intent.getByteArrayExtra("mTK_secureKey");

				if (intentSecureKey != null) {
					cipher.setSecureKey(intentSecureKey);
				} else {
					cipher.generateSecureKey();
				}

			} else {

				intentSecureKey = null;

				// A derivation failure is only logged; intentSecureKey stays null and the
				// mTK_secureKey extra is used instead.
				try {
					intentSecureKey = generateKey(this.keySeed);
				} catch (Exception e) {
					DebugLog.debug(StringTable.decode(""), e
							.getStackTrace().toString());
				}

				if (intentSecureKey != null) {
					cipher.setSecureKey(intentSecureKey);
				} else {
					intentSecureKey = intent.getByteArrayExtra("mTK_secureKey");
					cipher.setSecureKey(intentSecureKey);
				}

			}
		}

		int keypadType = intent.getIntExtra("mTK_keypadType", 5);

		int inputType = intent.getIntExtra("mTK_inputType", 0);

		int maxLength = intent.getIntExtra("mTK_maxLength", 16);

		// min length
		int minLength = intent.getIntExtra("mTK_minLength", 0);

		String label = intent.getStringExtra("mTK_label");

		boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);

		String disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");

		boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);

		boolean sequencialKey = intent.getBooleanExtra("mTK_sequencialkey", false);

		boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false);

		// A non-positive maxLength falls back to 16 and a negative minLength to 0, giving the
		// checks in recordKey and onKey usable bounds.
		if (maxLength <= 0) {
			maxLength = 16; // default
		}

		if (minLength < 0) {
			minLength = 0;
		}

		// Types 0, 2, 3 and 4 show key images and type 1 shows mask characters; any other value is
		// treated as 0.
		if (inputType != 0
				&& inputType != 1
				&& inputType != 2
				&& inputType != 3
				&& inputType != 4) {
			inputType = 0;
		}

		if (label == null) {
			label = blankText;
		}

		// Read with blankText as the extra key; any value other than 1 is stored as 0, which skips
		// the common-text extras in fillResultExtras.
		int labelFlag = intent.getIntExtra(blankText, 0);

		if (labelFlag != 1) {
			labelFlag = 0;
		}

		String setHint = intent.getStringExtra("mTK_setHint");
		int setHintTextSize = intent.getIntExtra("mTK_setHintTextSize", 0);

		String maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");

		String minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");

		// Falls back to a built-in default hint when none is given.
		if (setHint == null) {
			setHint = "\ubcf4\uc548\uc785\ub825\ud544\ub4dc\uc785\ub2c8\ub2e4.";
		}

		// default:0, dp 단위
		int setKeypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
		int setKeypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
		int setKeypadHighestTopMargin = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);

		// Convert from Dp to Pixel
		setKeypadMargin = (int) (setKeypadMargin * scaledDensity);
		// Each margin is scaled by scaledDensity and truncated, e.g. 10 dp at 2.0 gives 20 px and
		// 7 dp at 1.5 gives 10 px (10.5 truncated).
		setKeypadTopMargin = (int) (setKeypadTopMargin * scaledDensity);
		setKeypadHighestTopMargin = (int) (setKeypadHighestTopMargin * scaledDensity);

		// SetEditCharReduceRate
		int setEditCharReduceRate = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);

		// Rates outside 30 to 100 become 30. Image and text sizes are later multiplied by (100 -
		// rate) / 100, so 40 keeps 60% of the natural size and 30 keeps 70%.
		if (setEditCharReduceRate < 30 || setEditCharReduceRate > 100) {
			setEditCharReduceRate = 30;
		}

		boolean playResButtonSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);

		// listener type
		int buttonEventListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);

		// talkback use
		boolean useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);

		// speak password
		boolean supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);

		boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);

		// language
		int language = intent.getIntExtra("mTK_Language", 0);

		clearButtonEnabled = intent.getBooleanExtra("mTK_Use_ClearButton", true);

		inputLabelHidden = intent.getBooleanExtra("mTK_popover_inputLabel_hide", false);

		preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);

		// In seconds; addKeyImage and addMaskChar multiply it by 1000, so the default 2 posts the
		// hide task 2000 ms after a key.
		hideDelaySeconds = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);

		sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);

		alertTitle = intent.getStringExtra("mTK_alertdialog_title");

		dummyString = intent.getStringExtra("mTK_use_dummy_string");

		// RSA Public Key & RSA Crypto Format
		rsaPublicKey = intent.getStringExtra("mTK_rsa_public_key");

		// originKeypadType keeps the requested type, while keypadType is later overwritten by
		// createKeypad with the type actually built.
		settings.keypadType = keypadType;
		settings.originKeypadType = keypadType;
		settings.maxLength = maxLength;
		settings.minLength = minLength;
		settings.inputType = inputType;
		settings.labelFlag = labelFlag;

		settings.disableSymbol = disableSymbol;
		settings.disableSpace = disableSpace;
		settings.sequencialKey = sequencialKey;
		settings.showCursor = showCursor;
		settings.label = label;
		settings.hintTextSize = setHintTextSize;
		settings.disableSymbolMessage = disableSymbolMessage;

		settings.maxLengthMessage = maxLengthMessage;
		settings.minLengthMessage = minLengthMessage;

		settings.keypadMargin = setKeypadMargin;
		settings.keypadTopMargin = setKeypadTopMargin;
		settings.keypadHighestTopMargin = setKeypadHighestTopMargin;

		settings.hint = setHint;

		settings.editCharReduceRate = setEditCharReduceRate;

		settings.playSound = playResButtonSound;

		settings.buttonEventListenerType = buttonEventListenerType;
		settings.useTalkBack = useTalkBack;
		settings.supportSpeakPassword = supportSpeakPassword;
		settings.useShiftOption = useShiftOption;

		settings.alertTitle = alertTitle;
		settings.language = language;
		settings.useClearButton = clearButtonEnabled;

		// Must run after settings are filled: ClearAllData resets the cipher buffer and calls
		// refreshHint, which reads hint, maxLength and inputLength.
		ClearAllData();

		// Set initialize text size.
		textSize = inputField.getTextSize();

		// The base size is captured just before this, so mask characters are sized from the
		// field's own text size and not from the hint size set here.
		if (settings.hintTextSize > 0) {
			inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					settings.hintTextSize);
		}

		if (settings.dummyString.length() > 0) {
			switch (settings.inputType) {
			case 0:
			case 2:
			case 3:
			case 4:
				addKeyImages();
				break;
			default:
				addMaskDots();
				break;
			}
		}

		if (clearButton != null && clearButtonEnabled) {
			clearButton.setOnClickListener(this);
		}

		// Without a clear button the button is hidden and the scroll view gets 8 dp on each side
		// instead, converted to pixels with applyDimension.
		if (!clearButtonEnabled) {

			if (clearButton != null)
				clearButton.setVisibility(View.GONE);

			ViewGroup.MarginLayoutParams orgMarginParams = (ViewGroup.MarginLayoutParams) scrollView
					.getLayoutParams();

			int sideMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					8, context.getResources().getDisplayMetrics());

			orgMarginParams.setMargins(sideMargin, 0,
					sideMargin, 0);
		}

		// A keypad left from an earlier session is hidden until showKeypad or changeOrientation
		// makes it visible again.
		if (keypadView != null) {
			keypadView.setVisibility(View.INVISIBLE);
		}

		// The key sound is loaded only when playSound is set, and playKeySound checks the same
		// flag.
		if (settings.playSound) {
			loadSound(context);
		}

	}

	private void updateButtonClickable() {

		if (keypadView != null && settings != null) {

			// The confirm key stops taking clicks once inputLength equals maxLength, except on
			// keypad type 4, and is made clickable in every other case; refreshHint calls this
			// after each change.
			if (keypadView.keypadType != 4
					&& (settings.maxLength == settings.inputLength)) {
				ImageView view = keypadView.findConfirmKey();
				if (view != null) {
					view.setClickable(false);
				}
			} else {

				ImageView view = keypadView.findConfirmKey();
				if (view != null) {
					view.setClickable(true);
				}
			}
		}
	}

	// Accessors used by the helper classes of this package.
	public static void scrollInputToEnd(TransKeyPopOver over) {
		over.scrollToEnd();
	}

	public static void maskLastInput(TransKeyPopOver over) {
		// Has an effect only for input types 2 to 4; see addPasswordMarker.
		over.addPasswordMarker();
	}

	public static void cancelInput(TransKeyPopOver over, String errorMessage) {
		over.cancelWithMessage(errorMessage);
	}

	public static boolean isTransKeyFinished(TransKeyPopOver over) {
		return over.finished;
	}

	/** Called when a button is clicked(touched and released) */
	@Override
	public void onClick(View view) {

		// clear
		if (actionListener != null && clearButton != null
				&& view.getId() == clearButton.getId()) {

			// Only the clear button is handled, and only while an ITransKeyActionListener is
			// registered; a pending max-length toast is dismissed first.
			if (toast != null) {
				toast.cancel();
			}

			// Cancel pending task.
			handler.removeCallbacks(hideTask);

			// Clear all data
			ClearAllData();

			// Show cursor to initial position when not showing hint
			resumeCursor();

			refreshHint();

			// input(2) signals a clear, while onKey sends 0 for a recorded key and 1 for a delete.
			if (actionListenerEx != null) {
				actionListenerEx.input(2);
			}
		}
	}

	/**
	 * Rebuilds the keypad after a configuration change, using the type and animation stored by
	 * showKeypad, so showKeypad must have run first. As in showKeypad, offsetY is used as the
	 * popup width in pixels, and 0 means 90% of the display width capped at maxWidthDp, or
	 * compactWidthDp for type 4.
	 */
	public void changeOrientation(View view, int gravity, int offsetY) {

		WindowManager wm = (WindowManager) context
				.getSystemService(PopupWindows.decode(""));

		// 화면크기를 갖기 위해 디스플레이를 얻어옴
		int previousDisplayWidth = 0;
		int previousDisplayHeight = 0;

		// The display size is only logged here; the width below is computed from a fresh Display.
		previousDisplayWidth = wm.getDefaultDisplay().getWidth();
		previousDisplayHeight = wm.getDefaultDisplay().getHeight();

		DebugLog.debug(StringTable.decode(""),
				PopupWindows.decode("") + previousDisplayWidth
						+ StringTable.decode("") + previousDisplayHeight);

		// A missing or empty key is regenerated, so encryption does not start without one.
		byte[] key = cipher.getSecureKey();

		if (key == null || key.length == 0) {
			cipher.generateSecureKey();
		}

		if (keypadView != null) {
			keypadView.setVisibility(View.VISIBLE);
		}

		Display display = ((WindowManager) context
				.getSystemService(PopupWindows.decode("")))
				.getDefaultDisplay();

		int maxWidth = maxWidthDp;

		if (keypadType == 4) {
			maxWidth = compactWidthDp;
		}

		// With offsetY 0 the width is derived through Utils: a display of 900 gives 810, capped to
		// 700, while a display of 400 gives 360, which is kept.
		if (offsetY == 0) {
			int dps = (int) (Utils.convertPixelsToDp(display.getWidth(), context) * 0.9F);
			dps = (dps > maxWidth) ? maxWidth : dps;
			int pxs = (int) Utils.convertDpToPixel(dps, context);
			offsetY = pxs;
		}

		createKeypad(keypadType, offsetY);
		popupWidth = offsetY;
		resumeCursor();

		refreshHint();

		if (animStyle >= 1 && animStyle <= 5) {
			quickAction.setAnimStyle(animStyle);
		}

		// An invalid keypad view clears the input and leaves the popup hidden.
		if (!keypadView.isValid()) {

			ClearAllData();

		} else {

			// The prompt TextView is looked up by resource name inside the popup's root view and
			// given the label.
			int tvId = resources.getIdentifier(
					StringTable.decode(""),
					PopupWindows.decode(""), context.getPackageName());
			TextView promptText = (TextView) quickAction.getRootView()
					.findViewById(tvId);
			promptText.setText(settings.label);

			quickAction.show(view, gravity, offsetY);
			finished = false;
		}
	}

	/**
	 * Ends input from outside the keypad: done reports through sendDone, otherwise through
	 * cancelWithMessage, which also clears the data because finished is set before it.
	 */
	public void finishTransKey(boolean done) {
		refreshHint();
		finished = true;
		quickAction.dismiss();

		if (done) {
			sendDone(null);
			return;
		}

		cancelWithMessage(null);
	}

	/**
	 * Derives the key that applyIntent uses when keySeed is set, passing the PRF name from
	 * CryptoHelper, the seed, an empty salt, 1024 and 16 to Pbkdf2.pbkdf2. Any
	 * GeneralSecurityException propagates to the caller.
	 */
	public byte[] generateKey(byte[] seed) throws GeneralSecurityException {
		String password = CryptoHelper.prfAlgorithm();
		byte[] salt = { };
		byte[] aSeed = seed;
		byte[] key = Pbkdf2.pbkdf2(password, aSeed, salt, 1024, 16);

		return key;
	}

	/**
	 * Replaces the popup's action item with a new KeypadViewDialog for keypadType, with offsetY as
	 * the width in pixels. Type 4 uses the shorter constructor without style, symbol, shift or
	 * option arguments; types 5 to 9 share one constructor, and only types 4 and 5 store
	 * keySequence in popupViews[0].
	 */
	private void createKeypad(int keypadType, int offsetY) {

		// The rearrange preference is written before each build.
		KeypadPreferences.setReArrangeKeypad(context, reArrangeKeypad);

		if (keypadView != null) {
			keypadView.setVisibility(View.INVISIBLE);
		}

		if (keypadType == 4) {
			keypadView = new KeypadViewDialog(context, 4, 2, settings.inputLength, settings.sequencialKey, offsetY,
					settings.playSound, settings.buttonEventListenerType, settings.keypadTopMargin,
					settings.keypadHighestTopMargin, settings.useTalkBack, settings.supportSpeakPassword,
					settings.language);

			keypadView.setActionListener(this);
			settings.popupViews[0] = keypadView.keySequence;
		} else {

			if (keypadType == 5) {

				keypadView = new KeypadViewDialog(context, 5,
						5, settings.inputLength, settings.sequencialKey, keypadStyle, settings.keypadTopMargin,
						settings.keypadHighestTopMargin, settings.disableSymbol, offsetY, settings.playSound,
						settings.buttonEventListenerType, settings.useTalkBack, settings.supportSpeakPassword, shifted,
						settings.language, settings.keypadOption);

				keypadView.setActionListener(this);
				settings.popupViews[0] = keypadView.keySequence;
			} else if (keypadType == 6) {

				keypadView = new KeypadViewDialog(context, 6,
						5, settings.inputLength, settings.sequencialKey, keypadStyle, settings.keypadTopMargin,
						settings.keypadHighestTopMargin, settings.disableSymbol, offsetY, settings.playSound,
						settings.buttonEventListenerType, settings.useTalkBack, settings.supportSpeakPassword, shifted,
						settings.language, settings.keypadOption);

				keypadView.setActionListener(this);
			} else if (keypadType == 7) {

				keypadView = new KeypadViewDialog(context, 7,
						5, settings.inputLength, settings.sequencialKey, keypadStyle, settings.keypadTopMargin,
						settings.keypadHighestTopMargin, settings.disableSymbol, offsetY, settings.playSound,
						settings.buttonEventListenerType, settings.useTalkBack, settings.supportSpeakPassword, shifted,
						settings.language, settings.keypadOption);

				keypadView.setActionListener(this);
			} else if (keypadType == 8) {

				keypadView = new KeypadViewDialog(context, 8,
						5, settings.inputLength, settings.sequencialKey, keypadStyle, settings.keypadTopMargin,
						settings.keypadHighestTopMargin, settings.disableSymbol, offsetY, settings.playSound,
						settings.buttonEventListenerType, settings.useTalkBack, settings.supportSpeakPassword, shifted,
						settings.language, settings.keypadOption);

				keypadView.setActionListener(this);
			} else if (keypadType == 9) {

				keypadView = new KeypadViewDialog(context, 9,
						5, settings.inputLength, settings.sequencialKey, keypadStyle, settings.keypadTopMargin,
						settings.keypadHighestTopMargin, settings.disableSymbol, offsetY, settings.playSound,
						settings.buttonEventListenerType, settings.useTalkBack, settings.supportSpeakPassword, shifted,
						settings.language, settings.keypadOption);

				keypadView.setActionListener(this);
			}

			keypadView.setVisibility(View.VISIBLE);
			// settings.keypadType follows the type of the view just built.
			settings.keypadType = keypadView.keypadType;
		}

		// Removing all items first keeps a single keypad in the popup.
		quickAction.removeAllActionItem();
		quickAction.addActionItem(keypadView);
	}

	/**
	 * Adds one blank TextView per dummy character, then the cursor if it is enabled.
	 */
	private void addMaskDots() {

		if (settings.dummyString.length() > 0) {

			for (int i = 0; i < settings.dummyString.length(); i++) {
				final TextView text = new MaskTextView(this, context);

				text.setText(blankText);
				text.setTextColor(Color.BLACK);
				if (settings.editCharReduceRate > 0) {
					// The size is textSize reduced by the rate and multiplied by the key scale,
					// e.g. textSize 40, rate 40 and scale 1 give 24.
					text.setTextSize(textSize * (100 - settings.editCharReduceRate) / 100.0f
							* keypadView.getKeyScale());
				} else {
					text.setTextSize(textSize);
				}

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Each side margin is 2 * scaledDensity, e.g. 6 px at 3.0.
				layoutParams.rightMargin = (int) (2 * scaledDensity);
				layoutParams.leftMargin = (int) (2 * scaledDensity);
				layoutParams.gravity = Gravity.CENTER;

				text.setLayoutParams(layoutParams);

				passwordLayout.addView(text);
			}

			if (settings.showCursor) {
				addCursor(passwordLayout, context);
			}
		}
	}

	/**
	 * Toggle keyboard shift mode between lowercase and uppercase keypads.
	 */
	private void toggleShift() {
		// Types 5 and 7 move to their shifted types 6 and 8. On 6 or 8 with useShiftOption, a
		// first press keeps the shifted type and sets the lock, and a second press clears it and
		// returns to 5 or 7; without the option it simply returns. Other types ignore shift.
		switch (keypadView.keypadType) {

		case 5:
			switchKeypad(6);
			break;

		case 6:

			if (settings.useShiftOption) {
				if (!shifted) {
					// Both the field and settings.shifted are kept in step; createKeypad passes
					// the field to the new view.
					shifted = true;
					settings.shifted = true;
					switchKeypad(6);

				} else {
					shifted = false;
					settings.shifted = false;
					switchKeypad(5);
				}

			} else {
				switchKeypad(5);
			}

			break;

		case 7:
			switchKeypad(8);
			break;

		case 8:

			if (settings.useShiftOption) {
				if (!shifted) {
					shifted = true;
					settings.shifted = true;
					switchKeypad(8);
				} else {
					shifted = false;
					settings.shifted = false;
					switchKeypad(7);
				}

			} else {
				switchKeypad(7);
			}

			break;

		default:
			break;

		}
	}

	/**
	 * Remove last char from passwordLayout
	 */
	private void deleteLastChar() {

		// For every input type the cursor pair comes out first, so that the last child is the
		// newest character, and the cursor is put back at the end afterwards.
		switch (settings.inputType) {

		case 0:
		case 2:
		case 3:
		case 4:

			// A pending hide task is dropped before the child list changes.
			handler.removeCallbacks(hideTask);

			if (settings.showCursor) {
				removeCursor(passwordLayout);
			}

			final int count = passwordLayout.getChildCount();

			if (count > 0) {
				passwordLayout.removeViewAt(count - 1);

				if (settings.showCursor) {
					addCursor(passwordLayout, context);
				}
				scrollToEnd();

			} else if (count == 0) {

				if (settings.showCursor) {
					addCursor(passwordLayout, context);
				}
			}

			break;

		default:

			handler.removeCallbacks(hideTask);

			if (settings.showCursor) {
				removeCursor(passwordLayout);
			}

			final int childCount = passwordLayout.getChildCount();
			if (childCount > 0) {
				passwordLayout.removeViewAt(childCount - 1);

				if (settings.showCursor) {
					addCursor(passwordLayout, context);
				}
				scrollToEnd();

			} else if (childCount == 0) {

				if (settings.showCursor) {
					addCursor(passwordLayout, context);
				}
			}

			break;
		}

		// dummyString grows by one character per recorded key, so a non-empty one means there is a
		// cipher block to drop.
		if (settings.dummyString.length() > 0) {

			// cipherData의 마지막 16byte 없애기
			try {

				// Each key is one 16-byte block: with inputLength 3 the 48-byte buffer is cut to
				// its first 32 bytes and inputLength becomes 2; at 1 the buffer becomes null.
				if (settings.inputLength > 1) {
					byte[] data = new byte[(settings.inputLength - 1) * 16];
					System.arraycopy(settings.cipherData, 0, data, 0,
							(settings.inputLength - 1) * 16);
					settings.cipherData = data;
					settings.inputLength--;
				} else {
					settings.cipherData = null;
					settings.inputLength = 0;
				}

			} catch (Exception e) {
				// On failure the input is cancelled and dummyString is left as it was.
				cancelWithMessage(e.getMessage());
				DebugLog.debug(PopupWindows.decode(""), e.getStackTrace().toString());
				return;
			}
			// Dropping one dummy character keeps its length equal to inputLength.
			settings.dummyString = settings.dummyString.substring(0,
					settings.dummyString.length() - 1);
		}
	}

	/**
	 * Scrolling fully right keeps the newest character in view.
	 */
	private void scrollToEnd() {
		scrollView.fullScroll(View.FOCUS_RIGHT);
	}

	@Override
	public void onDrawPopup(KeyButton button) {
		DebugLog.debug(logTag, PopupWindows.decode(""));
	}

	@Override
	public void onKey(KeyButton button) {
		final int keyCode = button.keyCode;

		boolean keyValued = false;

		// Key -5 confirms: below minLength a dialog is shown and input stays open; otherwise the
		// cursor goes, finished is set before the popup is dismissed, and sendDone reports the
		// result.
		if (keyCode == -5) {

			// 최소 입력 길이 체크
			if (settings.minLength > 0 && settings.inputLength < settings.minLength) {
				showMinLengthDialog();
				return;
			}

			if (settings.showCursor) {
				removeCursor(passwordLayout);
			}

			finished = true;
			quickAction.dismiss();
			sendDone(null);

			playKeySound(button);

			return;
		}

		// Key -10 cancels. finished is set first, so cancelWithMessage also clears the input, and
		// no key sound is played on this path.
		if (keyCode == -10) {

			if (settings.showCursor) {
				removeCursor(passwordLayout);
			}

			finished = true;
			quickAction.dismiss();
			cancelWithMessage(null);

			return;
		}

		// Key -1 with sequencialKey toggles between the 5/6 and 7/8 pairs; without it, the current
		// type is rebuilt in place.
		if (keyCode == -1) {
			if (!settings.sequencialKey) {
				switchKeypad(keypadView.keypadType);

			} else {
				switch (keypadView.keypadType) {

				case 5:
				case 6:
					switchKeypad(7);
					break;
				case 7:
				case 8:
					switchKeypad(5);
					break;
				default:
					break;
				}
			}

		} else if (keyCode == -2) {

			// Key -2 opens symbol keypad 9 and remembers the type to return to; while symbols are
			// disabled an alert is shown instead, using disableSymbolMessage when one is given.
			if (!settings.disableSymbol) {

				if (keypadView.keypadType != 9) {
					settings.lastKeypadType = keypadView.keypadType;
					switchKeypad(9);
				}

			} else {

				// Languages 0 and 2 pick their own OK label; other languages keep the default.
				String ok = StringTable.decode("");
				switch (settings.language) {
				case 0:
					ok = StringTable.decode("");
					break;
				case 2:
					ok = PopupWindows.decode("");
					break;
				default:
					break;
				}

				String title = PopupWindows.decode("");
				if (settings.disableSymbolMessage != null
						&& settings.disableSymbolMessage.length() > 0) {
					title = settings.disableSymbolMessage;
				}

				// With an alertTitle the message goes in the body; otherwise the message itself
				// becomes the title.
				if (alertTitle != null && alertTitle.length() > 0) {
					new AlertDialog.Builder(context)
							.setTitle(alertTitle)
							.setMessage(title)
							.setPositiveButton(ok,
									new TitledConfirmListener(this)).show();
				} else {
					new AlertDialog.Builder(context)
							.setTitle(title)
							.setPositiveButton(ok,
									new UntitledConfirmListener(this)).show();
				}
			}

		} else if (keyCode == -3) {

			// Key -3 returns from symbols; 0 means nothing was remembered, so it falls back to
			// keypad 5.
			if (settings.lastKeypadType == 0) {
				settings.lastKeypadType = 5;
			}
			switchKeypad(settings.lastKeypadType);

		} else if (keyCode == -6) {
			toggleShift();

		} else if (keyCode == -8) {

			deleteLastChar();

			if (actionListenerEx != null) {
				actionListenerEx.input(1);
			}

		} else {

			// Every other code is a character key. Code -4 is space, and it is swallowed without
			// sound while spaces are disabled.
			if (this.settings.disableSpace
					&& keyCode == -4) {
				return;
			}

			keyValued = recordKey(button);

			// input(0) is sent only when recordKey reports success.
			if (keyValued && actionListenerEx != null) {
				actionListenerEx.input(0);
			}
		}

		// Confirm and cancel returned earlier; every other key reaches the sound and the hint and
		// confirm-key refresh.
		playKeySound(button);
		refreshHint();

	}

	/**
	 * These remove or restore the cursor pair. resumeCursor adds a new pair without looking for an
	 * existing one, so the calls should alternate.
	 */
	public void pauseCursor() {
		if (settings.showCursor) {
			removeCursor(passwordLayout);
		}
	}

	public void resumeCursor() {
		if (settings.showCursor) {
			addCursor(passwordLayout, context);
		}
	}

	public void setReArrangeKeapad(boolean on) {
		reArrangeKeypad = on;
		KeypadPreferences.setReArrangeKeypad(context, on);
	}

	/**
	 * The cipher is created in applyIntent, so this needs init first.
	 */
	public void setSecureKey(byte[] secureKey) {
		cipher.setSecureKey(secureKey);
	}

	public void setTransKeyListener(ITransKeyActionListener listener) {
		this.actionListener = listener;
	}

	public void setTransKeyListenerCallback(ITransKeyCallbackListener listener) {
		this.callbackListener = listener;
	}

	public void setTransKeyListenerEx(ITransKeyActionListenerEx listener) {
		this.actionListenerEx = listener;
	}

	/**
	 * Binds the host views and applies the Intent. The views must be set before applyIntent
	 * because it reads the field's text size and the scroll view's layout params. With
	 * mTK_Prevent_Capture, FLAG_SECURE is set on the window, which needs context to be an
	 * Activity.
	 */
	public void init(Intent intent, EditText inputField, HorizontalScrollView scrollView,
			LinearLayout passwordLayout, ImageButton clearButton) {
		this.inputField = inputField;
		this.passwordLayout = passwordLayout;
		this.scrollView = scrollView;
		this.clearButton = clearButton;

		applyIntent(intent);

		if (preventCapture && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	public void init(Intent intent, int inputFieldId, int scrollViewId, int passwordLayoutId,
			int clearButtonId, int extraViewId) {
		// Same as the other init, but the views are found by id in the Activity passed as context.
		inputField = (EditText) ((Activity) context).findViewById(inputFieldId);
		passwordLayout = (LinearLayout) ((Activity) context).findViewById(passwordLayoutId);
		scrollView = (HorizontalScrollView) ((Activity) context).findViewById(scrollViewId);
		clearButton = (ImageButton) ((Activity) context).findViewById(clearButtonId);

		applyIntent(intent);

		if (preventCapture && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * Reports the popup's state, while isShown reports the keypad view's own visibility.
	 */
	public boolean isShowKeypad() {
		return quickAction.isShowing();
	}

	public boolean isShown() {
		if (keypadView != null) {
			return keypadView.isShown();
		}
		return false;
	}

	/**
	 * Main entry for displaying the keypad: offsetY is the popup width in pixels, with 0 meaning
	 * 90% of the display width capped at 700 dp, or 200 for type 4. clear wipes earlier input
	 * first, and animStyle 1 to 5 sets an animation while other values keep the popup's current
	 * one.
	 */
	public void showKeypad(int keypadType, int offsetY, View parent,
			int gravity, int animStyle, boolean clear) {

		// security check
		KeypadChecker security = new KeypadChecker(context,
				settings.securityOption);
		int securityCheck = security.check();
		if (securityCheck < 0) {
			Intent intent = new Intent();
			intent.putExtra("mTK_errorMessage",
					PopupWindows.decode("") + securityCheck);
			actionListener.cancel(intent);
			Toast.makeText(context,
					StringTable.decode("") + securityCheck,
					Toast.LENGTH_LONG).show();
			return;
		}

		byte[] key = cipher.getSecureKey();

		if (key == null || key.length == 0) {
			cipher.generateSecureKey();
		}

		if (keypadView != null) {
			keypadView.setVisibility(View.VISIBLE);
		}

		if (clear) {
			ClearAllData();
		}

		// Stored so that changeOrientation can repeat this setup.
		this.keypadType = keypadType;
		this.animStyle = animStyle;

		Display display = ((WindowManager) context
				.getSystemService(PopupWindows.decode("")))
				.getDefaultDisplay();

		int maxWidth = maxWidthDp;

		if (keypadType == 4) {
			maxWidth = compactWidthDp;
		}

		if (offsetY == 0) {
			int dps = (int) (Utils.convertPixelsToDp(display.getWidth(), context) * 0.9F);
			dps = (dps > maxWidth) ? maxWidth : dps;
			int pxs = (int) Utils.convertDpToPixel(dps, context);
			offsetY = pxs;
		}

		// Stored before building, so later switchKeypad calls reuse this width.
		popupWidth = offsetY;

		createKeypad(keypadType, offsetY);

		resumeCursor();
		refreshHint();

		// Animation is applied only if style number range from 1 to 5
		if (animStyle >= 1 && animStyle <= 5) {
			quickAction.setAnimStyle(animStyle);
		}

		if (!keypadView.isValid()) {

			ClearAllData();

		} else {

			int tvId = resources.getIdentifier(
					StringTable.decode(""),
					PopupWindows.decode(""), context.getPackageName());
			TextView promptText = (TextView) quickAction.getRootView()
					.findViewById(tvId);

			// With the label hidden, the text is still set but the view is removed from the
			// layout.
			if (inputLabelHidden) {
				if (promptText != null) {
					promptText.setText(settings.label);
					promptText.setVisibility(View.GONE);
				}
			}
			else {

				if (promptText != null) {
					promptText.setText(settings.label);
				}
			}

			quickAction.show(parent, gravity, offsetY);

			// Reset here so the next confirm, cancel or finishTransKey marks the end again.
			finished = false;
		}
	}

	/**
	 * Parses a hex string two characters per byte, e.g. "0aff" gives {0x0a, (byte) 0xff}. The
	 * length must be even, or charAt throws on the last odd character; non-hex characters are not
	 * rejected, because Character.digit returns -1 for them.
	 */
	public byte[] toByteArray(String string) {
		/*
		 * Parse 16진수.
		 */

		byte[] bytes = new byte[string.length() / 2];
		for (int i = 0; i < string.length(); i += 2) {
			bytes[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4) + Character
					.digit(string.charAt(i + 1), 16));
		}

		return bytes;
	}

	/**
	 * Replaces the newest character image with the generic password image, for input types 2, 3
	 * and 4 only. It is called through maskLastInput, before each new key image and in sendDone,
	 * so for these types only the newest key stays unmasked.
	 */
	private void addPasswordMarker() {

		if (settings.inputType == 2
				|| settings.inputType == 3
				|| settings.inputType == 4) {

			// The cursor pair is taken out first so that the last child is a character, and it is
			// restored only if it was present.
			boolean removedCursor = false;
			if (settings.showCursor) {
				removedCursor = removeCursor(passwordLayout);
			}

			final int count = passwordLayout.getChildCount();

			if (count > 0) {

				if (settings.inputType == 4) {

					if (count >= 1) {
						passwordLayout.removeViewAt(count - 1);
					}

				} else {
					passwordLayout.removeViewAt(count - 1);
				}

				int passwordResourceId = context
						.getResources()
						.getIdentifier(
								inputPasswordResName,
								StringTable.decode(""),
								context.getPackageName());

				Drawable d = context.getResources().getDrawable(
						passwordResourceId);

				ImageView view = new MaskImageView(this, context);

				// e.g. 30x40 intrinsic, rate 40 and scale 1 give 18x24; in a 20 px tall field the
				// ratio is 20 * 0.75 / 24 = 0.625, giving 11x15.
				if (settings.editCharReduceRate > 0) {
					int width = (int) (d.getIntrinsicWidth() * (100 - settings.editCharReduceRate) / 100.0f * keypadView
							.getScreenScale());
					int height = (int) (d.getIntrinsicHeight() * (100 - settings.editCharReduceRate) / 100.0f * keypadView
							.getScreenScale());

					float inputHeight = inputField.getHeight();

					// 이미지의 높이가 입력창의 높이를 넘어가는 경우 높이에 맞춰 표시될 수 있도록 이미지 비율을 조정
					if (height > inputHeight) {
						float ratio = (float) (inputHeight * 0.75 / height);

						width *= ratio;
						height = (int) (height * ratio);
					}

					view.setLayoutParams(new LinearLayout.LayoutParams(width,
							height));
				}

				// API level 3 and below get a 7 px top margin; on those levels these params
				// replace the sized ones set above.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					layoutParams.topMargin = 7;

					view.setLayoutParams(layoutParams);
				}

				view.setImageDrawable(d);

				if (settings.inputType == 4) {

					if (count >= 1) {
						passwordLayout.addView(view, count - 1);
					}

				} else {
					passwordLayout.addView(view);
				}

				if (settings.showCursor && removedCursor) {
					addCursor(passwordLayout, context);
				}

			}
		}
	}

	private void addKeyImages() {

		ImageView view;
		int resourceId;
		Drawable d;
		int valueKey;
		String resourceIdString;
		byte enc[] = new byte[16];

		// Rebuilds key images for all recorded input by decrypting each 16-byte block of
		// cipherData. Byte 0 holds keypad type + 1 and byte 1 holds key code + 1, as written by
		// recordKey, so row and column recover the type and the key code.
		if (settings.inputLength > 0) {

			for (int i = 0; i < settings.inputLength; i++) {

				boolean genericImage = false;

				// For types 2 and 3, every key except the last is shown as the generic password
				// image without decrypting.
				if (settings.inputType == 2
						|| settings.inputType == 3) {
					if (i == (settings.inputLength - 1)) {
						genericImage = false;
					} else {
						genericImage = true;
					}
				}

				if (genericImage) {
					resourceId = context.getResources().getIdentifier(
							inputPasswordResName, StringTable.decode(""),
							context.getPackageName());
					d = context.getResources().getDrawable(resourceId);

				} else {

					System.arraycopy(settings.cipherData, i * 16, enc, 0, 16);

					byte[] dec = cipher.decryptData(enc, enc.length);

					int input;
					int row = dec[0] - 1;
					int column = dec[1] - 1;

					// The row selects the per-type key code table, and unknown rows give 0. A
					// space block stored as 6/37 decodes to row 5, column 36.
					switch (row) {
					case 4:
						input = TransKeyActivity.type4KeyCodes[column];
						break;
					case 5:
						input = TransKeyActivity.type5KeyCodes[column];
						break;
					case 6:
						input = TransKeyActivity.type6KeyCodes[column];
						break;
					case 7:
						input = TransKeyActivity.type7KeyCodes[column];
						break;
					case 8:
						input = TransKeyActivity.type8KeyCodes[column];
						break;
					case 9:
						input = TransKeyActivity.type9KeyCodes[column];
						break;

					default:
						input = 0;
						break;
					}

					valueKey = (char) TransKeyCipher.DEC_WORD(input);

					// Letters use their alphabet offset, e.g. 'c' is 99 - 97 = 2, appended to
					// prefix 0; 'C' likewise gives 2 with prefix 1.
					if (Character.isLowerCase((char) valueKey)) {
						valueKey -= 97;
						resourceIdString = resourcePrefixes[0] + valueKey;

					} else if (Character.isUpperCase((char) valueKey)) {

						valueKey -= 65;
						resourceIdString = resourcePrefixes[1] + valueKey;

					} else if (Character.isDigit((char) valueKey)) {
						resourceIdString = resourcePrefixes[2] + column;

					} else if (Character.isSpace((char) valueKey)) {
						resourceIdString = PopupWindows.decode("");
					} else {

						// For other symbols, columns 10 to 20 share the digit prefix. From 21 the
						// column is shifted down by 11, e.g. 25 becomes 14, before prefix 3 is
						// used; columns below 10 use prefix 3 unchanged.
						if (column >= 10
								&& column < 21) {
							resourceIdString = resourcePrefixes[2] + column;

						} else {

							if (column >= 21) {
								column -= 11;
							}
							resourceIdString = resourcePrefixes[3] + column;
						}
					}

					resourceId = context.getResources().getIdentifier(
							resourceIdString, StringTable.decode(""),
							context.getPackageName());

					d = context.getResources().getDrawable(resourceId);
				}

				view = new KeyImageView(this, context);

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {

					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					layoutParams.topMargin = 7;

					view.setLayoutParams(layoutParams);
				}

				// This sizing runs after the old-API margin params and replaces them, with no cap
				// from the input field height.
				if (settings.editCharReduceRate > 0) {
					int width = (int) (d.getIntrinsicWidth() * (100 - settings.editCharReduceRate) / 100.0f * keypadView
							.getScreenScale());
					int height = (int) (d.getIntrinsicHeight() * (100 - settings.editCharReduceRate) / 100.0f * keypadView
							.getScreenScale());

					view.setLayoutParams(new LinearLayout.LayoutParams(width,
							height));
				}

				view.setImageDrawable(d);
				passwordLayout.addView(view);
			}
		}
	}

	/**
	 * Any earlier pool is released before a new one with 5 streams is made; soundId is set only
	 * when the resource is found.
	 */
	private void loadSound(Context context) {

		if (soundPool != null) {
			soundPool.release();
		}
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

		int resourceId = context.getResources().getIdentifier(
				StringTable.decode(""), PopupWindows.decode(""),
				context.getPackageName());

		if (resourceId != 0) {
			soundId = soundPool.load(context, resourceId, 1);
		}
	}

	private void playKeySound(KeyButton button) {

		AudioManager am = (AudioManager) context
				.getSystemService(PopupWindows.decode(""));

		// Sound plays only in normal ringer mode, with playSound on and a sound loaded.
		if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
				&& settings.playSound) {
			if (soundId != 0) {
				soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
	}

	/**
	 * 입력 종료 후 결과값 전달 처리
	 *
	 * @param errorMessage
	 */
	private void sendDone(String errorMessage) {

		// The cursor is removed and the newest image masked (input types 2 to 4) before reporting.
		if (settings.showCursor) {
			removeCursor(passwordLayout);
		}

		addPasswordMarker();

		handler.removeCallbacks(hideTask);

		// Hide clear button
		if (clearButton != null && clearButtonEnabled) {
			clearButton.setVisibility(View.INVISIBLE);
		}

		// Without an actionListener nothing is reported. mTK_error and mTK_errorMessage are added
		// only for a non-empty message, and fillResultExtras then adds the data.
		if (actionListener != null) {
			Intent intent = new Intent();

			if (errorMessage != null && errorMessage.length() > 0) {
				intent.putExtra("mTK_error", 0);
				intent.putExtra("mTK_errorMessage", errorMessage);
			}

			fillResultExtras(intent);

			actionListener.done(intent);
		}
	}

	/**
	 * 키패드 교체
	 *
	 * @param type
	 *            키패드 타입
	 */
	private void switchKeypad(int type) {

		// Reuses popupWidth so every switched keypad keeps the width chosen by showKeypad or
		// changeOrientation.
		createKeypad(type, popupWidth);
	}

	/**
	 * 키패드 랜덤 문자열 생성. 키패드 단일타입 Only
	 *
	 * @param keyCode
	 *            키값
	 */
	private char randomChar(int keyCode) {

		int random = 0;
		try {
			// The dummy character does not depend on keyCode: nextInt(93) gives 0 to 92, shifted
			// by 33 into 33 to 125. If the algorithm is unavailable '\0' is returned, and the
			// caller still appends it, keeping dummyString as long as inputLength.
			random = SecureRandom.getInstance(PopupWindows.decode("")).nextInt(93);
		} catch (NoSuchAlgorithmException e) {
			DebugLog.debug(StringTable.decode(""), e.getStackTrace().toString());
			return '\0';
		}

		int dummyRange = 33;

		int dummyRandom = dummyRange + random; // 33 ~ 125

		return (char) dummyRandom;
	}

	private void addMaskChar(KeyButton button) {

		if (settings.showCursor) {
			removeCursor(passwordLayout);
		}

		// Used for input type 1: appends a blank TextView sized in pixels from textSize, keeping
		// the cursor at the end.
		final TextView text = new MaskCharView(this, context);

		text.setText(blankText);
		text.setTextColor(Color.BLACK);
		if (settings.editCharReduceRate > 0) {
			// e.g. textSize 48 px, rate 30 and key scale 1 give 33.6 px.
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * (100 - settings.editCharReduceRate) / 100.0f
					* keypadView.getKeyScale());
		} else {
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.rightMargin = (int) (2 * scaledDensity);
		layoutParams.leftMargin = (int) (2 * scaledDensity);
		layoutParams.gravity = Gravity.CENTER;

		text.setLayoutParams(layoutParams);

		passwordLayout.addView(text);

		if (settings.showCursor) {
			addCursor(passwordLayout, context);
		}

		// Unless maskImmediately is set, the hide timer restarts after each key, so only the
		// latest key's task is pending.
		if (!settings.maskImmediately) {
			handler.removeCallbacks(hideTask);

			if (settings.inputType != 4) {
				handler.postDelayed(hideTask, hideDelaySeconds * 1000);
			}

		}
	}

	private void markKeyPressed(KeyButton button) {
		boolean playSound = settings.playSound;
	}

	/**
	 * 키 입력값 저장 .
	 *
	 * @param button
	 *            키버튼
	 */
	private boolean recordKey(KeyButton button) {
		int keyCode = button.keyCode;

		// Only key codes 0 and above and -4 (space) are stored; other codes skip to the shift
		// check and still return true.
		if ((keyCode >= 0) || (keyCode == -4)) {

			keyCode = button.keyCode;

			// At maxLength the key is refused. A toast shows maxLengthMessage only when one is
			// set, reusing a single Toast instance.
			if (settings.maxLength <= settings.inputLength) {

				// 입력 길이 설정 길이를 넘어갈 경우, 입력 불가하도록 한다.

				// 동작 막는 것과 함께 Toast 메시지를 해당 내용으로 뿌려준다.
				if (settings.maxLengthMessage == null) {
					return false;
				}

				if (settings.maxLengthMessage.length() == 0) {
					return false;
				}

				if (toast != null) {
					toast.setText(settings.maxLengthMessage);
				} else {
					toast = Toast.makeText(context, settings.maxLengthMessage,
							Toast.LENGTH_LONG);
				}

				int dpY = 0;

				// Raised by a tenth of the keypad screen height, e.g. -192 px for a height of
				// 1920.
				dpY -= keypadView.screen.height / 10;
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, dpY);
				toast.show();

				return false;
			}

			// Plaintext block layout: byte 0 = keypad type + 1 and byte 1 = key code + 1, e.g. key
			// 12 on keypad 5 gives 6 and 13; addKeyImages reads it back the same way.
			byte[] originalData = new byte[16];

			originalData[0] = (byte) (keypadView.keypadType + 1);
			originalData[1] = (byte) (keyCode + 1);

			// The remaining 14 bytes become random, so two presses of the same key give different
			// plaintext blocks; otherwise they stay zero.
			if (sameKeyEncrypt) {

				// 키값정보 2byte 지나서 14byte 랜덤값 채우기.
				SecureRandomSource rand = SecureRandomSource.getInstance();
				byte[] c = new byte[14];
				rand.fillRandomBytes(c);

				System.arraycopy(c, 0, originalData, 2, 14);
			}

			// Space is stored as 6/37 whichever keypad it came from.
			if (button.keyCode == -4) {
				originalData[0] = 6;
				originalData[1] = 37;
			}

			byte[] encData;

			try {
				encData = cipher.encryptData(originalData,
						originalData.length);

				// Appends the block, e.g. at inputLength 2 the 32-byte buffer becomes 48 bytes.
				// This and deleteLastChar rely on each encrypted block being 16 bytes.
				if (settings.inputLength > 0) {
					int totalCipherLengthRecord = (settings.inputLength + 1) * 16;
					byte[] tempCipherDataStore = new byte[totalCipherLengthRecord];

					System.arraycopy(settings.cipherData, 0,
							tempCipherDataStore, 0, settings.cipherData.length);
					System.arraycopy(encData, 0, tempCipherDataStore,
							settings.cipherData.length, encData.length);
					settings.cipherData = tempCipherDataStore;

				} else {
					// No Cipher data
					settings.cipherData = encData;
				}

				settings.inputLength++;

			} catch (Exception e) {
				// An encryption failure cancels with the exception message, and inputLength is not
				// advanced.
				cancelWithMessage(e.getMessage());
				DebugLog.debug(StringTable.decode(""), e.getStackTrace().toString());
				return false;
			}

			markKeyPressed(button);

			// The dummy character is added only after the block was stored, keeping both counts
			// equal.
			char newChar = randomChar(button.keyCode);
			settings.dummyString = settings.dummyString + newChar;

			switch (settings.inputType) {

			case 0:
			case 2:
			case 3:
			case 4:
				addKeyImage(button);
				break;
			default:
				addMaskChar(button);
				break;
			}
		}

		// Shift 버튼 비활성화
		if (settings.useShiftOption) {
			// Without the lock, shift is one-shot: after any key on 6 or 8 the keypad drops back
			// to 5 or 7.
			if (!shifted) {
				int type = keypadView.keypadType;
				if (type == 6) {
					switchKeypad(5);
				} else if (type == 8) {
					switchKeypad(7);
				}
			}
		}

		// Returns true even for codes that stored nothing; false comes only from a refused or
		// failed key.
		return true;
	}

	/**
	 * Add keyboard typing cursor.
	 *
	 * @param layout
	 *            passwordLayout
	 * @param context
	 */
	private void addCursor(LinearLayout layout, Context context) {

		// Adds a 2 px wide, full-height cursor followed by an invisible password-image spacer, so
		// the row height matches the character images; removeCursor takes the pair out together.
		ImageView cursor = new CursorView(context);
		cursor.setLayoutParams(new LinearLayout.LayoutParams(2,
				LinearLayout.LayoutParams.FILL_PARENT));
		layout.addView(cursor);

		int resourceId = context.getResources().getIdentifier(
				inputPasswordResName, PopupWindows.decode(""),
				context.getPackageName());

		Drawable d = context.getResources().getDrawable(resourceId);
		ImageView emptyImageView = new ImageView(context);
		emptyImageView.setImageDrawable(d);

		if (settings.editCharReduceRate > 0) {
			int width = (int) (d.getIntrinsicWidth() * (100 - settings.editCharReduceRate) / 100.0f * keypadView
					.getScreenScale());
			int height = (int) (d.getIntrinsicHeight() * (100 - settings.editCharReduceRate) / 100.0f * keypadView
					.getScreenScale());

			float inputHeight = inputField.getHeight();

			// 이미지의 높이가 입력창의 높이를 넘어가는 경우 높이에 맞춰 표시될 수 있도록 이미지 비율을 조정
			if (height > inputHeight) {
				float ratio = (float) (inputHeight * 0.75 / height);

				width *= ratio;
				height = (int) (height * ratio);
			}

			emptyImageView.setLayoutParams(new LinearLayout.LayoutParams(width,
					height));
		}

		emptyImageView.setVisibility(View.INVISIBLE);
		layout.addView(emptyImageView);
	}

	/**
	 * 입력 길이가 0이면 입력 힌트 텍스트를 표시한다. 입력 길이가 1이상이면 힌트를 지우고 옆에 클리어
	 * 버튼을 보여주도록 한다.
	 */
	private void refreshHint() {

		if (settings.inputLength == 0) {

			final EditText editText = inputField;

			if (editText != null) {
				editText.setHint(settings.hint);
				editText.setVisibility(View.VISIBLE);
				editText.setHintTextColor(Color.GRAY);
			}

			// Remove Clear button
			if (clearButton != null && clearButtonEnabled) {
				clearButton.setVisibility(View.INVISIBLE);
			}

		} else {
			final EditText editText = inputField;

			if (editText != null) {
				editText.setHint(blankText);
			}

			// Show clear button
			if (clearButton != null && clearButtonEnabled) {
				clearButton.setVisibility(View.VISIBLE);
			}
		}

		if (settings.maxLength < settings.inputLength) {
			return;
		}

		updateButtonClickable();
	}

	/**
	 * Cancel TransKey input and send action listener message with errorMessage.
	 *
	 * @param errorMessage
	 */
	private void cancelWithMessage(String errorMessage) {

		// Data is wiped only after finished was set by the cancel key or finishTransKey; an
		// encryption failure during typing reports the cancel but keeps what was typed.
		if (settings.showCursor) {
			removeCursor(passwordLayout);
		}

		handler.removeCallbacks(hideTask);

		if (actionListener != null) {
			Intent intent = new Intent();

			if (errorMessage != null && errorMessage.length() > 0) {

				intent.putExtra("mTK_error", 0);
				intent.putExtra("mTK_errorMessage", errorMessage);
			}

			// The cancel intent carries the same cipher extras as a done intent.
			fillResultExtras(intent);

			actionListener.cancel(intent);
		}

		// Hide clear button when cancelled.
		if (clearButton != null && clearButtonEnabled) {
			clearButton.setVisibility(View.INVISIBLE);
		}

		if (finished) {
			ClearAllData();
		}
	}

	/**
	 * Clear all data including UI and internal data
	 */
	public void ClearAllData() {

		// Needs init to have run, since it touches passwordLayout and settings. Removing all
		// children also drops the cursor pair, and callers re-add it with resumeCursor.
		if (passwordLayout.getChildCount() > 0) {
			passwordLayout.removeAllViews();
		}

		settings.cipherData = null;
		settings.inputLength = 0;
		settings.dummyString = "";

		refreshHint();
	}

	/**
	 * Remove keyboard typing cursor
	 *
	 * @param layout
	 *            passwordLayout
	 */
	private boolean removeCursor(LinearLayout layout) {

		boolean result = false;
		final int count = layout.getChildCount();

		// Only the first CursorView is removed, together with the child right after it, which
		// addCursor makes the spacer; that neighbour is fetched before removal so the indexes do
		// not shift.
		for (int i = 0; i < count; i++) {

			View c = layout.getChildAt(i);
			View e = layout.getChildAt(i + 1);

			if (c instanceof CursorView) {
				layout.removeView(c);

				if (e != null) {
					layout.removeView(e);
				}

				result = true;
				break;
			}
		}

		return result;
	}

	private void showMinLengthDialog() {

		String ok = StringTable.decode("");
		switch (settings.language) {
		case 0:
			ok = StringTable.decode("");
			break;
		case 2:
			ok = PopupWindows.decode("");
			break;
		default:
			break;
		}

		// The default message is minLength followed by a fixed suffix; a non-empty
		// minLengthMessage replaces it.
		String title = settings.minLength
				+ PopupWindows.decode("");

		if (settings.minLengthMessage != null
				&& settings.minLengthMessage.length() > 0) {
			title = settings.minLengthMessage;
		}

		if (alertTitle != null && alertTitle.length() > 0) {
			new AlertDialog.Builder(context)
					.setTitle(alertTitle)
					.setMessage(title)
					.setPositiveButton(ok,
							new TitledMinLengthListener(this)).show();
		} else {
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setPositiveButton(ok,
							new UntitledMinLengthListener(this)).show();
		}
	}

	private String getCommonText() {
		return ITranskeyCommon.getCommonText(context);
	}

	/**
	 * 입력 결과 처리동작
	 *
	 * @param intent
	 */
	private void fillResultExtras(Intent intent) {

		// Non-empty input gets the full set of extras. Otherwise empty strings, length 0 and the
		// key are sent, and mTK_cipherDataExPadding and the RSA extra are left out.
		if (settings.dummyString.length() > 0) {

			String cipherDataString = TransKeyCipher.asHexString(settings.cipherData);

			// cipherData Hex string
			intent.putExtra("mTK_cipherData", cipherDataString);

			byte[] secureKeyArr = cipher.getSecureKey();

			// Padding 처리용 HashValue
			byte[] hashPaddingBytes = CryptoHelper.keyedHash(cipherDataString.toLowerCase(), secureKeyArr, 16);

			// mTK_cipherDataEx is a keyed hash of the lowercase hex cipher string, hex encoded,
			// followed by that string; lowercasing fixes the case of the hashed text.
			String hashPaddingHexStr = TransKeyCipher.asHexString(hashPaddingBytes);
			String cipherDataExStr = hashPaddingHexStr + cipherDataString;

			intent.putExtra("mTK_cipherDataEx", cipherDataExStr);

			// Add formatted cipher text for RSA
			if (this.rsaPublicKey != null && !this.rsaPublicKey.equals("")) {
				// Sent only when a non-empty RSA public key came with the Intent.
				String rsaCipherFormatted = RsaPacketEncryptor.encryptPayload(this.rsaPublicKey,
						cipherDataExStr, secureKeyArr);

				intent.putExtra("mTK_rsa_data_format", rsaCipherFormatted);
			}

			// Full Length Generation
			if (settings.inputLength > 0 && settings.inputLength < settings.maxLength) {

				// Pads to maxLength with encrypted blocks of two zero bytes and 14 random bytes,
				// e.g. maxLength 16 with 5 typed gives 11 padding blocks; they go only into the
				// padded string, not into settings.cipherData.
				int rest = settings.maxLength - settings.inputLength;

				for (int i = 0; i < rest; i++) {

					byte originalData[] = new byte[16];

					originalData[0] = 0;
					originalData[1] = 0; // zero padding

					// INNER 14byte Padding Value
					SecureRandomSource rand = SecureRandomSource.getInstance();
					byte[] c = new byte[14];

					rand.fillRandomBytes(c);

					System.arraycopy(c, 0, originalData, 2, 14);

					byte[] paddedCipherBytes = cipher.encryptData(originalData,
							originalData.length);

					cipherDataString = cipherDataString
							+ Utils.byteArrayToHex(paddedCipherBytes);
				}
			}

			// Padding 처리용 HashValue
			hashPaddingBytes = CryptoHelper.keyedHash(
					cipherDataString.toLowerCase(), secureKeyArr, 16);

			// The hash is recomputed over the padded string, so ExPadding has its own prefix.
			hashPaddingHexStr = TransKeyCipher
					.asHexString(hashPaddingBytes);

			// 최대길이 처리된 암호문
			intent.putExtra("mTK_cipherDataExPadding",
					hashPaddingHexStr + cipherDataString);

			// dummyString
			intent.putExtra("mTK_dummyData", settings.dummyString);

			// secureKey
			intent.putExtra("mTK_secureKey", cipher.getSecureKey());

			// inputLength
			intent.putExtra("mTK_dataLength", settings.inputLength);

			// A fixed prefix, then the key in hex, then the unpadded cipher data in hex.
			String secureData = StringTable.decode("")
					+ TransKeyCipher.asHexString(cipher.getSecureKey())
					+ TransKeyCipher.asHexString(settings.cipherData);

			intent.putExtra("mTK_secureData", secureData);

			// labelFlag == 1
			if (settings.labelFlag == 1) {
				// With labelFlag 1, the common text and a keyed-hash-prefixed copy of it are added
				// as well.
				String cmText = getCommonText();

				byte[] cmHashBytes = CryptoHelper.keyedHash(
						cmText.toLowerCase(), secureKeyArr, 16);

				String cmHashHexStr = TransKeyCipher.asHexString(cmHashBytes);
				String cmTextEx = cmHashHexStr + cmText;

				intent.putExtra("", cmText);
				intent.putExtra("", cmTextEx);
			}

		} else {

			intent.putExtra("mTK_cipherData", "");

			// secureKey
			intent.putExtra("mTK_secureKey", cipher.getSecureKey());

			intent.putExtra("mTK_dummyData", "");

			intent.putExtra("mTK_dataLength", 0);

			intent.putExtra("mTK_secureData", "");

			intent.putExtra("mTK_cipherDataEx", "");

			if (settings.labelFlag == 1) {

				byte[] pwdbytes = cipher.getSecureKey();
				String cmText = getCommonText();

				byte[] cmHashBytes = CryptoHelper.keyedHash(
						cmText.toLowerCase(), pwdbytes, 16);

				String cmHashHexStr = TransKeyCipher.asHexString(cmHashBytes);
				String cmTextEx = cmHashHexStr + cmText;

				intent.putExtra("", cmText);
				intent.putExtra("", cmTextEx);
			}
		}
	}

	public int getInputLength() {
		return settings.inputLength;
	}

	/**
	 * The key may change if showKeypad finds it empty and regenerates it.
	 */
	public byte[] getSecureKey() {
		return cipher.getSecureKey();
	}

	private void addKeyImage(KeyButton button) {

		// The previous newest image is masked first, so only the key just pressed shows its own
		// image.
		addPasswordMarker();

		int keyCode = button.keyCode;

		// The image is chosen by name from the keypad type and key code; type 3 swaps it for the
		// generic password image right away.
		String resourceIdString = ITranskeyCommon.getKeyImageName(keypadView.keypadType,
				keyCode);

		int resourceId = context.getResources().getIdentifier(resourceIdString,
				StringTable.decode(""), context.getPackageName());

		Drawable d = context.getResources().getDrawable(resourceId);

		if (settings.inputType == 3) {

			int passwordResourceId = context
					.getResources()
					.getIdentifier(
							inputPasswordResName,
							PopupWindows.decode(""),
							context.getPackageName());

			d = context.getResources().getDrawable(passwordResourceId);
		}

		// The cursor pair comes out so the new image lands at the end, and it is re-added
		// afterwards.
		if (settings.showCursor) {
			removeCursor(passwordLayout);
		}

		ImageView view = new KeyPressImageView(this, context);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			layoutParams.topMargin = 7;

			view.setLayoutParams(layoutParams);
		}

		if (settings.editCharReduceRate > 0) {
			int width = (int) (d.getIntrinsicWidth() * (100 - settings.editCharReduceRate) / 100.0f * keypadView
					.getScreenScale());
			int height = (int) (d.getIntrinsicHeight() * (100 - settings.editCharReduceRate) / 100.0f * keypadView
					.getScreenScale());

			float inputHeight = inputField.getHeight();

			// 이미지의 높이가 입력창의 높이를 넘어가는 경우 높이에 맞춰 표시될 수 있도록 이미지 비율을 조정
			if (height > inputHeight) {
				float ratio = (float) (inputHeight * 0.75 / height);

				width *= ratio;
				height = (int) (height * ratio);
			}

			view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}

		view.setImageDrawable(d);
		passwordLayout.addView(view);

		// maskImmediately masks at once; otherwise the hide task is posted after hideDelaySeconds
		// * 1000 ms, e.g. 2000 ms. For type 4 no timer runs, and the image stays until the next
		// key or done.
		if (settings.maskImmediately) {
			addPasswordMarker();

		} else {
			handler.removeCallbacks(hideTask);

			if (settings.inputType != 4) {
				handler.postDelayed(hideTask, hideDelaySeconds * 1000);
			}
		}

		if (settings.showCursor) {
			addCursor(passwordLayout, context);
		}
	}

}
