/*
 * Runs an on-screen secure keypad inside a host Activity and mirrors what is typed as masked views
 * in a horizontal strip. Each accepted key becomes a 16-byte block, encrypted with a per-session
 * key and appended to a buffer. An init overload must run first: it binds the views and calls
 * applyIntent, which builds the cipher and the DialogState settings that almost every other method
 * reads. showKeypad then builds and shows a keypad type. onKey and onDrawPopup handle touches
 * reported by the KeypadView. done, cancel or finishTransKey end the session and pass an Intent
 * filled by putResultExtras to the action listener.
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
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quarira.transkey.crypto.RsaPacketEncryptor;
import com.quarira.transkey.crypto2.Pbkdf2;
import com.quarira.transkey.support.CryptoHelper;
import com.quarira.transkey.strings.StringTable;
import com.quarira.transkey.util.DebugLog;
import com.quarira.transkey.util.KeypadChecker;
import com.quarira.transkey.util.SecureRandomSource;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * Controls the secure keypad and its masked input view.
 */
public class TransKeyCtrl implements View.OnClickListener, IKeypadActionListener {

    // Drawable name of the cursor image.
    public static String defaultImageName = "";

    private static final String EMPTY = "";

    // Drawable name of the masked input image.
    public static String emptyImageName = "";

    // Prefixes of the key image names.
    public static String[] imagePrefixes =
            {
                    StringTable.e(""),
                    StringDecoder.e(""), StringTable.e(""),
                    StringDecoder.e(""), StringTable.e("")
            };

    /**
     * The FrameLayout that hosts the live KeypadView. showKeypadType empties it and adds the
     * current keypad each time, and the show and hide animations run on it.
     */
    private FrameLayout keypadContainer;
    /**
     * The keypad type last requested, kept so showKeypad_changeOrientation can rebuild the same
     * layout.
     */
    private int currentKeypadType;
    /**
     * Created by loadSound only when key sounds are enabled; playKeySound plays soundId from it.
     */
    private SoundPool soundPool;
    /**
     * Built from the launch Intent extras by applyIntent and then changed as input arrives. It
     * holds the encrypted block buffer, the input length, the masked text and the option flags. It
     * stays null until an init overload has run, so most public methods need init first.
     */
    private DialogState settings;
    /**
     * Receives minTextSizeCallback and maxTextSizeCallback when the min-length or max-length
     * callback options replace the built-in alert and toast.
     */
    public ITransKeyCallbackListener callbackListener;
    /**
     * Receives done(Intent) from finishWithResult, and cancel(Intent) from closeWithResult and
     * from a failed keypad check. Without it, finishing and cancelling deliver no result.
     */
    public ITransKeyActionListener actionListener;
    /**
     * Optional listener told through input(int): 0 after a stored key, 1 after a deletion and 2
     * after the input is cleared.
     */
    public ITransKeyActionListenerEx actionListenerEx;
    /**
     * The EditText under the masked strip. Its hint shows the placeholder, and its measured height
     * caps the size of mask images and cursors.
     */
    private EditText inputField;
    /**
     * Text size captured from inputField in applyIntent before any configured inputTextSize is
     * applied; the masked text views derive their size from it.
     */
    private float textSize;
    /**
     * Optional image echoing the most recent key; cleared on finish, close, clear and deletion.
     */
    private ImageView naviImageView;
    /**
     * Strip of child views that mirrors the input: one view per entered character, plus the cursor
     * views at the end when the cursor is shown.
     */
    private LinearLayout inputLayout;
    /**
     * Cursor layout params shared across addSeparator calls. The image-cursor version is created
     * only on the first layout; the bar version is rebuilt every time.
     */
    private LinearLayout.LayoutParams separatorParams;
    /**
     * One of the popup bubble backgrounds loaded by loadKeyDrawables. positionPopup picks special,
     * default, enter or shift by keypad type and key type.
     */
    private Drawable enterKeyBackground;
    /**
     * Session cipher. Its secure key encrypts every 16-byte key block and also keys the hash
     * attached to the result data.
     */
    private TransKeyCipher cipher;
    private Drawable shiftKeyBackground;
    /**
     * The keypad currently shown; showKeypadType either rearranges it in place or recycles it and
     * creates a new one.
     */
    private KeypadView keypadView;
    /**
     * Scroll container of inputLayout; scrollToEnd keeps the newest masked character in view.
     */
    private HorizontalScrollView scrollView;
    /**
     * Handle returned by SoundPool.load; 0 means nothing was loaded and playKeySound stays silent.
     */
    private int soundId;
    private Drawable specialKeyBackground;
    private Drawable defaultKeyBackground;

    // Logging tag.
    private final String logTag = getClass().getSimpleName();

    /**
     * Bound to the Looper of the thread that constructs the control, so the delayed masking task
     * runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Created with a back reference to this control and handed out through the static
     * getRepeatTask accessor.
     */
    private RepeatTask repeatTask = new RepeatTask(this);
    /**
     * Masking task posted after maskDelaySeconds. Each new key first removes any pending post, so
     * at most one is queued.
     */
    private Runnable hideTask = new CtrlHideTask(this);

    // The position of input data.
    private int currentIndex = 0;

    // The top of the visible window frame.
    private int windowTop = 0;

    private boolean unusedFlag = false;
    /**
     * Prefix put in front of a key image name to find the drawable for naviImageView; EMPTY means
     * the plain key image name is used.
     */
    private String naviImagePrefix = EMPTY;
    /**
     * Image name of the latest key, set when a popup or key image is drawn and reused for the
     * navigation image in showInputImages.
     */
    private String lastKeyName = EMPTY;
    /**
     * Set by the -1 key and consumed by the next showKeypadType, which rearranges the existing
     * keypad or passes the flag to KeypadPreferences.createKeypad. It is reset after every show.
     */
    private boolean reArrangeRequested = false;
    /**
     * Activity window, read for the visible display frame when placing popups.
     */
    private Window window = null;
    /**
     * Single toast reused for the max-length message, so repeated presses update one toast instead
     * of stacking new ones.
     */
    private Toast toast = null;
    /**
     * Overlay holding two reusable buttons told apart by tag: 0 for the popup bubble and 1 for the
     * enlarged key image.
     */
    private RelativeLayout popupLayer = null;
    private ImageButton clearButton = null;
    /**
     * Shift lock for the shiftOnce option. When false, the shifted keypad returns to its unshifted
     * pair after one character; when true, it stays shifted until shift is pressed again.
     */
    private boolean shiftToggled = false;
    /**
     * Scale factor read from the keypad after each showKeypadType. It is 0 until a keypad has been
     * shown, and shrunken masked sizes multiply by it.
     */
    private float scaleRate = 0.0f;
    /**
     * Written to KeypadPreferences on every showKeypadType, so setReArrangeKeypad takes effect at
     * the next keypad build.
     */
    private boolean reArrangeKeypad = true;
    /**
     * Copied from settings in applyIntent. When true, reaching max length calls
     * maxTextSizeCallback instead of showing the toast.
     */
    private boolean callbackOnMax = false;

    // If the callback function should be called on min.
    private boolean useMinCallback = false;

    /**
     * Lets addSeparator build the image-cursor params only once; cleared after the first cursor is
     * added.
     */
    private boolean firstLayout = true;
    /**
     * Scale latched from scaleRate the first time a key or mask image is sized, so later images
     * keep one size even if scaleRate changes.
     */
    private float heightScale = 0.0f;

    // Global state flags bucket.
    private boolean[] flags = new boolean[5];

    /**
     * Set through setHeightOnKeypress; any nonzero value suppresses popups on the type 4 keypad.
     */
    private int keypressHeight = 0;
    /**
     * Height of inputLayout recorded by addSeparator, used for the image cursor when the computed
     * height comes out as 0.
     */
    private int layoutHeight = 0;
    /**
     * Action bar height in pixels, resolved from the theme in updateWindowMetrics.
     */
    private int actionBarSize = 0;
    private final String reservedValue;
    /**
     * Gate checked first by onKey and onDrawPopup. showKeypad and showKeypadType set it;
     * hideWithAnimation clears it, so presses during a hide are ignored.
     */
    private boolean touchEnabled;

    // Runtime context.
    private Context context;
    private Resources resources;
    /**
     * Converts the configured padding, border and spacing sizes to pixels and sizes the masked
     * text margins.
     */
    private float scaledDensity;

