/*
 * Drives an on-screen secure keypad placed inside a caller-supplied FrameLayout and records each
 * keypress as a 16-byte encrypted block instead of plain text. init reads the options from an
 * Intent into a DialogState settings object and sets up the TransKeyCipher key. showKeypad then
 * builds or rearranges a KeypadView, which reports presses back through onKey and onDrawPopup.
 * onKey sends control keys to page switches, deletion, completion or cancel, and sends other keys
 * to handleKey, which appends a block to cipherData and one random character to dummyData. On
 * finish or cancel, putCipherExtras packs hex ciphertext, keyed-hash variants, padded variants and
 * the key into an Intent for the ITransKeyActionListener; keypadSettings and cipher are only
 * created by init, so init must run before any other call.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarira.transkey.crypto2.Pbkdf2;
import com.quarira.transkey.util.KeypadChecker;
import com.quarira.transkey.util.DebugLog;
import com.quarira.transkey.util.SecureRandomSource;
import com.quarira.transkey.pattern.zhanghai.PatternCodec;
import com.quarira.transkey.strings.StringTable;
import com.quarira.transkey.support.CryptoHelper;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Registers itself as the KeypadView's action listener, so each view it creates calls back into
 * onKey and onDrawPopup on this instance.
 */
@Deprecated
public class TransKeyWebCtrl implements IKeypadActionListener {
    private static final String TAG = "TransKeyCtrl";
    /**
     * Log tag from the runtime class's simple name, used by the key-handling methods; the static
     * TAG is used by the show, finish and init paths.
     */
    private final String tag;
    /**
     * Must be an Activity: the constructor and init cast it to reach the window.
     */
    private Context context;
    public static String cursorImageName = "transkey_cursor";
    public static String inputPasswordImageName = "transkey_input_password";
    /**
     * Host for the current KeypadView; showKeypadType empties it and adds the view, and finish or
     * cancel set it to GONE unless keepKeypadVisible is set.
     */
    private FrameLayout keypadContainer;
    /**
     * Overlay for key-press popups; placeKeyButtons finds its children by Integer tag, 0 for the
     * popup background and 1 for the enlarged key image.
     */
    public RelativeLayout buttonLayer;
    private LinearLayout.LayoutParams keypadLayoutParams;
    public Window window;
    private Handler handler;
    /**
     * Receives the result Intent on done and on cancel.
     */
    public ITransKeyActionListener actionListener;

    /**
     * Told input(0) after a character is stored, input(1) after a deletion and input(2) when the
     * complete key clears the input in clearOnKey mode.
     */
    public ITransKeyActionListenerEx actionListenerEx;

    /**
     * Notified instead of the built-in alert or toast when useCustomMinAlert or useCustomMaxAlert
     * is set.
     */
    public ITransKeyCallbackListener callbackListener;

    /**
     * Null until the first successful showKeypadType; while it is null, finishWithResult and
     * cancelWithResult return without notifying anyone.
     */
    private KeypadView keypadView;

    /**
     * Created in applyIntentOptions with the algorithm from the Intent, falling back to "SEED".
     */
    private TransKeyCipher cipher;

    /**
     * Counts characters reported to actionListenerEx: up on each stored key, down only in
     * BackSpace; showKeypad(int, int) overwrites it.
     */
    private int currentIndex;

    /**
     * Top of the window's visible display frame, captured once and subtracted from popup positions
     * so they are relative to that frame.
     */
    public int topOffset;

    public boolean windowCaptured;

    public String naviImagePrefix;

    public String currentKeyName;

    public int hideTimerDelay;

    /**
     * When true, showKeypadType rearranges the existing view's keys instead of building a new
     * view; showKeypadType resets it to false.
     */
    public boolean rebuildKeypad;

    public int keypadIndex;

    public boolean enabled;

    /**
     * Five flags that applyIntentOptions and showKeypad_changeOrientation set to true through
     * setAllKeyDisabled.
     */
    private boolean[] keyDisabled;
    /**
     * Per-session settings and input state (cipherData, dataLength, dummyData); each
     * applyIntentOptions call replaces it, which drops any earlier input.
     */
    private DialogState keypadSettings;

    /**
     * Reused for the max-length message, so repeated presses past the limit update one toast
     * instead of stacking new ones.
     */
    public Toast toast;

    /**
     * Shift state for keypad pages 6 and 8; while false, handleKey drops back to the lower page
     * after one character.
     */
    public boolean shiftActive;

    /**
     * loadCipherDrawables uses index 0 for lowercase letters, 1 for uppercase, 2 for digits and
     * key indices 10 to 20, and 3 for other symbols.
     */
    public static String[] keyNamePrefixes = { PatternCodec.xorDecode(""), StringTable.lookup(""),
            PatternCodec.xorDecode(""), StringTable.lookup(""), PatternCodec.xorDecode("") };

    /**
     * Copied from the KeypadView after each build; popup and key image sizes are multiplied by it.
     */
    public float scaleRate;
    public boolean secureWindow;
    public boolean animateKeypad;

    /**
     * Written to KeypadPreferences on every showKeypadType, so the stored preference follows this
     * field.
     */
    public boolean reArrangeKeypad;
    /**
     * When true, the slide animations are skipped and finish or cancel leave the container
     * visible.
     */
    public boolean keepKeypadVisible;
    public boolean miscFlag;
    public String dialogTitle;
    /**
     * Static, so it applies to every instance: the complete key then clears the input, and the
     * keypad finishes on its own once maxLength characters are entered.
     */
    public static boolean clearOnKey = false;

    public Resources resources;

    public boolean keyFlag;

    /**
     * Popup backgrounds loaded by loadKeyImages; placeKeyButtons picks one by keypad type and key
     * column and compares against them by reference.
     */
    private Drawable numberKeyDrawable, letterKeyDrawable, specialKeyDrawable, enterKeyDrawable;
    public boolean useCustomMaxAlert;
    public boolean useCustomMinAlert;
    private boolean toggleFlag;

    private KeypadView[] keypadViews;

    /**
     * Created by loadSound only when button sounds are enabled; clickSoundId 0 means no sound was
     * loaded, and playClickSound then stays silent.
     */
    private SoundPool soundPool;
    private int clickSoundId;
    /**
     * Last keypad type shown; showKeypad_changeOrientation shows it again.
     */
    public int keypadMode;
    private boolean soundEnabled;
    private float marginScale;
    /**
     * Added to the popup's top margin; a non-zero value also stops popups on keypad type 4.
     */
    private int heightOnKeypress;
    private int unusedOffset;
    /**
     * scaledDensity, used to turn the margin extras into pixels.
     */
    private float density;
    private final String emptyValue;

