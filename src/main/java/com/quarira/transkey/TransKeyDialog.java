/*
 * Shows a secure on-screen keypad in a dialog and turns each accepted key press into an encrypted
 * 16-byte block. Each block holds the keypad type plus one, the key code plus one and, by default,
 * 14 random bytes. Blocks are appended to the shared DialogState while the input row shows only
 * placeholder views, random dummy characters or key images that are later swapped for a mask
 * image. The host must call init(Intent) before showKeypad, because both showKeypad overloads read
 * state and cipher before show() runs onCreate and onStart. onCreate binds the views and onStart
 * builds the KeypadViewDialog. onKey then routes special codes to delete, keypad switching,
 * confirm and cancel. Confirm ends in finishWithResult, which fills a result Intent through
 * putCipherExtras for actionListener.done; cancel goes through cancelWithMessage to
 * actionListener.cancel.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.crypto.RsaPacketEncryptor;
import com.quarira.transkey.crypto2.Pbkdf2;
import com.quarira.transkey.pattern.zhanghai.PatternCell;
import com.quarira.transkey.support.CryptoHelper;
import com.quarira.transkey.util.DebugLog;
import com.quarira.transkey.util.KeypadChecker;
import com.quarira.transkey.util.SecureRandomSource;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Dialog Type의 Controller 입니다
 */
public class TransKeyDialog extends Dialog implements View.OnClickListener, IKeypadActionListener {
    /**
     * Tag used only by the debug log in onDrawPopup; the other log calls pass their own tags.
     */
    private static final String LOG_TAG = "TransKeyCtrl";
    /**
     * Drawable name looked up through getIdentifier for every mask image: in addDummyImage,
     * addKeyImage for inputType 3, refreshDummyImages and the invisible spacer in addSeparator. It
     * is static and public, so changing it affects every dialog instance.
     */
    public static String inputPasswordName = "transkey_input_password";
    /**
     * Resource-name prefixes that refreshDummyImages joins with an index: slot 0 for lowercase
     * results, 1 for uppercase, 2 for digits and key indexes 10 to 20, and 3 for the remaining
     * symbols. Slot 4 is not read in this class.
     */
    public static String[] keyPrefixes = {PopupWindows.decode(""),
            PatternCell.decode(""), PopupWindows.decode(""),
            PatternCell.decode(""), PopupWindows.decode("")};
    /**
     * Overwritten by parseIntent from mTK_use_dummy_string on every init and becomes null when
     * that extra is absent; being static, the last init wins across instances.
     */
    public static String dummyString = "";

    /**
     * Must be an Activity when mTK_Prevent_Capture is set, because init casts it to reach the host
     * window.
     */
    private Context context;

    // View Context
    private LinearLayout dummyContainer;
    /**
     * inputField, scrollView and the other view fields stay null until bindViews runs in onCreate,
     * so init called before show() skips the code that needs them.
     */
    private EditText inputField;
    private HorizontalScrollView scrollView;
    /**
     * Replaced by a new KeypadViewDialog on every createKeypad call that succeeds; its keypadType
     * is what onKey and switchKeypadMode read as the current layout.
     */
    private KeypadViewDialog keypadView;
    private FrameLayout keypadContainer;

    /**
     * Optional observer: input(0) after a key handled by handleKeyInput, input(1) after a delete
     * and input(2) after the clear button empties the field.
     */
    public ITransKeyActionListenerEx actionListenerEx;

    // TransKey Native Interface
    private TransKeyCipher cipher;

    // Input Field
    private float textSize;

    // Logging selfInfo
    private final String simpleName = getClass().getSimpleName();

    // Event Handler
    private Handler handler = new Handler();
    /**
     * Posted by addDummyChar and addKeyImage after each visible key and removed before each new
     * key, a delete, a clear, a cancel or a finish, so at most one masking run is pending.
     */
    private Runnable hideRunnable = new KeypadHideTask(this);

    public String inputText = null;
    public String hintText = null;
    public String labelText = null;

    /**
     * Null until parseIntent runs; nearly every method reads it without a null check, so init must
     * come first.
     */
    private DialogState state = null;

    /**
     * Public field that nothing in this class reads; the keypad checker takes state.checkLevel
     * instead.
     */
    public int checkMode = 0;
    public int keypadMargin = 0;

    public Toast toast = null;

    public ImageButton closeButton = null;
    /**
     * Set to true right before dismiss() on the confirm, cancel, back and finishTransKey paths,
     * and reset to false only after show() in showKeypad; cancelWithMessage clears the entered
     * data only when it is true.
     */
    private boolean finished = false;
    /**
     * Pixel width given to every keypad built by createKeypad and used for the container in
     * onStart; showKeypad sets it, and a zero value there means work it out from the display.
     */
    private int keypadWidth = 0;

    private final String emptyValue = "";

    /**
     * Created by loadSound only when sound is enabled; soundId stays 0 if no sound resource was
     * found, and playKeySound then plays nothing.
     */
    private SoundPool soundPool;
    private int soundId;

    // Key Button의 SHIFT 상태를 저장함.
    public boolean shiftOn = false;

    // Default 값은 TRUE
    public boolean useClearButton = true;
    /**
     * Read by init right after parseIntent sets it from mTK_Prevent_Capture.
     */
    public boolean preventCapture = false;
    /**
     * Seconds before a visible key is masked; the delay is hideDelay * 1000 ms, so the default 2
     * gives 2000 ms.
     */
    public int hideDelay = 2;

    // 키패드를 재배열 함. Default 값은 TRUE
    public boolean reArrangeKeypad = true;

    /**
     * Its enabled flag is set through setCancelNaviBtnEnable; only a call made before the dialog
     * is created also decides whether onCreate shows or hides the button.
     */
    private View cancelNaviButton = null;
    private boolean cancelNaviEnabled = false;

    /**
     * Same pattern as the cancel button: completeNaviEnabled is applied to visibility in onCreate,
     * but later setter calls only change the enabled state.
     */
    private View completeNaviButton = null;
    private boolean completeNaviEnabled = false;

    /**
     * Default for mTK_Dialog_Keypad_Width and the automatic width cap in showKeypad(int, float,
     * int); it is compared with a value converted to dp, so it is in dp.
     */
    private final int defaultKeypadWidth = 600;
    /**
     * Dp width used the same way as defaultKeypadWidth, but for keypad type 4.
     */
    private final int smallKeypadWidth = 300;

    /**
     * Turns the margin extras into pixels in parseIntent and gives the 3-unit right margin of each
     * dummy character.
     */
    private float scaledDensity;

    /**
     * Keypad width from mTK_Dialog_Keypad_Width; showKeypad(int, int) clamps it in place to
     * 200–400 for type 4 or 500–1000 otherwise before using it as the automatic width cap.
     */
    private int widthSetting = 0;

    /**
     * Attached to the cancel and complete navigation buttons in onCreate when those views exist in
     * the layout.
     */
    private View.OnClickListener cancelClickListener = new CancelClickListener(this);
    private View.OnClickListener completeClickListener = new CompleteClickListener(this);

    // Sequence Unit 지정
    public boolean sameKeyEncrypt = true;

    // 난수키
    public byte[] rawKey = null;

    /**
     * Public key from mTK_rsa_public_key; when it is non-null and non-empty, putCipherExtras also
     * adds an RSA-wrapped copy of the result.
     */
    private String rsaPublicKey = "";
    /**
     * Title for the alert dialogs raised when symbols are disabled or input is too short; it is
     * null when the extra is missing.
     */
    private String alertTitle = "";

