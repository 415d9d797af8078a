/*
 * Declares only static members: a mutable initialization state with two named values, a long run
 * of String constants that all begin with mTK_, several blank String constants, six empty int
 * arrays and a series of small int constants. Nothing inside the class reads or writes them, so
 * its whole role is a shared table of names and values that other classes read statically. It
 * extends Activity but overrides nothing from it.
 */
package com.quarira.transkey.config;

import android.app.Activity;

public class KeypadConfig extends Activity
{
	/** Set by the licence check (KeypadChecker); the keypad views build their keys only when verified. */
	public static final int INIT_STATE_REFUSED = 1;
	public static final int INIT_STATE_VERIFIED = 2;
	/**
	 * Starts at 0, which is neither INIT_STATE_REFUSED nor INIT_STATE_VERIFIED. As a non-final
	 * static it is a single value shared by all code in the process, and any class may overwrite
	 * it.
	 */
	public static int initState = 0;

	/**
	 * Each String constant with a literal initializer is a compile-time constant, so javac copies
	 * its text into every class that uses it. After editing a value, recompile all those classes,
	 * or they keep the old text.
	 */
	public static final String CRYPT_TYPE_KEY = "mTK_cryptType";
	public static final String CRYPT_ALGORITHM_KEY = "mTK_cryptAlgorithm";
	public static final String KEYPAD_TYPE_KEY = "mTK_keypadType";
	public static final String TITLE_LABEL_KEY = "mTK_title_label";
	public static final String HIDE_TIMER_DELAY_KEY = "mTK_Hide_Timer_Delay";
	public static final String MIN_LENGTH_KEY = "mTK_minLength";
	public static final String MIN_LENGTH_MESSAGE_KEY = "mTK_minLengthMessage";
	public static final String TOAST_MIN_ALERT_KEY = "mTK_toastMinAlert";
	public static final String USE_CUSTOM_MIN_ALERT_KEY = "mTK_use_custom_min_alert";
	public static final String MAX_LENGTH_KEY = "mTK_maxLength";
	public static final String MAX_LENGTH_MESSAGE_KEY = "mTK_maxLengthMessage";
	public static final String TOAST_MAX_ALERT_KEY = "mTK_toastMaxAlert";
	public static final String USE_CUSTOM_MAX_ALERT_KEY = "mTK_use_custom_max_alert";
	
	public static final String ERROR_KEY = "mTK_error";
	public static final String ERROR_MESSAGE_KEY = "mTK_errorMessage";
	public static final String SECURE_KEY_KEY = "mTK_secureKey";
	public static final String USE_DUMMY_STRING_KEY = "mTK_use_dummy_string";
	public static final String DUMMY_DATA_KEY = "mTK_dummyData";
	public static final String USE_CUSTOM_DUMMY_KEY = "mTK_use_custom_dummy";
	
	/* RSA */
	public static final String RSA_PUBLIC_KEY_KEY = "mTK_rsa_public_key";
	/**
	 * Holds the same text as RSA_DATA_FORMAT_EXTRA_KEY further down, so both names address one
	 * entry. Editing either value alone would split them into two different keys.
	 */
	public static final String RSA_DATA_FORMAT_KEY = "mTK_rsa_data_format";
	
	public static final String USE_SHIFT_OPTION_KEY = "mTK_UseShiftOption";
	public static final String USE_CLEAR_BUTTON_KEY = "mTK_Use_ClearButton";
	public static final String DISABLE_SPACE_KEY = "mTK_disableSpace";
	public static final String DISABLE_SYMBOL_KEY = "mTK_disableSymbol";
	public static final String DISABLE_SYMBOL_MESSAGE_KEY = "mTK_disableSymbolMessage";
	
	/* Label */
	public static final String LABEL_KEY = "mTK_label";
	
	public static final String DATA_LENGTH_KEY = "mTK_dataLength";

