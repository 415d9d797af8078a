/*
 * Builds an on-screen keypad view. A character sequence is chosen by keypad type, blank keys are
 * mixed into it (placed with SecureRandom or copied from a caller's buffer), and a layout resource
 * is inflated. computeLayout derives a scale, gaps and column edges from the screen and a
 * reference key image; buildKeys then fills four character rows and one function row with
 * KeyButton views, so it must run after computeLayout. Character keys record their bounds in
 * keyViews through layoutKey, and onInterceptTouchEvent searches keyViews to track highlights.
 * Taps and slide-releases are forwarded to the IKeypadActionListener given to setActionListener.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarira.transkey.util.DebugLog;
import com.quarira.transkey.pattern.zhanghai.PatternCodec;
import com.quarira.transkey.config.KeypadConfig;
import com.quarira.transkey.strings.StringTable;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key codes drive most decisions here: function keys use the negative KEY_ constants, while
 * character keys use their non-negative position among the keypad's characters.
 */
public class KeypadViewDialog extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {

	/**
	 * setKeyPressed and applyPressedBackground return early for any code below zero, so function
	 * keys keep the state-list backgrounds set by applyKeyDrawable.
	 */
	public static final int KEY_SHIFT = -1;
	public static final int KEY_MODE_SWITCH = -2;
	public static final int KEY_CONFIRM = -3;
	public static final int KEY_CLEAR = -4;
	public static final int KEY_ALT = -5;
	public static final int KEY_CANCEL = -6;
	public static final int KEY_ALPHA = -7;
	public static final int KEY_DELETE = -8;
	/**
	 * Filler keys carry this code, as do KEY_SPECIAL keys whose character is in inputChars.
	 * onInterceptTouchEvent drops the highlight and returns false when the finger is over such a
	 * key.
	 */
	public static final int KEY_BLANK = -9;
	public static final int KEY_ENTER = -10;

	private static final String EMPTY_LABEL = "";
	private static final String EMPTY_STRING = "";

	/**
	 * Resource names of the five rows. buildKeys fills indices 0 to 3 with character keys (index 3
	 * is skipped for KEY_DIGIT) and index 4 with the function row; findConfirmKey also scans index
	 * 4.
	 */
	public static final String[] KEY_ROW_IDS = { StringTable.decode(""), PatternCodec.decode(""), StringTable.decode(""),
			PatternCodec.decode(""), StringTable.decode("") };

	/* Encoded characters of each keypad type */
	private static int[] DIGIT_CHARS = { };
	/**
	 * As with DIGIT_CHARS, each array's length sets how many characters initialize copies into
	 * keySequence for its keypad type. In buildKeys the same length also caps how many character
	 * keys are created.
	 */
	private static int[] LOWER_CHARS = { };
	private static int[] UPPER_CHARS = { };
	private static int[] SYMBOL_CHARS_A = { };
	private static int[] SYMBOL_CHARS_B = { };
	private static int[] SPECIAL_CHARS = { };

	/**
	 * KEY_DIGIT uses BLANK_KEY_NAME_4 as its blank image and the other types use BLANK_KEY_NAME.
	 * applyKeyDrawable gives BLANK_KEY_NAME the same image for both pressed and unpressed states.
	 */
	public static String BLANK_KEY_NAME_4 = "";
	public static String BLANK_KEY_NAME = "";

	/* Index into IMAGE_PREFIXES */
	public static int PREFIX_LOWER = 0;
	/**
	 * KEY_DIGIT draws its digit keys with PREFIX_SPECIAL and its function row with PREFIX_ALT.
	 * Other types use PREFIX_DIGIT for digits and PREFIX_WIDE for wide and function keys.
	 */
	public static int PREFIX_UPPER = 1;
	public static int PREFIX_DIGIT = 2;
	public static int PREFIX_SYMBOL = 3;
	public static int PREFIX_SPECIAL = 4;
	public static int PREFIX_WIDE = 5;
	public static int PREFIX_ALT = 6;

	/**
	 * Drawable names are formed by appending a number to one of these prefixes. For example, a
	 * lowercase 'c' becomes IMAGE_PREFIXES[PREFIX_LOWER] followed by "2", because 'c' - 97 = 2.
	 */
	public static String[] IMAGE_PREFIXES = { PatternCodec.decode(""),
			StringTable.decode(""),
			PatternCodec.decode(""),
			StringTable.decode(""),
			PatternCodec.decode(""),
			StringTable.decode(""),
			PatternCodec.decode("") };

	/**
	 * Filled once at class load from the array lengths, in the order lower, upper, symbol A,
	 * symbol B, special. The digit array has no entry here.
	 */
	public static int[] CHARSET_SIZES = { LOWER_CHARS.length, UPPER_CHARS.length, SYMBOL_CHARS_A.length,
			SYMBOL_CHARS_B.length, SPECIAL_CHARS.length };

	/**
	 * Bottom row keys as {image suffix, key code} pairs.
	 */
	public static final int[][] LAYOUT_ROWS_A = {};
	/**
	 * buildKeys uses LAYOUT_ROWS_A by default, LAYOUT_ROWS_B for unshuffled KEY_SPECIAL and
	 * LAYOUT_ROWS_C for KEY_DIGIT. Entries 0 and 1 of LAYOUT_ROWS_A also supply the two wide keys
	 * of row 3, and the function row starts after the entries already used there.
	 */
	public static final int[][] LAYOUT_ROWS_B = { };
	public static final int[][] LAYOUT_ROWS_C = { };

	/*
	 * Keypad types.
	 */
	public static final int KEY_DIGIT = 4;
	/**
	 * These keypad-type values (4 to 9) are compared against keypadType. They live in a separate
	 * space from key codes, which are either non-negative indices or the negative KEY_ constants.
	 */
	public static final int KEY_LOWER = 5;
	public static final int KEY_UPPER = 6;
	public static final int KEY_SYMBOL = 7;
	public static final int KEY_SYMBOL_B = 8;
	public static final int KEY_SPECIAL = 9;