    /**
     * The constructor only caches resources and scaled density; layout, views and the cipher come
     * later from init and onCreate.
     */
    public TransKeyDialog(Context context) {
        super(context);

        this.context = context;

        resources = context.getResources();
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Set by showKeypad before show(); onCreate picks one of two layouts depending on whether it
     * equals 4, and onStart builds the first keypad of this type.
     */
    public int keypadType;
    /**
     * Given the dialog and the hidden view at the end of onCreate.
     */
    public TransKeyDialogListener dialogListener;
    /**
     * Receives done() with the result Intent or cancel() with optional error extras; the
     * keypad-check failure paths call it without a null check, so it must be set before
     * showKeypad.
     */
    public ITransKeyActionListener actionListener;
    public ITransKeyCallbackListener callbackListener;

    /**
     * Cached in the constructor so the getIdentifier lookups do not have to fetch resources again.
     */
    public Resources resources;

    /**
     * 마지막 입력 문자를 더미 이미지로 가림.
     */
    private void addDummyImage() {
        // Only inputTypes 2, 3 and 4 mask the last shown character; for types 0 and 1 this method
        // does nothing.
        if (state.inputType == 2
                || state.inputType == 3
                || state.inputType == 4) {
            // Cursor가 보임상태면
            boolean isCursor = false;
            // The cursor pair is taken off first so that the last child is the character itself;
            // isCursor records whether it must be put back.
            if (state.showCursor) {
                isCursor = removeSeparator(dummyContainer);
            }
            int count = dummyContainer.getChildCount();
            if (count > 0) {
                // For type 4 the last child is removed and the mask image goes back in at count -
                // 1, the same slot; other types simply append it. Both give the same order when
                // the cursor was removed first.
                if (state.inputType == 4) {
                    if (count >= 1) {
                        dummyContainer.removeViewAt(count - 1);
                    }
                } else {
                    dummyContainer.removeViewAt(count - 1);
                }
                // The mask drawable is found by name at run time, so a rename of inputPasswordName
                // must match a drawable in the package.
                int resId = 0;
                resId = context.getResources()
                        .getIdentifier(
                                TransKeyDialog.inputPasswordName,
                                PatternCell.decode(""),
                                context.getPackageName());
                Drawable dr =
                        context.getResources().getDrawable(resId);
                ImageView iv = new DummyImageView(this, context);
                // Mask size shrinks by charReduceRate percent and follows the keypad screen scale,
                // then is capped at 75% of the field height. Example: a 30x40 drawable, rate 40
                // and scale 1.0 give 18x24; a field 20 high gives reScale 15/24 = 0.625, so the
                // view is 11x15 after the int truncation of the compound assignments.
                if (state.charReduceRate > 0) {
                    int resizeW = (int) (dr.getIntrinsicWidth() * (100 - state.charReduceRate) / 100f *
                            keypadView.getScreenScale());
                    int resizeH = (int) (dr.getIntrinsicHeight() * (100 - state.charReduceRate) / 100f *
                            keypadView.getScreenScale());
                    float fieldHeight = inputField.getHeight();
                    if (resizeH > fieldHeight) {
                        float reScale = (float) ((fieldHeight * 0.75) / resizeH);
                        resizeW *= reScale;
                        resizeH *= reScale;
                    }

                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(resizeW, resizeH);
                    iv.setLayoutParams(layoutParams);
                }

                // On the oldest platform levels a 7-pixel top margin with wrap-content size
                // replaces any size set above.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.CUPCAKE) {
                    LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = 7;
                    iv.setLayoutParams(lp);
                }

                iv.setImageDrawable(dr);
                if (state.inputType == 4) {
                    if (count >= 1) {
                        dummyContainer.addView(iv, count - 1);
                    }
                } else {
                    dummyContainer.addView(iv);
                }

                // The cursor is restored only if removeSeparator actually found one, so the call
                // cannot add a second cursor pair.
                if (state.showCursor && isCursor) {
                    addSeparator(dummyContainer, context);
                }
            }
        }
    }

    /**
     * Sets whether the confirm key can be clicked. For keypads other than type 4 it is unclickable
     * exactly when dataLength equals maxLength; type 4 always leaves it clickable. It does nothing
     * when no keypad or state exists.
     */
    private void updateClearButton() {
        if (keypadView != null && state != null) {
            if (keypadView.keypadType != 4)
            {
                if (state.maxLength == state.dataLength) {
                    ImageView iv = keypadView.findConfirmKey();
                    if (iv != null)
                        iv.setClickable(false);
                } else {
                    ImageView iv = keypadView.findConfirmKey();
                    if (iv != null)
                        iv.setClickable(true);
                }
            } else {
                ImageView iv = keypadView.findConfirmKey();
                if (iv != null)
                    iv.setClickable(true);
            }
        }
    }

    /***********************************************************
     * 키보드 보안 Module Intent 매개 변수 설정 및 초기화 과정
     *
     * @param intent 설정 값이 담긴 Intent
     */
    public void init(Intent intent) {

        // parseIntent must run first because it sets preventCapture, which is read next.
        parseIntent(intent);

        // Abort capture image & video, etc.
        if (preventCapture) {
            // FLAG_SECURE is set on the host Activity window, not on this dialog's window, and
            // only on API 14 and above.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Activity) context).getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }

        }

    }

