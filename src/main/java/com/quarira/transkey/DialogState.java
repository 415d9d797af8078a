/*
 * A plain mutable holder with public fields and no checks; the controllers read and write it
 * directly, so any value range is theirs to enforce. Fields not read from extras keep their
 * declared initial values, and the pattern-input trio at the end is the only part reset() touches.
 * An instance from the no-argument constructor holds exactly the values that a bundle lacking
 * every key would give.
 */
package com.quarira.transkey;

import android.os.Bundle;

import com.quarira.transkey.config.KeypadConfig;

/**
 * The state a keypad controller or pattern view keeps while input runs, under the names the
 * controllers read and write. Built from the caller's extras, it takes the options whose extra
 * names KeypadConfig gives; the controllers set the rest themselves.
 */
public class DialogState {
    public String alertDialogTitle;
    public String alertTitle;
    public int authMode;
    public boolean autoFinish;
    public boolean blockSpecialKeypad;
    public int borderSize;
    public int buttonEventListenerType;
    public int charReduceRate;
    public String checkLevel;
    public byte[] cipherData;
    /**
     * Filled from the clear-button extra; useClearButton further down is a separate field that the
     * constructor leaves at true.
     */
    public boolean clearButtonEnabled = true;
    public int commonDataMode;
    public int currentKeypadType;
    public String customText = "";
    public int dataLength;
    public String dialogTitle;
    public boolean disableButtonEffect;
    public boolean disableDragEffect;
    public boolean disableExtraKey;
    public boolean disableSpace;
    public boolean disableSymbol;
    public String disableSymbolMessage;
    public String dummyData = "";
    public String dummyString = "";
    public int editCharReduceRate;
    public boolean extraOption;
    public int highestTopMargin;
    public String hint;
    public int hintTextSize;
    public int initialKeypadType;
    public int inputLength;
    public int inputTextSize;
    public int inputType;
    public boolean isFullScreen;
    public boolean keepKeypadOnDone;
    public boolean keepKeypadVisible;
    /**
     * Holds one slot, which starts as null, so a StringBuffer must be created there before
     * anything is appended; popupViews has the same shape.
     */
    public StringBuffer[] keySequences = new StringBuffer[1];
    public int keypadHighestTopMargin;
    public int keypadMargin;
    public boolean keypadOption;
    public int keypadStyle;
    public int keypadTopMargin;
    public int keypadType;
    public String label = "";
    public int labelFlag;
    public int language;
    public int lastKeypadType;
    public int leftRightMargin;
    public String licenseKey;
    /**
     * Counted in seconds and read from the hide-timer extra, whose default is also 2, so a missing
     * key and a missing bundle agree.
     */
    public int maskDelaySeconds = 2;
    public boolean maskImmediately;
    public int maskMode;
    public String maskedText = "";
    /**
     * The constructor's getInt default is also 16, so the limit stays 16 whenever the extra is
     * absent.
     */
    public int maxLength = 16;
    public String maxLengthMessage;
    public int minLength;
    public String minLengthMessage;
    public float numberButtonMargin = 1.0f;
    public float numberHeight;
    public float numberHorizontalHeight;
    public boolean numpadUseCancelButton;
    public int originKeypadType;
    public int paddingMode;
    public int paddingSize;
    public boolean playButtonSound;
    public boolean playSound;
    public float popupHeightRatio;
    public StringBuffer[] popupViews = new StringBuffer[1];
    public boolean preventCapture;
    public int previousKeypadType;
    public String publicKey;
    public float qwertyButtonMargin = 1.0f;
    public float qwertyHeight;
    public float qwertyHorizontalHeight;
    public boolean randomNumpad;
    public String rsaPublicKey;
    public boolean sameKeyEncrypt = true;
    public int savedKeypadType;
    public String securityOption;
    public boolean sequencialKey;
    public boolean sequentialKey;
    public boolean shiftLocked;
    public boolean shiftOnce;
    public boolean shiftState;
    public boolean shifted;
    public boolean showCursor;
    public int shrinkPercent = 40;
    public int sideMargin;
    public int spacingSize;
    public String specialKeyMessage;
    public boolean supportSpeakPassword;
    public boolean toggleClearButton;
    public int topMargin;
    public boolean useAnimation;
    public boolean useAutoFocusing;
    public boolean useClearButton = true;
    public boolean useCustomCursor;
    public boolean useCustomDummy;
    public boolean useImageCursor;
    public boolean useKeySound;
    public boolean useKeypadAnimation;
    public boolean useLanguageToggle;
    public boolean useMaxLengthCallback;
    public boolean useMinLengthCallback;
    public boolean useRandomPadding;
    public boolean useSecureFlag;
    public boolean useShiftOption;
    public boolean useTalkBack;
    public String verifyKey;