    /**
     * Generic constructor for the activity-based control.
     *
     * @param context
     *            Activity that hosts the keypad.
     */
    public TransKeyCtrl(Context context) {
        // The context must be an Activity, because the cast used to get its window throws
        // ClassCastException otherwise. Only references are stored here; views and the cipher come
        // from an init overload.
        reservedValue = "";
        touchEnabled = false;
        this.context = context;
        resources = context.getResources();
        window = ((Activity) this.context).getWindow();
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Calls a no-argument Context method through reflection and reads the result as a theme
     * resource id. Any failure yields 0, which matches none of the fullscreen themes checked in
     * applyIntent, so the window is then treated as not fullscreen.
     */
    private int getThemeId() {
        try {
            Method method = Context.class.getMethod(StringTable.e(""));
            method.setAccessible(true);
            return (Integer) method.invoke(context);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Loads the popup bubble backgrounds by resource name from the app package. It runs on every
     * showKeypadType, so changes to keypadStyle or popupHeightRatio apply at the next keypad
     * switch. positionPopup reads these fields.
     */
    private void loadKeyDrawables() {
        String packageName = context.getPackageName();

        int resId = resources.getIdentifier(StringDecoder.e(""), StringTable.e(""), packageName);
        // Style 2 looks up a separate special-key background; every other style reuses the first
        // one.
        int imageId = settings.keypadStyle == 2
                ? resources.getIdentifier(StringDecoder.e(""), StringTable.e(""), packageName) : resId;
        specialKeyBackground = resources.getDrawable(imageId);
        // Create an adjusted-ratio image
        if (resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                && settings.popupHeightRatio != 0.0F) {
            specialKeyBackground = scaleDrawable(specialKeyBackground);
        }

        // Creates basic type images.
        int defaultId = resources.getIdentifier(StringDecoder.e(""), StringTable.e(""), packageName);
        defaultKeyBackground = resources.getDrawable(defaultId);

        // Create a Shift key type image.
        int shiftId = resources.getIdentifier(StringDecoder.e(""), StringTable.e(""), packageName);
        // getIdentifier returns 0 for an unknown name, so a second name is tried before loading.
        if (shiftId == 0) {
            shiftId = resources.getIdentifier(StringDecoder.e(""), StringTable.e(""), packageName);
        }
        // If neither lookup resolves, getDrawable throws Resources.NotFoundException and the catch
        // loads a third name instead.
        try {
            shiftKeyBackground = resources.getDrawable(shiftId);
        } catch (Exception e) {
            int fallbackId = resources.getIdentifier(StringDecoder.e(""), StringTable.e(""), packageName);
            shiftKeyBackground = resources.getDrawable(fallbackId);
        }

        // Create an enter key type image.
        int enterId = resources.getIdentifier(StringDecoder.e(""), StringTable.e(""), packageName);
        enterKeyBackground = resources.getDrawable(enterId);
    }

    /**
     * Makes the keypad's back button unclickable when the input is exactly at max length on any
     * keypad type except 4, and clickable otherwise. It does nothing before the keypad and
     * settings exist.
     */
    private void updateNavButtonState() {
        if (keypadView != null && settings != null) {
            if (keypadView.keyPadType != 4 && settings.maxLength == settings.inputLength) {
                ImageView backBtn = keypadView.getBackButton();
                if (backBtn != null) {
                    backBtn.setClickable(false);
                    return;
                }
            } else {
                ImageView backBtn = keypadView.getBackButton();
                if (backBtn != null) {
                    backBtn.setClickable(true);
                }
            }
        }
    }

    /**
     * Shift key handling for the paired keypads 5/6 and 7/8; other types ignore it. With
     * shiftOnce, 5 goes to 6 for one character; shift on 6 while unlocked locks it and stays on 6;
     * shift again unlocks and returns to 5. Without shiftOnce, 6 simply returns to 5. Keypads 7
     * and 8 follow the same pattern.
     */
    private void switchKeypadType() {
        switch (keypadView.keyPadType) {
            case 5:
                showKeypadType(6);
                break;
            case 6:
                if (settings.shiftOnce) {
                    if (!shiftToggled) {
                        shiftToggled = true;
                        settings.shiftLocked = true;
                        showKeypadType(6);
                    } else {
                        shiftToggled = false;
                        settings.shiftLocked = false;
                        showKeypadType(5);
                    }
                } else {
                    showKeypadType(5);
                }
                break;
            case 7:
                showKeypadType(8);
                break;
            case 8:
                if (settings.shiftOnce) {
                    if (!shiftToggled) {
                        shiftToggled = true;
                        settings.shiftLocked = true;
                        showKeypadType(8);
                    } else {
                        shiftToggled = false;
                        settings.shiftLocked = false;
                        showKeypadType(7);
                    }
                } else {
                    showKeypadType(7);
                }
                break;
        }
    }

    /**
     * These static accessors let companion classes built with a reference to this control reach
     * its private members and helpers.
     */
    public static void scrollToEnd(TransKeyCtrl ctrl) {
        ctrl.scrollToEnd();
    }

    public static Context getContext(TransKeyCtrl ctrl) {
        return ctrl.context;
    }

    public static EditText getInputField(TransKeyCtrl ctrl) {
        return ctrl.inputField;
    }

    public static LinearLayout getInputLayout(TransKeyCtrl ctrl) {
        return ctrl.inputLayout;
    }

    public static RepeatTask getRepeatTask(TransKeyCtrl ctrl) {
        return ctrl.repeatTask;
    }

    public static void addMaskedChar(TransKeyCtrl ctrl) {
        ctrl.addMaskedChar();
    }

    public static void addSeparator(TransKeyCtrl ctrl, LinearLayout layout, Context context) {
        ctrl.addSeparator(layout, context);
    }

    public static boolean removeSeparator(TransKeyCtrl ctrl, LinearLayout layout) {
        return ctrl.removeSeparator(layout);
    }

    /**
     * In fullscreen nothing changes, so windowTop keeps its last value (0 at first). Otherwise
     * windowTop becomes the top of the visible frame, which shifts popups by that offset, and the
     * action bar height is resolved from the theme.
     */
    private void updateWindowMetrics() {
        if (settings.isFullScreen) {
            return;
        }

        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        windowTop = rect.top;

        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true))
            actionBarSize = TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    /**
     * Checks the framework action bar first, then the AppCompat support action bar. Class.forName
     * throws when the class is absent, and a non-AppCompat context throws ClassCastException; both
     * are caught, leaving false.
     */
    private boolean isActionBarShowing() {
        try {
            if (((Activity) context).getActionBar() != null && ((Activity) context).getActionBar().isShowing()) {
                return true;
            }
        } catch (Exception e) {
        }

        try {
            if (Class.forName(StringTable.e("")) == null) {
                return false;
            }
            if (((AppCompatActivity) context).getSupportActionBar() != null
                    && ((AppCompatActivity) context).getSupportActionBar().isShowing()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Rebuilds the session from the launch Intent in a fixed order: the cipher key, then the
     * DialogState settings with normalized values, then the input views, fullscreen detection,
     * keypad visibility and sound. Every init overload calls it after binding its views, so
     * anything it touches must be set by then.
     */
    private void applyIntent(Intent data) {
        setAllFlags(true);
        byte[] derivedKey = null;
        if (popupLayer != null) {
            popupLayer.setBackground(null);
        }

        new Exception().getStackTrace();

        // Generate cipher instance.
        int initFlag = data.getIntExtra("", 0);
        String algorithm = data.getStringExtra("");
        if (algorithm == null) {
            algorithm = "";
        }
        cipher = new TransKeyCipher(algorithm);

        // Defines parameters of the key derivation function.
        byte[] password = data.getByteArrayExtra("");
        byte[] salt = data.getByteArrayExtra("");
        int iterations = data.getIntExtra("", 0);

        // Key choice: initFlag 0 always generates a random key. Otherwise, with no password, a
        // seed extra is used, or a random key if that is missing. With a password, PBKDF2 derives
        // a 16-byte key, using the given salt and iterations when the salt is non-empty and the
        // fixed defaults otherwise.
        if (initFlag == 0) {
            cipher.generateSecureKey();
        } else if (password == null) {
            byte[] externalSeed = data.getByteArrayExtra("");
            if (externalSeed != null) {
                cipher.setSecureKey(externalSeed);
            } else {
                cipher.generateSecureKey();
            }
        } else {
            try {
                if (salt != null && salt.length != 0) {
                    derivedKey = generateKey(password, salt, iterations);
                } else {
                    derivedKey = generateKey(password);
                }
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                DebugLog.debug(StringDecoder.e(""), e.getStackTrace().toString());
            } catch (Exception e) {
                DebugLog.debug(StringTable.e(""), e.getStackTrace().toString());
            }
            // If derivation threw, derivedKey stays null and the seed extra becomes the key
            // instead.
            if (derivedKey != null) {
                cipher.setSecureKey(derivedKey);
            } else {
                byte[] seed = data.getByteArrayExtra("");
                cipher.setSecureKey(seed);
            }
        }

        // Application-defined settings initialization.
        settings = new DialogState(data.getExtras());
        // The min-length and max-length callback choices are copied into fields here and read
        // later by handleKeyInput and the enter key.
        callbackOnMax = settings.useMaxLengthCallback;
        useMinCallback = settings.useMinLengthCallback;

        // A missing or non-positive max length becomes 16, and a negative min length becomes 0, so
        // later length checks compare against usable bounds.
        if (settings.maxLength <= 0)
            settings.maxLength = 16;
        if (settings.minLength < 0) {
            settings.minLength = 0;
        }

        // Checks whether the masking mode is correct or not.
        int maskMode = settings.maskMode;
        // Only masking modes 0 to 4 are handled; any other value falls back to mode 0, which shows
        // key images.
        if (maskMode != 0 && maskMode != 1 && maskMode != 2 && maskMode != 3 && maskMode != 4) {
            settings.maskMode = 0;
        }

        if (settings.customText == null) {
            settings.customText = EMPTY;
        }

        // Sets user auth mode.
        settings.authMode = data.getIntExtra("", 0);
        // Auth mode is an on/off switch: 1 turns on the extra auth fields in the result, and every
        // other value becomes 0.
        if (settings.authMode != 1) {
            settings.authMode = 0;
        }

        // Sizes are converted to pixels once per applyIntent. Because settings is rebuilt from the
        // Intent each time, repeated calls do not compound. For example, padding 4 at
        // scaledDensity 2.0 becomes 8.
        settings.paddingSize = (int) (settings.paddingSize * scaledDensity);
        settings.borderSize = (int) (settings.borderSize * scaledDensity);
        settings.spacingSize = (int) (settings.spacingSize * scaledDensity);

        // The shrink percentage defaults to 40 and is forced to 30 when outside 30..100, so 20 and
        // 150 both become 30. Masked images are drawn at (100 - shrink) percent of their natural
        // size.
        settings.shrinkPercent = data.getIntExtra("", 40);
        if (settings.shrinkPercent < 30 || settings.shrinkPercent > 100) {
            settings.shrinkPercent = 30;
        }

        if (clearButton != null)
            clearButton.setOnClickListener(this);

        // With the clear button turned off, the button is removed from layout and the scroll view
        // gets symmetric 8dp side margins instead.
        if (!settings.clearButtonEnabled) {
            if (clearButton != null) {
                clearButton.setVisibility(View.GONE);
            }
            if (scrollView != null) {
                ViewGroup.MarginLayoutParams llp = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, context.getResources().getDisplayMetrics());
                llp.setMargins(margin, 0, margin, 0);
            }
        }
        // Clearing here needs settings to exist, which is why it follows DialogState creation; it
        // also resets the hint.
        clearAllData();

        // textSize is captured before the optional sp override, so masked text scales from the
        // layout's original size. Any text already in the field is deleted because input is shown
        // only through the masked strip.
        if (inputField != null) {
            textSize = inputField.getTextSize();
            if (settings.inputTextSize > 0) {
                inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.inputTextSize);
            }

            inputField.setHintTextColor(Color.GRAY);

            Editable inputFieldText = inputField.getText();
            int inputFieldTextLength = inputFieldText.length();
            if (inputFieldTextLength > 0) {
                inputFieldText.delete(0, inputFieldTextLength);
            }
        }

        // Fullscreen themes mark settings as fullscreen, which makes updateWindowMetrics skip its
        // measurements.
        int currentTheme = getThemeId();
        if (currentTheme == android.R.style.Theme_Black_NoTitleBar_Fullscreen
                || currentTheme == android.R.style.Theme_NoTitleBar_Fullscreen
                || currentTheme == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                || currentTheme == android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen
                || currentTheme == android.R.style.Theme_Light_NoTitleBar_Fullscreen) {
            settings.isFullScreen = true;
        }

        // Rebuilds the strip from the masked text: mode 1 uses text views, and the other modes
        // rebuild key and mask images.
        if (settings.maskedText.length() > 0) {
            int mode = settings.maskMode;
            if (mode != 0 && mode != 2 && mode != 4 && mode != 3) {
                addInputViews();
            } else {
                showInputImages();
            }
        }

        // The keypad stays hidden until showKeypad is called.
        if (keypadView != null) {
            keypadView.setVisibility(View.INVISIBLE);
        }

        if (keypadContainer != null) {
            keypadContainer.setVisibility(View.INVISIBLE);
        }

        // Sound is loaded only when key sounds are enabled, and playKeySound checks the same flag
        // before using soundPool.
        if (settings.useKeySound) {
            loadSound(context);
        }
    }

    /**
     * Removes the last visible character and the last encrypted block. Both branches cancel the
     * pending masking task, take the cursor out, drop the last child, put the cursor back and
     * scroll; the second branch also tolerates a null inputLayout. With nothing entered, only the
     * cursor is restored.
     */
    private void deleteLastChar() {
        int mode = settings.maskMode;
        if (mode != 0 && mode != 2 && mode != 3) {
            handler.removeCallbacks(hideTask);

            if (settings.showCursor) {
                removeSeparator(inputLayout);
            }

            int childCount = inputLayout.getChildCount();
            if (childCount > 0) {
                inputLayout.removeViewAt(childCount - 1);

                if (settings.showCursor) {
                    addSeparator(inputLayout, context);
                }

                scrollToEnd();

            } else if (childCount == 0 && settings.showCursor) {
                addSeparator(inputLayout, context);
            }

            System.gc();
        } else {
            handler.removeCallbacks(hideTask);

            if (settings.showCursor) {
                removeSeparator(inputLayout);
            }

            int childCount = 0;
            if (inputLayout != null) {
                childCount = inputLayout.getChildCount();
            }

            if (childCount > 0) {
                inputLayout.removeViewAt(childCount - 1);

                if (settings.showCursor) {
                    addSeparator(inputLayout, context);
                }

                scrollToEnd();

            } else if (childCount == 0 && settings.showCursor) {
                addSeparator(inputLayout, context);
            }
        }

        // Trims one 16-byte block. With inputLength 3, the 48-byte buffer is copied into a new
        // 32-byte array and the length becomes 2; with length 1, the buffer becomes null and the
        // length 0. The masked-text guard leaves the data untouched when nothing was entered.
        if (settings.maskedText.length() > 0) {
            try {
                if (settings.inputLength > 1) {
                    byte[] input = new byte[(settings.inputLength - 1) * 16];
                    System.arraycopy(settings.cipherData, 0, input, 0, (settings.inputLength - 1) * 16);
                    settings.cipherData = input;
                    settings.inputLength--;

                } else {
                    settings.cipherData = null;
                    settings.inputLength = 0;
                }

            } catch (Exception e) {
                // A failure while trimming ends the session through finishWithResult, with the
                // exception message in the result.
                finishWithResult(e.getMessage());
                DebugLog.debug(StringTable.e(""), Arrays.toString(e.getStackTrace()));
                return;
            }

            int length = settings.maskedText.length();
            // The masked text and the block count shrink together, keeping one mask character per
            // stored block.
            settings.maskedText = settings.maskedText.substring(0, length - 1);
        }

        if (naviImageView != null) {
            naviImageView.setImageDrawable(null);
        }
    }

    /**
     * Scrolls fully right so the newest entry stays visible after the strip changes.
     */
    private void scrollToEnd() {
        scrollView.fullScroll(View.FOCUS_RIGHT);
    }

    /**
     * Older capitalized names kept as thin aliases of the current methods.
     */
    @Deprecated
    public void BackSpace() {
        backSpace();
    }

    @Deprecated
    public void ClearAllData() {
        // This alias reads inputLayout directly, so it needs an init overload that binds the input
        // views.
        if (inputLayout.getChildCount() > 0) {
            inputLayout.removeAllViews();
            recycleView(inputLayout);
        }

        settings.cipherData = null;
        settings.inputLength = 0;
        settings.maskedText = EMPTY;

        updateHint();
    }

    @Deprecated
    public void FinishTransKey(boolean complete) {
        finishTransKey(complete);
    }

    /**
     * Eliminates the last entered character, if any.
     */
    public void backSpace() {
        // Public deletion with the same effect as the keypad's delete key. currentIndex is lowered
        // and input(1) reported only when actionListenerEx is set.
        deleteLastChar();

        if (actionListenerEx != null) {
            --currentIndex;
            actionListenerEx.input(1);
        }
    }

    /**
     * Does nothing when the keypad is hidden. Otherwise it hides the keypad and reports through
     * actionListener.cancel with whatever data has been entered.
     */
    public void cancel() {
        if (!this.isShown()) {
            return;
        }

        if (settings.showCursor) {
            removeSeparator(inputLayout);
        }

        closeWithResult(null);
    }

    /**
     * Clears entered data.
     */
    public void clearAllData() {
        // Resets the encrypted buffer, the length and the masked text together. The null check on
        // inputLayout lets the keypad-only init overload use it.
        if (inputLayout != null && inputLayout.getChildCount() > 0) {
            inputLayout.removeAllViews();
            recycleView(inputLayout);
        }

        settings.cipherData = null;
        settings.inputLength = 0;
        settings.maskedText = EMPTY;

        updateHint();
    }

    /**
     * Releases the keypad view's resources through RecycleUtils; the keypadView reference itself
     * is kept.
     */
    public void clearKeypad() {
        recycleView(keypadView);
    }

    /**
     * Same rules as the enter key when autoFinish is off. Below min length (for example minLength
     * 4 with 2 keys), it shows the alert, or calls minTextSizeCallback when that option is on. If
     * the option is on but no callback listener is set, nothing happens. Otherwise it removes the
     * cursor and finishes with the result.
     */
    public void done() {
        if (settings.minLength > 0 && settings.inputLength < settings.minLength) {
            if (!useMinCallback) {
                showMinSizeAlert();
                return;
            }
            if (callbackListener != null) {
                callbackListener.minTextSizeCallback();
                return;
            }
        } else {
            if (settings.showCursor) {
                removeSeparator(inputLayout);
            }

            finishWithResult(null);
        }
    }

    /**
     * Closes the key pad window.
     *
     * @param complete
     *            true: finishes with the entered data, false: cancels.
     */
    public boolean finishTransKey(boolean complete) {
        // Delegates without the min-length check, so the keypad closes whatever the length.
        return finishTransKey(complete, false);
    }

    // If hideWithChecking is true, the min size is checked before the result callback is called.
    public boolean finishTransKey(boolean complete, boolean hideWithChecking) {
        // Returns false only when the min-length check is requested and fails, leaving the keypad
        // open behind the alert. Otherwise it unlocks shift, removes the cursor, refreshes the
        // hint and either finishes or cancels; both deliver the entered data through
        // putResultExtras.
        if (hideWithChecking) {
            if (settings.minLength > 0 && settings.inputLength < settings.minLength) {
                showMinSizeAlert();
                return false;
            }
        }

        shiftToggled = false;

        if (settings.showCursor) {
            removeSeparator(inputLayout);
        }

        updateHint();

        if (complete) {
            finishWithResult(null);
        } else {
            closeWithResult(null);
        }
        // Rearrangement is re-enabled in preferences for the next session, whatever this session
        // used.
        KeypadPreferences.setReArrangeKeypad(context, true);

        return true;
    }

    /**
     * Derives a key from the provided bytes.
     */
    public byte[] generateKey(byte[] password) throws GeneralSecurityException {
        // PBKDF2 with an empty salt, 1024 iterations and a 16-byte output, using the PRF chosen by
        // CryptoHelper; the same password gives the same key each time.
        return Pbkdf2.pbkdf2(CryptoHelper.prfAlgorithm(), password, new byte[]{}, 1024, 16);
    }

    public byte[] generateKey(byte[] password, byte[] salt, int iterations) throws GeneralSecurityException {
        // Same derivation with caller-supplied salt and iteration count; the output is again 16
        // bytes.
        return Pbkdf2.pbkdf2(CryptoHelper.prfAlgorithm(), password, salt, iterations, 16);
    }

    /**
     * Returns a cipher data that is encrypted and hex-coded.
     */
    public String getCipherData() {
        // Returns null when nothing has been entered; otherwise the hex form of all encrypted
        // blocks, one 16-byte block per key in input order.
        String data = null;
        if (settings.maskedText.length() > 0) {
            data = TransKeyCipher.asHexString(settings.cipherData);
        }
        return data;
    }

    /**
     * Returns a cipher data that is encrypted and hex-coded with HMAC.
     */
    public String getCipherDataEx() {
        // Prefixes the hex data with the hex keyed hash of its lowercase form, 16 bytes long and
        // keyed with the session secure key. Lowercasing fixes one spelling of the hex so the hash
        // can be recomputed from the same text. Returns null when nothing has been entered.
        StringBuffer buffer = null;
        if (settings.maskedText.length() > 0) {
            String data = TransKeyCipher.asHexString(settings.cipherData);
            byte[] secureKey = cipher.getSecureKey();
            String hmac_data = TransKeyCipher.asHexString(CryptoHelper.keyedHash(data.toLowerCase(), secureKey, 16));
            buffer = new StringBuffer();
            buffer.append(hmac_data);
            buffer.append(data);
        }
        String result = null;
        if (buffer != null) {
            result = buffer.toString();
        }
        return result;
    }

    /**
     * Returns the HMAC-prefixed cipher data padded with random blocks up to the max length.
     */
    public String getCipherDataExWithPadding() {
        // Like getCipherDataEx, but pads to maxLength with encrypted dummy blocks so the result
        // length does not follow the input length. For example, maxLength 16 with 6 keys adds 10
        // dummy blocks for 16 in all, and the hash covers the padded data. With no input it
        // returns an empty string rather than null.
        StringBuilder buffer = new StringBuilder();
        if (settings.maskedText.length() > 0) {
            StringBuilder cipheredData = new StringBuilder();
            cipheredData.append(TransKeyCipher.asHexString(settings.cipherData));

            byte[] secureKey = cipher.getSecureKey();
            if (settings.inputLength > 0 && settings.inputLength < settings.maxLength) {
                int diff = settings.maxLength - settings.inputLength;
                for (int i = 0; i < diff; i++) {
                    // Each dummy block holds zero in its first two bytes and 14 random bytes after
                    // them before encryption; here the padding is random whatever the
                    // useRandomPadding setting.
                    byte[] dummy = new byte[16];
                    dummy[0] = 0;
                    dummy[1] = 0;

                    SecureRandomSource rand = SecureRandomSource.getInstance();
                    byte[] r = new byte[14];
                    rand.fillRandomBytes(r);
                    System.arraycopy(r, 0, dummy, 2, 14);

                    String encData = Utils.byteArrayToHex(cipher.encryptData(dummy, 16));
                    cipheredData.append(encData);
                }
            }

            buffer.append(TransKeyCipher.asHexString(
                    CryptoHelper.keyedHash(
                            cipheredData.toString().toLowerCase(),
                            secureKey,
                            16)));

            buffer.append(cipheredData);
        }
        return buffer.toString();
    }

    /**
     * Returns current index of keypad key input.
     */
    public int getCurrentIdx() {
        return currentIndex;
    }

    /**
     * Returns 0 until a keypad with a layout exists.
     */
    public int getCurrentKeypadHeight() {
        if (keypadView != null && keypadView.keypadLayout != null) {
            return keypadView.keypadLayout.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * Returns length of keypad input.
     */
    public int getInputLength() {
        return settings.inputLength;
    }

    /**
     * Returns secure key.
     */
    public byte[] getSecureKey() {
        // Returns the session key, the same key that putResultExtras places in the result Intent.
        return cipher.getSecureKey();
    }

    /**
     * Initializes the control from view identifiers.
     *
     * @param data
     *            Serialized data
     * @param layoutId
     *            Identifier for keypad view container.
     * @param inputFieldId
     *            EditText identifier for masked input.
     * @param scrollViewId
     *            HorizontalScrollView identifier for masked input.
     * @param inputLayoutId
     *            LinearLayout identifier for masked input.
     * @param clearButtonId
     *            ImageButton identifier as "delete every input" button.
     * @param popupLayerId
     *            RelativeLayout identifier for popup image view.
     */
    public void init(Intent data, int layoutId, int inputFieldId,
                     int scrollViewId, int inputLayoutId, int clearButtonId,
                     int popupLayerId) {
        // Resolves the views by id in the host Activity. inputLayout and scrollView must exist,
        // because content descriptions are set on them at once. applyIntent runs only after every
        // view is bound, so it can reset them.
        keypadContainer = (FrameLayout) ((Activity) context).findViewById(layoutId);

        inputField = (EditText) ((Activity) context).findViewById(inputFieldId);

        inputLayout = (LinearLayout) ((Activity) context).findViewById(inputLayoutId);
        inputLayout.setContentDescription(StringDecoder.e(""));

        scrollView = (HorizontalScrollView) ((Activity) context).findViewById(scrollViewId);
        scrollView.setContentDescription(StringTable.e(""));

        popupLayer = (RelativeLayout) ((Activity) context).findViewById(popupLayerId);

        clearButton = (ImageButton) ((Activity) context).findViewById(clearButtonId);

        applyIntent(data);

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays while the
        // keypad is in use.
        if (settings.useSecureFlag) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            DebugLog.info("", StringDecoder.e(""));
            return;
        }
        DebugLog.info("", StringTable.e(""));
    }

    /**
     * Enters the digits of the given string as key input.
     */
    public void inputTransKeyStr(String text) {
        // Feeds digits as if their keys were pressed: digit d maps to key index d-1 and '0' to
        // index 9, so "105" presses indexes 0, 9 and 4. Other characters are skipped. It calls
        // handleKeyInput directly, bypassing the touch gate, the key sound and the listener
        // notifications.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (isNumeric(ch)) {
                int index = Character.getNumericValue(ch) - 1;
                if (index == -1) {
                    index = 9;
                }
                handleKeyInput(keypadView.getKey(index));
            }
        }
        updateHint();
    }

    private boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * False before any keypad has been built; afterwards it follows View.isShown of the keypad
     * view.
     */
    public boolean isShown() {
        if (keypadView != null) {
            return keypadView.isShown();
        }
        return false;
    }

    /**
     * Any nonzero height turns off popups on the type 4 keypad, as positionPopup checks.
     */
    public void setHeightOnKeypress(int nHeightOfKeypressedWindow) {
        DebugLog.debug(StringDecoder.e(""), StringTable.e("") + nHeightOfKeypressedWindow + StringDecoder.e("") + this);
        keypressHeight = nHeightOfKeypressedWindow;
    }

    /**
     * Handles only the clear button, and only when actionListener is set. It hides the navigation
     * image and toast, cancels pending masking, clears all data, restores the cursor and reports
     * input(2).
     */
    @Override
    public void onClick(View v) {
        if (actionListener != null && clearButton != null && v.getId() == clearButton.getId()) {
            if (naviImageView != null) {
                naviImageView.setImageDrawable(null);
            }

            if (toast != null)
                toast.cancel();
            handler.removeCallbacks(hideTask);
            clearAllData();
            resumeCursor();
            updateHint();

            if (actionListenerEx != null) {
                ++currentIndex;
                actionListenerEx.input(2);
            }
        }
    }

    // Called when a key popup should be drawn.
    @Override
    public void onDrawPopup(KeyButton v) {
        // Ignored while touch is disabled. Existing popups are hidden first, so a null key or a
        // press at max length leaves none showing. Otherwise the key's image name is resolved for
        // the current keypad type and placed above the key.
        if (!isTouchEnabled()) return;

        updateWindowMetrics();

        hideAllPopups();

        if (v == null) {
            return;
        }

        if (settings.maxLength <= settings.inputLength) {
            return;
        }

        int key = v.keyCode;

        String key_name = ITranskeyCommon.getKeyImageName(keypadView.keyPadType, key);

        lastKeyName = key_name;

        positionPopup(resources.getIdentifier(key_name, StringDecoder.e(""), context.getPackageName()), v);
    }

    /**
     * Dispatches by key code: -9 is inert, -8 deletes, -6 shifts, -5 is enter, -10 cancels, -1
     * rearranges or switches language, -2 opens the special keypad and -3 leaves it. Every other
     * code goes to handleKeyInput. Enter and cancel return early; other paths refresh the hint
     * and, with autoFinish, finish once inputLength reaches maxLength, for example on the fourth
     * key when maxLength is 4.
     */
    @Override
    public void onKey(KeyButton view) {
        if (!isTouchEnabled()) return;

        if (view.keyCode == -9) {
            return;
        }

        // Played before dispatch, so every code except -9 makes a sound when sounds are enabled.
        playKeySound();

        int key_code = view.keyCode;

        if (key_code == -8) {
            deleteLastChar();

            // The keypad's delete key reports input(1) but, unlike backSpace, leaves currentIndex
            // unchanged.
            if (actionListenerEx != null) {
                actionListenerEx.input(1);
            }

        } else if (key_code == -6) {
            switchKeypadType();

        } else if (key_code == -5) {

            // With autoFinish on, enter clears the input and starts over rather than finishing;
            // finishing then happens only when max length is reached.
            if (settings.autoFinish) {
                if (naviImageView != null) {
                    naviImageView.setImageDrawable(null);
                }

                if (toast != null)
                    toast.cancel();
                handler.removeCallbacks(hideTask);
                clearAllData();
                resumeCursor();
                updateHint();

                if (actionListenerEx != null) {
                    ++currentIndex;
                    actionListenerEx.input(2);
                    return;
                }
            } else {

                // Without autoFinish, enter enforces min length exactly as done() does.
                if (settings.minLength > 0 && settings.inputLength < settings.minLength) {
                    if (!useMinCallback) {
                        showMinSizeAlert();
                        return;
                    }
                    if (callbackListener != null) {
                        callbackListener.minTextSizeCallback();
                        return;
                    }
                } else {
                    if (settings.showCursor) {
                        removeSeparator(inputLayout);
                    }

                    finishWithResult(null);
                }
            }
            return;

        } else if (key_code == -10) {
            if (settings.showCursor) {
                removeSeparator(inputLayout);
            }
            closeWithResult(null);
            return;

        } else if (key_code == -1) {
            // Marks the next showKeypadType to rearrange. Without the language toggle, the same
            // type is redrawn; with it, 5 or 6 switch to 7, and 7 or 8 switch to 5.
            reArrangeRequested = true;

            if (!settings.useLanguageToggle) {
                showKeypadType(keypadView.keyPadType);
            } else {
                switch (keypadView.keyPadType) {
                    case 5:
                    case 6:
                        showKeypadType(7);
                        break;
                    case 7:
                    case 8:
                        showKeypadType(5);
                        break;
                }
            }
        } else if (key_code == -2) {
            // Opens special keypad 9 and remembers the current type for the -3 key, unless keypad
            // 9 is already shown. When the special keypad is blocked, an alert shows the
            // configured message or a default one.
            if (!settings.blockSpecialKeypad) {
                if (keypadView.keyPadType != 9) {
                    settings.previousKeypadType = keypadView.keyPadType;
                    showKeypadType(9);
                }
            } else {
                String title = StringDecoder.e("");

                if (settings.specialKeyMessage != null && settings.specialKeyMessage.length() > 0) {
                    title = settings.specialKeyMessage;
                }

                String buttonTitle = StringTable.e("");

                // Languages 0 and 2 pick their own button label; other languages keep the default.
                switch (settings.language) {
                    case 0:
                        buttonTitle = StringTable.e("");
                        break;
                    case 2:
                        buttonTitle = StringDecoder.e("");
                        break;
                }

                // With an alert title, the message goes in the body; without one, the message
                // itself becomes the title.
                if (settings.alertTitle.length() > 0) {
                    new AlertDialog.Builder(context)
                            .setTitle(settings.alertTitle)
                            .setMessage(title)
                            .setPositiveButton(buttonTitle, new SpecialKeyAlertListener(this))
                            .show();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setPositiveButton(buttonTitle, new SpecialKeyTitleAlertListener(this))
                            .show();
                }
            }
        } else if (key_code == -3) {
            // A previous type of 0 means none was recorded, so the -3 key falls back to keypad 5.
            if (settings.previousKeypadType == 0) {
                settings.previousKeypadType = 5;
            }
            showKeypadType(settings.previousKeypadType);
        } else {
            // The extra key (-4) is dropped entirely when disabled, before updateHint runs.
            if (settings.disableExtraKey && key_code == -4) {
                return;
            }

            // currentIndex and input(0) follow only a true result; a key rejected at max length is
            // not reported.
            if (handleKeyInput(view)) {
                if (actionListenerEx != null) {
                    ++currentIndex;
                    actionListenerEx.input(0);
                }
            }
        }

        updateHint();

        // Checked after every key that reaches this point, so the session finishes as soon as the
        // last allowed character is stored.
        if (settings.autoFinish && settings.maxLength == settings.inputLength) {

            if (settings.showCursor) {
                removeSeparator(inputLayout);
            }

            finishWithResult(null);
        }
    }

    /**
     * pauseCursor and resumeCursor take the cursor views out of the strip and put them back; both
     * read settings, so init must come first.
     */
    public void pauseCursor() {
        if (settings.showCursor) {
            removeSeparator(inputLayout);
        }
    }

    public void resumeCursor() {
        if (settings.showCursor) {
            addSeparator(inputLayout, context);
        }
    }

    /**
     * Forwards to the keypad view, so a keypad must already be built.
     */
    public void setCompleteBtnHide(boolean hide) {
        keypadView.setCompleteButtonHidden(hide);
    }

    /**
     * A null or empty prefix clears it; otherwise a fixed suffix is appended before it is stored.
     */
    public void setCustomNaviImagePrefix(String prefix) {
        if (prefix != null && prefix.length() != 0) {
            naviImagePrefix = prefix + StringDecoder.e("");
            return;
        }
        naviImagePrefix = EMPTY;
    }

    /**
     * Alias of setCustomNaviImagePrefix under this other spelling.
     */
    public void setCustumNaviImagePrefix(String prefix) {
        setCustomNaviImagePrefix(prefix);
    }

    public void setOnTouchEnable(Boolean isEnable) {
        touchEnabled = isEnable;
    }

    /**
     * Replaces the placeholder and the max-length message and refreshes the hint at once; settings
     * must already exist.
     */
    public void setOption(String placeholder, String alertMessage) {
        settings.hint = placeholder;
        settings.maxLengthMessage = alertMessage;
        updateHint();
    }

    @Deprecated
    public void setReArrangeKeapad(boolean flag) {
        setReArrangeKeypad(flag);
    }

    /**
     * Also written to KeypadPreferences at once; showKeypadType writes the field value again at
     * each keypad build.
     */
    public void setReArrangeKeypad(boolean flag) {
        reArrangeKeypad = flag;
        KeypadPreferences.setReArrangeKeypad(context, flag);
    }

    /**
     * Changes secure key set from provided byte array.
     *
     * @param seed
     *            byte values of secure key.
     */
    public void setSecureKey(byte[] seed) {
        // Replaces the cipher key only; blocks already in the buffer are not re-encrypted here.
        cipher.setSecureKey(seed);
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

    @SuppressLint("NewApi")
    public void showKeypad(int keypadType) {
        // Starts a fresh session on the given keypad type. It enables touch, generates a key if
        // the cipher has none, animates the container in and makes it visible, discards earlier
        // input, builds the keypad, refreshes the hint and shows the cursor. Calling it again
        // therefore clears what was typed.
        hideAllPopups();
        setOnTouchEnable(Boolean.TRUE);
        currentKeypadType = keypadType;

        byte[] seed = cipher.getSecureKey();
        if (seed == null || seed.length == 0) {
            cipher.generateSecureKey();
        }

        showWithAnimation(keypadContainer);

        if (keypadContainer != null) {
            keypadContainer.setVisibility(View.VISIBLE);
        }

        if (keypadView != null) {
            keypadView.setVisibility(View.VISIBLE);
        }

        clearAllData();
        showKeypadType(keypadType);
        updateHint();

        resumeCursor();
    }

    /**
     * Shows keypad as device orientation state.
     */
    @SuppressLint("NewApi")
    public void showKeypad_changeOrientation() {
        // Redraws the current keypad type without clearing input, and only while the keypad is
        // shown. A key is generated if the cipher has none.
        setAllFlags(true);

        if (isShown()) {
            byte[] seed = cipher.getSecureKey();
            if (seed == null || seed.length == 0) {
                cipher.generateSecureKey();
            }

            if (keypadContainer != null) {
                keypadContainer.setVisibility(View.VISIBLE);
            }

            showKeypadType(currentKeypadType);
            updateHint();
        }
    }

    /**
     * Changes a hex string into a byte array.
     *
     * @param hexString
     *            string data.
     * @return converted byte array.
     */
    public byte[] toByteArray(String hexString) {
        // Reads two hex digits per byte, high nibble first, so "0aFF" gives 0x0A and 0xFF. It
        // expects an even number of valid hex digits.
        int len = hexString.length();
        byte[] buffer = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            buffer[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }
        return buffer;
    }

    /**
     * Recreates one blank text view per masked character for mode 1. Text size is textSize × (100
     * − shrink) / 100 × scaleRate × 0.75, so textSize 40, shrink 40 and scaleRate 1.0 give 18.
     * Each view gets a right margin of 3 × scaledDensity, and the cursor is added after the loop.
     */
    private void addInputViews() {
        if (settings.maskedText.length() > 0) {
            for (int index = 0; index < settings.maskedText.length(); index++) {
                TextView ctv = new InputCharView(this, context);
                ctv.setText(EMPTY);
                ctv.setTextColor(Color.BLACK);

                int percent = settings.shrinkPercent;

                if (percent > 0) {
                    ctv.setTextSize((float) (textSize * (100 - percent) / 100.0F * scaleRate * 0.75));
                } else {
                    ctv.setTextSize(textSize);
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = (int) (scaledDensity * 3.0F);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

                ctv.setLayoutParams(params);
                inputLayout.addView(ctv);

                int id = context.getResources().getIdentifier(EMPTY, StringDecoder.e(""), context.getPackageName());
                Drawable drawable = context.getResources().getDrawable(id);

                if (naviImageView != null) {
                    naviImageView.setImageDrawable(drawable);
                    naviImageView.setFocusable(false);
                }
            }

            if (settings.showCursor) {
                addSeparator(inputLayout, context);
            }
        }
    }

    /**
     * Hides the overlay children rather than removing them, so positionPopup can find and reuse
     * them by tag; popupLayer must be set.
     */
    private void hideAllPopups() {
        int cnt = popupLayer.getChildCount();

        DebugLog.debug(logTag, StringTable.e("") + cnt);
        for (int i = 0; i < cnt; ++i) {
            popupLayer.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds key images from the stored blocks. In mode 0 every block is decrypted and shown as
     * its key image; in modes 1 to 4 only the last block is, and earlier ones show the mask image.
     * The decrypted header holds keypad type plus 1 and key index plus 1, which select a key code
     * table and an entry in it; an unknown type gives code 0.
     */
    private void showInputImages() {
        byte[] input = new byte[16];

        if (settings.inputLength > 0) {
            for (int j = 0; j < settings.inputLength; j++) {
                int mode = settings.maskMode;
                Drawable d;
                if ((mode != 2 && mode != 3 && mode != 4 && mode != 1) || j == settings.inputLength - 1) {

                    System.arraycopy(settings.cipherData, j * 16, input, 0, 16);

                    byte[] decryptedInput = cipher.decryptData(input, 16);

                    int type = decryptedInput[0] - 1;

                    int index = decryptedInput[1] - 1;

                    int code;

                    switch (type) {
                        case 4:
                            code = TransKeyActivity.type4KeyCodes[index];
                            break;
                        case 5:
                            code = TransKeyActivity.type5KeyCodes[index];
                            break;
                        case 6:
                            code = TransKeyActivity.type6KeyCodes[index];
                            break;
                        case 7:
                            code = TransKeyActivity.type7KeyCodes[index];
                            break;
                        case 8:
                            code = TransKeyActivity.type8KeyCodes[index];
                            break;
                        case 9:
                            code = TransKeyActivity.type9KeyCodes[index];
                            break;
                        default:
                            code = 0;
                            break;
                    }

                    // The decoded character chooses the image name. Lowercase maps to the first
                    // prefix plus its offset from 'a' ('c' gives 2), and uppercase to the second
                    // prefix plus its offset from 'A'. Digits map to the third prefix plus the key
                    // index, and whitespace to a fixed name. Of the rest, indexes 10 to 20 use the
                    // third prefix, and the others use the fourth prefix, with indexes from 21
                    // moved down by 11, so 25 becomes 14.
                    int ch = (char) TransKeyCipher.DEC_WORD(code);

                    String keyName;
                    if (Character.isLowerCase((char) ch)) {
                        ch -= 97;
                        keyName = imagePrefixes[0] + ch;
                    } else if (Character.isUpperCase((char) ch)) {
                        ch -= 65;
                        keyName = imagePrefixes[1] + ch;
                    } else if (Character.isDigit((char) ch)) {
                        keyName = imagePrefixes[2] + index;
                    } else if (Character.isWhitespace((char) ch)) {
                        keyName = StringTable.e("");
                    } else if (index >= 10 && index < 21) {
                        keyName = imagePrefixes[2] + index;
                    } else {
                        if (index >= 21) {
                            index -= 11;
                        }
                        keyName = imagePrefixes[3] + index;
                    }

                    lastKeyName = keyName;
                    int resId = context.getResources().getIdentifier(keyName, StringDecoder.e(""), context.getPackageName());

                    d = context.getResources().getDrawable(resId);
                } else {
                    int resId = context.getResources().getIdentifier(emptyImageName, StringDecoder.e(""), context.getPackageName());
                    d = context.getResources().getDrawable(resId);
                }

                ImageView img = new CtrlKeyImageView(this, context);

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = 7;
                    img.setLayoutParams(params);
                }

                // Images are shrunk from their natural size: a 60×80 drawable with shrink 40 and
                // scaleRate 1.5 becomes 54×72.
                if (settings.shrinkPercent > 0) {
                    int width = (int) (d.getIntrinsicWidth() * (100 - settings.shrinkPercent) / 100.0F * scaleRate);
                    int height = (int) (d.getIntrinsicHeight() * (100 - settings.shrinkPercent) / 100.0F * scaleRate);

                    img.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                }
                img.setImageDrawable(d);
                inputLayout.addView(img);

                // The navigation image follows lastKeyName, so after the loop it shows the image
                // of the final character.
                if (naviImageView != null) {
                    String msg = StringTable.e("") + naviImagePrefix + ""
                            + lastKeyName + StringDecoder.e("")
                            + context.getPackageName();

                    DebugLog.debug(StringTable.e(""), msg);

                    int drawId = context.getResources().getIdentifier(naviImagePrefix + lastKeyName, StringDecoder.e(""), context.getPackageName());
                    Drawable drawable = context.getResources().getDrawable(drawId);

                    naviImageView.setImageDrawable(drawable);
                    naviImageView.setFocusable(false);
                }
            }
        }
    }

    // Replaces the last shown key image with the masked image.
    private void addMaskedChar() {
        // In modes 2, 3 and 4, the last child of the strip (the most recent key image) is replaced
        // by the mask image in the same place; modes 0 and 1 only hide popups. The cursor is taken
        // out first so the last child is the character, and it is put back only if one was found.
        int mode = settings.maskMode;
        if (mode == 2 || mode == 3 || mode == 4) {

            boolean foundSeparator = false;
            if (settings.showCursor) {
                foundSeparator = removeSeparator(inputLayout);
            }

            int childCount = 0;
            if (inputLayout != null) {
                childCount = inputLayout.getChildCount();
            }

            if (childCount > 0) {
                childCount--;
                inputLayout.removeViewAt(childCount);

                int resId = context.getResources().getIdentifier(emptyImageName, StringDecoder.e(""), context.getPackageName());
                Drawable d = context.getResources().getDrawable(resId);
                ImageView cd = new CtrlMaskImageView(this, context);

                if (heightScale == 0.0f) {
                    heightScale = scaleRate;
                }

                if (settings.shrinkPercent > 0) {
                    int width = (int) (d.getIntrinsicWidth() * (100 - settings.shrinkPercent) / 100.0F * heightScale);
                    int height = (int) (d.getIntrinsicHeight() * (100 - settings.shrinkPercent) / 100.0F * heightScale);

                    float maxHeight = inputField.getHeight();
                    float scaledHeight = height;

                    // Images taller than the input field are scaled to 75% of its height. A
                    // 120-pixel image in a 100-pixel field gets ratio 0.625 and becomes 75 pixels
                    // high, with the width scaled the same.
                    if (scaledHeight > maxHeight) {
                        float r = (float) (maxHeight * 0.75 / height);
                        width = (int) (width * r);
                        height = (int) (r * scaledHeight);
                    }

                    cd.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                }

                // On very old platform versions, the size is replaced by wrap-content params with
                // a small top margin.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = 7;
                    cd.setLayoutParams(params);
                }

                cd.setImageDrawable(d);
                if (settings.maskMode == 4) {
                    inputLayout.addView(cd, childCount);
                } else {
                    inputLayout.addView(cd);
                }

                if (settings.showCursor && foundSeparator) {
                    addSeparator(inputLayout, context);
                }
            }
        }

        hideAllPopups();
    }

    /**
     * Plays only when sounds are enabled, the ringer is in normal mode and a sound id was loaded,
     * so silent and vibrate modes stay quiet.
     */
    private void playKeySound() {
        if (!settings.useKeySound) {
            return;
        }
        AudioManager mAudioManager = (AudioManager) context.getSystemService(StringTable.e(""));
        if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            DebugLog.debug(StringDecoder.e(""), StringTable.e(""));
            if (soundId != 0) {
                soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
    }

    /**
     * Always returns false.
     */
    public boolean finishTransKeyUnused() {
        return false;
    }

    @SuppressLint("NewApi")
    private void hideWithAnimation(ViewGroup v) {
        DebugLog.debug(logTag, StringDecoder.e(""));
        setOnTouchEnable(Boolean.FALSE);
        if (settings.useAnimation && !settings.keepKeypadVisible) {
            AnimationSet as = new AnimationSet(true);
            Animation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

            ani.setDuration(300L);
            as.addAnimation(ani);
            v.startAnimation(as);
        }
    }

    /**
     * Done path. Unless keepKeypadOnDone is set, it animates the keypad away, hides it unless
     * keepKeypadVisible is set, clears the navigation image and optionally hides the clear button.
     * It then sends actionListener.done with the result extras. A non-empty message, as passed by
     * the exception handlers, is added as error information.
     */
    private void finishWithResult(String message) {
        if (keypadView != null) {
            DebugLog.debug("", StringTable.e("")
                    + keypadView.keyPadType + StringDecoder.e("") + keypadView);
        }

        if (!settings.keepKeypadOnDone) {
            hideWithAnimation(keypadContainer);

            if (!settings.keepKeypadVisible) {
                keypadContainer.setVisibility(View.GONE);
            }

            if (naviImageView != null) {
                naviImageView.setImageDrawable(null);
            }

            if (clearButton != null && settings.toggleClearButton) {
                clearButton.setVisibility(View.INVISIBLE);
            }
        }

        if (actionListener != null) {
            Intent intent = new Intent();

            if (message != null && message.length() > 0) {
                intent.putExtra("", 0);
                intent.putExtra("", message);
            }

            putResultExtras(intent);

            actionListener.done(intent);
        }
    }

    public void init(Intent data, int layoutId, int inputFieldId,
                     int scrollViewId, int inputLayoutId, int clearButtonId,
                     int popupLayerId, int naviViewId) {
        // Binds the optional navigation image before delegating, because the delegated init runs
        // applyIntent.
        naviImageView = (ImageView) ((Activity) context).findViewById(naviViewId);

        init(data, layoutId, inputFieldId, scrollViewId, inputLayoutId, clearButtonId, popupLayerId);
    }

    @SuppressLint("NewApi")
    public void showKeypad(int keypadType, int indexForInput) {
        // Sets currentIndex before showKeypad, so the listener's index continues from the caller's
        // value.
        currentIndex = indexForInput;
        showKeypad(keypadType);
    }

    public void init(Intent data, FrameLayout keypadContainer, EditText inputField,
                     HorizontalScrollView scrollView, LinearLayout inputLayout, ImageButton clearButton,
                     RelativeLayout popupLayer, ImageView naviImageView) {
        this.naviImageView = naviImageView;
        init(data, keypadContainer, inputField, scrollView, inputLayout, clearButton, popupLayer);
    }

    /**
     * Initializes the control from views.
     *
     * @param data
     *            Serialized data
     * @param keypadContainer
     *            Container for the keypad view.
     * @param inputField
     *            EditText for masked input.
     * @param scrollView
     *            HorizontalScrollView for masked input.
     * @param inputLayout
     *            LinearLayout for masked input.
     * @param clearButton
     *            ImageButton as "delete every input" button.
     * @param popupLayer
     *            RelativeLayout for popup image view.
     */
    public void init(Intent data, FrameLayout keypadContainer, EditText inputField,
                     HorizontalScrollView scrollView, LinearLayout inputLayout, ImageButton clearButton,
                     RelativeLayout popupLayer) {
        // Same as the id-based init, but with the views passed in; inputLayout and scrollView must
        // be non-null.
        this.keypadContainer = keypadContainer;
        this.inputField = inputField;
        this.inputLayout = inputLayout;
        inputLayout.setContentDescription(StringTable.e(""));
        this.scrollView = scrollView;
        scrollView.setContentDescription(StringDecoder.e(""));
        this.popupLayer = popupLayer;
        this.clearButton = clearButton;

        applyIntent(data);

        if (settings.useSecureFlag) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            DebugLog.info("", StringTable.e(""));
            return;
        }
        DebugLog.info("", StringDecoder.e(""));
    }

    // Shows the image of the pressed key as the last input.
    private void addKeyImage(KeyButton view) {
        // Shows the pressed key's image at the end of the strip. The first addMaskedChar masks the
        // previous key image, so at most one unmasked key shows at a time. Mode 3 uses the mask
        // image even for the new key. The cursor is moved back to the end afterwards.
        addMaskedChar();

        int j = view.keyCode;
        String keyName = ITranskeyCommon.getKeyImageName(keypadView.keyPadType, j);

        lastKeyName = keyName;
        int resId = context.getResources().getIdentifier(keyName, StringDecoder.e(""), context.getPackageName());
        Drawable d = context.getResources().getDrawable(resId);

        if (settings.maskMode == 3) {
            resId = context.getResources().getIdentifier(emptyImageName, StringTable.e(""), context.getPackageName());
            d = context.getResources().getDrawable(resId);
        }

        if (settings.showCursor) {
            removeSeparator(inputLayout);
        }
        ImageView img = new PressedKeyView(this, context);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 7;
            img.setLayoutParams(params);
        }

        // Same sizing as addMaskedChar: heightScale is latched on first use, and the height is
        // capped at 75% of the field height.
        if (inputField != null && settings.shrinkPercent > 0) {
            if (heightScale == 0.0f) {
                heightScale = scaleRate;
            }
            int width = (int) (d.getIntrinsicWidth() * (100 - settings.shrinkPercent) / 100.0F * heightScale);
            int height = (int) (d.getIntrinsicHeight() * (100 - settings.shrinkPercent) / 100.0F * heightScale);

            float maxHeight = inputField.getHeight();
            float scaledHeight = height;

            if (scaledHeight > maxHeight) {
                float r = (float) (maxHeight * 0.75 / height);
                width = (int) (width * r);
                height = (int) (r * scaledHeight);
            }

            img.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }

        img.setImageDrawable(d);
        if (inputLayout != null) {
            inputLayout.addView(img);
        }

        if (naviImageView != null) {
            int drawId = context.getResources().getIdentifier(naviImagePrefix + keyName,
                    StringDecoder.e(""), context.getPackageName());
            Drawable drawable = context.getResources().getDrawable(drawId);
            naviImageView.setImageDrawable(drawable);
            naviImageView.setFocusable(false);
        }

        // Either masks now or schedules hideTask after maskDelaySeconds, so a delay of 2 masks
        // after 2000 ms. Mode 4 never schedules it, so the image stays until the next key masks
        // it.
        if (settings.maskImmediately) {
            addMaskedChar();
        } else {
            // Removes existing timer and sets new timer for masking the image.
            handler.removeCallbacks(hideTask);

            if (settings.maskMode != 4) {
                handler.postDelayed(hideTask, settings.maskDelaySeconds * 1000);
            }
        }

        if (settings.showCursor) {
            addSeparator(inputLayout, context);
        }
    }

    /**
     * Finds the first CursorView and removes it together with the view right after it (the hidden
     * image that addSeparator adds for the bar cursor). Returns whether a cursor was found. The
     * following view is read before the removal shifts the indexes.
     */
    private boolean removeSeparator(LinearLayout l) {
        if (l == null) {
            return false;
        }

        int count = l.getChildCount();
        int i = 0;
        while (i < count) {
            View v = l.getChildAt(i);
            i++;
            View next = l.getChildAt(i);

            if (v instanceof CursorView) {
                l.removeView(v);
                DebugLog.debug(StringTable.e(""), StringDecoder.e(""));

                if (next != null) {
                    l.removeView(next);
                    ((ImageView) next).setImageDrawable(null);
                    DebugLog.debug(StringTable.e(""), StringDecoder.e(""));
                }
                return true;
            }
        }
        return false;
    }

    public void init(Intent data, FrameLayout keypadContainer, RelativeLayout popupLayer) {
        // Keypad-only setup: no input strip or text field is bound, so the strip helpers see null
        // views.
        this.keypadContainer = keypadContainer;
        this.popupLayer = popupLayer;

        applyIntent(data);

        if (settings.useSecureFlag) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            DebugLog.info("", StringTable.e(""));
            return;
        }
        DebugLog.info("", StringDecoder.e(""));
    }

    /**
     * Fills the result Intent. With input, it adds the hex data, the hash-prefixed data, an
     * RSA-wrapped payload when a public key is set, the hash-prefixed data padded to maxLength,
     * the masked text, the key, the length and a combined key-and-data string. With no input,
     * placeholders and a zero length are used. Auth mode 1 adds an image name and its keyed hash
     * in both cases.
     */
    private void putResultExtras(Intent intent) {

        if (settings.maskedText.length() > 0) {
            String dataStr = TransKeyCipher.asHexString(settings.cipherData);

            intent.putExtra("", dataStr);

            byte[] secureKey = cipher.getSecureKey();
            String hmac = TransKeyCipher.asHexString(CryptoHelper.keyedHash(dataStr.toLowerCase(), secureKey, 16));
            String ext_data = hmac + dataStr;
            intent.putExtra("", ext_data);

            String publicKey = settings.publicKey;
            if (publicKey != null && !publicKey.equals("")) {
                intent.putExtra("", RsaPacketEncryptor.encryptPayload(settings.publicKey, ext_data, secureKey));
            }

            // Pads the data with dummy blocks up to the max length.
            int len = settings.inputLength;
            // Pads up to maxLength: maxLength 8 with 5 keys appends 3 encrypted dummy blocks.
            // Dummy blocks carry random bytes when random padding is on, and zeros otherwise.
            if (len > 0 && len < settings.maxLength) {
                int diff = settings.maxLength - len;
                for (int i = 0; i < diff; i++) {
                    byte[] dummy = new byte[16];
                    dummy[0] = 0;
                    dummy[1] = 0;

                    if (settings.useRandomPadding) {
                        SecureRandomSource rand = SecureRandomSource.getInstance();
                        byte[] r = new byte[14];
                        rand.fillRandomBytes(r);
                        System.arraycopy(r, 0, dummy, 2, 14);
                    } else {
                        System.arraycopy(new byte[14], 0, dummy, 2, 14);
                    }

                    String enc = Utils.byteArrayToHex(cipher.encryptData(dummy, 16));

                    dataStr = dataStr + enc;
                }
            }

            // The hash is recomputed over the padded string, so this value differs from the
            // unpadded one added above.
            hmac = TransKeyCipher.asHexString(CryptoHelper.keyedHash(dataStr.toLowerCase(), secureKey, 16));
            intent.putExtra("", hmac + dataStr);

            intent.putExtra("", settings.maskedText);

            intent.putExtra("", cipher.getSecureKey());

            intent.putExtra("", settings.inputLength);

            intent.putExtra("", StringTable.e("") + TransKeyCipher.asHexString(cipher.getSecureKey()) + TransKeyCipher.asHexString(settings.cipherData));

            if (settings.authMode == 1) {
                String imageName = getCommonImageName();
                String authHmac = TransKeyCipher.asHexString(CryptoHelper.keyedHash(imageName.toLowerCase(), secureKey, 16));
                String value_auth = authHmac + imageName;

                intent.putExtra("", imageName);
                intent.putExtra("", value_auth);
            }

        } else {
            intent.putExtra("", EMPTY);
            intent.putExtra("", cipher.getSecureKey());
            intent.putExtra("", EMPTY);
            intent.putExtra("", 0);
            intent.putExtra("", EMPTY);
            intent.putExtra("", EMPTY);

            if (settings.authMode == 1) {
                byte[] secureKey = cipher.getSecureKey();
                String imageName = getCommonImageName();
                String hmac = TransKeyCipher.asHexString(CryptoHelper.keyedHash(imageName.toLowerCase(), secureKey, 16));
                String value_auth = hmac + imageName;

                intent.putExtra("", imageName);
                intent.putExtra("", value_auth);
            }
        }
    }

    /**
     * Returns the left edge of the visible frame only when a particular resource name resolves in
     * a particular package; otherwise 0. positionPopup subtracts it from the popup's x position.
     */
    private int getLeftInset() {
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        if (context.getResources().getIdentifier(StringTable.e(""), StringDecoder.e(""), StringTable.e("")) > 0) {
            return rect.left;
        }
        return 0;
    }

    // Start showing keypad.
    private void showKeypadType(int keypadType) {
        // Each keypad build first runs KeypadChecker with verifyKey. A negative result ends the
        // session: actionListener.cancel receives the code, so actionListener must be set; the
        // keypad closes, and a toast shows the code.
        int check = new KeypadChecker(context, settings.verifyKey).check();
        if (check < 0) {
            Intent cancel = new Intent();
            cancel.putExtra("", StringDecoder.e("") + check);
            actionListener.cancel(cancel);
            closeWithResult(StringTable.e("") + check);
            Toast.makeText(context, StringDecoder.e("") + check, Toast.LENGTH_LONG).show();

            return;
        }
        setOnTouchEnable(Boolean.TRUE);
        currentKeypadType = keypadType;
        settings.keypadType = keypadType;

        loadKeyDrawables();

        if (keypadView != null) {
            keypadView.setVisibility(View.INVISIBLE);
        }

        KeypadPreferences.setReArrangeKeypad(context, reArrangeKeypad);

        // The existing keypad is rearranged in place only when rearrangement was requested, the
        // language toggle is off and the type is not 4. Every other case recycles the old view and
        // creates a new one for the type.
        if (keypadView != null && reArrangeRequested && !settings.useLanguageToggle && keypadType != 4) {
            keypadView.reArrangeKey();
        } else {
            recycleView(keypadView);
            keypadView = KeypadPreferences.createKeypad(settings.keypadStyle, context, settings,
                    reArrangeRequested, null);

            keypadView.keyPadType = keypadType;
            keypadView.setKeypadActionListener(this);
        }

        // scaleRate is refreshed from the new keypad before anything else is sized from it.
        scaleRate = keypadView.getScaleRate();

        keypadContainer.removeAllViews();
        keypadContainer.addView(keypadView);

        // Sends a focus accessibility event from the first key of the new layout.
        keypadView.keyViews[0].sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        reArrangeRequested = false;

        keypadView.setVisibility(View.VISIBLE);
        DebugLog.debug("", StringTable.e("") + keypadType + StringDecoder.e("") + keypadView);
    }

    private void showMinSizeAlert() {
        // The default message is the min length followed by a fixed text; a configured message
        // replaces it.
        String message = settings.minLength + StringDecoder.e("");

        if (settings.minLengthMessage != null && settings.minLengthMessage.length() > 0) {
            message = settings.minLengthMessage;
        }

        String buttonTitle = StringTable.e("");

        switch (settings.language) {
            case 0:
                buttonTitle = StringTable.e("");
                break;
            case 2:
                buttonTitle = StringDecoder.e("");
                break;
        }

        if (settings.alertTitle != null && settings.alertTitle.length() > 0) {
            new AlertDialog.Builder(context)
                    .setTitle(settings.alertTitle)
                    .setMessage(message)
                    .setPositiveButton(buttonTitle, new MinLengthAlertListener(this))
                    .show();
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(message)
                .setPositiveButton(buttonTitle, new MinLengthTitleAlertListener(this))
                .show();
    }

    @SuppressLint("NewApi")
    private void showWithAnimation(ViewGroup v) {
        // Slides the container up from its own height over 300 ms, only when animation is enabled
        // and the keypad is not kept visible.
        if (settings.useAnimation && !settings.keepKeypadVisible) {
            DebugLog.debug(logTag, StringTable.e(""));

            setOnTouchEnable(Boolean.TRUE);

            AnimationSet as = new AnimationSet(true);
            Animation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            ani.setDuration(300L);
            as.addAnimation(ani);
            v.startAnimation(as);
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void updateHint() {

        // With no input, the placeholder shows and the clear button is hidden whether toggling is
        // on or off. With input, the hint text is blanked but kept as the content description, so
        // accessibility still reads it.
        if (settings.inputLength == 0) {
            if (inputField != null) {
                inputField.setHint(settings.hint);
                inputField.setContentDescription(settings.hint);
            }

            if (clearButton != null && settings.toggleClearButton) {
                clearButton.setVisibility(View.INVISIBLE);

            } else if (clearButton != null && !settings.toggleClearButton) {
                clearButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (inputField != null) {
                inputField.setHint(EMPTY);
                inputField.setContentDescription(settings.hint);
            }

            // Typed characters show the clear button, whether toggling is on or off.
            if (clearButton != null) {
                clearButton.setVisibility(View.VISIBLE);
            }
        }

        // The back button state is recomputed only while the input is below max length.
        if (settings.maxLength > settings.inputLength) {
            updateNavButtonState();
        }
    }

    /**
     * Only logs when key sounds are off; no sound is played here.
     */
    private void checkKeySound(KeyButton view) {
        if (!settings.useKeySound) {
            DebugLog.debug(StringDecoder.e(""), StringTable.e(""));
        }
    }

    /**
     * Cancel path. It hides popups and the keypad, ignoring keepKeypadOnDone but respecting
     * keepKeypadVisible. It sends actionListener.cancel with the same result extras as done, so
     * entered data is still included.
     */
    private void closeWithResult(String message) {
        if (keypadView != null) {
            DebugLog.debug("", StringDecoder.e("")
                    + keypadView.keyPadType + StringTable.e("") + keypadView);
        }

        hideAllPopups();

        hideWithAnimation(keypadContainer);
        if (!settings.keepKeypadVisible) {
            keypadContainer.setVisibility(View.GONE);
        }

        if (naviImageView != null) {
            naviImageView.setImageDrawable(null);
        }

        if (clearButton != null && settings.toggleClearButton) {
            clearButton.setVisibility(View.INVISIBLE);
        }

        if (actionListener != null) {
            Intent intent = new Intent();

            if (message != null && message.length() > 0) {
                intent.putExtra("", 0);
                intent.putExtra("", message);
            }

            putResultExtras(intent);

            actionListener.cancel(intent);
        }
    }

    /**
     * Stores one key. Only codes 0 and up, and -4, are stored; any other code returns true
     * untouched. At max length the key is rejected: silently when no max-length message is set,
     * otherwise with a toast raised by a tenth of the keypad height, or with the max-length
     * callback.
     */
    private boolean handleKeyInput(KeyButton view) throws NullPointerException {

        DebugLog.debug(logTag, StringDecoder.e(""));

        int key = view.keyCode;

        if (key >= 0 || key == -4) {
            if (settings.maxLength <= settings.inputLength) {
                String msg = settings.maxLengthMessage;
                if (msg == null) {
                    return false;
                }
                if (msg.length() == 0) {
                    return false;
                }

                if (!callbackOnMax) {
                    if (toast != null) {
                        toast.setText(settings.maxLengthMessage);
                    } else {
                        toast = Toast.makeText(context, settings.maxLengthMessage, Toast.LENGTH_LONG);
                    }

                    int offset = 0 - keypadView.keypadSize.height / 10;
                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, offset);
                    toast.show();

                } else {
                    if (callbackListener != null) {
                        callbackListener.maxTextSizeCallback();
                    }
                }

                hideAllPopups();
                return false;
            }

            // Block layout: byte 0 is keypad type plus 1, byte 1 is key code plus 1, and bytes 2
            // to 15 are random when random padding is on and zero otherwise. For example, key 12
            // on keypad 5 gives header 6, 13. The extra key is stored as 6, 37 on any keypad.
            byte[] data = new byte[16];
            data[0] = (byte) (keypadView.keyPadType + 1);
            data[1] = (byte) (key + 1);

            if (settings.useRandomPadding) {
                SecureRandomSource rand = SecureRandomSource.getInstance();
                byte[] r = new byte[14];
                rand.fillRandomBytes(r);
                System.arraycopy(r, 0, data, 2, 14);
            }

            if (view.keyCode == -4) {
                data[0] = 6;
                data[1] = 37;
            }

            try {
                byte[] keydata = cipher.encryptData(data, 16);
                // Appends the encrypted block: with 2 keys stored, a 48-byte buffer receives the
                // old 32 bytes followed by the new 16.
                if (settings.inputLength > 0) {
                    byte[] backup = new byte[(settings.inputLength + 1) * 16];

                    System.arraycopy(settings.cipherData, 0, backup, 0, settings.cipherData.length);
                    System.arraycopy(keydata, 0, backup, settings.cipherData.length, keydata.length);
                    settings.cipherData = backup;

                } else {
                    settings.cipherData = keydata;
                }

                settings.inputLength++;

            } catch (Exception e) {
                // If encryption fails, the session ends with the exception message and the key is
                // not counted.
                finishWithResult(e.getMessage());
                DebugLog.debug(StringTable.e(""), Arrays.toString(e.getStackTrace()));
                return false;
            }

            // The masked text gets a random character rather than the typed one, so it records
            // only how many keys were entered.
            char maskChar = randomKeyChar(view.keyCode);

            settings.maskedText = settings.maskedText + maskChar;

            int mode = settings.maskMode;
            if (mode != 0 && mode != 2 && mode != 4 && mode != 3) {
                appendCharView(view);
            } else {
                addKeyImage(view);
            }

            // With shiftOnce and no lock, a shifted keypad returns to its unshifted pair after one
            // character: 6 to 5, 8 to 7.
            if (settings.shiftOnce && !shiftToggled) {
                int type = keypadView.keyPadType;
                if (type == 6) {
                    showKeypadType(5);
                } else if (type == 8) {
                    showKeypadType(7);
                }
            }
        }

        return true;
    }

    /**
     * Mode 1 display: appends a blank text view sized as in addInputViews, moves the cursor after
     * it and schedules the masking task unless masking is immediate. Mode 4 never schedules it.
     */
    private void appendCharView(KeyButton view) {
        if (settings.showCursor) {
            removeSeparator(inputLayout);
        }

        TextView ctv = new MaskedCharView(this, context);
        ctv.setText(EMPTY);
        ctv.setTextColor(Color.BLACK);

        float ts = textSize;
        int percent = settings.shrinkPercent;

        if (percent > 0) {
            ctv.setTextSize((float) (ts * (100 - percent) / 100.0F * scaleRate * 0.75));
        } else {
            ctv.setTextSize(ts);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = (int) (scaledDensity * 3.0F);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        ctv.setLayoutParams(params);
        inputLayout.addView(ctv);

        int resId = context.getResources().getIdentifier(EMPTY,
                StringDecoder.e(""),
                context.getPackageName());

        Drawable d = context.getResources().getDrawable(resId);
        if (naviImageView != null) {
            naviImageView.setImageDrawable(d);
            naviImageView.setFocusable(false);
        }

        if (settings.showCursor) {
            addSeparator(inputLayout, context);
        }

        hideAllPopups();

        if (!settings.maskImmediately) {
            handler.removeCallbacks(hideTask);

            if (settings.maskMode != 4) {
                handler.postDelayed(hideTask, settings.maskDelaySeconds * 1000);
            }
        }
    }

    // Returns a random printable character as the placeholder of an input.
    private char randomKeyChar(int keyCode) {
        // The character code is 33 plus a random value bounded by 93. The key code plays no part,
        // so the masked text carries nothing of the key.
        return (char) (SecureRandomSource.getInstance().randomInt(93) + 33);
    }

    /**
     * True when any child of the strip is a CursorView.
     */
    private boolean hasSeparator(LinearLayout l) {
        int count = l.getChildCount();
        for (int i = 0; i < count; i++) {
            if (l.getChildAt(i) instanceof CursorView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the cursor at the end of the strip. Its size depends on the field's measured height,
     * so nothing is added here while that height is still 0.
     */
    private void addSeparator(LinearLayout l, Context ctx) {
        if (inputField == null) return;

        float height = inputField.getHeight();
        if (height == 0.0F) {
            // Retries once the input field has been laid out.
            new DelayedLayoutThread(this).start();
            return;
        }

        CursorView v = new CursorView(ctx);
        ImageView cd = new ImageView(ctx);

        // Image-cursor params are created only on the first layout and then reused; the bar cursor
        // gets fresh 2-pixel-wide params.
        if (firstLayout && settings.useImageCursor) {
            separatorParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        } else if (!settings.useImageCursor) {
            separatorParams = new LinearLayout.LayoutParams(
                    2, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        v.setLayoutParams(separatorParams);

        if (settings.useImageCursor) {
            v.imageMode = true;

            int resId = ctx.getResources()
                    .getIdentifier(defaultImageName, StringTable.e(""), ctx.getPackageName());
            Drawable d = ctx.getResources().getDrawable(resId);
            v.setBackgroundDrawable(d);
            if (settings.shrinkPercent > 0) {
                int heightLimit = (int) (d.getIntrinsicHeight() * (100 - settings.shrinkPercent) / 100.0F * scaleRate);
                float limit = heightLimit;
                // A cursor taller than the field height minus 20 is cut to 65% of the field
                // height, so in a 100-pixel field a 120-pixel cursor becomes 65 pixels.
                if (limit > height - 20.0F) {
                    double maxHeight = height;
                    if (maxHeight != 0.0) {
                        heightLimit = (int) ((float) (maxHeight * 0.65 / heightLimit) * limit);
                    }
                }

                layoutHeight = l.getHeight();

                // A computed height of 0 falls back to the strip's current height.
                LinearLayout.LayoutParams params = heightLimit != 0
                        ? new LinearLayout.LayoutParams(2, heightLimit)
                        : new LinearLayout.LayoutParams(2, layoutHeight);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                v.setLayoutParams(params);
            }
        } else {
            // Bar cursor: a 2-pixel CursorView plus an invisible ImageView holding the mask image
            // with the same params, so the bar lines up with the mask images; removeSeparator
            // removes both.
            v.imageMode = false;

            int resId = context.getResources().getIdentifier(emptyImageName, StringDecoder.e(""), context.getPackageName());
            Drawable d = context.getResources().getDrawable(resId);

            cd.setImageDrawable(d);

            if (settings.shrinkPercent > 0) {
                int heightLimit = (int) (d.getIntrinsicHeight() * (100 - settings.shrinkPercent) / 100.0F * scaleRate);
                float limit = heightLimit;
                if (limit > height - 20.0F) {
                    double maxHeight = height;
                    if (maxHeight != 0.0) {
                        heightLimit = (int) ((float) (maxHeight * 0.65 / heightLimit) * limit);
                    }
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, heightLimit);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

                v.setLayoutParams(params);
                cd.setLayoutParams(params);
            }

            cd.setVisibility(View.INVISIBLE);
        }

        l.addView(v);

        // Adds second cursor view for the bar cursor.
        if (!settings.useImageCursor) {
            l.addView(cd);
        }

        firstLayout = false;
    }

    private String getCommonImageName() {
        return ITranskeyCommon.getCommonText(context);
    }

    // Places the popup bubble and the key image above the pressed key.
    private void positionPopup(int resIdOfKey, KeyButton v) {
        // Builds or updates the popup over a pressed key. A type 4 keypad gets only a bubble
        // exactly over the key; other types get a bubble raised by 70% of its height, with an
        // enlarged key image inside. Popups are skipped on type 4 when a keypress height was set.
        if (getKeypressHeight() != 0 && keypadView.keyPadType == 4) {
            return;
        }

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int left = location[0];

        Rect keyRect = new Rect();
        v.getGlobalVisibleRect(keyRect);
        int top = keyRect.top;

        int type = v.keyType;

        Drawable bg;
        // Background choice: the type 4 keypad uses the special background. Otherwise key type 0
        // uses the default background, 10 uses the enter background and any other value uses the
        // shift background.
        if (keypadView.keyPadType == 4) {
            bg = specialKeyBackground;
        } else {
            switch (type) {
                case 0:
                    bg = defaultKeyBackground;
                    break;
                case 10:
                    bg = enterKeyBackground;
                    break;
                default:
                    bg = shiftKeyBackground;
                    break;
            }
        }

        int cnt = popupLayer.getChildCount();
        Button popup = null;

        // Existing overlay children are reused by tag; a new bubble is created only when no child
        // carries tag 0.
        if (cnt > 0) {
            for (int i = 0; i < cnt; ++i) {
                View child = popupLayer.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && ((Integer) tag).intValue() == 0) {
                    popup = (Button) child;
                    popup.setVisibility(View.VISIBLE);
                }
            }
        }

        if (popup == null) {
            popup = new Button(context);
            popup.setTag(Integer.valueOf(0));
        }

        if (bg == null) {
            return;
        }
        popup.setBackgroundDrawable(bg);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        int intrinsicWidth = bg.getIntrinsicWidth();
        int intrinsicHeight = bg.getIntrinsicHeight();

        int width = (int) (intrinsicWidth * keypadView.getScaleRate());
        int height = (int) (intrinsicHeight * keypadView.getScaleRate());

        if (keypadView.keyPadType == 4) {
            int keyLeft = v.keyLeft;
            int keyTop = top - windowTop;
            params.width = keyRect.width();
            params.height = keyRect.height();

            params.setMargins(keyLeft, keyTop, 0, 0);

            if (cnt == 0) {
                popupLayer.addView(popup, params);
                return;
            }
            popup.setLayoutParams(params);
            return;
        }

        // The bubble's top is the key's top minus 70% of the bubble height and windowTop.
        // Horizontally, key type 0 aligns left edges, type 10 aligns right edges and other types
        // center. A 100-pixel key with a 140-pixel bubble gives extraWidth 40, shifting the bubble
        // left by 40 or 20.
        int popupTop = (int) (top - (height * 0.7 + windowTop));
        int extraWidth = width - (v.keyRight - v.keyLeft);
        int popupLeft = type != 0 ? left - (type != 10 ? extraWidth / 2 : extraWidth) : left;

        DebugLog.debug(logTag, StringTable.e("") + getLeftInset());

        popupLeft -= getLeftInset();

        params.width = width;
        params.height = height;
        params.setMargins(popupLeft, popupTop, 0, 0);

        if (cnt == 0) {
            popupLayer.addView(popup, params);
        } else {
            popup.setLayoutParams(params);
        }

        int imageCnt = popupLayer.getChildCount();
        Button keyImage = null;

        if (imageCnt > 0) {
            for (int i = 0; i < imageCnt; ++i) {
                View child = popupLayer.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && ((Integer) tag).intValue() == 1) {
                    keyImage = (Button) child;
                    keyImage.setVisibility(View.VISIBLE);
                }
            }
        }

        if (keyImage == null) {
            keyImage = new Button(context);
            keyImage.setTag(Integer.valueOf(1));
        }

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        Drawable drawable = resources.getDrawable(resIdOfKey);
        keyImage.setBackgroundDrawable(drawable);

        int imageWidth = (int) (drawable.getIntrinsicWidth() * 1.0);
        int imageHeight = (int) (drawable.getIntrinsicHeight() * 1.0);
        int scaledWidth = (int) (imageWidth * keypadView.getScaleRate());
        int scaledHeight = (int) (imageHeight * keypadView.getScaleRate());

        imageParams.width = scaledWidth;
        imageParams.height = scaledHeight;

        // The key image is centered horizontally in the bubble and pushed down by half the width
        // difference times 1.1 in landscape or 1.5 in portrait.
        double ratio = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1.1 : 1.5;
        imageParams.setMargins(popupLeft + (bg != defaultKeyBackground && bg != enterKeyBackground
                        ? (width - scaledWidth) / 2 : (int) (width * 1.0 - scaledWidth) / 2),
                popupTop + (int) ((width - scaledWidth) / 2 * ratio), 0, 0);

        // A single child means only the bubble exists yet, so the key image is added; otherwise
        // the existing image is moved.
        if (imageCnt == 1) {
            popupLayer.addView(keyImage, imageParams);
            return;
        }
        keyImage.setLayoutParams(imageParams);
    }

    /**
     * Needs a BitmapDrawable. It keeps the width and multiplies the height by popupHeightRatio,
     * rounded.
     */
    private Drawable scaleDrawable(Drawable drawable) {
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, b.getWidth(),
                Math.round(b.getHeight() * settings.popupHeightRatio), false);

        return new BitmapDrawable(resources, bitmapResized);
    }

    /**
     * True only when the single character parses as a number, so ASCII digits pass while '.', '+'
     * and '-' fail.
     */
    private boolean isNumeric(char str) {
        try {
            Double.parseDouble(Character.toString(str));
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Releases the resources of the given view and its children.
     *
     * @param view View whose resources are released.
     */
    private void recycleView(View view) {
        // Recycles the whole view tree, then requests garbage collection.
        RecycleUtils.recursiveRecycle(view);
        System.gc();
    }

    private int getKeypressHeight() {
        return keypressHeight;
    }

    /**
     * Releases any earlier pool so reloading does not keep two. The new pool allows 5 streams on
     * the music stream. A missing sound resource leaves soundId unchanged.
     */
    private void loadSound(Context context) {
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        int id = this.context.getResources().getIdentifier(StringTable.e(""), StringDecoder.e(""), context.getPackageName());
        if (id != 0) {
            soundId = soundPool.load(context, id, 1);
        }
    }

    /**
     * Sets every entry of flags to the given value.
     */
    private void setAllFlags(boolean flag) {
        for (int i = 0; i < 5; i++) {
            flags[i] = flag;
        }
    }
}
