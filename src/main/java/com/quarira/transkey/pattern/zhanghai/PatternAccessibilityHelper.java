/*
 * Exposes each grid cell to accessibility services as a virtual view with a 1-based id, row ×
 * columns + column + 1, using Integer.MIN_VALUE as the no-cell value ExploreByTouchHelper expects.
 * Virtual views are listed only while a pattern is in progress, and listing them fills a cache of
 * cell descriptions that accessibility events read. Nodes get freshly built descriptions, bounds
 * from the cell's hit area and, for cells not yet selected, a click action. Handling that click
 * only invalidates the node and sends a click event.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.quarira.transkey.StringDecoder;
import com.quarira.transkey.crypto2.CipherSuite;

import java.util.HashMap;
import java.util.List;

public final class PatternAccessibilityHelper extends ExploreByTouchHelper {
    public final PatternView patternView;
    /**
     * Descriptions per id, filled only by getVisibleVirtualViews and never cleared.
     */
    private HashMap<Integer, VirtualViewItem> virtualViewCache;
    /**
     * One Rect reused by every getCellBounds call, so each result is overwritten by the next call.
     */
    private Rect tempBounds;

    public PatternAccessibilityHelper(PatternView patternView, View forView) {
        super(forView);

        tempBounds= new Rect();
        virtualViewCache = new HashMap<>();
        this.patternView = patternView;
    }

    /**
     * True when the cell for this id is not yet selected; the invalid id is never selectable.
     */
    private boolean isCellSelectable(int id) {

        if (id == Integer.MIN_VALUE)
            return false;

        // With 3 columns, id 6 gives cell number 5, row 1, column 2.
        int cellNumber = (id - 1);
        int row = cellNumber / PatternView.getColumnCount(this.patternView);
        int column = cellNumber % PatternView.getColumnCount(this.patternView);

        return !PatternView.getSelectedCells(this.patternView)[row][column];
    }

    private int hitTest(float x, float y) {

        int row = PatternView.getRowHit(this.patternView, y);

        if (row < 0)
            return Integer.MIN_VALUE;

        int column = PatternView.getColumnHit(this.patternView, x);

        if (column < 0)
            return Integer.MIN_VALUE;

        // Only a cell that is already selected yields an id; a hit on an unselected cell reports
        // no virtual view.
        boolean isCellSelected = PatternView.getSelectedCells(this.patternView)[row][column];

        return isCellSelected ? row * PatternView.getColumnCount(this.patternView) + column + 1 : Integer.MIN_VALUE;
    }

    @Override
    public int getVirtualViewAt(float x, float y) {
        return hitTest(x, y);
    }

    @Override
    public void getVisibleVirtualViews(List<Integer> list) {

        // Without a pattern in progress the list stays empty, so no virtual views are offered.
        if (!PatternView.isPatternInProgress(this.patternView))
            return;

        // Ids run from 1 to rows × columns inclusive, 1 to 9 on a 3 × 3 grid.
        for (int i = 1; i < (PatternView.getRowCount(this.patternView) * PatternView.getColumnCount(
                this.patternView)) + 1; i++) {

            // Text is stored at first listing only, so a later talkBack change does not alter the
            // cached event text.
            if (!this.virtualViewCache.containsKey(i)) {

                VirtualViewItem item = new VirtualViewItem(this, getCellDescription(i));
                this.virtualViewCache.put(i, item);
            }

            list.add(i);
        }
    }

    @Override
    public boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle bundle) {
        switch (action){

            case AccessibilityNodeInfoCompat.ACTION_CLICK:

                // A click only refreshes the node and announces a click; this does not mark the
                // cell selected.
                return notifyVirtualViewChanged(virtualViewId);
            default:
                break;
        }

        return false;
    }

    @Override
    public void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {

        // Ids never listed have no cached text, so their events carry none.
        if (virtualViewCache.containsKey(virtualViewId)) {

            CharSequence text = this.virtualViewCache.get(virtualViewId).text;

            event.getText().add(text);
        }
    }

    @Override
    public void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {

        node.setText(getCellDescription(virtualViewId));
        node.setContentDescription(getCellDescription(virtualViewId));

        if (PatternView.isPatternInProgress(this.patternView)) {

            node.setFocusable(true);

            // Click is offered only for cells not yet selected, and only while a pattern is in
            // progress.
            if (isCellSelectable(virtualViewId)) {

                AccessibilityNodeInfoCompat.AccessibilityActionCompat click = AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK;
                node.addAction(click);
                node.setClickable(isCellSelectable(virtualViewId));

            }
        }

        node.setBoundsInParent(getCellBounds(virtualViewId));
    }

    public boolean notifyVirtualViewChanged(int virtualViewId) {
        invalidateVirtualView(virtualViewId);
        sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);
        return true;

    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event){

        super.onPopulateAccessibilityEvent(host, event);

        if (!PatternView.isPatternInProgress(this.patternView)) {

            // When no pattern is being drawn, the host view's event gets a fixed content
            // description instead of cell details.
            event.setContentDescription(CipherSuite.decodeString(""));
        }
    }

    private boolean isTalkBackActive(){

        int accessibilityEnabled = Settings.Secure.getInt(this.patternView.getContext().getContentResolver(), StringDecoder.decode(""), 0);
        boolean accessibilityManagerEnabled = accessibilityEnabled != 0;

        boolean headsetPlugged = PatternView.getAudioManager(this.patternView) != null && (PatternView.getAudioManager(this.patternView).isWiredHeadsetOn() || PatternView.getAudioManager(this.patternView).isBluetoothA2dpOn());

        return accessibilityManagerEnabled || headsetPlugged;

   }

    /**
     * Builds the spoken label from fixed text parts; the id number is included only when the
     * view's talkBack flag is set.
     */
    public CharSequence getCellDescription(int id){


        String current = id + StringDecoder.decode("");
        String end = !this.patternView.talkBack ? "" : current;
        String type = CipherSuite.decodeString("") + end;
        String template = type + StringDecoder.decode("");

        return template;
    }

    /**
     * Returns the hit area of a cell: the cell square scaled by the hit factor and centered on the
     * cell center, truncated to ints.
     */
    private Rect getCellBounds(int id) {

        int cellNumber = (id - 1);
        Rect rect = this.tempBounds;
        int row = cellNumber / PatternView.getColumnCount(this.patternView);
        int column = cellNumber % PatternView.getColumnCount(this.patternView);
        float centerX = PatternView.getCenterXForColumn(this.patternView, column);
        float centerY = PatternView.getCenterYForRow(this.patternView, row);
        // For example, width 100 and hit factor 0.6 give a half width of 30, so a center X of 150
        // yields left 120 and right 180.
        float halfCellHeight = PatternView.getSquareHeight(this.patternView) * PatternView.getHitFactor(this.patternView) * 0.5F;
        float halfCellWidth = PatternView.getSquareWidth(this.patternView) * PatternView.getHitFactor(this.patternView) * 0.5F;
        rect.left = ((int) (centerX - halfCellWidth));
        rect.right = ((int) (centerX + halfCellWidth));
        rect.top = ((int) (centerY - halfCellHeight));
        rect.bottom = ((int) (centerY + halfCellHeight));
        return rect;
    }
}