	/**
	 * LayoutInflater for this context
	 */
	public LayoutInflater inflater;
	public Resources resources;
	/**
	 * Stores the key positions.
	 */
	public Map<Integer, Integer> keyPositions;
	/**
	 * Every getIdentifier lookup uses this package name. It is set in initialize before
	 * computeLayout and buildKeys run.
	 */
	public String packageName;
	/**
	 * Key under the last ACTION_DOWN event.
	 */
	public KeyButton lastTouchedKey;
	/**
	 * View associated with this dialog.
	 */
	public View keypadView;
	/**
	 * Stores the key sequence of the keypad.
	 */
	public StringBuffer keySequence;
	/**
	 * These drawable ids are filled by loadBackgroundResources at the start of buildKeys and stay
	 * 0 until then. setKeyPressed and applyPressedBackground choose among them by keypad type and
	 * key code.
	 */
	private int wideKeyBackground;
	/**
	 * computeLayout replaces this with a fresh ScreenMetrics on every call.
	 */
	public ScreenMetrics screen;
	private int pressedKeyBackground;
	private int specialKeyBackground;
	public int keypadType;
	/**
	 * Set during ACTION_DOWN/ACTION_MOVE once the key under the finger differs from
	 * lastTouchedKey. If it stays false and the finger is still on the same key, ACTION_UP returns
	 * false and leaves the tap to the key's own onClick.
	 */
	public boolean touchMoved;
	private int keyBackground;
	/**
	 * onClick skips dispatch while this is null; the ACTION_UP path in onInterceptTouchEvent calls
	 * it directly.
	 */
	public IKeypadActionListener actionListener;
	/**
	 * Context used by the keypad dialog object.
	 */
	public Context context;
	private int specialPressedBackground;
	/**
	 * Keeps all the keys.
	 */
	public Map<Integer, Object> keyViews = new HashMap<Integer, Object>();
	/**
	 * Width of every key.
	 */
	public int keyWidth = 0;
	/**
	 * Height of every key.
	 */
	public int keyHeight = 0;
	/**
	 * Scaled width of the first wide key in row 3, recorded by buildKeys. layoutKey shifts row-3
	 * columns by two instead of one when this exceeds 1.5 key widths.
	 */
	public int spaceWidth = 0;
	/**
	 * Stores the coordinates of the last touch event.
	 */
	public int touchX = 0;
	public int touchY = 0;
	/**
	 * Currently hovered key index
	 */
	public int hoverKeyId = 0;
	/**
	 * hoverKeyId holds the keyIndex currently highlighted, so repeated move events over the same
	 * key do not redraw it. Zero in either field means nothing is hovered.
	 */
	public int hoverKeyIndex = 0;
	/**
	 * Cleared by buildKeys when KeypadConfig.initState is not 2, in which case no keys are built.
	 */
	private boolean valid = true;
	/**
	 * Replaced in buildKeys by TransKeyDialog.dummyString. On KEY_SPECIAL, any character contained
	 * in this string becomes a disabled blank key.
	 */
	private String inputChars = "";
	/**
	 * Counts those disabled keys by their original key code, in the ranges 0-8, 9-18, 19-27 and
	 * 28-31.
	 */
	private int[] keyCountsBySection = new int[4];
	/**
	 * Number of spaces that need to be inserted.
	 */
	public int targetLength = 4;
	/**
	 * Width of the screen.
	 */
	public int screenWidth = 0;
	/**
	 * Height of the screen.
	 */
	public int screenHeight = 0;
	public float screenRatio = 0;
	/**
	 * Reference density value of the system.
	 */
	public float density = 1f;
	/**
	 * Ratio from intrinsic image pixels to on-screen pixels, chosen so the column count of
	 * reference keys plus gaps fills keypadWidthPx minus the edge and side margins.
	 */
	public float keyScale = 0;
	/**
	 * Screen width divided by 480 in portrait or by 800 in landscape. It is only exposed through
	 * getScreenScale; key sizes use keyScale instead.
	 */
	private float screenScale = 0;
	/**
	 * Width of keypad.
	 */
	private float keypadWidth = 0;
	/**
	 * Vertical origin that layoutKey adds to every recorded key top; it starts at 0.
	 */
	public int baseY = 0;
	public int rowMargin = 0;
	/**
	 * Side margin for the keys.
	 */
	public int sideMargin = 0;
	/**
	 * computeLayout sets all three gaps and rowMargin to the same scaled value, about 4 image
	 * pixels times keyScale.
	 */
	public int keyGapA = 0;
	public int keyGapB = 0;
	public int keyGapC = 0;
	/**
	 * Layout flag passed by the caller.
	 */
	public int layoutFlag = 0;
	public boolean fixedLayout = false;
	/**
	 * Used only for row 3. applyMargins ignores values below 1 and caps larger ones at 50 by
	 * overwriting this field.
	 */
	public int bottomMargin = 0;
	/**
	 * Added to the top margin of every character key and once per row to the y position in
	 * layoutKey.
	 */
	private int rowGap = 0;
	/**
	 * Added to the top margin of row 0 and to every key top recorded by layoutKey, so hit-testing
	 * follows the shifted layout.
	 */
	private int topOffset = 0;
	private boolean accessibilityMode = false;
	private boolean secondaryFlag = false;
	/**
	 * When true, the KEY_MODE_SWITCH key gets no pressed-state image.
	 */
	public boolean hideModeSwitchPress = false;
	/**
	 * Width of keypad in pixels
	 */
	public int keypadWidthPx = 0;
	public boolean disableSound = false;
	/**
	 * Value 1 hands touch interception back to RelativeLayout and gives character keys state-list
	 * backgrounds; any other value uses manual highlight tracking.
	 */
	public int interactionMode = 0;
	public boolean useAltLabel = false;
	/**
	 * Values 1 to 14 choose a suffix for the function-row images whose names appear in buildKeys'
	 * list. A variant is used only if a drawable with that name exists.
	 */
	public int labelVariant = 0;
	/**
	 * When true, the function row of the default and KEY_SPECIAL layouts is built from an ordered
	 * map instead of a LAYOUT_ROWS table.
	 */
	private boolean shuffledKeys = false;
	/**
	 * Character rows have 11 columns. KEY_DIGIT uses defaultRows (4) as its column count in both
	 * computeLayout and buildKeys.
	 */
	private final int maxColumns = 11;
	private final int defaultRows = 4;
	private final int rowCount = 4;
	private final int gapSize = 4;
	private final int edgeMargin = 10;
	private final float portraitWidth = 480.0F;
	private final float landscapeWidth = 800.0F;
	/**
	 * The key currently drawn pressed by touch tracking. It is reset on click and on ACTION_UP so
	 * a stale highlight is not restored later.
	 */
	private KeyButton highlightedKey = null;

	/**
	 * Passes null as charsToReturn, so blanks are placed at random. The keypadShuffled argument
	 * only sets fixedLayout.
	 */
	public KeypadViewDialog(Context context, int keyType, int numCharsToReturn, int keypadFlag,
			boolean keypadShuffled, int bottomMargin, int rowGap, int topOffset, boolean hideModeSwitchPress,
			int keypadWidth, boolean disableSound, int interactionMode, boolean accessibilityMode,
			boolean secondaryFlag, boolean useAltLabel, int labelVariant, boolean shuffledKeys) {
		super(context);
		this.bottomMargin = bottomMargin;
		this.hideModeSwitchPress = hideModeSwitchPress;
		this.rowGap = rowGap;
		this.topOffset = topOffset;
		this.accessibilityMode = accessibilityMode;
		this.secondaryFlag = secondaryFlag;
		this.labelVariant = labelVariant;
		this.useAltLabel = useAltLabel;
		this.keypadWidthPx = keypadWidth;
		this.shuffledKeys = shuffledKeys;
		// Must come last, because computeLayout and buildKeys read the margins, widths and flags
		// assigned above.
		initialize(keyType, numCharsToReturn, null, keypadFlag, keypadShuffled, disableSound, interactionMode);
	}

	/**
	 * When charsToReturn is non-null, its blank positions are copied instead of drawn at random.
	 * Margins, offsets and accessibility options keep their defaults.
	 */
	public KeypadViewDialog(Context context, int keyType, int numCharsToReturn,
			StringBuffer charsToReturn, int keypadFlag, boolean keypadShuffled,
			int keypadWidth, boolean disableSound, int interactionMode, boolean shuffledKeys) {
		super(context);
		this.keypadWidthPx = keypadWidth;
		this.shuffledKeys = shuffledKeys;
		initialize(keyType, numCharsToReturn, charsToReturn,
				keypadFlag, keypadShuffled, disableSound, interactionMode);
	}

	/**
	 * Like the previous constructor, but also sets the bottom margin, the row gap and the
	 * mode-switch press flag.
	 */
	public KeypadViewDialog(Context context, int keyType, int numCharsToReturn,
			StringBuffer charsToReturn, int keypadFlag, boolean keypadShuffled, int bottomMargin, int rowGap,
			boolean hideModeSwitchPress, int keypadWidth, boolean disableSound, int interactionMode,
			boolean shuffledKeys) {
		super(context);
		this.bottomMargin = bottomMargin;
		this.hideModeSwitchPress = hideModeSwitchPress;
		this.rowGap = rowGap;
		this.keypadWidthPx = keypadWidth;
		this.shuffledKeys = shuffledKeys;
		initialize(keyType, numCharsToReturn, charsToReturn,
				keypadFlag, keypadShuffled, disableSound, interactionMode);
	}

