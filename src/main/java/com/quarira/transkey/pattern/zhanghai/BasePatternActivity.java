/*
 * Builds its layout by looking up resource names at runtime, then inserts whatever
 * createPatternView returns, so subclasses can supply their own view. It listens to that view: a
 * start hides the status and cancels any pending reset. A detection judges length against
 * MIN_CELL_COUNT, colours the view and the message, and posts resetPatternTask on the view.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The pattern screen: the PatternView with a message above it and a status mark. A detected
 * pattern shows its status (too short in the incorrect colour); the screen resets after a delay
 * (ResetPatternTask).
 */
public class BasePatternActivity extends Activity implements PatternListener {
    /** the fewest cells a pattern takes */
    public static final int MIN_CELL_COUNT = 4;
    /** how long a detected pattern stays before the screen resets */
    public static final long RESET_DELAY_MILLIS = 2000;

    public PatternView patternView;
    public TextView messageText;
    public View statusView;
    public CharSequence defaultMessage;
    public int defaultMessageColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("transkey_pattern_activity", "layout", getPackageName()));
        messageText = (TextView) findViewById(getResources().getIdentifier("pattern_message", "id", getPackageName()));
        statusView = findViewById(getResources().getIdentifier("pattern_status", "id", getPackageName()));
        // Captured before anything changes the message, so a long-enough pattern shows in the
        // layout's original colour rather than a red left over from an earlier short one.
        defaultMessage = messageText.getText();
        defaultMessageColor = messageText.getCurrentTextColor();
        // This is the subclass hook, and it runs before the listener is attached and the view is
        // added, so an override must not rely on either.
        patternView = createPatternView();
        patternView.setOnPatternListener(this);
        ((ViewGroup) findViewById(getResources().getIdentifier("pattern_container", "id", getPackageName())))
                .addView(patternView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected PatternView createPatternView() {
        return new PatternView(this);
    }

    @Override
    public void onPatternStart() {
        // Drops a reset still pending from the previous detection so that it does not fire during
        // the new drawing.
        patternView.removeCallbacks(resetPatternTask);
        messageText.setText(getResources().getIdentifier("transkey_pattern_release", "string", getPackageName()));
        statusView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPatternCleared() {
        // The same cancel as on start, since the view calls this whenever it clears, including at
        // the start of each touch.
        patternView.removeCallbacks(resetPatternTask);
    }

    @Override
    public void onPatternCellAdded(List<PatternCell> cells) {
    }

    @Override
    public void onPatternDetected(List<PatternCell> cells) {
        // Three cells give false and the too-short message in red; four or more count as recorded.
        boolean longEnough = cells.size() >= MIN_CELL_COUNT;
        patternView.setPatternCorrect(longEnough);
        messageText.setText(getResources().getIdentifier(longEnough ? "transkey_pattern_recorded" : "transkey_pattern_too_short",
                "string", getPackageName()));
        messageText.setTextColor(longEnough ? defaultMessageColor : Color.RED);
        statusView.setVisibility(View.VISIBLE);
        patternView.postDelayed(resetPatternTask, RESET_DELAY_MILLIS);
    }

    /**
     * A field initializer, so the task exists before onCreate and before any listener callback
     * that uses it.
     */
    private final Runnable resetPatternTask = new ResetPatternTask(this);
}
