/*
 * Tests the keypad that opens below the caller's layout instead of full screen, and an end-to-end
 * session on the full-screen keypad. The first test drives completion and cancel from the field's
 * side, showing that the field reaches into the open keypad and that each reopening starts with
 * empty data. The second checks the session id and token formats, a countdown timer that stops on
 * completion, and the E2E data built from the wrapper's index list.
 */
package com.nortevia.xecurekeypad;

import static com.nortevia.xecurekeypad.KeypadTestSupport.addField;
import static com.nortevia.xecurekeypad.KeypadTestSupport.appActivity;
import static com.nortevia.xecurekeypad.KeypadTestSupport.key;
import static com.nortevia.xecurekeypad.KeypadTestSupport.openKeypad;
import static com.nortevia.xecurekeypad.KeypadTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class XKKeypadViewTest {

    /**
     * The vertical root layout that appActivity installs.
     */
    private static View callerLayout(Activity caller) {
        return ((ViewGroup) caller.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void smallKeypadShiftsTheCallerAndCompletesFromTheField() throws Exception {
        Activity caller = appActivity();
        // A 380 px spacer is added to this layout before the field, pushing the field low enough
        // that the opening keypad would cover it.
        View layout = callerLayout(caller);
        ((LinearLayout) layout).addView(new View(caller), new LinearLayout.LayoutParams(10, 380));
        XKEditText field = addField(caller, XKConstants.XKKeypadType.XKKeypadTypeNumber, XKConstants.XKViewType.XKViewTypeNormalView);
        // Tells the field which layout to shift; the looper is then idled so the layout has
        // positions before the keypad opens.
        field.setLayoutIdentifier(layout.getId());
        shadowOf(Looper.getMainLooper()).idle();

        XKKeypadView keypad = openKeypad(caller, field, XKKeypadView.class).get();
        assertTrue("the caller's layout moved up over the keypad", layout.getTop() < 0);
        type(keypad, "42");
        assertEquals("**", field.getText().toString());
        field.inputComplete();
        assertTrue(keypad.isFinishing());
        assertEquals("42", field.getData());

        keypad = openKeypad(caller, field, XKKeypadView.class).get();
        // Opening the keypad again clears the field's previous data.
        assertEquals("", field.getData());
        type(keypad, "9");
        // Auto-complete from the field ends with RESULT_OK, like pressing enter.
        field.inputAutoComplete();
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());
        assertEquals("9", field.getData());

        keypad = openKeypad(caller, field, XKKeypadView.class).get();
        type(keypad, "31");
        // Cancel from the field closes the keypad and clears both the data and the mask.
        field.inputCancel();
        assertTrue(keypad.isFinishing());
        assertEquals("", field.getData());
        assertEquals("", field.getText().toString());
    }

    @Test
    public void e2eSessionGivesIdTokenAndTokensAndItsTimerEnds() throws Exception {
        Activity caller = appActivity();
        XKEditText field = addField(caller, XKConstants.XKKeypadType.XKKeypadTypeNumber, XKConstants.XKViewType.XKViewTypeFullView);
        field.setE2EURL("https://e2e.example/keypad");
        XKKeypadFullView keypad = openKeypad(caller, field, XKKeypadFullView.class).get();

        // The session id is eight digits and the token 32 uppercase hex characters.
        assertTrue(field.getE2ESessionID().matches("\\d{8}"));
        assertTrue(field.getE2EToken().matches("[0-9A-F]{32}"));
        TextView timer = keypad.getWindow().getDecorView().findViewWithTag("xk_session_timer");
        // The timer counts down from five minutes one second at a time, so two idle seconds show
        // 04:58.
        assertEquals("05:00", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("04:58", timer.getText().toString());

        type(keypad, "77");
        key(keypad, "엔터").performClick();
        // Completion stops the timer, so five more idle seconds leave it unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("the timer ended on complete", "04:58", timer.getText().toString());

        XKCoreWrapper wrapper = ((XKParcelableParams) keypad.getIntent()
                .getParcelableExtra(XKConstants.XKKeypadParcelableParams)).getXKCoreWrapper();
        // The seventh entry of the comma-separated E2E index list is expected once per typed 7,
        // joined by a comma.
        String seven = wrapper.getIndexE2E().split(",")[6];
        assertEquals(seven + "," + seven, field.getDataE2E());
        assertEquals("77", field.getData());
    }
}