	/**
	 * Random blanks, plus row gap, top offset, accessibility and label-variant options;
	 * bottomMargin stays 0.
	 */
	public KeypadViewDialog(Context context, int keyType, int numCharsToReturn,
			int keypadFlag, boolean keypadShuffled,
			int keypadWidth, boolean disableSound, int interactionMode, int rowGap, int topOffset,
			boolean accessibilityMode, boolean secondaryFlag, int labelVariant) {
		super(context);
		this.keypadWidthPx = keypadWidth;
		this.rowGap = rowGap;
		this.topOffset = topOffset;
		this.topOffset = topOffset;
		this.accessibilityMode = accessibilityMode;
		this.secondaryFlag = secondaryFlag;
		this.labelVariant = labelVariant;
		initialize(keyType, numCharsToReturn, null, keypadFlag, keypadShuffled, disableSound, interactionMode);
	}

	/**
	 * Order matters here: the character sequence and its blanks are set before inflation,
	 * computeLayout runs before buildKeys, and the touch listener is attached last.
	 */
	private void initialize(int keyType, int numCharsToReturn, StringBuffer charsToReturn, int keypadFlag, boolean keypadShuffled, boolean disableSound, int interactionMode) {
		this.keypadType = keyType;
		this.targetLength = numCharsToReturn;
		this.keySequence = new StringBuffer(50);
		this.layoutFlag = keypadFlag;
		this.fixedLayout = keypadShuffled;
		this.disableSound = disableSound;
		this.interactionMode = interactionMode;
		// A keypad type matching none of these branches leaves keySequence empty, so buildKeys
		// creates no character keys.
		if (this.keypadType == KeypadViewDialog.KEY_DIGIT) {
			for (int i = 0; i < DIGIT_CHARS.length; i++) {
				keySequence.append((char) DIGIT_CHARS[i]);
			}
		} else if (this.keypadType == KeypadViewDialog.KEY_LOWER) {
			for (int i = 0; i < LOWER_CHARS.length; i++) {
				keySequence.append((char) LOWER_CHARS[i]);
			}
		} else if (this.keypadType == KeypadViewDialog.KEY_UPPER) {
			for (int i = 0; i < UPPER_CHARS.length; i++) {
				keySequence.append((char) UPPER_CHARS[i]);
			}
		} else if (this.keypadType == KeypadViewDialog.KEY_SYMBOL) {
			for (int i = 0; i < SYMBOL_CHARS_A.length; i++) {
				keySequence.append((char) SYMBOL_CHARS_A[i]);
			}
		} else if (this.keypadType == KeypadViewDialog.KEY_SYMBOL_B) {
			for (int i = 0; i < SYMBOL_CHARS_B.length; i++) {
				keySequence.append((char) SYMBOL_CHARS_B[i]);
			}
		} else if (this.keypadType == KeypadViewDialog.KEY_SPECIAL) {
			for (int i = 0; i < SPECIAL_CHARS.length; i++) {
				keySequence.append((char) SPECIAL_CHARS[i]);
			}
		}
		// The context comes from the view itself, which super(context) has already set.
		context = getContext();
		this.resources = this.getResources();
		this.packageName = context.getPackageName();
		// Blanks must be in keySequence before buildKeys reads it; each blank becomes a KEY_BLANK
		// button.
		if (charsToReturn == null) {
			addRandomSpaces();
		} else {
			copySpaces(charsToReturn, keySequence);
		}
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The layout resource and the inflater service are looked up by name. The inflated view is
		// attached before computeLayout and buildKeys, because buildKeys finds the rows with
		// findViewById.
		int resid = resources.getIdentifier(PatternCodec.decode(""),
				StringTable.decode(""), packageName);
		this.inflater = (LayoutInflater) context.getSystemService(PatternCodec.decode(""));
		keypadView = this.inflater.inflate(resid, null);
		addView(keypadView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		computeLayout();
		buildKeys();
		setOnTouchListener(this);
	}

	/**
	 * Puts spaces randomly in the key val sequence.
	 */
	private void addRandomSpaces() {
		// The loops below run until the sequence has grown by targetLength. For example, a digit
		// sequence of 10 characters with targetLength 4 gives endLength 14.
		int startLength = keySequence.length();
		int endLength = keySequence.length() + targetLength;
		SecureRandom random;
		try {
			// If the named algorithm is unavailable, the exception is only logged and the sequence
			// keeps no blanks.
			random = SecureRandom.getInstance(PatternCodec.decode(""));
			// Lower and upper keypads get exactly five blanks whatever targetLength is, each drawn
			// from a fixed window. The windows start at offsets 0, 11, 22, 22 and 33, with widths
			// 11, 11, 10, 11 and 8, and each offset counts blanks already inserted.
			if (keypadType == KeypadViewDialog.KEY_LOWER || keypadType == KeypadViewDialog.KEY_UPPER) {
				int index = random.nextInt(11);
				keySequence.insert(index, ' ');
				index = random.nextInt(11);
				keySequence.insert(index + 11, ' ');
				index = random.nextInt(10);
				keySequence.insert(index + 22, ' ');
				index = random.nextInt(11);
				keySequence.insert(index + 22, ' ');
				index = random.nextInt(8);
				keySequence.insert(index + 33, ' ');
			} else if (keypadType == KeypadViewDialog.KEY_SYMBOL || keypadType == KeypadViewDialog.KEY_SYMBOL_B) {
				int index = random.nextInt(11);
				keySequence.insert(index + 0, ' ');
				int newRange = startLength - 11;
				while (startLength < endLength) {
					index = random.nextInt(newRange);
					keySequence.insert(index + 11, ' ');
					int newLength = keySequence.length();
					startLength = (startLength < newLength) ? newLength : startLength;
				}
			} else {
				// Each blank lands anywhere in the current sequence, and the bound grows as blanks
				// are added. With 10 digits and targetLength 4, the draws use bounds 10, 11, 12
				// and 13.
				for (int i = startLength; i < endLength; i++) {
					int index = random.nextInt(startLength);
					keySequence.insert(index, ' ');
					int newLength = keySequence.length();
					startLength = (startLength < newLength) ? newLength : startLength;
				}
			}

		} catch (NoSuchAlgorithmException e) {
			DebugLog.debug(StringTable.decode(""), e.getStackTrace().toString());
		}
		// This is appended after all blanks are placed, so none of the insert offsets above can
		// fall inside it.
		if (this.keypadType == KeypadViewDialog.KEY_SPECIAL) {
			keySequence.append(PatternCodec.decode(""));
		}
	}

	public float getScreenScale() {
		return screenScale;
	}

	/**
	 * Measures the screen and computes the key scale, gaps and column positions.
	 *
	 * @return width of the screen.
	 */
	public int computeLayout() {
		screen = new ScreenMetrics();
		screen.init(context);
		screen.update();
		screenHeight = screen.getHeight();
		screenWidth = screen.getWidth();
		screenRatio = screen.getRatio();
		density = screen.getDensity();
		// 480 and 800 are the reference widths for portrait and landscape.
		if (screen.isPortrait() == true) {
			screenScale = screenWidth / 480f;
		} else {
			screenScale = screenWidth / 800f;
		}
		// read but not used
		int screenState = screen.screenState;
		// The column count used to fit the reference key image: 11, or 4 for KEY_DIGIT.
		int columns = this.maxColumns;
		if (this.keypadType == KEY_DIGIT) {
			columns = this.defaultRows;
		}
		// keyGapA is reset to 4 below before any use, so the width formula works with a
		// 4-image-pixel gap.
		keyGapA = (int) (4 * density / 1.5f);
		sideMargin = 4;

		// A width of 0, or one wider than the screen, means the full screen width.
		if (this.keypadWidthPx == 0 || this.keypadWidthPx > this.screenWidth) {
			this.keypadWidthPx = this.screenWidth;
		}
		keyGapA = 4;
		float p = this.keypadWidthPx;
		int keyResId;
		// The intrinsic width of this one reference image sets the scale for every key.
		if (this.keypadType == KEY_DIGIT) {
			keyResId = resources.getIdentifier(IMAGE_PREFIXES[PREFIX_SPECIAL] + StringTable.decode(""), PatternCodec.decode(""), packageName);
		} else {
			keyResId = resources.getIdentifier(IMAGE_PREFIXES[PREFIX_DIGIT] + StringTable.decode(""), PatternCodec.decode(""), packageName);
		}
		Drawable test = resources.getDrawable(keyResId);
		int keyW = test.getIntrinsicWidth();

		// Removes a 10 dp edge on each side.
		p -= 10 * density * 2;

		float width = p - (this.sideMargin * 2);
		// Example: keypadWidthPx 1080 and density 3 give p = 1020 and width = 1012. With keyW 40
		// and 11 columns the divisor is 440 + 40 = 480, so keyScale is about 2.108.
		this.keyScale = width / (keyW * columns + this.keyGapA * (columns - 1));
		int keyMargin = Math.round(4 * this.keyScale);
		// Continuing the example, round(4 * 2.108) = 8 becomes every gap and the row margin.
		this.rowMargin = this.keyGapB = this.keyGapA = this.keyGapC = keyMargin;

		int x = Math.round(keyW * this.keyScale);
		this.keyPositions = new HashMap<Integer, Integer>();

		for (int i = 0; i < columns; i++) {
			// Key n maps to the right edge of n scaled keys plus the gaps between them. In the
			// example, x = 84 gives 1→84, 2→176, 3→268; snapToColumn rounds widths to these edges.
			this.keyPositions.put(i + 1, Math.round((this.keyGapA * i) + (x * (i + 1))));
		}

		// In the example this is 8*10 + 84*11 + 8 = 1012, the same as width.
		this.keypadWidth = (this.keyGapA * (columns - 1)) + (x * columns) + (this.sideMargin * 2);
		// Returns the screen width, not the keypad width.
		return this.screenWidth;
	}

	public void buildKeys() {
		// Without initState 2, a toast is shown, valid is cleared and no keys are added.
		if (KeypadConfig.initState != 2) {
			Toast.makeText(
					context,
					StringTable.decode(""),
					Toast.LENGTH_LONG).show();
			this.valid = false;
			return;
		}
		this.inputChars = TransKeyDialog.dummyString;
		int[][] switchRows = LAYOUT_ROWS_A;
		if (this.shuffledKeys == true) {
			// LinkedHashMap keeps insertion order, so the function row follows the order of the
			// puts. Utils.convertMapToArray builds the row table from that map.
			LinkedHashMap<Integer, Integer> keyMap = new LinkedHashMap<Integer, Integer>();
			keyMap.put(1, -6);
			keyMap.put(0, -8);
			keyMap.put(2, KEY_MODE_SWITCH);
			keyMap.put(3, KEY_SHIFT);
			keyMap.put(4, KEY_CLEAR);
			keyMap.put(9, KEY_ENTER);
			keyMap.put(5, KEY_ALT);
			switchRows = Utils.convertMapToArray(keyMap);
		}
		int totalKeysInRow;
		if (this.keypadType == KeypadViewDialog.KEY_DIGIT) {
			switchRows = LAYOUT_ROWS_C;
			resources.getIdentifier(BLANK_KEY_NAME_4, PatternCodec.decode(""), packageName);
			totalKeysInRow = defaultRows;
		} else {
			if (this.keypadType == KEY_SPECIAL) {
				if (this.shuffledKeys == true) {
					LinkedHashMap<Integer, Integer> keyMap = new LinkedHashMap<Integer, Integer>();
					keyMap.put(1, -6);
					keyMap.put(0, -8);
					keyMap.put(2, -3);
					keyMap.put(3, KEY_SHIFT);
					keyMap.put(4, KEY_CLEAR);
					keyMap.put(9, KEY_ENTER);
					keyMap.put(5, KEY_ALT);
					switchRows = Utils.convertMapToArray(keyMap);
				} else {
					switchRows = LAYOUT_ROWS_B;
				}
			}
			resources.getIdentifier(BLANK_KEY_NAME, StringTable.decode(""), packageName);
			totalKeysInRow = maxColumns;
		}

		// Despite its name, this is the number of characters for the keypad type, and it caps how
		// many character keys are created.
		int totalSpaces = 0;
		switch (this.keypadType) {
		case KEY_DIGIT:
			totalSpaces = DIGIT_CHARS.length;
			break;
		case KEY_LOWER:
			totalSpaces = LOWER_CHARS.length;
			break;
		case KEY_UPPER:
			totalSpaces = UPPER_CHARS.length;
			break;
		case KEY_SYMBOL:
			totalSpaces = SYMBOL_CHARS_A.length;
			break;
		case KEY_SYMBOL_B:
			totalSpaces = SYMBOL_CHARS_B.length;
			break;
		case KEY_SPECIAL:
			totalSpaces = SPECIAL_CHARS.length;
			break;
		}
		LinearLayout row = null;
		String keyValueStr = null;
		KeyButton mKey = null;
		Rect rect = null;

		// Must run before any applyKeyDrawable call, since that calls setKeyPressed, which uses
		// these ids.
		loadBackgroundResources();
		// number of wide keys already placed from the bottom-row table
		int wideKeyCount = 0;
		// keyCodeIndex counts only character keys and becomes each key's code; currentSpaceCount
		// is the read position in keySequence and advances past blanks too.
		int keyCodeIndex = 0;
		int currentSpaceCount = 0;
		// KEY_DIGIT stops after three rows; the others fill four.
		for (int i = 0; i < 4; i++) {
			if (keypadType == KeypadViewDialog.KEY_DIGIT && i == 3) {
				break;
			}
			row = (LinearLayout) findViewById(resources.getIdentifier(KEY_ROW_IDS[i], PatternCodec.decode(""), packageName));

			for (int j = 0; j < totalKeysInRow; j++) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// layoutParams serves the wide keys of row 3; keyLayoutParams serves the blank and
				// character key of the same slot.
				LinearLayout.LayoutParams keyLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				applyMargins(layoutParams, keyLayoutParams, j, i);
				// In row 3, column 0 adds a wide key from LAYOUT_ROWS_A[0] and then still adds
				// that slot's character key. Column 8 adds the wide key from LAYOUT_ROWS_A[1] and
				// ends the row.
				if (i == 3) {
					if (j == 0) {
						if (keypadType == KEY_UPPER || keypadType == KEY_SYMBOL_B) {
							if (useAltLabel == true) {
								keyValueStr = IMAGE_PREFIXES[PREFIX_WIDE] + StringTable.decode("");
							} else {
								keyValueStr = IMAGE_PREFIXES[PREFIX_WIDE] + PatternCodec.decode("");
							}
						} else {
							keyValueStr = IMAGE_PREFIXES[PREFIX_WIDE] + StringTable.decode("");
						}
						mKey = new KeyButton(context, LAYOUT_ROWS_A[0][1]);
						rect = applyKeyDrawable(
								mKey, keyValueStr, keyValueStr
										+ PatternCodec.decode(""));
						mKey.setOnClickListener(this);
						// The width is snapped to the nearest column edge from computeLayout, so
						// the key lines up with the keys above it.
						layoutParams.width = snapToColumn(Math.round((rect.right) * this.keyScale));
						layoutParams.height = Math.round((rect.bottom) * this.keyScale);
						mKey.setLayoutParams(layoutParams);
						mKey.setFocusable(false);
						if (keypadType == KEY_UPPER || keypadType == KEY_SYMBOL_B) {
							mKey.setContentDescription(StringTable.decode(""));
						} else {
							mKey.setContentDescription(PatternCodec.decode(""));
						}

						row.addView(mKey);
						if (disableSound == true) {
							mKey.setSoundEffectsEnabled(false);
						}
						wideKeyCount++;
						// Read by layoutKey to decide whether row-3 character keys shift by one or
						// two columns.
						this.spaceWidth = Math.round((rect.right - rect.left) * this.keyScale);
					}
					if (j == 8) {
						keyValueStr = IMAGE_PREFIXES[PREFIX_WIDE] + LAYOUT_ROWS_A[1][0];
						mKey = new KeyButton(context, LAYOUT_ROWS_A[1][1]);
						rect = applyKeyDrawable(mKey,
								keyValueStr, keyValueStr + StringTable.decode(""));
						mKey.setOnClickListener(this);
						layoutParams.width = snapToColumn(Math.round((rect.right) * this.keyScale));
						layoutParams.height = Math.round((rect.bottom) * this.keyScale);
						mKey.setLayoutParams(layoutParams);
						mKey.setFocusable(false);
						if (this.accessibilityMode == true) {
							mKey.setContentDescription(PatternCodec.decode(""));
						} else {
							mKey.setContentDescription(StringTable.decode(""));
						}
						row.addView(mKey);
						if (disableSound == true) {
							mKey.setSoundEffectsEnabled(false);
						}
						wideKeyCount++;
						// Ends row 3, so columns 9 and 10 are never filled there.
						break;
					}
				}

				// Once the sequence is used up, the row ends early.
				if (currentSpaceCount < keySequence.length()) {
					char keyVal = keySequence.charAt(currentSpaceCount);
					currentSpaceCount++;
					// Blank keys get a touch listener but no click listener. They are not passed
					// to layoutKey, so findKeyAt never returns them.
					if (keyVal == ' ') {
						mKey = new KeyButton(context, KEY_BLANK);
						if (keypadType == KEY_DIGIT)
							keyValueStr = BLANK_KEY_NAME_4;
						else
							keyValueStr = BLANK_KEY_NAME;
						rect = applyKeyDrawable(mKey,
								keyValueStr, keyValueStr);
						mKey.setOnTouchListener(this);
						keyLayoutParams.width = snapToColumn(Math.round((rect.right) * this.keyScale));
						keyLayoutParams.height = Math.round((rect.bottom) * this.keyScale);
						mKey.setLayoutParams(keyLayoutParams);
						if (this.accessibilityMode == true) {
							mKey.setContentDescription(EMPTY_STRING);
						} else {
							mKey.setContentDescription(EMPTY_STRING);
						}
						row.addView(mKey);
					} else if (totalSpaces > keyCodeIndex) {
						// The stored character goes through TransKeyCipher.DEC_WORD, and the
						// result decides the image name and the accessibility text.
						keyVal = (char) TransKeyCipher.DEC_WORD(keyVal);

						// Letters are named by alphabet position. Digits and other symbols are
						// named by their index among character keys: indices 10 to 20 use the
						// digit prefix, and indices from 21 are shifted down by 11, so index 25
						// becomes symbol image 14.
						if (Character.isLowerCase(keyVal)) {
							keyValueStr = IMAGE_PREFIXES[PREFIX_LOWER]
									+ (keyVal - 97);
						} else if (Character.isUpperCase(keyVal)) {
							keyValueStr = IMAGE_PREFIXES[PREFIX_UPPER]
									+ (keyVal - 65);
						} else if (Character.isDigit(keyVal)) {
							if (keypadType == KEY_DIGIT)
								keyValueStr = IMAGE_PREFIXES[PREFIX_SPECIAL]
										+ keyCodeIndex;
							else
								keyValueStr = IMAGE_PREFIXES[PREFIX_DIGIT]
										+ keyCodeIndex;
						} else if (!Character.isSpace(keyVal)) {
							if (keyCodeIndex >= 10 && keyCodeIndex < 21) {
								keyValueStr = IMAGE_PREFIXES[PREFIX_DIGIT]
										+ keyCodeIndex;
							} else {
								int symbolIndex = keyCodeIndex;
								if (symbolIndex >= 21) {
									symbolIndex -= 11;
								}
								keyValueStr = IMAGE_PREFIXES[PREFIX_SYMBOL]
										+ symbolIndex;
							}
						}

						// The key code is the character's index, so the first character key has
						// code 0.
						mKey = new KeyButton(context, keyCodeIndex);
						if (this.accessibilityMode == true) {
							mKey.setContentDescription(getContentDescription(String.valueOf(keyVal)));
						} else {
							mKey.setContentDescription(PatternCodec.decode(""));
						}
						// A KEY_SPECIAL character found in inputChars gets the blank image, no
						// listeners, a count in keyCountsBySection by its original code, and the
						// code KEY_BLANK.
						if (!containsChar(keyVal)) {
							mKey.setClickable(true);
							mKey.setOnTouchListener(this);
							mKey.setOnClickListener(this);
						} else {
							keyValueStr = BLANK_KEY_NAME;
							if (mKey.keyCode <= 8) {
								keyCountsBySection[0]++;
							} else if (mKey.keyCode <= 18) {
								keyCountsBySection[1]++;
							} else if (mKey.keyCode <= 27) {
								keyCountsBySection[2]++;
							} else if (mKey.keyCode <= 31) {
								keyCountsBySection[3]++;
							}
							mKey.keyCode = KEY_BLANK;
						}

						rect = applyKeyDrawable(mKey,
								keyValueStr, keyValueStr + StringTable.decode(""));

						// Unlike wide and blank keys, character keys are not snapped to column
						// edges.
						keyLayoutParams.width = Math.round((rect.right) * this.keyScale);
						keyLayoutParams.height = Math.round((rect.bottom) * this.keyScale);
						mKey.setLayoutParams(keyLayoutParams);
						mKey.setFocusable(false);
						row.addView(mKey);
						// The index advances before layoutKey, which receives the character as the
						// id. Because keyViews is keyed by that character, a repeated character
						// keeps only its last key.
						keyCodeIndex++;
						layoutKey(mKey, keyVal, keyValueStr, i, j);
						if (disableSound == true) {
							mKey.setSoundEffectsEnabled(false);
						}

					} else {
						break;
					}
				} else {
					break;
				}

			}
		}

		// The function row starts at wideKeyCount, skipping the table entries already placed as
		// wide keys in row 3; for KEY_DIGIT that count is 0.
		row = (LinearLayout) findViewById(resources.getIdentifier(KEY_ROW_IDS[4], PatternCodec.decode(""), packageName));
		int currXPos = 0;
		for (int i = wideKeyCount; i < switchRows.length; i++) {
			// An entry coded KEY_ENTER is skipped by moving to the following entry.
			if (switchRows[i][1] == KEY_ENTER)
				i++;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = this.rowMargin;
			layoutParams.bottomMargin = this.rowMargin;

			// The first function key gets the side margin; later ones get the keypad's gap.
			if (currXPos == 0) {
				currXPos += 1;
				layoutParams.leftMargin = this.sideMargin;
				layoutParams.rightMargin = 0;
			} else {
				if (this.keypadType == KEY_DIGIT) {
					layoutParams.leftMargin = this.keyGapB;
					layoutParams.rightMargin = 0;
				} else {
					layoutParams.leftMargin = this.keyGapC;
					layoutParams.rightMargin = 0;
				}
				currXPos += 1;
			}

			if (this.keypadType == KEY_DIGIT) {
				keyValueStr = IMAGE_PREFIXES[PREFIX_ALT] + switchRows[i][0];
			} else {
				keyValueStr = IMAGE_PREFIXES[PREFIX_WIDE] + switchRows[i][0];
			}

			mKey = new KeyButton(context, switchRows[i][1]);

			String variantStr;
			// Only function keys whose names appear in this list get a labelVariant suffix; any
			// other variant value keeps the plain name.
			if (keyValueStr.equals(StringTable.decode("")) || keyValueStr.equals(PatternCodec.decode("")) || keyValueStr.equals(StringTable.decode("")) || keyValueStr.equals(PatternCodec.decode("")) || keyValueStr.equals(StringTable.decode("")) || keyValueStr.equals(PatternCodec.decode("")) || keyValueStr.equals(StringTable.decode("")) || keyValueStr.equals(PatternCodec.decode("")) || keyValueStr.equals(StringTable.decode("")) || keyValueStr.equals(PatternCodec.decode(""))) {

				switch (this.labelVariant) {
				case 1: variantStr = keyValueStr + StringTable.decode(""); break;
				case 2: variantStr = keyValueStr + PatternCodec.decode(""); break;
				case 3: variantStr = keyValueStr + StringTable.decode(""); break;
				case 4: variantStr = keyValueStr + StringTable.decode(""); break;
				case 5: variantStr = keyValueStr + StringTable.decode(""); break;
				case 6: variantStr = keyValueStr + PatternCodec.decode(""); break;
				case 7: variantStr = keyValueStr + PatternCodec.decode(""); break;
				case 8: variantStr = keyValueStr + PatternCodec.decode(""); break;
				case 9: variantStr = keyValueStr + StringTable.decode(""); break;
				case 10: variantStr = keyValueStr + PatternCodec.decode(""); break;
				case 11: variantStr = keyValueStr + StringTable.decode(""); break;
				case 12: variantStr = keyValueStr + PatternCodec.decode(""); break;
				case 13: variantStr = keyValueStr + StringTable.decode(""); break;
				case 14: variantStr = keyValueStr + PatternCodec.decode(""); break;
				default: variantStr = keyValueStr; break;
				}
			} else {
				variantStr = keyValueStr;
			}

			// use the variant image only when it exists
			if (resources.getIdentifier(variantStr, StringTable.decode(""), packageName) != 0) {
				keyValueStr = variantStr;
			}

			rect = applyKeyDrawable(mKey,
					keyValueStr, keyValueStr + PatternCodec.decode(""));

			mKey.setOnClickListener(this);

			// The last entry gets a right side margin to match the left one.
			if (i == switchRows.length - 1) {
				layoutParams.rightMargin = this.sideMargin;
			}

			layoutParams.width = snapToColumn(Math.round(rect.right * this.keyScale));
			layoutParams.height = Math.round(rect.bottom * this.keyScale);
			mKey.setLayoutParams(layoutParams);
			mKey.setFocusable(false);
			if (mKey.keyCode == KEY_SHIFT) {
				mKey.setContentDescription(StringTable.decode(""));
			} else if (mKey.keyCode == KEY_MODE_SWITCH) {
				mKey.setContentDescription(PatternCodec.decode(""));
			} else if (mKey.keyCode == KEY_CONFIRM) {
				mKey.setContentDescription(StringTable.decode(""));
			} else if (mKey.keyCode == KEY_ALT) {
				mKey.setContentDescription(PatternCodec.decode(""));
			} else if (mKey.keyCode == KEY_ENTER) {
				mKey.setContentDescription(StringTable.decode(""));
			} else if (mKey.keyCode == KEY_DELETE) {
				mKey.setContentDescription(PatternCodec.decode(""));
			}
			// In accessibility mode only KEY_CLEAR gets an extra description. Otherwise every code
			// not listed below, including KEY_CLEAR and KEY_CANCEL, gets one shared description.
			if (this.accessibilityMode == true) {
				if (mKey.keyCode == KEY_CLEAR) {
					mKey.setContentDescription(StringTable.decode(""));
				}
			} else {
				if (mKey.keyCode == KEY_SHIFT) {
					// nothing
				} else if (mKey.keyCode == KEY_MODE_SWITCH) {
					// nothing
				} else if (mKey.keyCode == KEY_CONFIRM) {
					// nothing
				} else if (mKey.keyCode == KEY_ALT) {
					// nothing
				} else if (mKey.keyCode == KEY_ENTER) {
					// nothing
				} else if (mKey.keyCode == KEY_DELETE) {
					// nothing
				} else {
					mKey.setContentDescription(StringTable.decode(""));
				}
			}
			row.addView(mKey);

			// Only the delete key is long-clickable.
			if (switchRows[i][1] == KEY_DELETE) {
				mKey.setLongClickable(true);
			}

			if (disableSound == true) {
				mKey.setSoundEffectsEnabled(false);
			}
		}
	}