    /**
     * mTK_ 플래그별 처리를 함.
     *
     * @param intent
     */
    private void parseIntent(Intent intent) {

        // A fresh DialogState is built from the extras, and most of its fields are overwritten
        // below from the parsed values.
        state = new DialogState(intent.getExtras());

        // Values other than 0 and 1 become 0; type 0 always makes a new random key and ignores any
        // key passed in.
        int cipherType =
                intent.getIntExtra("mTK_cryptType", 0);
        if (cipherType != 0
                && cipherType != 1)
            cipherType = 0;

        // With no mTK_cryptAlgorithm extra the cipher uses "SEED".
        String cryptAlgorithm =
                intent.getStringExtra("mTK_cryptAlgorithm");
        if (cryptAlgorithm == null) {
            cryptAlgorithm = "SEED";
        }

        cipher = new TransKeyCipher(cryptAlgorithm);
        byte[] secureKey = null;
        // For cipherType 1 the order is: stretched raw key, then mTK_secureKey, then a generated
        // key if neither gives anything.
        rawKey = intent.getByteArrayExtra("");
        // Create New Key
        if (cipherType == 0) {
            cipher.generateSecureKey();
        } else if (rawKey == null) {
            secureKey = intent.getByteArrayExtra("mTK_secureKey");
            if (secureKey != null) {
                cipher.setSecureKey(secureKey);
            } else {
                cipher.generateSecureKey();
            }
        } else {
            // A failure in generateKey is only logged and leaves secureKey null, so the code falls
            // back to the mTK_secureKey extra. If that is also absent, null is passed on; onCreate
            // and showKeypad generate a key whenever getSecureKey() is null or empty.
            try {
                secureKey = generateKey(rawKey);
            } catch (Exception e) {
                DebugLog.debug(PopupWindows.decode(""), e.getStackTrace()
                        .toString());
            }
            if (secureKey != null) {
                cipher.setSecureKey(secureKey);
            } else {
                secureKey = intent.getByteArrayExtra("mTK_secureKey");
                cipher.setSecureKey(secureKey);
            }
        }

        // Parse Arguments
        int keypadType = intent.getIntExtra("mTK_keypadType", 5);
        // Defaults when extras are absent: inputType 0, maxLength 16, minLength 0, and keypad type
        // 5 for the line above.
        int inputType = intent.getIntExtra("mTK_inputType", 0);
        int maxLength = intent.getIntExtra("mTK_maxLength", 16);
        int minLength = intent.getIntExtra("mTK_minLength", 0);
        String label = intent.getStringExtra("mTK_label");

        boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol",
                false);
        String disableSymbolMessage = intent
                .getStringExtra("mTK_disableSymbolMessage");
        boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace",
                false);
        boolean sequencialKey = intent.getBooleanExtra(
                "mTK_sequencialkey", false);
        boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false);

        // May be null; putCipherExtras checks for both null and empty before using it.
        rsaPublicKey = intent.getStringExtra("mTK_rsa_public_key");

        // 기본값 Setting
        if (maxLength <= 0)
            maxLength = 16;
        // A negative minimum becomes 0, which turns off the minimum-length check in onKey.
        if (minLength < 0)
            minLength = 0;

        // Any inputType outside 0 to 4 falls back to 0. The rest of the class relies on this
        // range: 1 uses dummy text views, and 0, 2, 3 and 4 use key images.
        if (inputType != 0
                && inputType != 1
                && inputType != 2
                && inputType != 3
                && inputType != 4)
            inputType = 0;

        if (label == null)
            label = "";

        // Anything other than 1 becomes 0; 1 makes putCipherExtras add the padding fields from
        // randomPadding.
        int paddingMode =
                intent.getIntExtra("", 0);

        if (paddingMode != 1)
            paddingMode = 0;

        String setHint = intent.getStringExtra("mTK_setHint");
        int setHintTextSize = intent.getIntExtra("mTK_setHintTextSize", 0);
        String maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
        String minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");

        if (setHint == null) {
            // Default hint text shown while the field is empty.
            setHint = "보안입력필드입니다.";
        }

        int setKeypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
        int setKeypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
        int setKeypadHighestTopMargin = intent.getIntExtra("mTK_SetKeypadHighestTopMargin",
                0);
        // The int fields are multiplied by a float and truncated by the compound assignment: 10 at
        // scaled density 2.625 becomes 26 pixels.
        setKeypadMargin *= scaledDensity;
        setKeypadTopMargin *= scaledDensity;
        setKeypadHighestTopMargin *= scaledDensity;

        // Default 40; a value below 30 or above 100 becomes 30, not the default. So 20 and 150
        // both give 30, while 100 is kept and shrinks images to zero size.
        int setEditCharReduceRate = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
        if (setEditCharReduceRate < 30
                || setEditCharReduceRate > 100) {
            setEditCharReduceRate = 30;
        }

        /* playResButtonSound true, false */
        boolean playResButtonSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);

        // Passed unchanged to each KeypadViewDialog built in createKeypad.
        int buttonEventListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);

        /* talkStart true, false */
        boolean talkStart = intent.getBooleanExtra("mTK_UseTalkBack", false);

        boolean supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);

        boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);

        // Stored as state.language; onCreate uses it to pick navigation button backgrounds, and
        // the alert dialogs use it to pick their button text.
        int keypadTheme = intent.getIntExtra("mTK_Language", 0);
        boolean use_ClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);
        this.preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
        // Read in seconds; addDummyChar and addKeyImage turn it into milliseconds.
        this.hideDelay = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);

        // The default width depends on the keypad type in the intent; showKeypad(int, int) later
        // clamps whatever value arrives here.
        if (keypadType == 4)
            widthSetting = intent.getIntExtra("mTK_Dialog_Keypad_Width", smallKeypadWidth);
        else
            widthSetting = intent.getIntExtra("mTK_Dialog_Keypad_Width", defaultKeypadWidth);
        this.sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);

        dummyString = intent.getStringExtra("mTK_use_dummy_string");

        alertTitle = intent.getStringExtra("mTK_alertdialog_title");
        // The same title is kept in state and in alertTitle; the alert dialogs use alertTitle.
        state.dialogTitle = alertTitle;

        // Set Keypad Attributes
        state.initialKeypadType = keypadType;
        // initialKeypadType and currentKeypadType both start at the requested type; createKeypad
        // later updates only currentKeypadType, and only for types 5 to 9.
        state.inputType = inputType;
        state.label = label;
        state.currentKeypadType = keypadType;

        state.maxLength = maxLength;
        state.minLength = minLength;

        state.paddingMode = paddingMode;
        state.disableSymbol = disableSymbol;
        state.disableSpace = disableSpace;
        state.sequentialKey = sequencialKey;
        state.hint = setHint;
        state.hintTextSize = setHintTextSize;
        state.maxLengthMessage = maxLengthMessage;
        state.minLengthMessage = minLengthMessage;

        /* Hidden Input Options */
        state.sideMargin = setKeypadMargin;
        state.topMargin = setKeypadTopMargin;
        state.highestTopMargin = setKeypadHighestTopMargin;
        state.charReduceRate = setEditCharReduceRate;
        state.showCursor = showCursor;
        state.disableSymbolMessage = disableSymbolMessage;
        state.playSound = playResButtonSound;
        state.buttonEventListenerType = buttonEventListenerType;
        state.useTalkBack = talkStart;
        state.supportSpeakPassword = supportSpeakPassword;
        state.useShiftOption = useShiftOption;
        state.language = keypadTheme;
        state.clearButtonEnabled = use_ClearButton;

        // Pixel side margin passed to the keypads of types 5 to 9 in createKeypad.
        this.keypadMargin = setKeypadMargin;
        this.useClearButton = use_ClearButton;

        // Resets the encrypted buffer and the dummy string before the views are touched;
        // updateInputHint inside it copes with views that are still null.
        ClearAllData();

        // On the first init the views are not bound yet, so this block is skipped; initInputView
        // repeats it from onCreate.
        if (inputField != null) {
            // Reset TexterSize
            textSize = inputField.getTextSize();
            if (state.hintTextSize > 0) {
                inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, state.hintTextSize);
            }
        }

        if (state.dummyData.length() > 0) {
            if (state.inputType != 0
                    && state.inputType != 2
                    && state.inputType != 3
                    && state.inputType != 4)
                addPlaceholders();
            else
                refreshDummyImages();
        }

        // The clear button is wired only when enabled; when disabled it is removed from layout
        // with GONE.
        if (closeButton != null && this.useClearButton) {
            closeButton.setOnClickListener(this);
        }

        if (!this.useClearButton) {
            if (closeButton != null) {
                this.closeButton.setVisibility(View.GONE);
            }
        }

        // The keypad stays invisible until onStart shows it.
        if (keypadView != null) {
            keypadView.setVisibility(View.INVISIBLE);
        }

        // Loading the sound again on each init releases the previous SoundPool first.
        if (state.playSound) {
            loadSound(context);
        }

    }

    /**
     * Cancel적용.
     */
    private void cancelWithMessage(String errorMessage) {
        // The cursor pair is removed and the pending mask run cancelled so nothing changes the
        // field after the dialog closes.
        if (state.showCursor)
            removeSeparator(dummyContainer);

        // 형변환한 타이머 태스크는 동작하지 않음. (GC의 대상이 됨.)
        handler.removeCallbacks(hideRunnable);
        if (closeButton != null && this.useClearButton) {
            closeButton.setVisibility(View.INVISIBLE);
        }
        // Error extras are added only for a non-empty message, with mTK_error set to 0. Without an
        // actionListener the cancel is silent.
        if (actionListener != null) {
            Intent intent = new Intent();
            if (errorMessage != null && errorMessage.length() > 0) {
                intent.putExtra("mTK_error", 0);
                intent.putExtra("mTK_errorMessage", errorMessage);
            }
            this.actionListener.cancel(intent);
        }
        // Data is wiped only when a closing path set finished beforehand; every caller in this
        // class does so.
        if (finished) {
            this.ClearAllData();
        }
    }

    /**
     * Called from onCreate after bindViews, so this is where the text size and hint size are first
     * applied to the real inputField.
     */
    private void initInputView() {
        ClearAllData();
        textSize = inputField.getTextSize();
        if (state.hintTextSize > 0) {
            if (inputField != null) {
                inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, state.hintTextSize);
            }
        }

        if (state.dummyData.length() > 0) {
            if (state.inputType != 0
                    && state.inputType != 2
                    && state.inputType != 3
                    && state.inputType != 4)
                addPlaceholders();
            else
                refreshDummyImages();
        }

        if (keypadView != null) {
            keypadView.setVisibility(View.INVISIBLE);
        }

        if (state.playSound) {
            loadSound(context);
        }

    }

    /**
     * Moves between keypad pairs 5 and 6 or 7 and 8; other types do nothing. With the shift
     * option, pressing on 6 first sets shiftOn and rebuilds 6, and a second press clears it and
     * goes to 5. Going from 5 to 6 leaves shiftOn false, so handleKeyInput goes back to 5 after
     * one character.
     */
    private void switchKeypadMode() {
        int newType = keypadView.keypadType;

        if (newType == 5) {
            createKeypad(6);
        } else if (newType == 6) {
            if (state.useShiftOption) {
                if (!shiftOn) {
                    shiftOn = true;
                    state.shiftState = true;
                    createKeypad(6);
                } else {
                    shiftOn = false;
                    state.shiftState = false;
                    createKeypad(5);
                }
            } else {
                createKeypad(5);
            }
        } else if (newType == 7) {
            createKeypad(8);
        } else if (newType == 8) {
            if (state.useShiftOption) {
                if (!shiftOn) {
                    shiftOn = true;
                    state.shiftState = true;
                    createKeypad(8);
                } else {
                    shiftOn = false;
                    state.shiftState = false;
                    createKeypad(7);
                }
            } else {
                createKeypad(7);
            }
        }
    }

    private void scrollToEnd() {
        scrollView.fullScroll(View.FOCUS_RIGHT);
    }

    /**
     * Static forwarders that let another class holding a dialog reference call these private
     * methods.
     */
    public static void scrollToEnd(TransKeyDialog dialog) {
        dialog.scrollToEnd();
    }

    public static void addDummyImage(TransKeyDialog dialog) {
        dialog.addDummyImage();
    }

    /**
     * The pending mask run is cancelled first, so it cannot act on the character that is being
     * removed.
     */
    private void deleteLastChar() {
        handler.removeCallbacks(hideRunnable);
        if (state.showCursor) {
            removeSeparator(dummyContainer);
        }
        // With the cursor pair already removed, the last child is the newest character; an empty
        // field still gets a cursor back.
        int count = dummyContainer.getChildCount();
        if (count > 0) {
            dummyContainer.removeViewAt(count - 1);
            if (state.showCursor) {
                addSeparator(dummyContainer, context);
            }
            scrollToEnd();
        } else if (count == 0 && state.showCursor) {
            addSeparator(dummyContainer, context);
        }

        // The encrypted buffer drops its last 16-byte block in step with the view. Example:
        // dataLength 3 keeps the first 32 bytes and becomes 2, and dataLength 1 sets the buffer to
        // null.
        if (state.dummyData.length() > 0) {
            try {
                // 마지막 암호 블록(16바이트) 제거
                int length = state.dataLength;
                if (length > 1) {
                    byte[] remain = new byte[(length - 1) * 16];
                    System.arraycopy(state.cipherData, 0, remain, 0, (length - 1) * 16);
                    state.cipherData = remain;
                    state.dataLength--;
                } else {
                    state.cipherData = null;
                    state.dataLength = 0;
                }
            } catch (Exception e) {
                // If the copy throws, the dialog reports the exception message as a finished
                // result and leaves dummyData unchanged.
                finishWithResult(e.getMessage());
                DebugLog.debug(PatternCell.decode(""), e.getStackTrace().toString());
                return;
            }
            // dummyData loses one character so its length stays equal to dataLength.
            state.dummyData = state.dummyData.substring(0, state.dummyData.length() - 1);
        }
    }

    /**
     * With no data the hint shows in gray and the clear button is hidden; with any data the hint
     * is emptied and the clear button shown.
     */
    private void updateInputHint() {
        if (state.dataLength == 0) {
            if (inputField != null) {
                inputField.setHint(state.hint);
                inputField.setVisibility(View.VISIBLE);
                inputField.setHintTextColor(Color.GRAY);
            }
            if (closeButton != null && useClearButton) {
                closeButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (inputField != null) {
                inputField.setHint("");
            }
            if (closeButton != null && useClearButton) {
                closeButton.setVisibility(View.VISIBLE);
            }
        }
        // When the field is full, the confirm key's clickability is left as it is.
        if (state.maxLength <= state.dataLength) {
            return;
        }
        updateClearButton();
    }

    /**
     * Every view id is resolved by name at run time through getIdentifier; a name missing from the
     * layout gives a null field here.
     */
    private void bindViews() {
        dummyContainer =
                (LinearLayout) findViewById(resources.getIdentifier(
                        PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName()));
        inputField =
                (EditText) findViewById(resources.getIdentifier(
                        PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName()));
        scrollView =
                (HorizontalScrollView) findViewById(resources.getIdentifier(
                        PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName()));
        int id =
                resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""),
                        context.getPackageName());
        closeButton =
                (ImageButton) findViewById(id);

        // The clear-button setup runs only when its id resolved; without a clear button the scroll
        // view gets 8 dp side margins, for example 16 px at density 2. This needs the scroll
        // view's layout params to be MarginLayoutParams.
        if (id != 0) {
            if (closeButton != null && this.useClearButton) {
                closeButton.setOnClickListener(this);
            }

            if (!this.useClearButton) {
                if (closeButton != null) {
                    this.closeButton.setVisibility(View.GONE);
                }

                android.view.ViewGroup.MarginLayoutParams marginParam =
                        (android.view.ViewGroup.MarginLayoutParams) scrollView
                                .getLayoutParams();
                int leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        8.0F, context.getResources().getDisplayMetrics()));
                marginParam.setMargins(leftMargin, 0, leftMargin, 0);
            }
        }

        keypadContainer =
                (FrameLayout) findViewById(resources.getIdentifier(
                        PatternCell.decode(""), PopupWindows.decode(""),
                        context.getPackageName()));

    }

    /**
     * Adds one PlaceholderTextView per dummy character and then a cursor pair. Text size follows
     * charReduceRate and the key scale: a size of 40 with rate 40 and scale 1.0 gives 24.
     */
    private void addPlaceholders() {
        if (state.dummyData.length() > 0) {
            TextView tv = null;
            for (int j = 0; j < state.dummyData.length(); j++) {
                tv = new PlaceholderTextView(this, context);
                tv.setText("");
                tv.setTextColor(Color.BLACK);

                if (state.charReduceRate > 0) {
                    tv.setTextSize(textSize * (100 - state.charReduceRate) / 100f * keypadView.getKeyScale());
                } else {
                    tv.setTextSize(textSize);
                }

                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.rightMargin = (int) (scaledDensity * 3f);
                tv.setLayoutParams(layoutParams);
                dummyContainer.addView(tv);
            }

            if (state.showCursor) {
                addSeparator(dummyContainer, context);
            }
        }
    }

    /**
     * Wipes both the visible row and the encrypted buffer, then refreshes the hint; state must
     * already exist.
     */
    public void ClearAllData() {
        if (dummyContainer != null && dummyContainer.getChildCount() > 0) {
            dummyContainer.removeAllViews();
        }

        state.cipherData = null;
        state.dataLength = 0;
        state.dummyData = "";

        updateInputHint();
    }

    /**
     * Lets the host close the dialog: true sends the current data through finishWithResult, and
     * false reports a cancel. finished is set first so the cancel path also wipes data.
     */
    public void finishTransKey(boolean isPasswordData) {
        updateInputHint();
        finished = true;
        dismiss();

        if (isPasswordData == true) {
            finishWithResult((String) null);
        } else {
            cancelWithMessage((String) null);
        }
    }

    /**
     * @param rawKey 암호화 키 데이터
     * @return
     * @throws GeneralSecurityException
     */
    public byte[] generateKey(byte[] rawKey) throws GeneralSecurityException {
        // Stretches rawKey with PBKDF2: 1024 iterations, an empty salt and a 16-byte output, using
        // the PRF name from CryptoHelper. Since every input except rawKey is fixed, the same
        // rawKey always yields the same key.
        final int iteration = 1024;
        byte[] salt = new byte[] {};
        int length = 16;
        String seed = CryptoHelper.prfAlgorithm();

        return Pbkdf2.pbkdf2(seed, rawKey, salt, iteration, length);
    }

    /**
     * 입력된 데이터의 길이를 반환함. NO. of Encrypted Data.
     *
     * @return
     */
    public int getInputLength() {

        // Counts encrypted 16-byte blocks, one per accepted key, including spaces.
        return state.dataLength;
    }

    public byte[] getSecureKey() {
        return cipher.getSecureKey();
    }

    public boolean isShowKeypad() {
        return this.isShowing();
    }

    /**
     * 기본 View / 키패드.
     *
     * @return boolean
     */
    public boolean isShown() {
        // Reflects the keypad view, not the dialog; isShowKeypad covers the dialog itself.
        if (keypadView != null) {
            return keypadView.isShown();
        }
        return false;
    }

    /**
     * Treated as a cancel: the cursor goes, finished is set so the data is wiped, and the listener
     * gets cancel() with no error.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (state.showCursor) {
            removeSeparator(dummyContainer);
        }

        finished = true;
        dismiss();
        cancelWithMessage((String) null);
    }

    @Override
    public void onClick(View v) {

        // Without an actionListener every click, including the clear button, is ignored.
        if (actionListener == null)
            return;

        // Clearing cancels the toast and mask timer, empties all data, puts the cursor back and
        // reports input(2).
        if (closeButton != null && v.getId() == closeButton.getId()) {
            // Clear input data
            if (toast != null)
                toast.cancel();
            handler.removeCallbacks(hideRunnable);
            ClearAllData();
            this.resumeCursor();
            updateInputHint();

            if (actionListenerEx != null)
                this.actionListenerEx.input(2);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar must be removed before setContentView, or the window feature request
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // SET CUSTOM KEYPAD GUI
        final int contentViewId;
        // The layout is chosen by the keypadType field that showKeypad set before show(); type 4
        // gets its own layout.
        if (keypadType == 4)
        {
            contentViewId =
                    resources.getIdentifier(
                            PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
        }
        else
        {
            contentViewId =
                    resources.getIdentifier(
                            PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
        }

        setContentView(contentViewId);

        int layoutId = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());

        findViewById(resources.getIdentifier(
                PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName())).setBackgroundResource(layoutId);

        // bindViews has to run before initInputView, which reads inputField and dummyContainer.
        bindViews();

        initInputView();
        // A key left null or empty by parseIntent is replaced here, so encryptData always has a
        // key.
        if (cipher.getSecureKey() == null
                || cipher.getSecureKey().length == 0) {
            cipher.generateSecureKey();
        }

        // 닫기
        cancelNaviButton = findViewById(resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName()));

        // Visibility follows the enabled flag set before creation; the listener is attached either
        // way.
        if (cancelNaviButton != null)
        {
            cancelNaviButton.setEnabled(cancelNaviEnabled);
            if (!cancelNaviEnabled)
                cancelNaviButton.setVisibility(View.INVISIBLE);
            else
                cancelNaviButton.setVisibility(View.VISIBLE);
            cancelNaviButton.setOnClickListener(cancelClickListener);
        }

        // 입력완료
        completeNaviButton = findViewById(resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName()));
        if (completeNaviButton != null)
        {
            completeNaviButton.setEnabled(completeNaviEnabled);

            if (!completeNaviEnabled)
                completeNaviButton.setVisibility(View.INVISIBLE);
            else
                completeNaviButton.setVisibility(View.VISIBLE);

            completeNaviButton.setOnClickListener(completeClickListener);
        }

        // 입력완료, 닫기 둘다 지정안된 경우..
        if (!completeNaviEnabled && !cancelNaviEnabled) {
            RelativeLayout footerView = (RelativeLayout) findViewById(resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName()));

            if (footerView != null) footerView.setVisibility(View.GONE);
        }

        // 입력/닫기버튼 Theme가 지정된 경우
        switch (state.language) {
            // Themes 1 to 14 each swap both navigation button backgrounds for resources resolved
            // by name; 0 and any other value keep the layout's own backgrounds.
            case 1: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 2: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 3: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 4: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 5: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 6: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 7: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 8: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 9: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 10: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 11: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 12: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 13: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            case 14: {
                if (completeNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    completeNaviButton.setBackgroundResource(id);
                }

                if (cancelNaviButton != null) {
                    int id = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
                    cancelNaviButton.setBackgroundResource(id);
                }
            }
            break;

            default:
                break;
        }

        // Layout의 HiddenField를 Listener에 전달
        final int hiddenId =
                resources.getIdentifier(
                        PatternCell.decode(""), PopupWindows.decode(""), context
                                .getPackageName());

        // The host gets the dialog and the hidden-field view once the layout is complete.
        if (dialogListener != null)
            dialogListener.onDialogCreated(this, findViewById(hiddenId));
    }

    /**
     * Only writes a debug log line.
     */
    @Override
    public void onDrawPopup(KeyButton obj) {
        DebugLog.debug(LOG_TAG, PopupWindows.decode(""));

    }

    /**
     * Key codes below zero are commands: -8 delete, -6 switch between paired keypads, -5 confirm,
     * -10 cancel, -1 rebuild or swap keypad family, -2 symbol keypad, -3 back from symbols, and -4
     * space. Zero and above, and any other negative code, go to handleKeyInput.
     */
    @Override
    public void onKey(KeyButton keyButton) {
        DebugLog.debug(simpleName, PatternCell.decode(""));

        int code = keyButton.keyCode;
        // After a delete the code falls through to the key sound and hint refresh.
        if (code == -8) {
            deleteLastChar();

            if (actionListenerEx != null)
                this.actionListenerEx.input(1);

        } else if (code == -6) {
            switchKeypadMode();

        } else if (code == -5) {
            // Confirm 최소 제한 반영
            if (state.minLength > 0 && state.dataLength < state.minLength) {
                // A too-short confirm shows the alert and returns before the sound and hint
                // refresh.
                showLengthError();
                return;
            }
            if (state.showCursor) {
                removeSeparator(dummyContainer);
            }

            // finished is set before dismiss() and the result is sent after it; the sound plays
            // last and the hint is not refreshed on this path.
            finished = true;
            dismiss();

            finishWithResult((String) null);

            playKeySound(keyButton);
            return;

        } else if (code == -10) {
            if (state.showCursor) {
                removeSeparator(dummyContainer);
            }

            // Cancel closes without a key sound; cancelWithMessage wipes the data because finished
            // is true.
            finished = true;
            dismiss();
            cancelWithMessage((String) null);
            return;
        } else if (code == -1) {
            // Without sequentialKey the same keypad type is rebuilt. With it, types 5 and 6 switch
            // to 7 and types 7 and 8 switch to 5.
            if (!state.sequentialKey) {
                createKeypad(keypadView.keypadType);
            } else {
                int currentType = keypadView.keypadType;
                if (currentType == 5 || currentType == 6) {
                    createKeypad(7);
                } else if (currentType == 7 || currentType == 8) {
                    createKeypad(5);
                }
            }
        }
        // keypad manip.
        else if (code == -2) {
            if (!state.disableSymbol) {
                int oType = keypadView.keypadType;
                // The current type is saved before the symbol keypad 9 opens so -3 can return to
                // it; pressing -2 while on 9 does nothing.
                if (oType != 9) {
                    // 저장할 keypad_type.
                    state.savedKeypadType = oType;
                    createKeypad(9);
                }
            } else {
                String title = PopupWindows.decode("");
                if (state.language != 0) {
                    if (state.language == 2)
                        title = PatternCell.decode("");
                } else {
                    title = PopupWindows.decode("");
                }

                String msg = PatternCell.decode("");
                // A custom mTK_disableSymbolMessage replaces the built-in alert text.
                if (state.disableSymbolMessage != null && state.disableSymbolMessage.length() > 0)
                    msg = state.disableSymbolMessage;
                new AlertDialog.Builder(context).setTitle(alertTitle)
                        .setMessage(msg)
                        .setPositiveButton(title, new ErrorDialogClickListener(this))
                        .show();
            }

        } else if (code == -3) {
            // 저장했던 keypad_type
            if (state.savedKeypadType == 0) {
                // If no type was ever saved, -3 returns to keypad 5.
                state.savedKeypadType = 5;
            }
            createKeypad(state.savedKeypadType);

        } else {
            // With mTK_disableSpace the space key is dropped before any sound or listener call.
            if (state.disableSpace && code == -4) {
                return;
            }

            // handleKeyInput returns false only when the field is full or encryption failed; for
            // any other code, including commands this method does not handle, the listener still
            // gets input(0).
            if (handleKeyInput(keyButton)) {
                if (actionListenerEx != null)
                    this.actionListenerEx.input(0);
            }
        }

        playKeySound(keyButton);

        updateInputHint();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (keypadView != null) {
            keypadView.setVisibility(View.VISIBLE);
        }

        ClearAllData();
        createKeypad(keypadType, keypadWidth);

        // When the keypad reports its own width, the container is that width plus twice a margin
        // dimension that is truncated before doubling: 540 + (int) 8.5 * 2 = 556. Otherwise it
        // uses keypadWidth.
        if ((int) keypadView.getKeypadWidth() > 0) {
            int pad =
                    resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""),
                            context.getPackageName());
            float margin = resources.getDimension(pad);

            findViewById(
                    resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""),
                            context.getPackageName()))
                    .setLayoutParams(
                            new FrameLayout.LayoutParams((int) keypadView
                                    .getKeypadWidth()
                                    + (int) margin * 2,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));

        } else {
            findViewById(
                    resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""),
                            context.getPackageName()))
                    .setLayoutParams(
                            new FrameLayout.LayoutParams(keypadWidth,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        final int labelId = resources.getIdentifier(PatternCell.decode(""), PopupWindows.decode(""), context.getPackageName());
        TextView tv = (TextView) findViewById(labelId);
        if (tv != null) {
            tv.setText(state.label);
        }

        resumeCursor();
        updateInputHint();

        // If the new keypad reports itself invalid, the data is wiped again.
        if (!keypadView.isValid()) {
            ClearAllData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // 커서 삭제
    public void pauseCursor() {
        // Takes the cursor pair off the row; resumeCursor adds one without checking, so calls
        // should come in pairs.
        if (state.showCursor) {
            removeSeparator(dummyContainer);
        }

    }

    // 커서 삽입
    public void resumeCursor() {
        if (state.showCursor) {
            addSeparator(dummyContainer, context);
        }
    }

    /**
     * 닫기 버튼 활성화 지정
     *
     * @param enable boolean
     */
    public void setCancelNaviBtnEnable(boolean enable) {
        // Stores the flag for onCreate and, once the button exists, changes only its enabled
        // state, not its visibility.
        cancelNaviEnabled = enable;
        if (cancelNaviButton != null) {
            cancelNaviButton.setEnabled(enable);
        }
    }

    /**
     * 입력완료 버튼 활성화 지정
     *
     * @param enable boolean
     */
    public void setCompleteNaviBtnEnable(boolean enable) {
        completeNaviEnabled = enable;
        if (completeNaviButton != null) {
            completeNaviButton.setEnabled(enable);
        }
    }

    /**
     * 키패드 재배열 지정.
     */
    public void setReArrangeKeapad(boolean arrange) {
        // Persists the choice through KeypadPreferences at once; createKeypad writes it again
        // before each keypad build.
        this.reArrangeKeypad = arrange;
        // shared 변수에 저장함.
        KeypadPreferences.setReArrangeKeypad(context, arrange);
    }

    /**
     * seedKey 지정.
     *
     * @param seedKey
     */
    public void setSecureKey(byte[] seedKey) {
        // Replaces the cipher key; blocks already in state.cipherData keep the key they were
        // encrypted with.
        this.cipher.setSecureKey(seedKey);
    }

    /**
     * TransKeyDialogListener 지정.
     */
    public void setTransKeyDialogListener(TransKeyDialogListener transkeydialoglistener) {
        this.dialogListener = transkeydialoglistener;
    }

    /**
     * ITransKeyActionListener 설정.
     */
    public void setTransKeyListener(ITransKeyActionListener actionlistener) {
        this.actionListener = actionlistener;
    }

    public void setTransKeyListenerCallback(ITransKeyCallbackListener actionListener) {
        this.callbackListener = actionListener;
    }

    /**
     * ITransKeyActionListenerEx 설정.
     */
    public void setTransKeyListenerEx(ITransKeyActionListenerEx transkeyactionlisterex) {
        this.actionListenerEx = transkeyactionlisterex;
    }

    /**
     * 가상키패드를 show 시키기 위한 메소드.
     */
    public void showKeypad(int keypadType, float width, int unitType) {

        // A negative keypad check result cancels through actionListener with the code in the error
        // message, shows a toast with it, and never shows the dialog.
        int ret = new KeypadChecker(context, state.checkLevel).check();
        if (ret < 0) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("mTK_errorMessage",
                    PopupWindows.decode("") + ret);
            actionListener.cancel(resultIntent);
            Toast.makeText(context, PatternCell.decode("") + ret, Toast.LENGTH_LONG).show();
            return;
        }

        if (cipher.getSecureKey() == null
                || cipher.getSecureKey().length == 0) {
            cipher.generateSecureKey();
        }

        WindowManager wm =
                (WindowManager) context
                        .getSystemService(PopupWindows.decode(""));
        Display display = wm.getDefaultDisplay();

        this.keypadType = keypadType;

        // unitType 1 treats width as dp and converts it to pixels, and 0 takes it as pixels. Any
        // other value keeps the current keypadWidth unless it is 0, in which case 90% of the
        // display width in dp is capped at 600 (300 for type 4). Example: 1080 px at density 3 is
        // 360 dp, 90% is 324 dp, giving 972 px.
        if (unitType == 1) {
            keypadWidth = (int) Utils.convertDpToPixel(width, context);
        } else if (unitType == 0) {
            keypadWidth = (int) width;
        } else {
            int max = defaultKeypadWidth;
            if (keypadType == 4) {
                max = smallKeypadWidth;
            }
            if (keypadWidth == 0) {
                float out = Utils.convertPixelsToDp(display.getWidth(), context);
                out *= 0.9f;

                if (out > max)
                    out = max;
                keypadWidth = (int) Utils.convertDpToPixel(out, context);
            }
        }

        // show() runs onCreate the first time and onStart each time, and both depend on keypadType
        // and keypadWidth set above; finished is reset only after that.
        this.show();
        this.finished = false;

    }

    /**
     * to ByteArray.
     *
     * @param hexString
     * @return
     */
    public byte[] toByteArray(String hexString) {
        // Reads two hex digits per byte, high digit first: "0aff" gives 0x0A and 0xFF. An
        // odd-length string throws on the last charAt, and a non-hex digit counts as -1, so "zz"
        // gives -17.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            bytes[i / 2] =
                    (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(
                            hexString.charAt(i + 1), 16));
        }

        return bytes;
    }

    /**
     * The cursor pair is removed before the new text view is added and put back after it, so the
     * cursor stays last.
     */
    private void addDummyChar(KeyButton btn) {
        if (state.showCursor) {
            removeSeparator(dummyContainer);
        }

        // Each dummy character is a KeyTextView sized like the placeholders in addPlaceholders.
        TextView tv = new KeyTextView(this, context);
        tv.setText("");
        tv.setTextColor(Color.BLACK);

        float scale = textSize;
        if (state.charReduceRate > 0) {
            tv.setTextSize(scale * (100 - state.charReduceRate) / 100f * keypadView.getKeyScale());
        } else {
            tv.setTextSize(scale);
        }

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = (int) (scaledDensity * 3f);
        tv.setLayoutParams(layoutParams);
        dummyContainer.addView(tv);
        if (state.showCursor) {
            addSeparator(dummyContainer, context);
        }

        // Unless masking is immediate, the timer restarts from this key; inputType 4 never
        // schedules it.
        if (!state.maskImmediately) {
            // 타이머 태스크가 런될수 있지만 강제적으로 UNREGISTER 할수 있다.
            handler.removeCallbacks(hideRunnable);

            if (state.inputType != 4) {
                handler.postDelayed(hideRunnable, hideDelay * 1000);
            }
        }
    }

    /**
     * 가상키패드를 show 시키기 위한 메소드.
     *
     * @param type the keypad type to show
     * @param width the keypad width
     */
    @SuppressLint("NewApi")
    public void showKeypad(int type, int width) {

        // Same keypad check and key setup as the other overload, but the automatic width cap comes
        // from widthSetting after clamping.
        int ret = new KeypadChecker(context, state.checkLevel).check();
        if (ret < 0) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("mTK_errorMessage",
                    PopupWindows.decode("") + ret);
            actionListener.cancel(resultIntent);
            Toast.makeText(context, PatternCell.decode("") + ret, Toast.LENGTH_LONG).show();
            return;
        }

        if (cipher.getSecureKey() == null
                || cipher.getSecureKey().length == 0) {
            cipher.generateSecureKey();
        }

        WindowManager wm =
                (WindowManager) context
                        .getSystemService(PopupWindows.decode(""));
        Display display = wm.getDefaultDisplay();
        float contentWidth;
        keypadType = type;
        keypadWidth = width;

        int contentMaxWidth = 0;
        // The clamp writes back into widthSetting: for type 5, 300 becomes 500 and 1200 becomes
        // 1000; for type 4, 150 becomes 200.
        if (type == 4) {
            if (widthSetting >= 400)
                widthSetting = 400;
            else if (widthSetting <= 200)
                widthSetting = 200;
            contentMaxWidth = widthSetting;
        } else {
            if (widthSetting >= 1000)
                widthSetting = 1000;
            else if (widthSetting <= 500)
                widthSetting = 500;
            contentMaxWidth = widthSetting;
        }

        DebugLog.debug(simpleName, PatternCell.decode("") + contentMaxWidth);
        // Width 0 means automatic: 90% of the display in dp, capped at contentMaxWidth, then
        // converted to pixels. A 1080 px display at density 3 with the default 600 gives 972 px.
        if (keypadWidth == 0) {
            ((WindowManager) context.getSystemService(PopupWindows.decode("")))
                    .getDefaultDisplay().getRotation();

            contentWidth = Utils.convertPixelsToDp(display.getWidth(), context);
            contentWidth *= 0.9f;
            resources.getDisplayMetrics();
            if (contentWidth > contentMaxWidth) {
                contentWidth = contentMaxWidth;
            }
            contentWidth = Utils.convertDpToPixel(contentWidth, context);

            keypadWidth = (int) contentWidth;
        }

        this.show();
        this.finished = false;

    }

    /**
     * The previous last character is masked first for inputTypes 2 to 4, so only the newest key
     * image stays visible until the timer runs. For inputType 0 that call does nothing and earlier
     * images stay.
     */
    private void addKeyImage(KeyButton btn) {
        addDummyImage();

        // Get Keypad ID
        int data = btn.keyCode;
        // The image name depends on the current keypad type and key code; inputType 3 swaps it for
        // the mask drawable at once.
        String keyId = ITranskeyCommon.getKeyImageName(keypadView.keypadType, data);
        int resId;
        int des;

        resId =
                context.getResources().getIdentifier(keyId,
                        PopupWindows.decode(""),
                        context.getPackageName());
        Drawable dr = context.getResources().getDrawable(resId);

        if (state.inputType == 3) {
            des = context.getResources().getIdentifier(TransKeyDialog.inputPasswordName, PatternCell.decode(""),
                    context.getPackageName());
            dr = context.getResources().getDrawable(des);
        }

        // Hide Cursor Position
        if (state.showCursor) {
            removeSeparator(dummyContainer);
        }

        ImageView iv = new DialogKeyPressImageView(this, context);
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.CUPCAKE) {

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 7;
            iv.setLayoutParams(lp);
        }

        // Same size rule as addDummyImage: shrink by charReduceRate, scale, then cap at 75% of the
        // field height.
        if (state.charReduceRate > 0) {
            int resizeW = (int) (dr.getIntrinsicWidth() * (100 - state.charReduceRate) / 100f *
                    keypadView.getScreenScale());
            int resizeH = (int) (dr.getIntrinsicHeight() * (100 - state.charReduceRate) / 100f *
                    keypadView.getScreenScale());

            float fieldHeight = inputField.getHeight();
            if (resizeH > fieldHeight) {
                float reScale = (float) ((fieldHeight * 0.75) / resizeH);
                resizeW *= reScale;
                resizeH *= reScale;
            }
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(resizeW, resizeH);
            iv.setLayoutParams(layoutParams);
        }

        iv.setImageDrawable(dr);
        dummyContainer.addView(iv);

        // Immediate masking replaces the new image straight away through addDummyImage; otherwise
        // the mask timer restarts, except for inputType 4.
        if (state.maskImmediately) {
            addDummyImage();
        } else {
            // 타이머 태스크가 런될수 있지만 강제적으로 UNREGISTER 할수 있다.
            handler.removeCallbacks(hideRunnable);

            if (state.inputType != 4) {
                handler.postDelayed(hideRunnable, hideDelay * 1000);
            }
        }

        // re-put cursor position
        if (state.showCursor) {
            addSeparator(dummyContainer, context);
        }

    }

    /**
     * 보안키패드 최소 제한 입력 range.
     */
    private void showLengthError() {
        // The button text depends on state.language, and the message starts with the minimum
        // length unless mTK_minLengthMessage gives its own text.
        String title = PopupWindows.decode("");
        if (state.language != 0) {
            if (state.language == 2)
                title = PatternCell.decode("");
        } else {
            title = PopupWindows.decode("");
        }

        String msg = state.minLength + PatternCell.decode("");
        if (state.minLengthMessage != null && state.minLengthMessage.length() > 0)
            msg = state.minLengthMessage;

        new AlertDialog.Builder(context).setTitle(alertTitle)
                .setMessage(msg)
                .setPositiveButton(title, new LengthErrorClickListener(this))
                .show();
    }

    /**
     * 가상 키패드 생성하고 Frame 레이아웃에 바인딩 함.
     *
     * @param type
     */
    private void createKeypad(int type) {
        // Reuses the width from the last showKeypad call, so keypad switches keep the same size.
        createKeypad(type, keypadWidth);
    }

    /**
     * 가상 키패드 생성하고 Frame 레이아웃에 바인딩 함.
     *
     * @param type
     * @param width
     */
    private void createKeypad(int type, int width) {
        // 기종 및 OS 체크
        int ret = new KeypadChecker(context, state.checkLevel).check();
        if (ret < 0) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("mTK_errorMessage",
                    PatternCell.decode("") + ret);
            actionListener.cancel(resultIntent);
            Toast.makeText(context, PopupWindows.decode("") + ret, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // 키패드 위치 재배열 지정함.
        KeypadPreferences.setReArrangeKeypad(context, reArrangeKeypad);
        if (keypadView != null) {
            keypadView.setVisibility(View.INVISIBLE);
        }

        // Type 4 uses the shorter constructor without side margin, symbol or shift arguments. Its
        // keySequence is recorded, but it is not made visible here and currentKeypadType is not
        // updated.
        if (type == 4) {
            keypadView = new KeypadViewDialog(
                    context, 4, 2,
                    state.dataLength, state.sequentialKey, width, state.playSound, state.buttonEventListenerType,
                    state.topMargin, state.highestTopMargin, state.useTalkBack, state.supportSpeakPassword, state.language);

            keypadView.setActionListener(TransKeyDialog.this);

            state.keySequences[0] = keypadView.keySequence;
        } else {
            // Types 5 to 9 share one argument list; only 5 records its keySequence. A type outside
            // 4 to 9 keeps the old keypad object, which is made visible again below.
            if (type == 5) {
                keypadView = new KeypadViewDialog(context,
                        5, 5, state.dataLength, state.sequentialKey,
                        keypadMargin, state.topMargin, state.highestTopMargin, state.disableSymbol, width, state.playSound,
                        state.buttonEventListenerType, state.useTalkBack, state.supportSpeakPassword, shiftOn, state.language, state.keypadOption);
                keypadView.setActionListener(TransKeyDialog.this);
                state.keySequences[0] = keypadView.keySequence;

            } else if (type == 6) {
                keypadView = new KeypadViewDialog(context,
                        6, 5, state.dataLength, state.sequentialKey,
                        keypadMargin, state.topMargin, state.highestTopMargin, state.disableSymbol, width, state.playSound,
                        state.buttonEventListenerType, state.useTalkBack, state.supportSpeakPassword, shiftOn, state.language, state.keypadOption);
                keypadView.setActionListener(TransKeyDialog.this);

            } else if (type == 7) {
                keypadView = new KeypadViewDialog(context,
                        7, 5, state.dataLength, state.sequentialKey,
                        keypadMargin, state.topMargin, state.highestTopMargin, state.disableSymbol, width, state.playSound,
                        state.buttonEventListenerType, state.useTalkBack, state.supportSpeakPassword, shiftOn, state.language, state.keypadOption);
                keypadView.setActionListener(TransKeyDialog.this);

            } else if (type == 8) {
                keypadView = new KeypadViewDialog(context,
                        8, 5, state.dataLength, state.sequentialKey,
                        keypadMargin, state.topMargin, state.highestTopMargin, state.disableSymbol, width, state.playSound,
                        state.buttonEventListenerType, state.useTalkBack, state.supportSpeakPassword, shiftOn, state.language, state.keypadOption);
                keypadView.setActionListener(TransKeyDialog.this);

            } else if (type == 9) {
                keypadView = new KeypadViewDialog(context,
                        9, 5, state.dataLength, state.sequentialKey,
                        keypadMargin, state.topMargin, state.highestTopMargin, state.disableSymbol, width, state.playSound,
                        state.buttonEventListenerType, state.useTalkBack, state.supportSpeakPassword, shiftOn, state.language, state.keypadOption);
                keypadView.setActionListener(TransKeyDialog.this);
            }

            keypadView.setVisibility(View.VISIBLE);
            state.currentKeypadType = keypadView.keypadType;
        }

        // The container holds only the newest keypad; the old one is removed with all other
        // children.
        if (keypadContainer != null) {
            keypadContainer.removeAllViews();
            keypadContainer.addView(keypadView);
        }

    }

    /**
     * @param resultMessage
     */
    private void finishWithResult(String resultMessage) {
        // The last visible character is masked before the result is built. The timer is cancelled
        // so it cannot fire after the dialog has closed.
        if (state.showCursor) {
            removeSeparator(dummyContainer);
        }
        addDummyImage();
        // 형변환한 타이머 태스크는 동작하지 않음. (GC의 대상이 됨.)
        handler.removeCallbacks(hideRunnable);

        if (closeButton != null && this.useClearButton) {
            closeButton.setVisibility(View.INVISIBLE);
        }

        // With no actionListener no result Intent is built; otherwise error extras are added only
        // for a non-empty message before the cipher fields.
        if (actionListener != null) {
            Intent resultIntent = new Intent();

            // has errorMessage
            if (resultMessage != null && resultMessage.length() > 0) {
                resultIntent.putExtra("mTK_error", 0);
                resultIntent.putExtra("mTK_errorMessage", resultMessage);
            }

            putCipherExtras(resultIntent);

            this.actionListener.done(resultIntent);
        }
    }

    // keypad attributes common
    private boolean handleKeyInput(KeyButton keyButton) {
        // Only codes of zero and above and space (-4) produce a block; other negative codes skip
        // to the shift check and still return true.
        int data = keyButton.keyCode;

        // do not allow special key
        if (data >= 0 || data == -4) {
            // Maxlength 체크 확인함.
            if (state.maxLength <= state.dataLength) {
                // 개발자 Custom Toast Message 지원
                if (state.maxLengthMessage == null)
                    return false;
                if (state.maxLengthMessage.length() == 0)
                    return false;

                // One Toast object is reused and given the new text, so repeated refusals do not
                // stack toasts.
                if (toast != null)
                    toast.setText(state.maxLengthMessage);
                else
                    toast =
                            Toast.makeText(context, state.maxLengthMessage, Toast.LENGTH_LONG);
                int yOffset;
                // Moves the toast up by a tenth of the keypad screen height: a 1920-pixel screen
                // gives an offset of -192.
                yOffset = 0 - (keypadView.screen.height) / 10;
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, yOffset);
                toast.show();

                return false;

            } else {
                byte[] secureData = new byte[16];

                // Block layout: byte 0 is keypadType + 1 and byte 1 is keyCode + 1. Example:
                // keypad 5, code 12 gives 6, 13 and then 14 random or zero bytes.
                secureData[0] = (byte) (keypadView.keypadType + 1);

                secureData[1] = (byte) (data + 1);
                if (sameKeyEncrypt) {
                    SecureRandomSource secureRandomSource = SecureRandomSource.getInstance();
                    byte[] rndTemp = new byte[14];
                    secureRandomSource.fillRandomBytes(rndTemp);
                    System.arraycopy(rndTemp, 0, secureData, 2, 14);
                }

                // 스페이스는 고정된 코드로 처리
                if (keyButton.keyCode == -4) {
                    secureData[0] = 6;
                    secureData[1] = 37;
                }

                try {
                    // Each encrypted block is appended to the buffer, which is sized as 16 bytes
                    // per block. Example: with two blocks stored, a 48-byte array takes the old 32
                    // bytes and then the new 16.
                    byte[] retBlock = cipher.encryptData(secureData, secureData.length);
                    if (state.dataLength > 0) {
                        byte[] retBlockWithPlus =
                                new byte[(state.dataLength + 1) * secureData.length];
                        System.arraycopy(state.cipherData, 0, retBlockWithPlus, 0, state.cipherData.length);
                        System.arraycopy(retBlock, 0, retBlockWithPlus, state.cipherData.length, retBlock.length);
                        state.cipherData = retBlockWithPlus;
                    } else {
                        state.cipherData = retBlock;
                    }
                    state.dataLength++;
                } catch (Exception e) {
                    // An encryption failure is sent as a result with the exception message, and
                    // the key is refused.
                    finishWithResult(e.getMessage());
                    DebugLog.debug(PatternCell.decode(""), e.getStackTrace()
                            .toString());

                    return false;
                }

                noteKeyPressed(keyButton);

                // A random printable character keeps dummyData one character per block, which
                // deleteLastChar and putCipherExtras rely on.
                char dummyChar = randomChar(keyButton.keyCode);
                state.dummyData += dummyChar;

                // inputType 1 shows dummy text views; 0, 2, 3 and 4 show key images.
                if (state.inputType != 0
                        && state.inputType != 2
                        && state.inputType != 3
                        && state.inputType != 4)
                    addDummyChar(keyButton);
                else
                    addKeyImage(keyButton);
            }
        }

        // Shift 옵션 사용 시 한 글자 입력 후 소문자 키패드로 복귀
        if (state.useShiftOption && !shiftOn) {
            if (keypadView.keypadType == 6) {
                createKeypad(5);
            } else if (keypadView.keypadType == 8) {
                createKeypad(7);
            }
        }

        return true;
    }

    /**
     * Rebuilds the row from the encrypted buffer by decrypting blocks. For inputTypes 2 and 3 only
     * the last block is decrypted and the rest show the mask; other types decrypt every block.
     */
    private void refreshDummyImages() {
        byte[] encBlock = new byte[16];
        Drawable dr = null;
        int resId = 0;

        // 총 데이터수만큼
        if (state.dataLength > 0) {
            for (int j = 0; j < state.dataLength; j++) {
                if ((state.inputType != 2 && state.inputType != 3)
                        || j == state.dataLength - 1) {
                    System.arraycopy(state.cipherData, j * 16, encBlock, 0,
                            16);

                    // Decrypt Raw Data..
                    byte[] keyId = cipher.decryptData(encBlock, 16);

                    // Undoes the plus-one encoding from handleKeyInput: block bytes 6, 13 give
                    // keypad 5 and key index 12. That index selects the key code in the table for
                    // that keypad type; an unknown type gives key code 0.
                    int first = keyId[0] - 1;
                    int succ = keyId[1] - 1;

                    int keyCode;
                    switch (first) {
                        case 4:
                            keyCode = TransKeyActivity.type4KeyCodes[succ];
                            break;
                        case 5:
                            keyCode = TransKeyActivity.type5KeyCodes[succ];
                            break;
                        case 6:
                            keyCode = TransKeyActivity.type6KeyCodes[succ];
                            break;
                        case 7:
                            keyCode = TransKeyActivity.type7KeyCodes[succ];
                            break;
                        case 8:
                            keyCode = TransKeyActivity.type8KeyCodes[succ];
                            break;
                        case 9:
                            keyCode = TransKeyActivity.type9KeyCodes[succ];
                            break;
                        default:
                            keyCode = 0;
                            break;
                    }

                    // The key code is turned into a character, which picks the image name.
                    // Lowercase uses prefix slot 0 plus the alphabet offset ('c' gives 2),
                    // uppercase uses slot 1 the same way, and digits and key indexes 10 to 20 use
                    // slot 2 plus the index. Other indexes use slot 3 and drop by 11 from 21 up,
                    // so index 25 gives 14.
                    int keyValue = (char) TransKeyCipher.DEC_WORD(keyCode);

                    String id;
                    if (Character.isLowerCase((char) keyValue)) {
                        keyValue -= 97;
                        id = keyPrefixes[0] + keyValue;
                    } else if (Character.isUpperCase((char) keyValue)) {
                        keyValue -= 65;
                        id = keyPrefixes[1] + keyValue;
                    } else if (Character.isDigit((char) keyValue)) {
                        id = keyPrefixes[2] + succ;
                    } else if (Character.isSpace((char) keyValue)) {
                        id = PopupWindows.decode("");
                    } else if (succ >= 10 && succ < 21) {
                        id = keyPrefixes[2] + succ;
                    } else {
                        if (succ >= 21)
                            succ -= 11;
                        id = keyPrefixes[3] + succ;
                    }

                    resId =
                            context.getResources().getIdentifier(id,
                                    PatternCell.decode(""),
                                    context.getPackageName());
                    dr = context.getResources().getDrawable(resId);

                } else {
                    resId =
                            context.getResources().getIdentifier(
                                    TransKeyDialog.inputPasswordName,
                                    PatternCell.decode(""), context.getPackageName());
                    dr = context.getResources().getDrawable(resId);
                }

                ImageView iv = new PasswordDigitView(this, context);

                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.CUPCAKE) {

                    LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = 7;
                    iv.setLayoutParams(lp);
                }

                // Images rebuilt here shrink by charReduceRate and scale without the field-height
                // cap used in addKeyImage.
                if (state.charReduceRate > 0) {
                    int resizeW = (int) (dr.getIntrinsicWidth() * (100 - state.charReduceRate) / 100f *
                            keypadView.getScreenScale());
                    int resizeH = (int) (dr.getIntrinsicHeight() * (100 - state.charReduceRate) / 100f *
                            keypadView.getScreenScale());

                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(resizeW, resizeH);
                    iv.setLayoutParams(layoutParams);
                }

                iv.setImageDrawable(dr);
                dummyContainer.addView(iv);
            }
        }

    }

    /**
     * Returns a character from 33 to 125, since nextInt(93) yields 0 to 92. If the named
     * SecureRandom algorithm is missing it returns character 0.
     */
    private char randomChar(int keyCode) {
        SecureRandom ran = null;
        char temp = 0x00;
        try {
            ran = SecureRandom.getInstance(PatternCell.decode(""));
            int j = ran.nextInt(93) + 33;
            temp = (char) j;
        } catch (NoSuchAlgorithmException e) {
            DebugLog.debug(PopupWindows.decode(""), e.getStackTrace().toString());
        }
        return temp;
    }

    /**
     * @param layout
     * @return 커서를 제거했는지 여부
     */
    private boolean removeSeparator(LinearLayout layout) {
        // Removes the first CursorView and the child right after it, which is the invisible spacer
        // addSeparator adds. The next child is read before removal, so it is the spacer even
        // though indexes shift. Returns false when no cursor is present.
        boolean res = false;

        int count = layout.getChildCount();
        for (int j = 0; j < count; j++) {
            View curView = layout.getChildAt(j);
            View tempView = layout.getChildAt(j + 1);
            if (curView instanceof CursorView) {
                res = true;
                layout.removeView(curView);

                if (tempView != null) {
                    layout.removeView(tempView);
                }
                break;
            }
        }

        return res;
    }

    /**
     * Adds a 2-pixel, full-height cursor followed by an invisible mask-sized image that keeps the
     * row at character height. removeSeparator depends on this order.
     */
    private void addSeparator(LinearLayout layout, Context context) {
        ImageView separatorLine = new CursorView(context);
        separatorLine.setLayoutParams(new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(separatorLine);

        int resId = 0;
        resId =
                this.context
                        .getResources()
                        .getIdentifier(
                                TransKeyDialog.inputPasswordName,
                                PatternCell.decode(""),
                                this.context.getPackageName());
        Drawable dr = this.context.getResources().getDrawable(resId);
        ImageView iv = new ImageView(context);
        iv.setImageDrawable(dr);

        // The spacer uses the same size rule as the mask image, so the row height does not jump
        // when the first character is masked.
        if (state.charReduceRate > 0) {
            int resizeW = (int) (dr.getIntrinsicWidth() * (100 - state.charReduceRate) / 100f *
                    keypadView.getScreenScale());
            int resizeH = (int) (dr.getIntrinsicHeight() * (100 - state.charReduceRate) / 100f *
                    keypadView.getScreenScale());
            float fieldHeight = inputField.getHeight();
            if (resizeH > fieldHeight) {
                float reScale = (float) ((fieldHeight * 0.75) / resizeH);
                resizeW *= reScale;
                resizeH *= reScale;
            }

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(resizeW, resizeH);
            iv.setLayoutParams(layoutParams);
        }

        // 높이 확보용, 보이지 않음.
        iv.setVisibility(View.INVISIBLE);
        layout.addView(iv);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(
            AccessibilityEvent event) {
        // Returns true without calling the superclass, so no text from the dialog's views is added
        // to accessibility events.
        return true;
    }

    private void noteKeyPressed(KeyButton button) {
        boolean playSound = state.playSound;
    }

    private String randomPadding() {
        // Padding text for paddingMode 1 comes from the shared ITranskeyCommon helper.
        return ITranskeyCommon.getCommonText(context);

    }

    private void loadSound(Context context) {
        // A previous pool is released before a new one is made, so repeated init calls keep only
        // one SoundPool.
        if (soundPool != null) {
            soundPool.release();
        }
        // Up to five streams on the music stream; the sound loads with priority 1, and soundId
        // stays unchanged if the resource name does not resolve.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        int resId = 0;
        resId =
                this.context.getResources().getIdentifier(PopupWindows.decode(""), PatternCell.decode(""),
                        context.getPackageName());
        if (resId != 0)
            soundId = soundPool.load(context, resId, 1);
    }

    private void playKeySound(KeyButton button) {

        AudioManager volumeManager =
                (AudioManager) this.context.getSystemService(PatternCell.decode(""));

        // Sound plays only in normal ringer mode, with sound enabled and a loaded id: full volume
        // on both channels, no loop, normal rate.
        if (volumeManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            if (state.playSound) {
                if (soundId != 0)
                    soundPool.play(soundId, 1, 1, 0, 0, 1);
            }
        }
    }

    /**
     * Fills the result Intent from the encrypted buffer. With data present it adds the hex blocks,
     * a keyed hash joined in front of them, an optional RSA form, a form padded to maxLength, the
     * dummy string, the key and the block count. With no data it adds empty values.
     */
    private void putCipherExtras(Intent intent) {
        String cipherData;
        String cipherHash;
        int ret;

        if (state.dummyData.length() > 0) {
            cipherData = TransKeyCipher.asHexString(state.cipherData);
            intent.putExtra("mTK_cipherData", cipherData);

            byte[] rKey = cipher.getSecureKey();
            // The keyed hash covers the lowercase hex text using the secure key, and cipherDataEx
            // is the hash hex followed by the data hex.
            cipherHash = TransKeyCipher.asHexString(CryptoHelper.keyedHash(cipherData.toLowerCase(), rKey, 16));
            String cipherDataEx = cipherHash + cipherData;
            intent.putExtra("mTK_cipherDataEx", cipherDataEx);

            // The RSA form wraps cipherDataEx together with the key, and is added only when a
            // public key was given.
            if (rsaPublicKey != null && !rsaPublicKey.equals(""))
            {
                String encryptData = RsaPacketEncryptor.encryptPayload(rsaPublicKey, cipherDataEx, rKey);
                intent.putExtra("mTK_rsa_data_format", encryptData);
            }

            // 최대 길이까지 난수 블록으로 채움
            ret = state.dataLength;
            // Padding blocks are encrypted like key blocks but start with bytes 0, 0, a header no
            // real key produces since real blocks start at keypadType + 1. Example: maxLength 16
            // with 4 keys appends 12 padding blocks.
            if (ret > 0 && ret < state.maxLength) {
                int paddingCnt = state.maxLength - ret;
                for (int j = 0; j < paddingCnt; j++) {
                    byte[] secureData = new byte[16];
                    secureData[0] = 0;
                    secureData[1] = 0;
                    SecureRandomSource secureRandomSource = SecureRandomSource
                            .getInstance();
                    byte[] rndTemp = new byte[14];
                    secureRandomSource.fillRandomBytes(rndTemp);
                    System.arraycopy(rndTemp, 0, secureData, 2, 14);

                    String paddingBlock = Utils.byteArrayToHex(cipher.encryptData(secureData, secureData.length));
                    cipherData = cipherData + paddingBlock;
                }
            }

            // The hash is recomputed over the padded text, so mTK_cipherDataExPadding carries its
            // own hash, while mTK_cipherData keeps the unpadded blocks.
            cipherHash = TransKeyCipher.asHexString(CryptoHelper.keyedHash(cipherData.toLowerCase(), rKey, 16));
            intent.putExtra("mTK_cipherDataExPadding", cipherHash + cipherData);

            intent.putExtra("mTK_dummyData", state.dummyData);
            intent.putExtra("mTK_secureKey", cipher.getSecureKey());
            intent.putExtra("mTK_dataLength", state.dataLength);
            // mTK_secureData joins a fixed prefix, the key hex and the unpadded block hex.
            intent.putExtra("mTK_secureData", PopupWindows.decode("")
                    + TransKeyCipher.asHexString(cipher
                    .getSecureKey())
                    + TransKeyCipher.asHexString(state.cipherData));

            // With paddingMode 1 the padding text and its hash-prefixed form are added, both
            // hashed with the same key.
            if (state.paddingMode == 1) {
                String padding = randomPadding();
                String paddingHash = TransKeyCipher.asHexString(CryptoHelper.keyedHash(padding.toLowerCase(), rKey, 16));
                String paddingEx = paddingHash + padding;

                intent.putExtra("", padding);
                intent.putExtra("", paddingEx);
                return;
            }

        } else {
            // An empty field still returns the key and zero length. The padded, RSA and
            // padding-free hash fields are left out, but padding mode 1 adds its padding fields.
            intent.putExtra("mTK_cipherData", "");
            intent.putExtra("mTK_secureKey", cipher.getSecureKey());
            intent.putExtra("mTK_dummyData", "");
            intent.putExtra("mTK_dataLength", 0);
            intent.putExtra("mTK_secureData", "");
            intent.putExtra("mTK_cipherDataEx", "");

            if (state.paddingMode == 1) {
                byte[] rKey = cipher.getSecureKey();
                String padding = randomPadding();
                String paddingHash = TransKeyCipher.asHexString(CryptoHelper.keyedHash(padding.toLowerCase(), rKey, 16));
                String paddingEx = paddingHash + padding;

                intent.putExtra("", padding);
                intent.putExtra("", paddingEx);
            }

        }

    }
}
