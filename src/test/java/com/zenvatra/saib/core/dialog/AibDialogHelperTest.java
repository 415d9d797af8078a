/*
 * Exercises AibDialogHelper's captcha and SMS dialogs under Robolectric by clicking the buttons of
 * their custom layouts and reading what they write into the Aib object's input fields. Tests take
 * the newest dialog from ShadowAlertDialog and reach its children by position. The captcha layout
 * holds an image, a text field and three buttons, and the SMS layout holds a field and two
 * buttons. A third test checks ErrorCodeFormatter's text for an engine's base code and error code.
 */
package com.zenvatra.saib.core.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.yettiesoft.scrapki.BaseClass;
import com.zenvatra.saib.core.error.ErrorCodeFormatter;
import com.zenvatra.saib.core.scriptInterface.Aib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AibDialogHelperTest {

    /**
     * A 40 by 20 blank bitmap encoded as PNG; its width is checked after the dialog decodes it,
     * showing the dialog displays these bytes.
     */
    private static byte[] captchaPng() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static ViewGroup openCaptcha(Activity activity, Aib aib) {
        AibDialogHelper.showCaptchaDialog(activity, aib, captchaPng());
        // Runs pending main-thread work, so the dialog is showing before it is fetched.
        ShadowLooper.idleMainLooper();
        // getLatestDialog returns the newest dialog, so each call yields the layout of the dialog
        // just shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (ViewGroup) shadowOf(dialog).getView();
    }

    @Test
    public void captchaDialogWritesTypedTextCancelAndRefreshCodes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Aib aib = new Aib();

        ViewGroup layout = openCaptcha(activity, aib);
        ImageView image = (ImageView) layout.getChildAt(0);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        EditText field = (EditText) layout.getChildAt(1);
        ((Button) layout.getChildAt(2)).performClick();
        assertEquals("이미지의 텍스트를 입력하여 주십시오.", ShadowToast.getTextOfLatestToast());
        assertNull(aib.captchaInputString);

        // Sixteen letters are typed, but only the first 12 are stored, and confirming dismisses
        // the dialog.
        field.setText("ABCDEFGHIJKLMNOP");
        ((Button) layout.getChildAt(2)).performClick();
        assertEquals("ABCDEFGHIJKL", aib.captchaInputString);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());

        ((Button) openCaptcha(activity, aib).getChildAt(3)).performClick();
        assertEquals("#99#", aib.captchaInputString);
        ((Button) openCaptcha(activity, aib).getChildAt(4)).performClick();
        assertEquals("#97#", aib.captchaInputString);
    }

    @Test
    public void smsDialogWritesNumberOrCancelCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Aib aib = new Aib();

        AibDialogHelper.showSmsInputDialog(activity, aib);
        ViewGroup layout = (ViewGroup) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        ((Button) layout.getChildAt(1)).performClick();
        assertEquals("SMS수신번호를 입력해주세요.", ShadowToast.getTextOfLatestToast());
        ((EditText) layout.getChildAt(0)).setText("01012345678");
        ((Button) layout.getChildAt(1)).performClick();
        assertEquals("01012345678", aib.smsInputString);

        AibDialogHelper.showSmsInputDialog(activity, aib);
        layout = (ViewGroup) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        ((Button) layout.getChildAt(2)).performClick();
        assertEquals("#98#", aib.smsInputString);
    }

    @Test
    public void errorCodeFormatterShowsBaseAndCode() {
        // An instance initializer in the anonymous subclass sets the base class's fields directly.
        BaseClass engine = new BaseClass() {
            {
                errorBaseCode = 3;
                errorCode = 12;
            }
        };
        // The result is the base code and the error code in square brackets, separated by a colon.
        assertEquals("[3:12]", ErrorCodeFormatter.formatErrorCode(engine));
    }
}
