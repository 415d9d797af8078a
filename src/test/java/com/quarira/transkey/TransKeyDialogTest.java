/*
 * Robolectric tests for the two secure-keypad front ends, TransKeyDialog and TransKeyPopOver, each
 * run on a freshly built Activity. Both tests pass the same options Intent to init. Each then
 * calls showKeypad and expects it to be refused with a cancel whose error message ends in
 * KeypadChecker.ERR_LICENSE. After that, each test drives finishTransKey to confirm and to cancel.
 * Every listener call adds a tag to results and its Intent to intents at the same index, so the
 * checked indexes follow the order of the calls.
 */
package com.quarira.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.quarira.transkey.config.KeypadConfig;
import com.quarira.transkey.crypto2.Pbkdf2;
import com.quarira.transkey.support.CryptoHelper;
import com.quarira.transkey.util.KeypadChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransKeyDialogTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    /**
     * JUnit makes a new instance for each test method, so both lists start empty in every test and
     * index 0 is that test's first callback.
     */
    private final List<String> results = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();

    private final ITransKeyActionListener listener = new ITransKeyActionListener() {
        @Override public void done(Intent data) { results.add("done"); intents.add(data); }
        @Override public void cancel(Intent data) { results.add("cancel"); intents.add(data); }
    };

    /**
     * A new Intent on each call, so neither test can change the other's options.
     */
    private static Intent options() {
        return new Intent()
                .putExtra(KeypadConfig.CRYPT_TYPE_KEY, 1)
                .putExtra(KeypadConfig.SECURE_KEY_KEY, KEY)
                .putExtra(KeypadConfig.KEYPAD_TYPE_KEY, 5)
                .putExtra(KeypadConfig.MAX_LENGTH_KEY, 8)
                .putExtra(KeypadConfig.MIN_LENGTH_KEY, 2)
                .putExtra(KeypadConfig.LABEL_KEY, "PIN");
    }

    private static void assertEmptyResult(Intent result) {
        assertEquals("", result.getStringExtra(KeypadConfig.CIPHER_DATA_KEY));
        assertEquals("", result.getStringExtra(KeypadConfig.CIPHER_DATA_EX_KEY));
        assertEquals("", result.getStringExtra(KeypadConfig.DUMMY_DATA_KEY));
        // The default of -1 makes a missing extra fail here instead of passing as 0.
        assertEquals(0, result.getIntExtra(KeypadConfig.DATA_LENGTH_KEY, -1));
        // A confirm hands back the secure key that was given in options.
        assertArrayEquals(KEY, result.getByteArrayExtra(KeypadConfig.SECURE_KEY_KEY));
    }

    @Test
    public void dialogDeliversConfirmAndCancelResultsAndRefusesTheKeypadWithoutALicence() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TransKeyDialog dialog = new TransKeyDialog(activity);
        dialog.setTransKeyListener(listener);
        dialog.init(options());
        assertArrayEquals("a given secure key is kept", KEY, dialog.getSecureKey());
        assertEquals(0, dialog.getInputLength());
        // Pins generateKey to Pbkdf2.pbkdf2 called with CryptoHelper's PRF, KEY, an empty byte
        // array, 1024 and 16, and compares the bytes.
        assertArrayEquals(Pbkdf2.pbkdf2(CryptoHelper.prfAlgorithm(), KEY, new byte[0], 1024, 16), dialog.generateKey(KEY));

        // The asserts that follow expect the refusal to be reported by the time showKeypad
        // returns: the listener called, the init state set and a toast shown.
        dialog.showKeypad(5, 0F, 2);
        assertEquals("cancel", results.get(0));
        assertTrue(intents.get(0).getStringExtra(KeypadConfig.ERROR_MESSAGE_KEY).endsWith(String.valueOf(KeypadChecker.ERR_LICENSE)));
        // initState is read as a static field of KeypadConfig, not through the dialog.
        assertEquals(KeypadConfig.INIT_STATE_REFUSED, KeypadConfig.initState);
        assertFalse(dialog.isShowKeypad());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(String.valueOf(KeypadChecker.ERR_LICENSE)));

        // Confirming with nothing typed still calls done, second in the list, with empty cipher
        // and dummy strings and a length of 0.
        dialog.finishTransKey(true);
        assertEquals("done", results.get(1));
        assertEmptyResult(intents.get(1));

        dialog.ClearAllData();
        dialog.finishTransKey(false);
        assertEquals("cancel", results.get(2));
        // A plain cancel carries no error message, unlike the refusal at index 0.
        assertNull(intents.get(2).getStringExtra(KeypadConfig.ERROR_MESSAGE_KEY));
    }

    @Test
    public void popOverDeliversConfirmAndCancelResultsAndRefusesTheKeypadWithoutALicence() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        // The field is placed in the activity's content view, so the anchor passed to showKeypad
        // belongs to the shown window. The scroll view, layout and button given to init are
        // attached nowhere.
        activity.setContentView(root);
        EditText field = new EditText(activity);
        root.addView(field);
        TransKeyPopOver popOver = new TransKeyPopOver(activity);
        popOver.setTransKeyListener(listener);
        popOver.init(options(), field, new HorizontalScrollView(activity), new LinearLayout(activity), new ImageButton(activity));
        assertArrayEquals(KEY, popOver.getSecureKey());

        // Uses the same keypad type 5 as in options. The refusal is checked right after the call
        // returns, as in the dialog test.
        popOver.showKeypad(5, 0, field, Gravity.BOTTOM, 0, true);
        assertEquals("cancel", results.get(0));
        assertTrue(intents.get(0).getStringExtra(KeypadConfig.ERROR_MESSAGE_KEY).endsWith(String.valueOf(KeypadChecker.ERR_LICENSE)));
        assertFalse(popOver.isShowKeypad());

        popOver.finishTransKey(true);
        assertEquals("done", results.get(1));
        assertEmptyResult(intents.get(1));
        popOver.finishTransKey(false);
        assertEquals("cancel", results.get(2));
        // Nothing was typed through any of these calls, so the length stays 0.
        assertEquals(0, popOver.getInputLength());
    }
}