    /**
     * Only sets defaults and caches resources, window and density; keypadSettings and cipher stay
     * null until init, and a context that is not an Activity makes the cast throw
     * ClassCastException.
     */
    @Deprecated
    public TransKeyWebCtrl(Context context) {
        emptyValue = "";
        toggleFlag = false;
        keypadViews = new KeypadView[5];
        currentIndex = 0;
        handler = new Handler();
        topOffset = 0;
        windowCaptured = false;
        naviImagePrefix = "";
        currentKeyName = "";
        hideTimerDelay = 2;
        rebuildKeypad = false;
        keypadIndex = 0;
        enabled = true;
        keyDisabled = new boolean[5];
        window = null;
        toast = null;
        buttonLayer = null;
        shiftActive = false;
        scaleRate = 0.0f;
        secureWindow = false;
        animateKeypad = false;
        reArrangeKeypad = true;
        keepKeypadVisible = false;
        miscFlag = false;
        dialogTitle = "";
        keyFlag = false;
        useCustomMaxAlert = false;
        useCustomMinAlert = false;
        marginScale = 0.0f;
        heightOnKeypress = 0;
        unusedOffset = 0;
        tag = getClass().getSimpleName();
        soundEnabled = true;
        this.context = context;
        resources = this.context.getResources();
        window = ((Activity)this.context).getWindow();
        density = this.context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * When animation is on and the keypad is not pinned visible, slides the group from its place
     * down by its own full height over 300 ms; it never changes visibility itself.
     */
    @SuppressLint("NewApi")
    private void slideDown(final ViewGroup group) {
        if (keypadSettings.useKeypadAnimation && !keepKeypadVisible) {
            final AnimationSet set = new AnimationSet(true);
            final Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(300L);
            set.addAnimation(animation);
            group.startAnimation(set);
        }
    }

    /**
     * Types 5/6 and 7/8 are lower/upper page pairs. 5 goes to 6 and 7 goes to 8. On 6 with the
     * shift option, the first press sets shift active (and shiftLocked) and redraws 6, and the
     * next press clears it and returns to 5. Without the option, 6 returns straight to 5, and 8
     * behaves the same with 7 but leaves shiftLocked alone. Other types do nothing.
     */
    private void toggleKeypadPage() {
        final int keyPadType = keypadView.keyPadType;
        switch (keyPadType) {
            case 5:
                showKeypadType(6);
                return;
            case 6:
                if (keypadSettings.useShiftOption) {
                    if (!shiftActive) {
                        shiftActive = true;
                        keypadSettings.shiftLocked = true;
                        showKeypadType(6);
                        return;
                    }
                    shiftActive = false;
                    keypadSettings.shiftLocked = false;
                    showKeypadType(5);
                }
                else {
                    showKeypadType(5);
                }
                return;
            case 7:
                showKeypadType(8);
                return;
            case 8:
                if (keypadSettings.useShiftOption) {
                    if (!shiftActive) {
                        shiftActive = true;
                        showKeypadType(8);
                        return;
                    }
                    shiftActive = false;
                    showKeypadType(7);
                }
                else {
                    showKeypadType(7);
                }
                return;
            default:
        }
    }

    /**
     * Sets children to GONE rather than removing them, so placeKeyButtons can find them again by
     * tag and reuse them.
     */
    private void hideKeyButtons() {
        final int childCount = buttonLayer.getChildCount();
        DebugLog.debug(tag, StringTable.lookup("") + childCount);
        for (int i = 0; i < childCount; ++i) {
            DebugLog.debug(tag, PatternCodec.xorDecode(""));
            final View childAt = buttonLayer.getChildAt(i);
            childAt.setVisibility(View.GONE);
        }
    }

    /**
     * Runs once per instance, so topOffset keeps the frame top from the first key press even if
     * the window layout changes later.
     */
    private void captureWindowTop() {
        if (windowCaptured) {
            return;
        }
        windowCaptured = true;
        final Rect rectangle = new Rect();
        final View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(rectangle);
        topOffset = rectangle.top;
    }

    /**
     * Reads all TransKey settings from the launching Intent and configures the settings model.
     */
    private void applyIntentOptions(final Intent intent) {
        // A fresh settings object here discards all earlier input and options before the Intent is
        // read.
        keypadSettings = new DialogState();
        if (buttonLayer != null) {
            buttonLayer.setBackground(null);
        }
        // A cryptType of 0 always generates a new key, whatever key material the Intent carries.
        final int initFlag = intent.getIntExtra("mTK_cryptType", 0);
        String algorithm = intent.getStringExtra("mTK_cryptAlgorithm");
        if (algorithm == null) {
            algorithm = "SEED";
        }
        // Any key set below belongs to this new cipher, so the secure key is replaced on every
        // init.
        cipher = new TransKeyCipher(algorithm);
        final byte[] password = intent.getByteArrayExtra("");
        final byte[] salt = intent.getByteArrayExtra("");
        final int iterations = intent.getIntExtra("mTK_Pbkdf_initalVector", 0);
        if (initFlag == 0) {
            cipher.generateSecureKey();
        }
        else {
            if (password == null) {
                final byte[] externalSeed = intent.getByteArrayExtra("mTK_secureKey");
                if (externalSeed != null) {
                    cipher.setSecureKey(externalSeed);
                }
                else {
                    cipher.generateSecureKey();
                }
            }
            else {
                byte[] derivedKey = null;
                try {
                    // A missing or empty salt uses the one-argument generateKey (empty salt, 1024
                    // iterations); otherwise the Intent's salt and iteration count are used.
                    if (salt == null || salt.length == 0) {
                        derivedKey = generateKey(password);
                    }
                    else {
                        derivedKey = this.generateKey(password, salt, iterations);
                    }
                }
                catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    DebugLog.debug(StringTable.lookup(""), e.getStackTrace().toString());
                }
                catch (Exception e) {
                    DebugLog.debug(PatternCodec.xorDecode(""), e.getStackTrace().toString());
                }
                if (derivedKey != null) {
                    cipher.setSecureKey(derivedKey);
                }
                else {
                    // This fallback value may be null; showKeypad later generates a key whenever
                    // getSecureKey returns null or an empty array.
                    final byte[] seed = intent.getByteArrayExtra("mTK_secureKey");
                    cipher.setSecureKey(seed);
                }
            }
        }
        // Keypad type 5 is the default when the Intent gives none; the length defaults are 16
        // maximum and 0 minimum.
        keypadSettings.keypadType = intent.getIntExtra("mTK_keypadType", 5);
        keypadSettings.inputType = intent.getIntExtra("mTK_inputType", 0);
        keypadSettings.maxLength = intent.getIntExtra("mTK_maxLength", 16);
        keypadSettings.minLength = intent.getIntExtra("mTK_minLength", 0);
        keypadSettings.label = intent.getStringExtra("mTK_label");
        keypadSettings.disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
        keypadSettings.disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");
        keypadSettings.disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
        keypadSettings.sequentialKey = intent.getBooleanExtra("mTK_sequencialkey", false);
        keypadSettings.showCursor = intent.getBooleanExtra("mTK_showCursor", false);
        keypadSettings.useAutoFocusing = intent.getBooleanExtra("mTK_use_auto_focusing", false);
        keypadSettings.useCustomCursor = intent.getBooleanExtra("mTK_use_custom_cursor", false);
        keypadSettings.qwertyButtonMargin = intent.getFloatExtra("mTK_qwerty_button_margin", 1.0f);
        keypadSettings.numberButtonMargin = intent.getFloatExtra("mTK_number_button_margin", 1.0f);
        keypadSettings.randomNumpad = intent.getBooleanExtra("mTK_random_numpad", false);
        hideTimerDelay = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);
        useCustomMaxAlert = intent.getBooleanExtra("mTK_use_custom_max_alert", false);
        useCustomMinAlert = intent.getBooleanExtra("mTK_use_custom_min_alert", false);
        setAllKeyDisabled(true);
        // A maxLength of zero or less becomes 16, and a negative minLength becomes 0; minLength is
        // not checked against maxLength.
        if (keypadSettings.maxLength <= 0) {
            keypadSettings.maxLength = 16;
        }
        if (keypadSettings.minLength < 0) {
            keypadSettings.minLength = 0;
        }
        // Any inputType outside 0 to 4 falls back to 0.
        if (keypadSettings.inputType != 0 && keypadSettings.inputType != 1 && keypadSettings.inputType != 2 && keypadSettings.inputType != 3 && keypadSettings.inputType != 4) {
            keypadSettings.inputType = 0;
        }
        if (keypadSettings.label == null) {
            keypadSettings.label = "";
        }
        keypadSettings.commonDataMode = intent.getIntExtra("", 0);
        // Only 1 turns common-data mode on; every other value is stored as 0.
        if (keypadSettings.commonDataMode != 1) {
            keypadSettings.commonDataMode = 0;
        }
        keypadSettings.hint = intent.getStringExtra("mTK_setHint");
        keypadSettings.hintTextSize = intent.getIntExtra("mTK_setHintTextSize", 0);
        keypadSettings.maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
        keypadSettings.minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");
        keypadSettings.keypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
        keypadSettings.keypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
        keypadSettings.keypadHighestTopMargin = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);
        // Margin extras are scaled by scaledDensity; for example 10 with a density of 2.0 becomes
        // 20 px, and the int cast truncates fractions.
        keypadSettings.keypadMargin = (int)(keypadSettings.keypadMargin * density);
        keypadSettings.keypadTopMargin = (int)(keypadSettings.keypadTopMargin * density);
        keypadSettings.keypadHighestTopMargin = (int)(keypadSettings.keypadHighestTopMargin * density);
        keypadSettings.editCharReduceRate = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
        // Values outside 30 to 100 become 30, not the default 40; for example 120 becomes 30,
        // while 40 is kept.
        if (keypadSettings.editCharReduceRate < 30 || keypadSettings.editCharReduceRate > 100) {
            keypadSettings.editCharReduceRate = 30;
        }
        keypadSettings.playButtonSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);
        keypadSettings.leftRightMargin = intent.getIntExtra("mTK_LeftRightMargin", 0);
        keypadSettings.useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);
        keypadSettings.buttonEventListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);
        keypadSettings.supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
        keypadSettings.extraOption = intent.getBooleanExtra("", false);
        keypadSettings.language = intent.getIntExtra("mTK_Language", 0);
        keypadSettings.useClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);
        keypadSettings.preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
        keypadSettings.useKeypadAnimation = intent.getBooleanExtra("mTK_Use_Keypad_Animation", false);
        keypadSettings.sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);
        keypadSettings.numpadUseCancelButton = intent.getBooleanExtra("mTK_NumpadUseCancelBtn", false);
        keypadSettings.alertDialogTitle = intent.getStringExtra("mTK_alertdialog_title");
        keypadSettings.disableButtonEffect = intent.getBooleanExtra("mTK_DisableButtonEffect", false);
        keypadSettings.rsaPublicKey = intent.getStringExtra("mTK_rsa_public_key");
        keypadSettings.qwertyHeight = intent.getFloatExtra("mTK_qwerty_height", 0.0f);
        keypadSettings.numberHeight = intent.getFloatExtra("mTK_number_height", 0.0f);
        keypadSettings.qwertyHorizontalHeight = intent.getFloatExtra("mTK_qwerty_horizontal_height", 0.0f);
        keypadSettings.numberHorizontalHeight = intent.getFloatExtra("mTK_number_horizontal_height", 0.0f);
        keypadSettings.useCustomDummy = intent.getBooleanExtra("mTK_use_custom_dummy", false);
        keypadSettings.disableDragEffect = intent.getBooleanExtra("mTK_disable_drag_effect", false);
        keypadSettings.useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);
        keypadSettings.dummyString = intent.getStringExtra("mTK_use_dummy_string");
        // Views left over from an earlier session are hidden until showKeypad makes them visible
        // again.
        if (keypadView != null) {
            keypadView.setVisibility(View.INVISIBLE);
        }
        if (keypadContainer != null) {
            keypadContainer.setVisibility(View.INVISIBLE);
        }
        // The sound pool is built only when button sounds are requested; otherwise playClickSound
        // stays silent.
        if (keypadSettings.playButtonSound) {
            loadSound(context);
        }
    }

    /**
     * Removes the last encrypted character from the stored securedata.
     */
    private void deleteLastChar() {
        // dummyData gets one character per stored block, so its length tells whether any input
        // exists.
        if (keypadSettings.dummyData.length() > 0) {
            try {
                // Drops the last 16-byte block; for example dataLength 3 copies the first 32 bytes
                // into a new array and leaves dataLength at 2.
                if (keypadSettings.dataLength > 1) {
                    final byte[] na = new byte[(keypadSettings.dataLength - 1) * 16];
                    System.arraycopy(keypadSettings.cipherData, 0, na, 0, (keypadSettings.dataLength - 1) * 16);
                    keypadSettings.cipherData = na;
                    --keypadSettings.dataLength;
                }
                else {
                    keypadSettings.cipherData = null;
                    keypadSettings.dataLength = 0;
                }
            }
            catch (Exception ex) {
                // On failure the keypad finishes with the error message and dummyData keeps its
                // length.
                finishWithResult(ex.getMessage());
                DebugLog.debug(PatternCodec.xorDecode(""), ex.getStackTrace().toString());
                return;
            }
            // The dummy string is shortened only after the block removal succeeds, keeping both at
            // the same length.
            keypadSettings.dummyData = keypadSettings.dummyData.substring(0, keypadSettings.dummyData.length() - 1);
        }
    }

    /**
     * Updates the complete button while the input is shorter than the maximum length.
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
    private void updateLengthState() {
        // Once the input is at or past maxLength, this returns without touching the complete
        // button.
        if (keypadSettings.maxLength <= keypadSettings.dataLength) {
            return;
        }
        updateDoneButton();
    }

    /**
     * Shows a minimum-length validation alert.
     */
    private void showMinLengthAlert() {
        // The default message starts with the minimum length number; a non-empty custom
        // minLengthMessage replaces it completely.
        String message = keypadSettings.minLength + StringTable.lookup("");
        if (keypadSettings.minLengthMessage != null && keypadSettings.minLengthMessage.length() > 0) {
            message = keypadSettings.minLengthMessage;
        }
        String buttonText = PatternCodec.xorDecode("");
        // Languages 0 and 2 choose their own button text; any other value keeps the first default.
        switch (keypadSettings.language) {
            case 2: {
                buttonText = StringTable.lookup("");
                break;
            }
            case 0: {
                buttonText = PatternCodec.xorDecode("");
                break;
            }
        }
        // With a custom title the message goes in the body; without one the message itself is used
        // as the dialog title.
        if (keypadSettings.alertDialogTitle != null && keypadSettings.alertDialogTitle.length() > 0) {
            new AlertDialog.Builder(context).setTitle(keypadSettings.alertDialogTitle).setMessage(message)
                            .setPositiveButton(buttonText, new MinLengthTitleDialogListener(this)).show();
        }
        else {
            new AlertDialog.Builder(context).setTitle(message).setPositiveButton(buttonText, new MinLengthDialogListener(this))
                            .show();
        }
    }

    /**
     * Decrypts each stored block to rebuild the image resource name of the entered key. Bytes 0
     * and 1 of a block hold keypad type + 1 and key index + 1, as handleKey writes them. For
     * example, a block starting 6, 3 gives type 5 and index 2, so the key code comes from
     * type5KeyCodes[2]. When the block is the last one, currentKeyName keeps its name.
     */
    private void loadCipherDrawables() {
        final byte[] block = new byte[16];
        if (keypadSettings.dataLength > 0) {
            for (int i = 0; i < keypadSettings.dataLength; ++i) {
                final int inputType = keypadSettings.inputType;
                // masked input types only reveal the last character
                if ((inputType != 2 && inputType != 3 && inputType != 4 && inputType != 1) || i == keypadSettings.dataLength - 1) {
                    System.arraycopy(keypadSettings.cipherData, i * 16, block, 0, 16);
                    final byte[] decrypted = cipher.decryptData(block, 16);
                    final int keypadType = decrypted[0] - 1;
                    final int keyIndex = decrypted[1] - 1;
                    // A keypad type without a table below leaves keyCode at 0.
                    int keyCode = 0;
                    switch (keypadType) {
                        case 5: {
                            keyCode = TransKeyActivity.type5KeyCodes[keyIndex];
                            break;
                        }
                        case 8: {
                            keyCode = TransKeyActivity.type8KeyCodes[keyIndex];
                            break;
                        }
                        case 4: {
                            keyCode = TransKeyActivity.type4KeyCodes[keyIndex];
                            break;
                        }
                        case 7: {
                            keyCode = TransKeyActivity.type7KeyCodes[keyIndex];
                            break;
                        }
                        case 9: {
                            keyCode = TransKeyActivity.type9KeyCodes[keyIndex];
                            break;
                        }
                        case 6: {
                            keyCode = TransKeyActivity.type6KeyCodes[keyIndex];
                            break;
                        }
                    }
                    final int keyChar = (char) TransKeyCipher.DEC_WORD(keyCode);
                    String currentKeyName;
                    // If the decoded character is 'c', the name is keyNamePrefixes[0] followed by
                    // 2 ('c' - 97). Uppercase uses the offset from 65, and digits use the key
                    // index itself.
                    if (Character.isLowerCase((char)keyChar)) {
                        currentKeyName = keyNamePrefixes[0] + (keyChar - 97);
                    }
                    else if (Character.isUpperCase((char)keyChar)) {
                        currentKeyName = keyNamePrefixes[1] + (keyChar - 65);
                    }
                    else if (Character.isDigit((char)keyChar)) {
                        currentKeyName = keyNamePrefixes[2] + keyIndex;
                    }
                    else if (Character.isWhitespace((char)keyChar)) {
                        currentKeyName = StringTable.lookup("");
                    }
                    else if (keyIndex >= 10 && keyIndex < 21) {
                        currentKeyName = keyNamePrefixes[2] + keyIndex;
                    }
                    else {
                        int symbolIndex = keyIndex;
                        // Indices from 21 up are shifted down by 11 into the symbol range; for
                        // example index 25 gives keyNamePrefixes[3] followed by 14.
                        if (keyIndex >= 21) {
                            symbolIndex = keyIndex - 11;
                        }
                        currentKeyName = keyNamePrefixes[3] + symbolIndex;
                    }
                    this.currentKeyName = currentKeyName;
                    final int identifier = context.getResources().getIdentifier(currentKeyName, PatternCodec.xorDecode(""), context.getPackageName());
                    context.getResources().getDrawable(identifier);
                }
                else {
                    final int identifier = context.getResources().getIdentifier(inputPasswordImageName, PatternCodec.xorDecode(""), context.getPackageName());
                    context.getResources().getDrawable(identifier);
                }
            }
        }
    }

    /**
     * Unlike the back key in onKey, this also lowers currentIndex before notifying the listener
     * with 1.
     */
    public void BackSpace() {
        deleteLastChar();
        if (actionListenerEx != null) {
            --currentIndex;
            actionListenerEx.input(1);
        }
    }

    /**
     * Resets the ciphertext, count and dummy string together, then makes the complete button
     * clickable again.
     */
    public void ClearAllData() {
        keypadSettings.cipherData = null;
        keypadSettings.dataLength = 0;
        keypadSettings.dummyData = "";
        this.updateLengthState();
    }

    public void cancel() {
        cancelWithResult(null);
    }

    public void clearKeypad() {
        recycleView(this.keypadView);
    }

    /**
     * Uses the same min-length rule as the complete key in onKey; the click sound plays through a
     * temporary KeyButton whether or not the keypad closes.
     */
    public void done() {
        if (keypadSettings.minLength > 0 && keypadSettings.dataLength < keypadSettings.minLength) {
            if (!useCustomMinAlert) {
                showMinLengthAlert();
            }
            else if (callbackListener != null) {
                callbackListener.minTextSizeCallback();
            }
        }
        else {
            this.slideDown(keypadContainer);
            this.finishWithResult(null);
        }
        this.playClickSound(new KeyButton(context, KeypadView.KEY_COMPLETE));
    }

    /**
     * Closes the keypad and reports either completion or cancellation.
     */
    public void finishTransKey(final boolean complete) {
        // Shift is cleared and the rearrange preference is forced back to true whether the session
        // completes or cancels.
        shiftActive = false;
        updateLengthState();
        if (complete) {
            finishWithResult(null);
        }
        else {
            cancelWithResult(null);
        }
        KeypadPreferences.setReArrangeKeypad(context, true);
    }

    public byte[] generateKey(final byte[] password, final byte[] salt, final int iterations) throws GeneralSecurityException {
        // PBKDF2 with HMAC-SHA1, producing a 16-byte key.
        return Pbkdf2.pbkdf2("HmacSHA1", password, salt, iterations, 16);
    }

    public String getCipherData() {
        // Emptiness is judged by dummyData; with no input this returns null.
        if (keypadSettings.dummyData.length() > 0) {
            return TransKeyCipher.asHexString(keypadSettings.cipherData);
        }
        return null;
    }

    public String getCipherDataEx() {
        StringBuffer sb = null;
        if (keypadSettings.dummyData.length() > 0) {
            // The result is a 16-byte keyed hash of the lowercased ciphertext hex, keyed with the
            // secure key and written as hex, followed by the ciphertext hex itself.
            final String hexString = TransKeyCipher.asHexString(keypadSettings.cipherData);
            final byte[] secureKey = cipher.getSecureKey();
            final String hmac = TransKeyCipher.asHexString(CryptoHelper.keyedHash(hexString.toLowerCase(), secureKey, 16));
            sb = new StringBuffer();
            sb.append(hmac);
            sb.append(hexString);
        }
        if (sb != null) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Like getCipherDataEx, but filler blocks pad the input up to maxLength before hashing. With
     * no input it returns an empty string rather than null.
     */
    public String getCipherDataExWithPadding() {
        final StringBuffer sb = new StringBuffer();
        if (keypadSettings.dummyData.length() > 0) {
            final StringBuffer paddedData = new StringBuffer();
            paddedData.append(TransKeyCipher.asHexString(keypadSettings.cipherData));
            final byte[] secureKey = this.cipher.getSecureKey();
            // For example, maxLength 16 with 4 entered adds 12 filler blocks, 16 blocks in all,
            // each 32 hex characters.
            if (keypadSettings.dataLength > 0 && keypadSettings.dataLength < keypadSettings.maxLength) {
                for (int i = keypadSettings.maxLength - keypadSettings.dataLength, j = 0; j < i; ++j) {
                    final byte[] block = new byte[16];
                    // Filler blocks have zero type and index bytes with 14 random bytes after
                    // them, so loadCipherDrawables would read them as type -1 and index -1.
                    block[0] = 0;
                    block[1] = 0;
                    final byte[] randomBytes = new byte[14];
                    SecureRandomSource.getInstance().fillRandomBytes(randomBytes);
                    System.arraycopy(randomBytes, 0, block, 2, randomBytes.length);
                    paddedData.append(Utils.byteArrayToHex(this.cipher.encryptData(block, 16)));
                }
            }
            sb.append(TransKeyCipher.asHexString(CryptoHelper.keyedHash(paddedData.toString().toLowerCase(), secureKey, 16)));
            sb.append(paddedData);
        }
        return sb.toString();
    }

    public int getCurrentIdx() {
        return currentIndex;
    }

    public int getCurrentKeypadHeight() {
        // Measures with unspecified width and height specs, so the result is the layout's natural
        // height rather than its height on screen.
        keypadView.measure(0, 0);
        return keypadView.keypadLayout.getMeasuredHeight();
    }

    public int getInputLength() {
        return keypadSettings.dataLength;
    }

    public byte[] getSecureKey() {
        return cipher.getSecureKey();
    }

    @Deprecated
    public void init(final Intent intent, final FrameLayout keypadContainer, final RelativeLayout buttonLayer) {
        this.keypadContainer = keypadContainer;
        this.buttonLayer = buttonLayer;
        this.applyIntentOptions(intent);
        // FLAG_SECURE is set only on API 14 and later; it stops screenshots and the window content
        // from showing in non-secure displays.
        if (keypadSettings.preventCapture) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            DebugLog.info(TAG, PatternCodec.xorDecode(""));
        }
        else {
            DebugLog.info(TAG, StringTable.lookup(""));
        }
    }

    public boolean isShown() {
        if (keypadView != null) {
            return keypadView.isShown();
        }
        return false;
    }

    @Override
    public void onDrawPopup(final KeyButton keyButton) {
        this.captureWindowTop();
        this.hideKeyButtons();
        if (keyButton == null) {
            return;
        }
        if (keypadSettings.maxLength <= keypadSettings.dataLength) {
            return;
        }
        final int keyCode = keyButton.keyCode;
        // The preview image name depends on both the current keypad type and the key code.
        currentKeyName = ITranskeyCommon.getKeyImageName(keypadView.keyPadType, keyCode);

        final int identifier = resources.getIdentifier(currentKeyName, StringTable.lookup(""), context.getPackageName());
        this.placeKeyButtons(identifier, keyButton);
    }

    @Override
    public void onKey(final KeyButton keyButton) {
        // Special keys are negative codes; -4 (space) is the only negative code that handleKey
        // stores as a character.
        final int keyCode = keyButton.keyCode;
        // Code -9 is ignored completely: no sound and no length update.
        if (keyCode == -9) {
            return;
        }
        // The back key removes the last block but leaves currentIndex alone, unlike BackSpace.
        if (keyCode == KeypadView.KEY_BACK) {
            this.deleteLastChar();
            if (actionListenerEx != null) {
                actionListenerEx.input(1);
            }
        }
        else if (keyCode == -6) {
            this.toggleKeypadPage();
        }
        else if (keyCode == KeypadView.KEY_COMPLETE) {
            // In clearOnKey mode, the complete key clears the input and reports input(2) instead
            // of closing.
            if (clearOnKey) {
                if (toast != null) {
                    toast.cancel();
                }
                this.ClearAllData();
                this.updateLengthState();
                if (actionListenerEx != null) {
                    ++currentIndex;
                    actionListenerEx.input(2);
                }
            }
            else if (keypadSettings.minLength > 0 && keypadSettings.dataLength < keypadSettings.minLength) {
                if (!useCustomMinAlert) {
                    this.showMinLengthAlert();
                }
                else if (callbackListener != null) {
                    callbackListener.minTextSizeCallback();
                }
            }
            else {
                this.slideDown(keypadContainer);
                this.finishWithResult(null);
            }
            // The complete branch returns early, so the length refresh and the auto-finish check
            // below are skipped.
            this.playClickSound(keyButton);
            return;
        }
        else if (keyCode == -10) {
            // Code -10 cancels at once, with no click sound.
            this.cancelWithResult(null);
            return;
        }
        else if (keyCode == -1) {
            // rebuildKeypad is set first, so showKeypadType calls reArrangeKey on the current view
            // instead of creating a new one.
            rebuildKeypad = true;
            if (!keypadSettings.sequentialKey) {
                showKeypadType(keypadView.keyPadType);
            }
            else {
                // With sequential keys, types 5 and 6 switch to 7, and 7 and 8 switch to 5; any
                // other type stays unchanged.
                final int keyPadType = keypadView.keyPadType;
                if (keyPadType != 5 && keyPadType != 6) {
                    if (keyPadType == 7 || keyPadType == 8) {
                        showKeypadType(5);
                    }
                }
                else {
                    showKeypadType(7);
                }
            }
        }
        else if (keyCode == -2) {
            if (!keypadSettings.disableSymbol) {
                final int currentKeypadType = keypadView.keyPadType;
                if (currentKeypadType != 9) {
                    // The current type is remembered so that code -3 can return from the symbol
                    // page (type 9).
                    keypadSettings.previousKeypadType = currentKeypadType;
                    showKeypadType(9);
                }
            }
            else {
                String message = PatternCodec.xorDecode("");
                if (keypadSettings.disableSymbolMessage != null && keypadSettings.disableSymbolMessage.length() > 0) {
                    message = keypadSettings.disableSymbolMessage;
                }
                String buttonText = StringTable.lookup("");
                switch (keypadSettings.language) {
                    case 0: {
                        buttonText = StringTable.lookup("");
                        break;
                    }
                    case 2: {
                        buttonText = PatternCodec.xorDecode("");
                        break;
                    }
                }
                // With symbols disabled, a title-bearing or title-only alert is shown in the same
                // way as the min-length alert.
                if (keypadSettings.alertDialogTitle.length() > 0) {
                    new AlertDialog.Builder(context).setTitle(keypadSettings.alertDialogTitle).setMessage(message)
                                    .setPositiveButton(buttonText, new SymbolDisabledTitleDialogListener(this)).show();
                }
                else {
                    new AlertDialog.Builder(context).setTitle(message)
                                    .setPositiveButton(buttonText, new SymbolDisabledDialogListener(this)).show();
                }
            }
        }
        else if (keyCode == -3) {
            // Zero means no page was remembered, so the return falls back to type 5.
            if (keypadSettings.previousKeypadType == 0) {
                keypadSettings.previousKeypadType = 5;
            }
            showKeypadType(keypadSettings.previousKeypadType);
        }
        else {
            // Space (-4) is dropped completely when spaces are disabled, with no sound or length
            // update.
            if (keypadSettings.disableSpace && keyCode == -4) {
                return;
            }
            // Only a true result from handleKey advances currentIndex and notifies the listener.
            if (this.handleKey(keyButton) && actionListenerEx != null) {
                ++currentIndex;
                actionListenerEx.input(0);
            }
        }
        this.playClickSound(keyButton);
        this.updateLengthState();
        // In clearOnKey mode, reaching exactly maxLength closes the keypad with a result.
        if (clearOnKey && keypadSettings.maxLength == keypadSettings.dataLength) {
            this.slideDown(keypadContainer);
            this.finishWithResult(null);
        }
    }

    public void setCompleteBtnHide(final boolean hidden) {
        keypadView.setCompleteButtonHidden(hidden);
    }

    public void setCustomNaviImagePrefix(final String prefix) {
        // A null or empty prefix clears the stored prefix; otherwise a fixed suffix is appended to
        // the given prefix.
        if (prefix == null || prefix.length() == 0) {
            naviImagePrefix = "";
            return;
        }
        naviImagePrefix = prefix + StringTable.lookup("");
    }

    /**
     * Alias kept under the misspelled name; it calls setCustomNaviImagePrefix.
     */
    public void setCustumNaviImagePrefix(final String prefix) {
        setCustomNaviImagePrefix(prefix);
    }

    public void setHeightOnKeypress(final int height) {
        // The value is logged together with this instance before it is stored; placeKeyButtons
        // reads it on the next popup.
        DebugLog.debug(StringTable.lookup(""), PatternCodec.xorDecode("") + height + StringTable.lookup("") + this);
        heightOnKeypress = height;
    }

    public void setOption(final String hint, final String maxLengthMessage) {
        // Overwrites the hint and max-length message read from the Intent, then refreshes the
        // complete button.
        keypadSettings.hint = hint;
        keypadSettings.maxLengthMessage = maxLengthMessage;
        this.updateLengthState();
    }

    /**
     * Alias kept under the misspelled name; it calls setReArrangeKeypad.
     */
    public void setReArrangeKeapad(final boolean reArrangeKeypad) {
        this.setReArrangeKeypad(reArrangeKeypad);
    }

    public void setReArrangeKeypad(final boolean reArrangeKeypad) {
        // Stored both in the field and in KeypadPreferences; showKeypadType writes the field to
        // the preference again on each build.
        this.reArrangeKeypad = reArrangeKeypad;
        KeypadPreferences.setReArrangeKeypad(context, reArrangeKeypad);
    }

    public void setSecureKey(final byte[] secureKey) {
        // Replaces the key in use; blocks already stored were encrypted with the old key.
        cipher.setSecureKey(secureKey);
    }

    public void setTransKeyListener(final ITransKeyActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setTransKeyListenerCallback(final ITransKeyCallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    public void setTransKeyListenerEx(final ITransKeyActionListenerEx actionListenerEx) {
        this.actionListenerEx = actionListenerEx;
    }

    /**
     * Shows the keypad of the given type, starting at the given input index.
     */
    @SuppressLint("NewApi")
    public void showKeypad(final int keypadMode, final int currentIndex) {
        if (keypadView != null && keypadView.keyPadType == 4) {
            DebugLog.debug(TAG, StringTable.lookup("") + keypadView);
        }
        else {
            DebugLog.debug(TAG, PatternCodec.xorDecode("") + keypadView);
        }
        // Stores the mode so an orientation change can show the same keypad again, and replaces
        // the caller's input index.
        this.keypadMode = keypadMode;
        this.currentIndex = currentIndex;
        final byte[] secureKey = cipher.getSecureKey();
        // A key is generated only when none was set or the one set is empty, so a key from init is
        // kept.
        if (secureKey == null || secureKey.length == 0) {
            cipher.generateSecureKey();
        }
        this.slideUp(keypadContainer);
        if (keypadContainer != null) {
            keypadContainer.setVisibility(View.VISIBLE);
        }
        if (keypadView != null) {
            keypadView.setVisibility(View.VISIBLE);
        }
        // Any earlier input is cleared before the keypad is built, so each show starts a new
        // entry.
        this.ClearAllData();
        this.showKeypadType(keypadMode);
        this.updateLengthState();
    }

    @SuppressLint("NewApi")
    public void showKeypad(final int keypadMode) {
        // Same sequence as showKeypad(int, int) but leaves currentIndex unchanged.
        this.keypadMode = keypadMode;
        final byte[] secureKey = cipher.getSecureKey();
        if (secureKey == null || secureKey.length == 0) {
            cipher.generateSecureKey();
        }
        this.slideUp(keypadContainer);
        if (keypadContainer != null) {
            keypadContainer.setVisibility(View.VISIBLE);
        }
        if (keypadView != null) {
            keypadView.setVisibility(View.VISIBLE);
        }
        this.ClearAllData();
        this.showKeypadType(keypadMode);
        this.updateLengthState();
    }

    @SuppressLint("NewApi")
    public void showKeypad_changeOrientation() {
        // Does nothing beyond marking the keys disabled when no keypad is showing. Unlike
        // showKeypad, it keeps the entered data and rebuilds the last keypadMode.
        setAllKeyDisabled(true);
        if (!isShown()) {
            return;
        }
        final byte[] secureKey = this.cipher.getSecureKey();
        if (secureKey == null || secureKey.length == 0) {
            this.cipher.generateSecureKey();
        }
        if (keypadContainer != null) {
            keypadContainer.setVisibility(View.VISIBLE);
        }
        this.showKeypadType(keypadMode);
        this.updateLengthState();
    }

    public byte[] toByteArray(final String hex) {
        // Each pair of hex characters becomes one byte; for example "0aFF" gives {0x0A,
        // (byte)0xFF}. An odd length throws StringIndexOutOfBoundsException on the last pair, and
        // non-hex characters give -1 from Character.digit.
        final int length = hex.length();
        final byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte)((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    public byte[] generateKey(final byte[] password) throws GeneralSecurityException {
        // Fixed derivation with an empty salt and 1024 iterations, giving 16 bytes; init uses it
        // when the Intent has no salt.
        return Pbkdf2.pbkdf2("HmacSHA1", password, new byte[] {}, 1024, 16);
    }

    private void logKeyPress(final KeyButton keyButton) {
        // Only writes a debug line when button sounds are off.
        if (!keypadSettings.playButtonSound) {
            DebugLog.debug(StringTable.lookup(""), PatternCodec.xorDecode(""));
        }
    }

    private void finishWithResult(final String errorMessage) {
        // With no keypad view built yet, nothing is hidden and the listener is not called.
        if (keypadView == null) {
            return;
        }
        DebugLog.debug(TAG, PatternCodec.xorDecode("") + keypadView.keyPadType + StringTable.lookup("") + keypadView);
        slideDown(keypadContainer);
        // The container becomes GONE right after the slide animation starts, unless
        // keepKeypadVisible is set.
        if (!keepKeypadVisible) {
            keypadContainer.setVisibility(View.GONE);
        }
        if (actionListener != null) {
            final Intent intent = new Intent();
            // Error extras are added only for a non-empty message; the cipher extras are added in
            // every case.
            if (errorMessage != null && errorMessage.length() > 0) {
                intent.putExtra("mTK_error", 0);
                intent.putExtra("mTK_errorMessage", errorMessage);
            }
            putCipherExtras(intent);
            actionListener.done(intent);
        }
    }

    /**
     * Same as finishWithResult but reports through actionListener.cancel, so a cancelled session
     * still hands over its ciphertext.
     */
    private void cancelWithResult(final String errorMessage) {
        if (keypadView == null) {
            return;
        }
        DebugLog.debug(TAG, StringTable.lookup("") + keypadView.keyPadType + PatternCodec.xorDecode("") + keypadView);
        slideDown(keypadContainer);
        if (!keepKeypadVisible) {
            keypadContainer.setVisibility(View.GONE);
        }
        if (actionListener != null) {
            final Intent intent = new Intent();
            if (errorMessage != null && errorMessage.length() > 0) {
                intent.putExtra("mTK_error", 0);
                intent.putExtra("mTK_errorMessage", errorMessage);
            }
            putCipherExtras(intent);
            actionListener.cancel(intent);
        }
    }

    /**
     * Encrypts the pressed key and appends it to the input.
     * Returns false when the input is already full or encryption fails.
     */
    private boolean handleKey(final KeyButton keyButton) throws NullPointerException {
        DebugLog.debug(tag, StringTable.lookup(""));
        DebugLog.debug(tag, PatternCodec.xorDecode("") + keypadSettings.maxLength + StringTable.lookup("") + keypadSettings.dataLength);
        final int keyCode = keyButton.keyCode;
        // Negative codes other than space return true at once without storing anything or hiding
        // popups.
        if (keyCode < 0 && keyCode != -4) {
            return true;
        }
        hideKeyButtons();
        // At the limit the key is rejected with false. A non-empty maxLengthMessage is shown as a
        // toast or passed to the callback; with no message, the key is dropped silently.
        if (keypadSettings.maxLength <= keypadSettings.dataLength) {
            if (keypadSettings.maxLengthMessage != null && keypadSettings.maxLengthMessage.length() != 0) {
                if (!useCustomMaxAlert) {
                    if (toast != null) {
                        toast.setText(keypadSettings.maxLengthMessage);
                    }
                    else {
                        toast = Toast.makeText(context, keypadSettings.maxLengthMessage, Toast.LENGTH_LONG);
                    }
                    // The toast sits centered horizontally, moved up by a tenth of the keypad
                    // height; for example a 600 px keypad gives a -60 offset.
                    final int yOffset = 0 - keypadView.keypadSize.height / 10;
                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, yOffset);
                    toast.show();
                }
                else if (callbackListener != null) {
                    callbackListener.maxTextSizeCallback();
                }
                return false;
            }
            return false;
        }
        else {
            final byte[] block = new byte[16];
            // Block layout: byte 0 is keypad type + 1, byte 1 is key code + 1, and bytes 2 to 15
            // are random when sameKeyEncrypt is set and zero otherwise.
            block[0] = (byte)(keypadView.keyPadType + 1);
            block[1] = (byte)(keyButton.keyCode + 1);
            if (keypadSettings.sameKeyEncrypt) {
                final byte[] randomBytes = new byte[14];
                SecureRandomSource.getInstance().fillRandomBytes(randomBytes);
                System.arraycopy(randomBytes, 0, block, 2, randomBytes.length);
            }
            // Space is always stored as type byte 6 and index byte 37, which loadCipherDrawables
            // reads as type 5, index 36.
            if (keyButton.keyCode == -4) {
                block[0] = 6;
                block[1] = 37;
            }
            try {
                final byte[] encrypted = cipher.encryptData(block, 16);
                // The array grows by one 16-byte block per key; for example dataLength 2 becomes a
                // 48-byte array holding the old 32 bytes and the new block.
                if (keypadSettings.dataLength > 0) {
                    final byte[] cipherData = new byte[(keypadSettings.dataLength + 1) * 16];
                    System.arraycopy(keypadSettings.cipherData, 0, cipherData, 0, keypadSettings.cipherData.length);
                    System.arraycopy(encrypted, 0, cipherData, keypadSettings.cipherData.length, encrypted.length);
                    keypadSettings.cipherData = cipherData;
                }
                else {
                    keypadSettings.cipherData = encrypted;
                }
                ++keypadSettings.dataLength;
            }
            catch (Exception e) {
                finishWithResult(e.getMessage());
                DebugLog.debug(PatternCodec.xorDecode(""), e.getStackTrace().toString());
                return false;
            }
            this.logKeyPress(keyButton);
            // Each stored block gets one random printable character in dummyData, so the two stay
            // the same length.
            final char dummyChar = this.randomChar(keyButton.keyCode);
            keypadSettings.dummyData += dummyChar;
            // Input types 0, 2, 3 and 4 record the key image name; type 1 only hides the popups.
            if (keypadSettings.inputType == 0 || keypadSettings.inputType == 2 || keypadSettings.inputType == 4 || keypadSettings.inputType == 3) {
                this.setKeyName(keyButton);
            }
            else {
                this.logAndHideButtons(keyButton);
            }
            // Without shift active, the upper pages act as one-shot shift: after a character on 6
            // or 8, the lower page 5 or 7 comes back.
            if (keypadSettings.useShiftOption && !shiftActive) {
                final int keyPadType = keypadView.keyPadType;
                if (keyPadType == 6) {
                    this.showKeypadType(5);
                }
                else if (keyPadType == 8) {
                    this.showKeypadType(7);
                }
            }
            return true;
        }
    }

    /**
     * Records the image name of the pressed key.
     */
    private void setKeyName(final KeyButton keyButton) {
        // The stored name is the preview image name for the current keypad type and this key code.
        final int j = keyButton.keyCode;
        this.currentKeyName = ITranskeyCommon.getKeyImageName(keypadView.keyPadType, j);
    }

    /**
     * Logs and hides the key popup buttons.
     */
    private void logAndHideButtons(final KeyButton keyButton) {
        DebugLog.debug(tag, PatternCodec.xorDecode(""));
        hideKeyButtons();
    }

    /**
     * Makes the complete button unclickable when the input is full, except on keypad type 4.
     */
    private void updateDoneButton() {
        // Does nothing until both a keypad view and settings exist.
        if (keypadView != null && keypadSettings != null) {
            // Keypad type 4 keeps the complete button clickable even when the input is full.
            if (keypadView.keyPadType == 4 || keypadSettings.maxLength != keypadSettings.dataLength) {
                final ImageView completeButton = keypadView.getCompleteButton();
                if (completeButton != null) {
                    completeButton.setClickable(true);
                }
            }
            else {
                final ImageView completeButton = keypadView.getCompleteButton();
                if (completeButton != null) {
                    completeButton.setClickable(false);
                }
            }
        }
    }

    /**
     * Returns a random printable character used as dummy data for a keypress.
     **/
    private char randomChar(final int keyCode) {
        // The algorithm name passed to SecureRandom.getInstance comes from a runtime lookup. If it
        // is not available, the character is '\0'; otherwise nextInt(93) gives 0 to 92, so the
        // result is '!' (33) to '}' (125).
        int offset;
        try {
            offset = SecureRandom.getInstance(PatternCodec.xorDecode("")).nextInt(93);
        }
        catch (NoSuchAlgorithmException e) {
            DebugLog.debug(StringTable.lookup(""), e.getStackTrace().toString());
            return '\0';
        }
        return (char)(33 + offset);
    }

    /**
     * Returns the common data provided by ITranskeyCommon.
     */
    private String getCommonData() {
        // The text returned here is hashed and attached to the result only when commonDataMode is
        // 1.
        return ITranskeyCommon.getCommonText(context);
    }

    private int getHeightOnKeypress() {
        return heightOnKeypress;
    }

    private void showKeypadType(final int selectedButtonIndex) {
        // A negative license check result shows a toast with the code and leaves the current
        // keypad, mode and settings unchanged.
        final KeypadChecker keypadChecker = new KeypadChecker(context, keypadSettings.licenseKey);
        final int check = keypadChecker.check();
        if (check < 0) {
            Toast.makeText(context, PatternCodec.xorDecode("") + check, Toast.LENGTH_LONG).show();
            return;
        }
        // The mode and settings type are updated before the view is built, so the new KeypadView
        // reads the requested type.
        keypadMode = selectedButtonIndex;
        keypadSettings.keypadType = selectedButtonIndex;
        this.loadKeyImages();
        if (keypadView != null) {
            keypadView.setVisibility(View.INVISIBLE);
        }
        KeypadPreferences.setReArrangeKeypad(context, reArrangeKeypad);
        // Normally the old view is recycled and a new one built for the current settings; in
        // rebuild mode the existing view only reorders its keys.
        if (!rebuildKeypad) {
            this.recycleView(keypadView);
            keypadView = new KeypadView(context, keypadSettings, rebuildKeypad, null);
            keypadView.setKeypadActionListener((IKeypadActionListener)this);
        }
        else if (keypadView != null) {
            keypadView.reArrangeKey();
        }
        // scaleRate is refreshed from the view that was just built or rearranged, before popups
        // are placed with it.
        scaleRate = keypadView.getScaleRate();
        keypadContainer.removeAllViews();
        keypadContainer.addView(keypadView);
        // The rebuild request lasts for a single build.
        rebuildKeypad = false;
        keypadView.setVisibility(View.VISIBLE);
        DebugLog.debug(TAG, StringTable.lookup("") + selectedButtonIndex + PatternCodec.xorDecode("") + keypadView);
    }

    @SuppressLint("NewApi")
    private void slideUp(final ViewGroup group) {
        // The reverse of slideDown: the group starts one full height below its place and moves up
        // over 300 ms.
        if (keypadSettings.useKeypadAnimation && !keepKeypadVisible) {
            final AnimationSet set = new AnimationSet(true);
            final Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(300L);
            set.addAnimation(animation);
            group.startAnimation(set);
        }
    }

    private int getWindowLeft() {
        final Rect rectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // Left edge of the visible frame, subtracted so popup margins are relative to the window.
        return rectangle.left;
    }

    /**
     * Shows a magnified preview for a pressed key: a background popup (tag 0) above the key and,
     * except on keypad type 4, an enlarged key image (tag 1) on top of it. Existing children are
     * reused by tag, and new ones are created only when none are found.
     */
    private void placeKeyButtons(final int keyImageId, final KeyButton keyButton) {
        if (this.getHeightOnKeypress() != 0 && keypadView.keyPadType == 4) {
            return;
        }
        final int keyCenterX = (keyButton.keyLeft + keyButton.keyRight) / 2;
        final int keyTop = keyButton.keyTop;
        final int column = keyButton.column;
        Drawable drawable;
        // Keypad type 4 uses the number background; otherwise column 0 uses the left-edge
        // background, column 10 the right-edge one, and other columns the middle one.
        if (keypadView.keyPadType == 4) {
            drawable = this.numberKeyDrawable;
        }
        else if (column == 0) {
            drawable = this.letterKeyDrawable;
        }
        else if (column == 10) {
            drawable = this.enterKeyDrawable;
        }
        else {
            drawable = this.specialKeyDrawable;
        }
        final int childCount = buttonLayer.getChildCount();
        Button button = null;
        if (childCount > 0) {
            for (int i = 0; i < childCount; ++i) {
                final View childAt = buttonLayer.getChildAt(i);
                final Object tag = childAt.getTag();
                if (tag != null && (Integer)tag == 0) {
                    button = (Button)childAt;
                    button.setVisibility(View.VISIBLE);
                }
            }
        }
        if (button == null) {
            button = new Button(context);
            button.setTag(0);
        }
        // Without a background drawable nothing is placed, and a newly created button is never
        // added.
        if (drawable == null) {
            return;
        }
        button.setBackgroundDrawable(drawable);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int intrinsicWidth = drawable.getIntrinsicWidth();
        final int intrinsicHeight = drawable.getIntrinsicHeight();
        // For example, with a key from 100 to 200, a drawable 80 wide and 100 high, scaleRate 1.5,
        // keyTop 500 and topOffset 50: popupWidth is 120, popupTop is 500 - 120 - 50 = 330 (plus
        // heightOnKeypress), and a middle column gives popupLeft 150 - 60 = 90.
        final int popupWidth = (int)(intrinsicWidth * scaleRate);
        int popupTop = keyTop - (int)((int)(intrinsicHeight * scaleRate) * 0.8) - topOffset + this.getHeightOnKeypress();
        int popupLeft;
        // Edge columns align the popup with the key's outer edge so it stays on screen: left edge
        // for column 0, right edge for column 10.
        if (column == 0) {
            popupLeft = keyButton.keyLeft;
        }
        else if (column == 10) {
            popupLeft = keyButton.keyRight - popupWidth;
        }
        else {
            popupLeft = keyCenterX - popupWidth / 2;
        }
        // On the number keypad the popup covers the key itself at its own left and top, and no
        // enlarged key image is added.
        if (keypadView.keyPadType == 4) {
            popupLeft = keyButton.keyLeft;
            popupTop = keyTop - topOffset;
            layoutParams.width = popupWidth;
            layoutParams.height = (int)(intrinsicHeight * scaleRate);
            layoutParams.setMargins(popupLeft, popupTop, 0, 0);
            // An empty layer means this is the first popup, so it is added; otherwise the existing
            // tag-0 button gets new layout params.
            if (childCount == 0) {
                buttonLayer.addView(button, layoutParams);
            }
            else {
                button.setLayoutParams(layoutParams);
            }
            return;
        }
        final int popupLeftInWindow = popupLeft - this.getWindowLeft();
        layoutParams.width = popupWidth;
        layoutParams.height = (int)(intrinsicHeight * scaleRate);
        layoutParams.setMargins(popupLeftInWindow, popupTop, 0, 0);
        if (childCount == 0) {
            buttonLayer.addView(button, layoutParams);
        }
        else {
            button.setLayoutParams(layoutParams);
        }
        final int layerChildCount = buttonLayer.getChildCount();
        Button keyImageButton = null;
        if (layerChildCount > 0) {
            for (int j = 0; j < layerChildCount; ++j) {
                final View keyChild = buttonLayer.getChildAt(j);
                final Object keyTag = keyChild.getTag();
                if (keyTag != null && (Integer)keyTag == 1) {
                    keyImageButton = (Button)keyChild;
                    keyImageButton.setVisibility(View.VISIBLE);
                }
            }
        }
        if (keyImageButton == null) {
            keyImageButton = new Button(context);
            keyImageButton.setTag(1);
        }
        final RelativeLayout.LayoutParams keyImageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final Drawable keyImage = this.resources.getDrawable(keyImageId);
        keyImageButton.setBackgroundDrawable(keyImage);
        // The key image is drawn at 1.5 times its intrinsic size and then scaled; a 40 px image at
        // scaleRate 1.0 becomes 60 px.
        final int keyImageWidth = (int)(keyImage.getIntrinsicWidth() * 1.5);
        final int keyImageHeight = (int)(keyImage.getIntrinsicHeight() * 1.5);
        final int scaledKeyImageWidth = (int)(keyImageWidth * scaleRate);
        final int scaledKeyImageHeight = (int)(keyImageHeight * scaleRate);
        keyImageParams.width = scaledKeyImageWidth;
        keyImageParams.height = scaledKeyImageHeight;
        double widthRatio;
        double enterOffsetRatio;
        double heightRatio;
        // Landscape uses flatter ratios (0.7, 0.3, 1.1) than portrait (0.65, 0.38, 1.5) for
        // centering and vertical offset.
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthRatio = 0.7;
            enterOffsetRatio = 0.3;
            heightRatio = 1.1;
        }
        else {
            widthRatio = 0.65;
            enterOffsetRatio = 0.38;
            heightRatio = 1.5;
        }
        int imageLeftOffset;
        if (drawable == this.letterKeyDrawable) {
            // Edge popups center the image within only part of their width; portrait with
            // popupWidth 120 and image 60 gives (78 - 60) / 2 = 9.
            imageLeftOffset = (int)(popupWidth * widthRatio - scaledKeyImageWidth) / 2;
        }
        else if (drawable == this.enterKeyDrawable) {
            imageLeftOffset = (int)(popupWidth * widthRatio - scaledKeyImageWidth) / 2;
        }
        else {
            imageLeftOffset = (popupWidth - scaledKeyImageWidth) / 2;
        }
        // The vertical offset comes from widths, not heights: (120 - 60) / 2 = 30, then times 1.5
        // in portrait, putting the image 45 px below the popup top.
        final int imageTopOffset = (popupWidth - scaledKeyImageWidth) / 2;
        int imageLeft;
        if (drawable == this.enterKeyDrawable) {
            // On the right-edge popup the image is moved further right by the enter offset ratio
            // of the popup width; in portrait that is 0.38 × 120 = 45 px.
            imageLeft = popupLeftInWindow + imageLeftOffset + (int)(popupWidth * enterOffsetRatio);
        }
        else {
            imageLeft = popupLeftInWindow + imageLeftOffset;
        }
        final int imageTop = popupTop + (int)(imageTopOffset * heightRatio);
        keyImageParams.setMargins(imageLeft, imageTop, 0, 0);
        // A child count of exactly 1 means only the popup background exists, so the image is
        // added; otherwise the found tag-1 button is updated.
        if (layerChildCount == 1) {
            buttonLayer.addView(keyImageButton, keyImageParams);
        }
        else {
            keyImageButton.setLayoutParams(keyImageParams);
        }
    }

    private void loadKeyImages() {
        final String packageName = context.getPackageName();
        // Loads the four popup backgrounds for the current orientation; the number background is
        // stretched vertically only in portrait and only when numberHeight is set.
        numberKeyDrawable = resources.getDrawable(resources.getIdentifier(StringTable.lookup(""), PatternCodec.xorDecode(""), packageName));
        if (resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && keypadSettings.numberHeight != 0.0f) {
            numberKeyDrawable = this.scaleDrawable(numberKeyDrawable);
        }
        letterKeyDrawable = resources.getDrawable(resources.getIdentifier(StringTable.lookup(""), PatternCodec.xorDecode(""), packageName));
        int identifier = resources.getIdentifier(StringTable.lookup(""), PatternCodec.xorDecode(""), packageName);
        // An identifier of 0 means the first resource name is missing, so a second name is tried
        // for the middle background.
        if (identifier == 0) {
            identifier = resources.getIdentifier(StringTable.lookup(""), PatternCodec.xorDecode(""), packageName);
        }
        specialKeyDrawable = resources.getDrawable(identifier);
        enterKeyDrawable = resources.getDrawable(resources.getIdentifier(StringTable.lookup(""), PatternCodec.xorDecode(""), packageName));
    }

    private void playClickSound(final KeyButton keyButton) {
        final AudioManager audioManager = (AudioManager)context.getSystemService(StringTable.lookup(""));
        // Plays only in normal ringer mode, with button sounds enabled and a loaded sound; silent
        // and vibrate modes stay quiet.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && keypadSettings.playButtonSound) {
            DebugLog.debug(PatternCodec.xorDecode(""), StringTable.lookup(""));
            if (clickSoundId != 0) {
                soundPool.play(clickSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
    }

    private String generateRandomString(final int length) {
        final SecureRandomSource random = SecureRandomSource.getInstance();
        final StringBuffer sb = new StringBuffer();
        // Each character is a lowercase letter or a digit with equal odds; a length of zero or
        // less gives an empty string.
        for (int i = 0; i < length; ++i) {
            if (random.randomBoolean()) {
                sb.append((char)(97 + random.randomInt(26)));
            }
            else {
                sb.append(random.randomInt(10));
            }
        }
        return sb.toString();
    }

    private void loadSound(final Context context) {
        // An earlier pool is released so repeated init calls do not keep old pools.
        if (soundPool != null) {
            soundPool.release();
        }
        // Up to 5 streams on stream type 3 (AudioManager.STREAM_MUSIC) with default quality;
        // clickSoundId changes only when the raw resource is found.
        soundPool = new SoundPool(5, 3, 0);
        final int identifier = this.context.getResources().getIdentifier(PatternCodec.xorDecode(""), StringTable.lookup(""), context.getPackageName());
        if (identifier != 0) {
            clickSoundId = soundPool.load(context, identifier, 1);
        }
    }

    private Drawable scaleDrawable(final Drawable drawable) {
        final Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        // Width is kept and height is multiplied by numberHeight; for example a 200 px tall bitmap
        // with 1.2 becomes 240 px. A drawable that is not a BitmapDrawable throws
        // ClassCastException.
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), Math.round(bitmap.getHeight() * keypadSettings.numberHeight), false);
        return (Drawable)new BitmapDrawable(resources, scaledBitmap);
    }

    private void recycleView(final View view) {
        // Recycles the view tree and then asks for a garbage collection pass.
        RecycleUtils.recursiveRecycle(view);
        System.gc();
    }

    /**
     * Encrypts the secure key with the Base64 X.509 public key from the settings and builds one
     * string: a 4-character key length, the encrypted key, random filler so that key plus filler
     * come to 256 characters, a 4-character data length, then the data. Any failure returns null,
     * and that null is put into the result Intent.
     */
    private String encryptWithRsa(final String data, final byte[] secureKey) {
        try {
            final PublicKey publicKey = KeyFactory.getInstance(PatternCodec.xorDecode("")).generatePublic(new X509EncodedKeySpec(Base64.decode(keypadSettings.rsaPublicKey, 0)));
            final Cipher rsaCipher = Cipher.getInstance(StringTable.lookup(""));
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            final String encryptedKey = String.format(PatternCodec.xorDecode(""), Base64.encodeToString(rsaCipher.doFinal(secureKey), 0)).replace(StringTable.lookup(""), "");
            // For example, a 172-character encrypted key gets 84 random characters; a key of 256
            // characters or more gets no filler.
            final String padding = this.generateRandomString(256 - encryptedKey.length());
            String keyLength = String.valueOf(encryptedKey.length());
            String dataLength = String.valueOf(data.length());
            final int keyLengthDigits = keyLength.length();
            final int dataLengthDigits = dataLength.length();
            // Lengths with fewer than four digits get a fixed prefix string added once per missing
            // digit; for example a data length of 160 has one prefix added.
            for (int i = 0; i < 4 - keyLengthDigits; ++i) {
                keyLength = PatternCodec.xorDecode("") + keyLength;
            }
            for (int j = 0; j < 4 - dataLengthDigits; ++j) {
                dataLength = StringTable.lookup("") + dataLength;
            }
            return keyLength + encryptedKey + padding + dataLength + data;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void putCipherExtras(final Intent intent) {
        // Emptiness is judged by dummyData: with input, every ciphertext form is attached, and
        // without input, empty strings and a zero length are attached.
        if (keypadSettings.dummyData.length() > 0) {
            String hexString = TransKeyCipher.asHexString(keypadSettings.cipherData);
            intent.putExtra("mTK_cipherData", hexString);
            final byte[] secureKey = cipher.getSecureKey();
            // mTK_cipherDataEx is the keyed hash of the lowercased ciphertext hex, followed by
            // that hex, as in getCipherDataEx.
            final String hmac = TransKeyCipher.asHexString(CryptoHelper.keyedHash(hexString.toLowerCase(), secureKey, 16));
            final String cipherDataEx = hmac + hexString;
            intent.putExtra("mTK_cipherDataEx", cipherDataEx);
            // The RSA form is added only when a non-empty public key was supplied.
            if (keypadSettings.rsaPublicKey != null && !keypadSettings.rsaPublicKey.equals("")) {
                final String rsaData = this.encryptWithRsa(cipherDataEx, secureKey);
                intent.putExtra("mTK_rsa_data_format", rsaData);
            }
            // Filler blocks pad hexString up to maxLength before the padded hash; for example 4 of
            // 16 entered adds 12 blocks.
            if (keypadSettings.dataLength > 0 && keypadSettings.dataLength < keypadSettings.maxLength) {
                for (int i = keypadSettings.maxLength - keypadSettings.dataLength, j = 0; j < i; ++j) {
                    final byte[] block = new byte[16];
                    block[0] = 0;
                    block[1] = 0;
                    if (this.keypadSettings.sameKeyEncrypt) {
                        final byte[] randomBytes = new byte[14];
                        SecureRandomSource.getInstance().fillRandomBytes(randomBytes);
                        System.arraycopy(randomBytes, 0, block, 2, randomBytes.length);
                    }
                    else {
                        System.arraycopy(new byte[] {}, 0, block, 2, 14);
                    }
                    final String encryptedBlock = Utils.byteArrayToHex(this.cipher.encryptData(block, 16));
                    hexString = hexString + encryptedBlock;
                }
            }
            // The padded variant is hashed over the padded hex, so it does not share a hash with
            // mTK_cipherDataEx.
            final String paddedHmac = TransKeyCipher.asHexString(CryptoHelper.keyedHash(hexString.toLowerCase(), secureKey, 16));
            intent.putExtra("mTK_cipherDataExPadding", paddedHmac + hexString);
            intent.putExtra("mTK_dummyData", keypadSettings.dummyData);
            intent.putExtra("mTK_secureKey", this.cipher.getSecureKey());
            intent.putExtra("mTK_dataLength", keypadSettings.dataLength);
            // mTK_secureData joins a fixed prefix, the key hex and the unpadded ciphertext hex.
            intent.putExtra("mTK_secureData", StringTable.lookup("") + TransKeyCipher.asHexString(this.cipher.getSecureKey()) + TransKeyCipher.asHexString(keypadSettings.cipherData));
            // Common data is hashed the same way as the ciphertext and attached only when
            // commonDataMode is 1.
            if (keypadSettings.commonDataMode == 1) {
                final String commonData = getCommonData();
                final String commonDataEx = TransKeyCipher.asHexString(CryptoHelper.keyedHash(commonData.toLowerCase(), secureKey, 16)) + commonData;
                intent.putExtra("", commonData);
                intent.putExtra("", commonDataEx);
            }
        }
        else {
            // With no input the secure key is still attached, next to empty strings and a zero
            // length.
            intent.putExtra("mTK_cipherData", emptyValue);
            intent.putExtra("mTK_secureKey", this.cipher.getSecureKey());
            intent.putExtra("mTK_dummyData", emptyValue);
            intent.putExtra("mTK_dataLength", 0);
            intent.putExtra("mTK_secureData", emptyValue);
            intent.putExtra("mTK_cipherDataEx", emptyValue);
            if (keypadSettings.commonDataMode == 1) {
                final byte[] secureKey = this.cipher.getSecureKey();
                final String commonData = getCommonData();
                final String commonDataEx = TransKeyCipher.asHexString(CryptoHelper.keyedHash(commonData.toLowerCase(), secureKey, 16)) + commonData;
                intent.putExtra("", commonData);
                intent.putExtra("", commonDataEx);
            }
        }
    }

    private void setAllKeyDisabled(final boolean disabled) {
        // Always covers all five flags of keyDisabled.
        for (int i = 0; i < 5; ++i) {
            keyDisabled[i] = disabled;
        }
    }
}
