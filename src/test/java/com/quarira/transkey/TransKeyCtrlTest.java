package com.quarira.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quarira.transkey.config.KeypadConfig;
import com.quarira.transkey.crypto2.Pbkdf2;
import com.quarira.transkey.support.CryptoHelper;
import com.quarira.transkey.util.KeypadChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransKeyCtrlTest {
    private final List<String> results = new ArrayList<>();

    private final ITransKeyActionListener listener = new ITransKeyActionListener() {
        @Override public void done(Intent data) { results.add("done"); }
        @Override public void cancel(Intent data) { results.add("cancel"); }
    };

    private static boolean isSecure(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void ctrlDeliversDoneAndCancelAndRefusesTheKeypadWithoutALicence() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        root.addView(scroll);
        FrameLayout container = new FrameLayout(activity);
        TransKeyCtrl ctrl = new TransKeyCtrl(activity);
        ctrl.setTransKeyListener(listener);
        ctrl.init(new Intent().putExtra(KeypadConfig.PREVENT_CAPTURE_KEY, true).putExtra(KeypadConfig.MIN_LENGTH_KEY, 6)
                .putExtra(KeypadConfig.MIN_LENGTH_MESSAGE_KEY, "Six digits please"), container, new EditText(activity),
                scroll, new LinearLayout(activity), new ImageButton(activity), new RelativeLayout(activity));
        assertTrue(isSecure(activity));
        assertEquals(16, ctrl.getSecureKey().length);
        assertEquals(0, ctrl.getInputLength());
        assertArrayEquals(Pbkdf2.pbkdf2(CryptoHelper.prfAlgorithm(), new byte[]{1}, new byte[0], 1024, 16),
                ctrl.generateKey(new byte[]{1}));

        ctrl.showKeypad(5);
        assertEquals("refusal cancels at once and again on closing", "[cancel, cancel]", results.toString());
        assertEquals(KeypadConfig.INIT_STATE_REFUSED, KeypadConfig.initState);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(String.valueOf(KeypadChecker.ERR_LICENSE)));
        assertEquals(View.GONE, container.getVisibility());

        ctrl.done();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Six digits please", ((ShadowAlertDialog) Shadow.extract(alert)).getTitle().toString());
        assertEquals("the app's min length stops done", 2, results.size());

        ctrl.finishTransKey(true);
        ctrl.finishTransKey(false);
        assertEquals("[cancel, cancel, done, cancel]", results.toString());
    }

    @Test
    public void webCtrlReadsOptionsUnderTheirParsedNamesAndRefusesTheKeypadWithoutALicence() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        TransKeyWebCtrl ctrl = new TransKeyWebCtrl(activity);
        ctrl.setTransKeyListener(listener);
        ctrl.init(new Intent().putExtra("mTK_Prevent_Capture", true).putExtra("mTK_Use_Keypad_Animation", true)
                .putExtra("mTK_alertdialog_title", "Notice").putExtra("mTK_minLength", 4), container, new RelativeLayout(activity));
        assertTrue(isSecure(activity));

        // before any keypad exists: a cancel answers nothing, the two-argument show reaches the licence check
        ctrl.cancel();
        ctrl.showKeypad(5, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(String.valueOf(KeypadChecker.ERR_LICENSE)));
        ctrl.showKeypad(5);
        assertNotNull("the keypad slides in", container.getAnimation());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(String.valueOf(KeypadChecker.ERR_LICENSE)));

        // The alert shows, then the click sound's service is looked up by an emptied name.
        assertThrows(NullPointerException.class, ctrl::done);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", ((ShadowAlertDialog) Shadow.extract(alert)).getTitle().toString());
        assertTrue("no result without a keypad", results.isEmpty());
    }
}