	public static final String INPUT_TYPE_KEY = "mTK_inputType";
	public static final String SECURE_DATA_KEY = "mTK_secureData";
	/**
	 * Differs from SECURE_DATA_KEY only in letter case. Java string comparison is case-sensitive,
	 * so the two are separate keys, not aliases.
	 */
	public static final String SECURE_DATA_LOWER_KEY = "mTK_securedata"; 
	public static final String CIPHER_DATA_KEY = "mTK_cipherData";
	public static final String CIPHER_DATA_EX_PADDING_KEY = "mTK_cipherDataExPadding";
	public static final String CIPHER_DATA_EX_KEY = "mTK_cipherDataEx";

	public static final String POPOVER_INPUT_LABEL_HIDE_KEY = "mTK_popover_inputLabel_hide";

	public static final String USE_AUTO_FOCUSING_KEY = "mTK_use_auto_focusing";
	
	/* Talkback */
	public static final String USE_TALKBACK_KEY = "mTK_UseTalkBack";

	public static final String DISABLE_DRAG_EFFECT_KEY = "mTK_disable_drag_effect";
	public static final String USE_RANDOM_NUMPAD_COMPLETE_BUTTON_KEY = "mTK_use_random_numpad_complete_button";
	/**
	 * Here, as in SEQUENTIAL_KEY_KEY and QWERTY_SWAP_SYMBOL_REARRANGE_KEY, only the string value
	 * takes part in matching. It must stay exactly as written even where its spelling differs from
	 * the constant's name; renaming the Java constant is harmless, but editing the value is not.
	 */
	public static final String PBKDF_INITIAL_VECTOR_KEY = "mTK_Pbkdf_initalVector";
	public static final String USE_KEYPAD_ANIMATION_KEY = "mTK_Use_Keypad_Animation";
	
	public static final String NUMPAD_USE_CANCEL_BUTTON_KEY = "mTK_NumpadUseCancelBtn";

	public static final String PLAY_RES_BUTTON_SOUND_KEY = "mTK_PlayResButtonSound";
	public static final String SAME_KEY_ENCRYPT_KEY = "mTK_SameKeyEncrypt";

	/* Custom Navi Button */
	public static final String USE_NAVIBAR_KEY = "mTK_Use_Navibar";
	public static final String CUSTOM_NAVI_IMAGE_PREFIX_KEY = "mTK_Custom_NaviImage_Prefix";

	/* RSA Data Format */
	public static final String RSA_DATA_FORMAT_EXTRA_KEY = "mTK_rsa_data_format";

	public static final String SEQUENTIAL_KEY_KEY = "mTK_sequencialkey";
	
	public static final String SUPPORT_SPEAK_PASSWORD_KEY = "mTK_SupportSpeakPassword";
	public static final String NOTICE_MESSAGE_KEY = "mTK_Notice_Message";
	public static final String INFO_MESSAGE_KEY = "mTK_InfoMessage";
	public static final String SUPPORT_ORIENTATION_KEY = "mTK_support_orientation";
	public static final String PREVENT_CAPTURE_KEY = "mTK_Prevent_Capture";
	public static final String USE_CUSTOM_CURSOR_KEY = "mTK_use_custom_cursor";
	public static final String SHOW_COMPLETE_KEY = "mTK_showComplete";
	public static final String SHOW_CURSOR_KEY = "mTK_showCursor";
	public static final String DIALOG_KEYPAD_WIDTH_KEY = "mTK_Dialog_Keypad_Width";
	public static final String BUTTON_EVENT_LISTENER_TYPE_KEY = "mTK_ButtonEventListenerType";
	public static final String DISABLE_BUTTON_EFFECT_KEY = "mTK_DisableButtonEffect";
	
	public static final String ALERTDIALOG_TITLE_KEY = "mTK_alertdialog_title";
	
	public static final String LEFT_RIGHT_MARGIN_KEY = "mTK_LeftRightMargin";
	
	/* Keypad Params Array */
	public static final String PARAMS_ARRAY_KEY = "mTK_ParamsArray";
	
	/* Language Value */
	public static final String LANGUAGE_KEY = "mTK_Language";
	
	/* Results Array */
	public static final String RESULTS_ARRAY_KEY = "mTK_ResultsArray";
	
	public static final String NUMBER_SWAP_BACKSPACE_COMPLETE_KEY = "mTK_number_swap_backspace_complete";
	public static final String QWERTY_SWAP_SYMBOL_REARRANGE_KEY = "mTK_querty_swap_symbol_rearrage";