	/**
	 * Scans the function row and returns the first child whose code is KEY_CLEAR, or null if there
	 * is none. Every child is cast to KeyButton.
	 */
	public KeyButton findConfirmKey() {
		LinearLayout row = (LinearLayout) findViewById(resources.getIdentifier(KEY_ROW_IDS[4], StringTable.decode(""), packageName));
		int childCount = row.getChildCount();
		for (int i = 0; i < childCount; i++) {
			KeyButton key = (KeyButton) row.getChildAt(i);
			if (key.keyCode == KEY_CLEAR) {
				return key;
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if (actionListener != null) {
			if (v instanceof KeyButton) {
				KeyButton clickedKey = (KeyButton) v;
				setKeyPressed(clickedKey, false);
				highlightedKey = null;
				hoverKeyId = 0;
				hoverKeyIndex = 0;
				actionListener.onKey(clickedKey);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		DebugLog.info("", PatternCodec.decode("") + ev);
		if (interactionMode == 1) {
			return super.onInterceptTouchEvent(ev);
		}
		touchX = (int) ev.getX();
		touchY = (int) ev.getY();
		KeyButton touchedKey = this.findKeyAt(touchX, touchY);
		int action = ev.getAction();
		switch (action) {
		// Records the key under the first contact and resets touchMoved, then continues into the
		// move handling so the key is highlighted at once.
		case MotionEvent.ACTION_DOWN: {
			lastTouchedKey = touchedKey;
			touchMoved = false;
			// falls through to the move handling
		}
		case MotionEvent.ACTION_MOVE: {
			if (lastTouchedKey != touchedKey)
				touchMoved = true;
			// highlightedKey keeps its value here, so the next highlight change redraws it again.
			if (touchedKey != null && touchedKey.keyCode == KEY_BLANK) {
				setKeyPressed(highlightedKey, false);
				hoverKeyId = 0;
				return false;
			}
			if (touchedKey != null) {
				hoverKeyIndex = touchedKey.keyIndex;
				if (hoverKeyId != hoverKeyIndex) {
					hoverKeyId = hoverKeyIndex;
					setKeyPressed(highlightedKey, false);
					setKeyPressed(touchedKey, true);
					highlightedKey = touchedKey;
				}
			} else {
				hoverKeyId = 0;
				hoverKeyIndex = 0;
				setKeyPressed(highlightedKey, false);
				highlightedKey = null;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			// A tap that stays on one key is left to that key's onClick. Only a release on a
			// different key than the one first touched is forwarded from here.
			if (touchedKey == lastTouchedKey && !touchMoved) return false;
			touchX = (int) ev.getX();
			touchY = (int) ev.getY();
			touchedKey = this.findKeyAt(touchX, touchY);
			if (touchedKey != null) {
				// A release outside every recorded key sends nothing.
				actionListener.onKey(touchedKey);
				setKeyPressed(touchedKey, false);
				highlightedKey = null;
			} else {
				setKeyPressed(highlightedKey, false);
				highlightedKey = null;
			}
			hoverKeyId = 0;
			hoverKeyIndex = 0;
			break;
		}

		}

		return super.onInterceptTouchEvent(ev);

	}

	public float getKeypadWidth() {
		return this.keypadWidth;
	}

	/**
	 * keyX is the column and keyY the row. layoutParams is for a wide key and keyLayoutParams for
	 * the character or blank key in the same slot.
	 */
	private void applyMargins(LinearLayout.LayoutParams layoutParams, LinearLayout.LayoutParams keyLayoutParams, int keyX, int keyY) {

		keyLayoutParams.topMargin = this.rowMargin + this.rowGap;
		keyLayoutParams.bottomMargin = 0;
		layoutParams.topMargin = this.rowMargin + this.rowGap;
		layoutParams.bottomMargin = 0;
		// Only character keys of row 0 get topOffset; wide keys are only in row 3.
		if (keyY == 0) {
			keyLayoutParams.topMargin = keyLayoutParams.topMargin + topOffset;
		}

		if (keyX == 0) {

			layoutParams.leftMargin = this.sideMargin;
			layoutParams.rightMargin = 0;
			// On non-digit keypads, row 3's first character key follows a wide key, so it takes
			// the gap instead of the side margin.
			if (keyY == 3 && keypadType != KEY_DIGIT) {
				keyLayoutParams.leftMargin = this.keyGapA;
				keyLayoutParams.rightMargin = 0;
			} else {
				keyLayoutParams.leftMargin = layoutParams.leftMargin;
				keyLayoutParams.rightMargin = 0;
			}

		} else if (keypadType == KEY_DIGIT) {
			keyLayoutParams.leftMargin = this.keyGapB;
			keyLayoutParams.rightMargin = 0;
			layoutParams.leftMargin = this.keyGapC;
			layoutParams.rightMargin = 0;

		} else {

			keyLayoutParams.leftMargin = this.keyGapA;
			keyLayoutParams.rightMargin = 0;
			layoutParams.leftMargin = this.keyGapC;
			layoutParams.rightMargin = 0;

		}
		// A bottom margin is applied only to row 3, and only after the screen size is known and
		// the value is at least 1.
		if (keyY == 3) {
			DebugLog.debug("", StringTable.decode("") + this.screenWidth + PatternCodec.decode("") + this.screenHeight + StringTable.decode("") + this.bottomMargin);
			if (this.screenHeight == 0 || this.screenWidth == 0) {
				return;
			}

			if (this.bottomMargin < 1) {
				return;
			}
			// The field itself is capped, so later rows and layoutKey see 50.
			if (this.bottomMargin >= 50) {
				this.bottomMargin = 50;
				DebugLog.debug("", PatternCodec.decode("") + this.bottomMargin);
			} else {
				DebugLog.debug("", StringTable.decode("") + this.bottomMargin);
			}
			keyLayoutParams.bottomMargin = this.bottomMargin;
			layoutParams.bottomMargin = this.bottomMargin;
		}

	}

	/**
	 * Walks fromStr from left to right and inserts a space into toStr at each index where fromStr
	 * has one. Earlier inserts shift later text, so the blanks end up at fromStr's indices:
	 * fromStr "a b" turns toStr "xy" into "x y". Each index must not exceed toStr's current
	 * length, or insert throws.
	 */
	private void copySpaces(StringBuffer fromStr, StringBuffer toStr) {
		int length = fromStr.length();
		for (int i = 0; i < length; i++) {
			if (fromStr.charAt(i) == ' ') {
				toStr.insert(i, ' ');
			}
		}
	}

	/**
	 * Null keys and function keys are ignored. When releasing, KEY_SPECIAL keys and any key with
	 * code 10 or more get the wide background; for example, code 12 on the lowercase keypad does.
	 */
	private void setKeyPressed(KeyButton pressedKey, boolean down) {
		if (pressedKey == null) return;
		if (pressedKey.keyCode < 0) return;
		if (down) {
			if (keypadType == KeypadViewDialog.KEY_DIGIT) {
				pressedKey.setBackgroundResource(specialPressedBackground);
			} else {
				pressedKey.setBackgroundResource(pressedKeyBackground);
			}
		} else {
			if (keypadType == KeypadViewDialog.KEY_DIGIT) {
				pressedKey.setBackgroundResource(specialKeyBackground);
			} else if (keypadType == KeypadViewDialog.KEY_SPECIAL || pressedKey.keyCode >= 10) {
				pressedKey.setBackgroundResource(wideKeyBackground);
			} else {
				pressedKey.setBackgroundResource(keyBackground);
			}
		}
	}

	/**
	 * Sets the images of a key and returns the size of its normal image.
	 */
	private Rect applyKeyDrawable(KeyButton key, String normalName, String pressedName) {
		// Blank images use the same drawable for both states.
		if (normalName.equals(BLANK_KEY_NAME)) {
			pressedName = normalName;
		}
		try {
			// A missing name yields id 0. getDrawable then throws Resources.NotFoundException,
			// which the catch turns into an empty rect and therefore a zero-size key.
			int identifier = resources.getIdentifier(normalName, StringTable.decode(""), packageName);
			Drawable drawable = resources.getDrawable(identifier);
			if (drawable == null) {
				return null;
			}
			// Character keys show their image in the foreground over a plain background. Function
			// keys and blanks get a state-list background with separate normal and pressed images.
			if (key.keyCode >= 0 && !normalName.equals(BLANK_KEY_NAME)) {
				if (interactionMode == 1) {
					applyPressedBackground(key);
				} else {
					setKeyPressed(key, false);
				}
				key.setImageDrawable(drawable);
			} else {
				StateListDrawable st = new StateListDrawable();
				int pressedId = resources.getIdentifier(pressedName, PatternCodec.decode(""), packageName);
				Drawable pressedDrawable = resources.getDrawable(pressedId);
				if (drawable != null) {
					st.addState(new int[] {-android.R.attr.state_pressed}, drawable);
				}
				// With hideModeSwitchPress, the mode switch key has no pressed state and keeps its
				// normal image when pressed.
				if ((!hideModeSwitchPress || key.keyCode != KEY_MODE_SWITCH) && pressedDrawable != null) {
					st.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
				}
				key.setBackgroundDrawable(st);
			}
			// The size is in image pixels; callers multiply it by keyScale.
			return new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		} catch (Exception e) {
			DebugLog.error("", StringTable.decode("") + e.toString());
			return new Rect(0, 0, 0, 0);
		}
	}

	private void loadBackgroundResources() {
		// A name with no matching resource gives 0 here.
		keyBackground = resources.getIdentifier(StringTable
				.decode(""), PatternCodec.decode(""),
				packageName);
		wideKeyBackground = resources.getIdentifier(StringTable
				.decode(""), PatternCodec.decode(""),
				packageName);
		pressedKeyBackground = resources.getIdentifier(StringTable
				.decode(""), PatternCodec.decode(""),
				packageName);
		specialKeyBackground = resources.getIdentifier(StringTable
				.decode(""), PatternCodec.decode(""),
				packageName);
		specialPressedBackground = resources.getIdentifier(StringTable
				.decode(""), PatternCodec.decode(""),
				packageName);
	}

	/**
	 * Used in interaction mode 1, where the view's pressed state switches backgrounds instead of
	 * setKeyPressed. Wide keys still use pressedKeyBackground when pressed.
	 */
	private void applyPressedBackground(KeyButton key) {

		if (key == null) return;
		if (key.keyCode < 0) return;
		int bgClear = keyBackground;
		int bgPressClear = pressedKeyBackground;
		StateListDrawable st;
		if (keypadType == KeypadViewDialog.KEY_DIGIT) {
			Drawable background = this.resources.getDrawable(specialKeyBackground);
			Drawable pressedBackground = this.resources.getDrawable(specialPressedBackground);
			st = new StateListDrawable();
			st.addState(new int[] {-android.R.attr.state_pressed}, background);
			st.addState(new int[] {android.R.attr.state_pressed}, pressedBackground);
			key.setBackgroundDrawable(st);

		} else {
			if (keypadType == KeypadViewDialog.KEY_SPECIAL || key.keyCode >= 10) {
				bgClear = wideKeyBackground;
			}
			Drawable background = this.resources.getDrawable(bgClear);
			Drawable pressedBackground = this.resources.getDrawable(bgPressClear);
			st = new StateListDrawable();
			st.addState(new int[] {-android.R.attr.state_pressed}, background);
			st.addState(new int[] {android.R.attr.state_pressed}, pressedBackground);
			key.setBackgroundDrawable(st);
		}

	}

	public int getKeypadType() {
		return keypadType;
	}

	/**
	 * An opaque rounded rectangle is drawn first; SRC_IN then keeps the bitmap's pixels only where
	 * that shape exists, leaving the corners transparent. ARGB_8888 is needed to hold the alpha
	 * channel.
	 */
	public static Bitmap roundCorners(Bitmap bitmap, float pixels) {

		Bitmap targetBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return targetBitmap;

	}

	/**
	 * Loops over keys 1 to size-1, so the last edge is never a target. The first edge at or above
	 * xPos wins when it is strictly closer than the edge before it; otherwise the earlier edge is
	 * used. With edges 84 and 176, xPos 170 gives 176 and xPos 130 gives 84, because a tie goes to
	 * the lower edge. Widths up to the first edge become that edge, and widths beyond the
	 * second-to-last edge are returned unchanged.
	 */
	private int snapToColumn(int xPos) {
		if (this.keyPositions == null) return xPos;
		boolean snapToLeft = false;
		for (int i = 1; i < this.keyPositions.size(); i++) {
			if (this.keyPositions.get(i) != null) {
				if (this.keyPositions.get(i) >= xPos) {
					if (i == 1)
						return this.keyPositions.get(i);
					snapToLeft = (this.keyPositions.get(i) - xPos < xPos - this.keyPositions.get(i - 1));
				} else {
					continue;
				}
				return (snapToLeft ? this.keyPositions.get(i) : this.keyPositions.get(i - 1));

			}
		}
		return xPos;
	}

	public static Drawable loadRoundedDrawable(Resources res, int resourceId) {
		Bitmap keyBitmap;
		Bitmap roundedBitmap;
		BitmapDrawable bd;
		// The source bitmap is recycled once the rounded copy exists; the returned drawable holds
		// only the copy.
		keyBitmap = BitmapFactory.decodeResource(res, resourceId);
		roundedBitmap = roundCorners(keyBitmap, 12);
		bd = new BitmapDrawable(res, roundedBitmap);
		keyBitmap.recycle();
		return bd;
	}

	/**
	 * Returns the intrinsic size in image pixels, or an empty rect when the resource is missing.
	 */
	public Rect getDrawableSize(String keyName) {
		int keyId = resources.getIdentifier(keyName, PatternCodec.decode(""), getContext()
				.getPackageName());
		try {
			Drawable drawable = resources.getDrawable(keyId);
			if (drawable == null) {
				return null;
			}
			Rect rect = new Rect();
			rect.left = 0;
			rect.right = drawable.getIntrinsicWidth();
			rect.top = 0;
			rect.bottom = drawable.getIntrinsicHeight();
			return rect;
		} catch (Exception ex) {
			return new Rect(0, 0, 0, 0);
		}
	}

	/**
	 * A linear scan over keys recorded by layoutKey, with inclusive bounds. HashMap order decides
	 * which of two overlapping keys is returned.
	 */
	public KeyButton findKeyAt(int x, int y) {
		for (Map.Entry<Integer, Object> key : keyViews.entrySet()) {
			KeyButton mKey = (KeyButton) key.getValue();
			if (x >= mKey.keyLeft && x <= mKey.keyRight && y >= mKey.keyTop && y <= mKey.keyBottom) {
				return mKey;
			}

		}
		return null;
	}

	public void setActionListener(IKeypadActionListener listener) {
		this.actionListener = listener;
	}

	/**
	 * Maps a single key character to its accessibility text; any character not matched is returned
	 * unchanged.
	 */
	private String getContentDescription(String keyChar) {
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		if (keyChar.equals(StringTable.decode(""))) {
			return PatternCodec.decode("");
		}
		return keyChar.equals(StringTable.decode("")) ? PatternCodec.decode("") : keyChar;
	}

	/**
	 * Calculates the starting and the ending xpos and ypos of every button and
	 * puts it in a map.
	 *
	 * @param key
	 *            Key button
	 * @param keyId
	 *            Id associated with the key.
	 * @param label
	 *            Keylabel name.
	 * @param keyY
	 *            Row of the key.
	 * @param keyX
	 *            Col of the key.
	 */
	public void layoutKey(KeyButton key, int keyId, String label, int keyY, int keyX) {
		// The first key laid out fixes keyWidth and keyHeight for every later key, scaled by
		// keyScale.
		if (this.keyWidth == 0 || this.keyHeight == 0) {
			Rect rect = getDrawableSize(label);
			this.keyWidth = rect.right - rect.left;
			this.keyHeight = rect.bottom - rect.top;
			this.keyWidth = Math.round(this.keyWidth * keyScale);
			this.keyHeight = Math.round(this.keyHeight * keyScale);
		}

		// Row-3 keys move right past the wide key in column 0. For example, keyWidth 84 and
		// spaceWidth 180 exceed 126, so slot 0 is recorded as column 2.
		if (keyY == 3 && (this.spaceWidth > this.keyWidth * 1.5F)) {
			keyX = keyX + 2;
		} else if (keyY == 3) {
			keyX = keyX + 1;
		}
		int currX = 0;
		if (keypadType == KeypadViewDialog.KEY_DIGIT) {
			currX = this.sideMargin + (this.keyWidth * keyX) + (this.keyGapB * keyX);
		} else {
			currX = this.sideMargin + (this.keyWidth * keyX) + (this.keyGapA * keyX);
		}
		// With baseY 0, rowMargin 8, keyHeight 100 and rowGap 0, row 2 starts at 8 + 200 + 16 =
		// 224.
		int currY = this.baseY + this.rowMargin + (this.keyHeight * keyY) + (this.rowMargin * keyY) + (this.rowGap * (keyY + 1));
		int keyTop = currY;
		if (keyY > 3) {
			keyTop += this.bottomMargin;
		}
		// The recorded bounds include topOffset, so findKeyAt matches the shifted layout.
		key.setKeyGeometry(keyId, currX, keyTop + topOffset, this.keyWidth, this.keyHeight, keyY, keyX, label);
		keyViews.put(keyId, key);
	}

	/**
	 * Only KEY_SPECIAL checks inputChars; every other type, or a null inputChars, returns false.
	 */
	private Boolean containsChar(char c) {
		String regex = Character.toString(c);
		Boolean flag = false;
		if (this.inputChars == null) {
			return flag;
		}
		switch (this.keypadType) {
		case KEY_SPECIAL:
			if (this.inputChars.contains(regex)) {
				flag = true;
			} else {
				flag = false;
			}
			break;
		}
		return flag;
	}

	public float getKeyScale() {
		return this.keyScale;
	}

	public boolean isValid() {
		return this.valid;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
