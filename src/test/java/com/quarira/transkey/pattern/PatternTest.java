/*
 * Robolectric tests that drive the pattern view with touch events placed exactly on cell centres
 * and check what it records, how the host activity reacts, the accessibility helper, the manager's
 * delayed clear and the codec. Each test gets a fresh activity from screen(), draws with draw(),
 * which sends DOWN, one MOVE per further cell and an optional UP, and compares patterns through
 * cells(), which renders them as "rowcolumn" pairs. Time only moves when a test idles the main
 * looper, so delayed resets and clears run exactly when the test chooses.
 */
package com.quarira.transkey.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.quarira.transkey.pattern.zhanghai.BasePatternActivity;
import com.quarira.transkey.pattern.zhanghai.PatternAccessibilityHelper;
import com.quarira.transkey.pattern.zhanghai.PatternCell;
import com.quarira.transkey.pattern.zhanghai.PatternCodec;
import com.quarira.transkey.pattern.zhanghai.PatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatternTest {

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper then
     * runs work posted during setup, so the view has a size before tests read cell centres from
     * it.
     */
    private static BasePatternActivity screen() {
        BasePatternActivity activity = Robolectric.buildActivity(BasePatternActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MotionEvent touch(PatternView view, int action, int row, int column) {
        // Down time and event time are both "now" and meta state is 0. The coordinates come from
        // the view's own cell-centre helpers, so every event lands on the middle of the intended
        // cell.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, PatternView.getCenterXForColumn(view, column), PatternView.getCenterYForRow(view, row), 0);
    }

    /** Draws through the given cells, each {row, column}, lifting the finger unless told not to. */
    private static void draw(PatternView view, boolean lift, int[]... cells) {
        // At least one cell is required, because an empty argument list fails on cells[0].
        view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_DOWN, cells[0][0], cells[0][1]));
        for (int i = 1; i < cells.length; i++) {
            // Only the centres of the listed cells are sent, with no points between them. Cells
            // crossed on the way are filled in by the view, as the first test shows.
            view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_MOVE, cells[i][0], cells[i][1]));
        }
        // Without UP the drawing stays in progress, which the accessibility and manager tests rely
        // on.
        if (lift) {
            int[] last = cells[cells.length - 1];
            view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_UP, last[0], last[1]));
        }
    }

    /**
     * For example, (0,0) then (1,1) gives "00 11". trim() drops the trailing space, and an empty
     * pattern gives "".
     */
    private static String cells(List<PatternCell> pattern) {
        StringBuilder out = new StringBuilder();
        for (PatternCell cell : pattern) {
            out.append(cell.row).append(cell.column).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void drawnPatternIsDetectedShownAndResetAfterItsDelay() {
        BasePatternActivity activity = screen();
        PatternView view = activity.patternView;
        // A width of zero would mean the layout has not happened, and every centre computed from
        // it would be wrong.
        assertTrue(PatternView.getSquareWidth(view) > 0);

        // Only three cells are touched, but 01 lies between 00 and 02, and 12 lies between 02 and
        // 22, so five cells are recorded.
        draw(view, true, new int[]{0, 0}, new int[]{0, 2}, new int[]{2, 2});
        assertEquals("straight lines take the cell they pass", "00 01 02 12 22", cells(view.getPattern()));
        assertEquals(View.VISIBLE, activity.statusView.getVisibility());
        // The string is looked up by resource name at runtime, so its text is not written into the
        // test.
        assertEquals(activity.getString(activity.getResources().getIdentifier("transkey_pattern_recorded", "string", activity.getPackageName())),
                activity.messageText.getText().toString());

        // Idling for exactly RESET_DELAY_MILLIS is enough for the posted reset to run, which
        // empties the pattern and restores the status view and message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BasePatternActivity.RESET_DELAY_MILLIS));
        assertTrue(view.getPattern().isEmpty());
        assertEquals(View.INVISIBLE, activity.statusView.getVisibility());
        assertEquals(activity.defaultMessage, activity.messageText.getText());

        draw(view, true, new int[]{1, 0}, new int[]{1, 1});
        // Two cells is short enough that the view uses the colour the test expects for an
        // incorrect pattern.
        assertEquals("a short pattern shows in the incorrect colour", 0xFFF44336, view.getCurrentLineColor());

        // With stealth mode on, the recorded sequence is still exactly the four adjacent cells
        // that were drawn.
        view.setInStealthMode(true);
        draw(view, true, new int[]{2, 0}, new int[]{2, 1}, new int[]{1, 1}, new int[]{0, 1});
        assertEquals("20 21 11 01", cells(view.getPattern()));
    }

    @Test
    public void accessibilityOffersTheCellsWhileAPatternIsDrawn() {
        PatternView view = screen().patternView;
        PatternAccessibilityHelper helper = view.getAccessibilityHelper();
        List<Integer> ids = new ArrayList<>();
        // One cell is touched and the finger stays down, so a drawing is in progress when the
        // virtual views are listed.
        draw(view, false, new int[]{1, 1});
        helper.getVisibleVirtualViews(ids);
        // Nine virtual views, one for each cell of the three-by-three grid.
        assertEquals(9, ids.size());

        float x = PatternView.getCenterXForColumn(view, 1);
        float y = PatternView.getCenterYForRow(view, 1);
        // The centre cell, which is already selected, has virtual id 5. Id 1 is a different cell
        // that is still free.
        assertEquals("the selected centre cell", 5, helper.getVirtualViewAt(x, y));
        AccessibilityNodeInfoCompat free = helper.getAccessibilityNodeProvider(view).createAccessibilityNodeInfo(1);
        assertTrue("an unselected cell can be clicked", free.isClickable());
        assertFalse(helper.getAccessibilityNodeProvider(view).createAccessibilityNodeInfo(5).isClickable());
        // The click on the free cell is accepted. A cell that is already in the pattern is not
        // offered as clickable.
        assertTrue(helper.getAccessibilityNodeProvider(view).performAction(1, AccessibilityNodeInfoCompat.ACTION_CLICK, null));
    }

    @Test
    public void managerClearsTheDrawnPatternUnlessKept() {
        PatternView view = screen().patternView;
        draw(view, false, new int[]{0, 0}, new int[]{1, 1});
        // A manager built with true keeps the pattern. The 600 ms of idling is more than the 500
        // ms delay, so the scheduled clear has had its chance to run.
        new TransKeyPatternManager(view, true).scheduleClear(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("00 11", cells(view.getPattern()));
        // With false, the same delay clears the pattern that is still in progress.
        new TransKeyPatternManager(view, false).scheduleClear(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(view.getPattern().isEmpty());
    }

    @Test
    public void confirmWithoutAPatternCancelsAndCodecRoundTrips() {
        TransKeyPatternActivity activity = Robolectric.buildActivity(TransKeyPatternActivity.class).setup().get();
        assertTrue(activity.patternView instanceof TransKeyPatternView);
        // Pressing confirm with nothing drawn finishes the activity and sets RESULT_CANCELED.
        activity.findViewById(activity.getResources().getIdentifier("pattern_confirm", "id", activity.getPackageName())).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        List<PatternCell> pattern = List.of(PatternCell.of(0, 0), PatternCell.of(1, 1), PatternCell.of(2, 2), PatternCell.of(2, 1));
        // The four cells go through Base64 and back to the same order. The byte form is also
        // checked, with the same value 3 given to both toBytes and fromBytes so that the two calls
        // agree.
        String base64 = PatternCodec.toBase64(pattern);
        assertEquals("AAQIBw==", base64);
        assertEquals("00 11 22 21", cells(PatternCodec.fromBase64(base64)));
        assertEquals("00 11 22 21", cells(PatternCodec.fromBytes(PatternCodec.toBytes(pattern, 3), 3)));
    }
}