	public static final String SET_EDIT_CHAR_REDUCE_RATE_KEY = "mTK_SetEditCharReduceRate";
	public static final String SET_KEYPAD_MARGIN_KEY = "mTK_SetKeypadMargin";
	public static final String SET_KEYPAD_HIGHEST_TOP_MARGIN_KEY = "mTK_SetKeypadHighestTopMargin";
	public static final String SET_KEYPAD_TOP_MARGIN_KEY = "mTK_SetKeypadTopMargin";
	
	public static final String QWERTY_HEIGHT_KEY = "mTK_qwerty_height";
	public static final String NUMBER_HEIGHT_KEY = "mTK_number_height";
	public static final String QWERTY_BUTTON_MARGIN_KEY = "mTK_qwerty_button_margin";
	public static final String NUMBER_BUTTON_MARGIN_KEY = "mTK_number_button_margin";
	public static final String SET_HINT_KEY = "mTK_setHint";
	public static final String SET_HINT_TEXT_SIZE_KEY = "mTK_setHintTextSize";
	
public static final String EMPTY_STRING_L = "";
	
	public static final String EMPTY_STRING_ON = "";
	
	public static final String EMPTY_STRING_ZC = "";
	
	public static final String EMPTY_STRING_AE = "";
	
	public static final String EMPTY_STRING_SA = "";
	
	/**
	 * Unlike the constants, these arrays are not final. Any class can assign a new array or change
	 * elements, and every reader sees that change. Each starts with length 0.
	 */
	public static int[] EMPTY_INT_ARRAY_VC = new int[] {};
	public static int[] EMPTY_INT_ARRAY_NA = new int[] {};
	public static int[] EMPTY_INT_ARRAY_U = new int[] {};
	public static int[] EMPTY_INT_ARRAY_GG = new int[] {};
	public static int[] EMPTY_INT_ARRAY_RH = new int[] {};
	public static int[] EMPTY_INT_ARRAY_XA = new int[] {};
	
	/**
	 * The int constants below are compile-time constants and are inlined like the Strings. Several
	 * share a value, for example INT_ZERO_Z, INT_ZERO_A and INT_ZERO_NB are all 0, yet each is a
	 * separate name, so changing one leaves the others as they are.
	 */
	public static final int INT_ZERO_Z = 0;
	
	public static final int INT_ONE_B = 1;
	
	public static final int INT_FIVE_W = 5;
	
	public static final int INT_TWO_WF = 2;
	
	public static final int INT_ONE_E = 1;
	
	public static final int INT_ONE_EB = 1;
	
	public static final int INT_ONE_H = 1;
	
	public static final int INT_ZERO_A = 0;
	
	public static final int INT_TWO_OM = 2;
	
	public static final int INT_SEVEN_AB = 7;
	
	public static final int INT_FOUR_FA = 4;
	
	public static final int INT_ONE_GA = 1;
	
	public static final int INT_ONE_KA = 1;
	
	public static final int INT_SIX_N = 6;
	
	public static final int INT_ZERO_NB = 0;
	
	public static final int INT_FOUR_YB = 4;
	
	public static final int INT_THREE_YM = 3;
	
	public static final int INT_NINE_UA = 9;
	
    public static final int INT_ONE_LA = 1;

    public static final int INT_ZERO_WG = 0;

    public static final int INT_ONE_CC = 1;

    public static final int INT_TWO_TC = 2;

    public static final int INT_THREE_MC = 3;

    public static final int INT_THREE_YC = 3;

    public static final int INT_FOUR_XC = 4;

    public static final int INT_ZERO_EC = 0;

    public static final int INT_TWO_KC = 2;

    public static final int INT_ZERO_JA = 0;

    public static final int INT_ONE_IC = 1;

    public static final int INT_ZERO_IB = 0;

    public static final int INT_ZERO_GC = 0;

    public static final int INT_SEVEN_CD = 7;

    public static final int INT_SIX_T = 6;

    public static final int INT_EIGHT_MB = 8;

    public static final int INT_FIVE_KG = 5;

    public static final int INT_ZERO_Q = 0;

    public static final int INT_ONE_LB = 1;

    public static final int INT_ZERO_SB = 0;

}