    /** pattern input: whether noise blocks are mixed between the encrypted cells */
    public boolean noiseEnabled = false;
    /** pattern input: the encrypted 16-byte blocks recorded so far */
    public byte[] encryptedData = null;
    /** pattern input: the cells recorded so far */
    public int inputCount = 0;

    public DialogState() {
    }

    /**
     * A null bundle returns at once and leaves every field at its declared value; otherwise each
     * option below is read, and a missing key yields the value the field already had, or null for
     * strings.
     */
    public DialogState(Bundle extras) {
        if (extras == null) {
            return;
        }
        // The alert-title extra fills alertTitle; alertDialogTitle and dialogTitle are left null
        // here.
        alertTitle = extras.getString(KeypadConfig.ALERTDIALOG_TITLE_KEY);
        clearButtonEnabled = extras.getBoolean(KeypadConfig.USE_CLEAR_BUTTON_KEY, true);
        language = extras.getInt(KeypadConfig.LANGUAGE_KEY, 0);
        minLength = extras.getInt(KeypadConfig.MIN_LENGTH_KEY, 0);
        minLengthMessage = extras.getString(KeypadConfig.MIN_LENGTH_MESSAGE_KEY);
        maxLength = extras.getInt(KeypadConfig.MAX_LENGTH_KEY, 16);
        maxLengthMessage = extras.getString(KeypadConfig.MAX_LENGTH_MESSAGE_KEY);
        hint = extras.getString(KeypadConfig.SET_HINT_KEY);
        showCursor = extras.getBoolean(KeypadConfig.SHOW_CURSOR_KEY, false);
        // The RSA key extra is stored in publicKey; rsaPublicKey is not set by this constructor.
        publicKey = extras.getString(KeypadConfig.RSA_PUBLIC_KEY_KEY);
        // The prevent-capture extra is kept as useSecureFlag; preventCapture keeps its false
        // default.
        useSecureFlag = extras.getBoolean(KeypadConfig.PREVENT_CAPTURE_KEY, false);
        // The keypad-animation extra goes into useAnimation, and the button-sound extra two lines
        // down goes into useKeySound; useKeypadAnimation and playButtonSound stay false.
        useAnimation = extras.getBoolean(KeypadConfig.USE_KEYPAD_ANIMATION_KEY, false);
        maskDelaySeconds = extras.getInt(KeypadConfig.HIDE_TIMER_DELAY_KEY, 2);
        useKeySound = extras.getBoolean(KeypadConfig.PLAY_RES_BUTTON_SOUND_KEY, false);
        // The hint-text-size extra is stored in inputTextSize, while hintTextSize keeps 0.
        inputTextSize = extras.getInt(KeypadConfig.SET_HINT_TEXT_SIZE_KEY, 0);
        // The disable-symbol extra lands in blockSpecialKeypad, with its message in
        // specialKeyMessage; disableSymbol and disableSymbolMessage stay unset.
        blockSpecialKeypad = extras.getBoolean(KeypadConfig.DISABLE_SYMBOL_KEY, false);
        specialKeyMessage = extras.getString(KeypadConfig.DISABLE_SYMBOL_MESSAGE_KEY);
        // The disable-space extra becomes disableExtraKey, and the custom-cursor extra on the next
        // line becomes useImageCursor; disableSpace and useCustomCursor are untouched.
        disableExtraKey = extras.getBoolean(KeypadConfig.DISABLE_SPACE_KEY, false);
        useImageCursor = extras.getBoolean(KeypadConfig.USE_CUSTOM_CURSOR_KEY, false);
        useMaxLengthCallback = extras.getBoolean(KeypadConfig.USE_CUSTOM_MAX_ALERT_KEY, false);
        useMinLengthCallback = extras.getBoolean(KeypadConfig.USE_CUSTOM_MIN_ALERT_KEY, false);
        // The shift-option extra is stored as shiftOnce; useShiftOption keeps false.
        shiftOnce = extras.getBoolean(KeypadConfig.USE_SHIFT_OPTION_KEY, false);
    }

    /** Forgets the input recorded so far. */
    public void reset() {
        // Only the pattern-input fields are cleared; noiseEnabled and every option keep their
        // values, so a retry runs with the same settings.
        encryptedData = null;
        inputCount = 0;
    }
}
