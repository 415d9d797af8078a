/*
 * Tests the full-screen keypad Activity opened from an XKEditText: typing, masking, deleting,
 * completing, cancelling, switching qwerty layers, refreshing the layout and failing when the
 * native core is gone. Each test builds a host screen through KeypadTestSupport, opens the keypad
 * from a field and checks both the Activity's result code and what the field holds afterward.
 * Completed input is read back in plain form with getData and, for the number keypad, decrypted
 * from getEncryptedData to show it carries the same value.
 */
package com.nortevia.xecurekeypad;

import static com.nortevia.xecurekeypad.KeypadTestSupport.addField;
import static com.nortevia.xecurekeypad.KeypadTestSupport.appActivity;
import static com.nortevia.xecurekeypad.KeypadTestSupport.key;
import static com.nortevia.xecurekeypad.KeypadTestSupport.keys;
import static com.nortevia.xecurekeypad.KeypadTestSupport.openKeypad;
import static com.nortevia.xecurekeypad.KeypadTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class XKKeypadFullViewTest {

    /**
     * Turns the hex string into bytes, of which the first 16 are the CBC IV and the rest the
     * ciphertext; for example 64 hex digits give 32 bytes, an IV plus one padded block holding up
     * to 15 bytes of text. A 16-byte key means AES-128.
     */
    private static String decrypt(String hex, byte[] key) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
    }

    @Test
    public void numberKeypadTypesDeletesAndCompletes() throws Exception {
        Activity caller = appActivity();
        // a keypad view rotated before showXKKeypad has built its keypad
        new XKKeypad(caller).dispatchConfigurationChanged(caller.getResources().getConfiguration());
        XKEditText field = addField(caller, XKConstants.XKKeypadType.XKKeypadTypeNumber, XKConstants.XKViewType.XKViewTypeFullView);
        XKKeypadFullView keypad = openKeypad(caller, field, XKKeypadFullView.class).get();

        // The number keypad is expected to show fifteen key buttons in all, written as twelve
        // beyond three.
        assertEquals(12, keys(keypad).size() - 3);
        XKKeyButton five = key(keypad, "5");
        // Keys are drawn as images, so a key's face is a BitmapDrawable rather than text.
        assertTrue(five.getBackground() instanceof BitmapDrawable);
        type(keypad, "5208");
        // Both the caller's field and the keypad's own edit text, found by resource name, show one
        // asterisk per typed digit.
        assertEquals("****", field.getText().toString());
        EditText shown = keypad.findViewById(keypad.getResources().getIdentifier("xk_keypad_fullview_edittext", "id", keypad.getPackageName()));
        assertEquals("****", shown.getText().toString());
        // Backspace drops the last digit, so 5208 becomes 520 and the display shows three
        // asterisks.
        key(keypad, "백스페이스").performClick();
        assertEquals("***", shown.getText().toString());
        key(keypad, "엔터").performClick();

        // Enter finishes the keypad with RESULT_OK and hands the value to the field, readable in
        // plain form and as hex that decrypts to the same digits under the key given.
        assertTrue(keypad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());
        assertEquals("520", field.getData());
        byte[] aesKey = "0123456789abcdef".getBytes("UTF-8");
        assertEquals("520", decrypt(field.getEncryptedData(aesKey), aesKey));
    }

    @Test
    public void qwertyKeypadShiftSymbolAndRefresh() throws Exception {
        Activity caller = appActivity();
        XKEditText field = addField(caller, XKConstants.XKKeypadType.XKKeypadTypeQwerty, XKConstants.XKViewType.XKViewTypeFullView);
        XKKeypadFullView keypad = openKeypad(caller, field, XKKeypadFullView.class).get();

        // Digits are typed from the lowercase layer; shift gives uppercase and the symbol key a
        // symbol layer, and both are toggled back before refresh so z is on the layer shown.
        type(keypad, "a1");
        key(keypad, "대소문자 전환").performClick();
        type(keypad, "B");
        key(keypad, "특수문자 전환").performClick();
        type(keypad, "@");
        key(keypad, "특수문자 전환").performClick();
        key(keypad, "대소문자 전환").performClick();
        int blankBefore = keys(keypad).indexOf(firstBlank(keypad));
        // Refresh reshuffles the blank positions at random and may land them in the same place, so
        // it is pressed up to 20 times until the first blank key moves.
        for (int i = 0; i < 20 && keys(keypad).indexOf(firstBlank(keypad)) == blankBefore; i++) {
            key(keypad, "리프레쉬").performClick();
        }
        assertTrue("refresh moves the blanks", keys(keypad).indexOf(firstBlank(keypad)) != blankBefore);
        type(keypad, "z");
        key(keypad, "스페이스").performClick();
        key(keypad, "엔터").performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());
        // The space key adds a trailing space to the value.
        assertEquals("a1B@z ", field.getData());
    }

    private static XKKeyButton firstBlank(Activity keypad) {
        for (XKKeyButton key : keys(keypad)) {
            // Blank keys have index -1 and no content description.
            if (key.getIndex() == -1 && key.getContentDescription() == null) {
                return key;
            }
        }
        throw new AssertionError("no blank key");
    }

    @Test
    public void cancelAndLongDeleteLeaveNoData() throws Exception {
        Activity caller = appActivity();
        XKEditText field = addField(caller, XKConstants.XKKeypadType.XKKeypadTypeNumber, XKConstants.XKViewType.XKViewTypeFullView);
        XKKeypadFullView keypad = openKeypad(caller, field, XKKeypadFullView.class).get();
        type(keypad, "123");
        // A long press on backspace clears all input, both the mask and the data.
        key(keypad, "백스페이스").performLongClick();
        assertEquals("", field.getText().toString());
        assertEquals("", field.getData());
        type(keypad, "9");
        // Cancel is found by resource name; it finishes with RESULT_CANCELED, discards the pending
        // 9 and leaves the field's keypad id set.
        keypad.findViewById(keypad.getResources().getIdentifier("cancel_button", "id", keypad.getPackageName())).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(keypad).getResultCode());
        assertEquals("", field.getData());
        assertNotNull(field.getKeypadID());
    }

    @Test
    public void failingIndexBuildClosesTheScreenWithMakeIndexError() throws Exception {
        Activity caller = appActivity();
        XKEditText field = addField(caller, XKConstants.XKKeypadType.XKKeypadTypeNumber, XKConstants.XKViewType.XKViewTypeFullView);
        // Releasing the native core before the click leaves the keypad unable to build its key
        // index.
        XKCoreWrapperToJni.releaseLibrary();
        field.performClick();
        // Peeking leaves the intent in place so the next line can take it.
        KeypadTestSupport.waitFor(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        XKKeypadFullView keypad = org.robolectric.Robolectric.buildActivity(XKKeypadFullView.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        KeypadTestSupport.waitFor(keypad::isFinishing);
        // The keypad closes itself with MakeIndexError as its result code and never adds any key.
        assertEquals(XKConstants.XKKeypadError.MakeIndexError, shadowOf(keypad).getResultCode());
        assertTrue(keys(keypad).isEmpty());
    }
}
