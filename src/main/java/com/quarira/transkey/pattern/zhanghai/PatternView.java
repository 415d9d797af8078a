/*
 * Keeps the drawn pattern twice: an ordered list of cells for the path and the listener, and a
 * boolean grid for fast membership tests, and every add or clear updates both. Touch events feed
 * addHit, which maps coordinates to cells and fills in a skipped middle cell. onDraw then rebuilds
 * the path from cell centres or animated positions on every frame. Cell centres depend on
 * onSizeChanged, so hit testing and drawing assume a laid-out view.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3×3 pattern-lock view: touches select cells, a line joins them, and the listener is told
 * when a pattern starts, grows, is detected and is cleared. In stealth mode neither the line nor
 * the selected cells show. Cells grow when selected (CellScaleUpdateListener), the line reaches a
 * cell added without a touch by animation (CellPositionUpdateListener), and selected cells settle
 * back when the pattern is cleared (CellTransformUpdateListener). PatternAccessibilityHelper makes
 * the cells virtual views for TalkBack.
 */
public class PatternView extends View {
    private static final int ROW_COUNT = 3;
    private static final int COLUMN_COUNT = 3;
    /**
     * The share of a cell's square that accepts a touch: with squares 100 px high and no padding,
     * row 0's centre is at 50 and it accepts y from 20 to 80, so the gaps between cells select
     * nothing.
     */
    private static final float HIT_FACTOR = 0.6F;
    /**
     * The length of each grow, shrink and settle step of a cell.
     */
    private static final long CELL_ANIMATION_MILLIS = 96;
    /**
     * The time the line takes to travel to a cell that was added without a touch.
     */
    private static final long LINE_ANIMATION_MILLIS = 100;

    /**
     * ARGB colours: regular for idle dots, lineColor for a pattern in progress, and correct or
     * incorrect after setPatternCorrect.
     */
    protected int regularColor = 0xFF9E9E9E;
    protected int lineColor = 0xFF2196F3;
    /**
     * Shared by the path and the selected dots; every clear resets it to lineColor.
     */
    protected int currentLineColor = lineColor;
    protected int correctColor = 0xFF4CAF50;
    protected int incorrectColor = 0xFFF44336;
    protected boolean talkBack = false;

    /**
     * Mirrors pattern as a grid so that addHit can reject a used cell in constant time; the two
     * are filled and emptied together.
     */
    private final boolean[][] selectedCells = new boolean[ROW_COUNT][COLUMN_COUNT];
    /**
     * One state per cell, built once in the constructor and reused across patterns; it carries the
     * row, column, radius, scale, translation and running animator.
     */
    private final CellState[][] cellStates = new CellState[ROW_COUNT][COLUMN_COUNT];
    private final ArrayList<PatternCell> pattern = new ArrayList<>();
    /**
     * True only while a finger is down; addCellToPattern uses it to tell touch hits from cells
     * added another way.
     */
    private boolean patternInProgress = false;
    private boolean inStealthMode = false;
    /**
     * Set in onSizeChanged; until then both are zero and every centre collapses onto the top-left
     * padding corner.
     */
    private float squareWidth;
    private float squareHeight;
    /**
     * Dot diameters in pixels: 12 dp at rest and 28 dp at the peak of the select animation, so at
     * density 3 they are 36 px and 84 px.
     */
    private final float dotSize;
    private final float dotSizeActivated;
    /**
     * The last finger position, used for the trailing segment of the line; -1 means none.
     */
    private float inProgressX = -1;
    private float inProgressY = -1;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path currentPath = new Path();
    private final AudioManager audioManager;
    private final PatternAccessibilityHelper accessibilityHelper;
    /**
     * Optional, and every callback site checks it for null.
     */
    private PatternListener patternListener;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PatternView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        dotSize = 12 * density;
        dotSizeActivated = 28 * density;
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeWidth(4 * density);
        // Each state stores its row and column so that loops over the grid can find its selection
        // and centre; only the radius is set now, and the x centre waits for a size.
        for (int row = 0; row < ROW_COUNT; row++) {
            for (int column = 0; column < COLUMN_COUNT; column++) {
                CellState state = new CellState();
                state.row = row;
                state.column = column;
                state.radius = dotSize / 2;
                cellStates[row][column] = state;
            }
        }
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The helper gets this view twice, as host and as pattern source, and it is installed as
        // the accessibility delegate.
        accessibilityHelper = new PatternAccessibilityHelper(this, this);
        ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
    }

    public void setOnPatternListener(PatternListener listener) {
        patternListener = listener;
    }

    /**
     * Returns a copy, so listeners can keep or change the list without touching the live pattern.
     */
    public List<PatternCell> getPattern() {
        return new ArrayList<>(pattern);
    }

    public PatternAccessibilityHelper getAccessibilityHelper() {
        return accessibilityHelper;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        // Redraws at once so that the line and highlights vanish or return immediately.
        invalidate();
    }

    public boolean isInStealthMode() {
        return inStealthMode;
    }

    /** Shows the drawn pattern in the correct or the incorrect colour. */
    public void setPatternCorrect(boolean correct) {
        currentLineColor = correct ? correctColor : incorrectColor;
        invalidate();
    }

    public int getCurrentLineColor() {
        return currentLineColor;
    }

    /** Clears the pattern; the selected cells settle back to their resting size. */
    public void clearPattern() {
        // This runs before pattern.clear() because it walks the cells still in the pattern; each
        // settle animator replaces the one stored in its state.
        for (PatternCell cell : pattern) {
            CellState state = cellStates[cell.row][cell.column];
            ValueAnimator settle = ValueAnimator.ofFloat(0F, 1F);
            settle.setDuration(CELL_ANIMATION_MILLIS);
            settle.addUpdateListener(new CellTransformUpdateListener(this, state, state.scale, 1F, state.centerX, state.centerX,
                    2 * state.radius / dotSize, 1F));
            settle.addListener(new OptionalRunnableListener(this, null));
            state.animator = settle;
            settle.start();
        }
        // Clearing the list and the grid together keeps the two in step.
        pattern.clear();
        for (boolean[] row : selectedCells) {
            java.util.Arrays.fill(row, false);
        }
        patternInProgress = false;
        // Undoes any correct or incorrect colour left from the last detection.
        currentLineColor = lineColor;
        if (patternListener != null) {
            patternListener.onPatternCleared();
        }
        // Tells the accessibility helper that the virtual cell tree has changed.
        accessibilityHelper.invalidateRoot();
        invalidate();
    }

    /**
     * Selects the cell: it grows and shrinks back, and a cell added without a touch gets the line
     * drawn to it.
     */
    public void addCellToPattern(PatternCell cell) {
        final CellState state = cellStates[cell.row][cell.column];
        selectedCells[cell.row][cell.column] = true;
        // Only a cell added with no finger down, and after at least one other cell, gets the
        // animated line from the previous cell's centre to its own; touch hits skip this because
        // the line already follows the finger.
        if (!patternInProgress && !pattern.isEmpty()) {
            PatternCell last = pattern.get(pattern.size() - 1);
            ValueAnimator line = ValueAnimator.ofFloat(0F, 1F);
            line.setDuration(LINE_ANIMATION_MILLIS);
            line.addUpdateListener(new CellPositionUpdateListener(this, state, getCenterXForColumn(this, last.column),
                    getCenterXForColumn(this, cell.column), getCenterYForRow(this, last.row), getCenterYForRow(this, cell.row)));
            // When the travel ends, both translations go back to Float.MIN_VALUE, which onDraw
            // reads as no offset, so the line settles on the cell centre.
            line.addListener(new OptionalRunnableListener(this, () -> {
                state.translationX = Float.MIN_VALUE;
                state.translationY = Float.MIN_VALUE;
            }));
            line.start();
        }
        // Added only after the line animator is set up, because that setup reads the previous last
        // cell.
        pattern.add(cell);
        // In stealth mode the cell is selected without any size animation.
        if (!inStealthMode) {
            ValueAnimator grow = ValueAnimator.ofFloat(dotSize / 2, dotSizeActivated / 2);
            grow.setDuration(CELL_ANIMATION_MILLIS);
            grow.addUpdateListener(new CellScaleUpdateListener(this, state));
            // The shrink starts only when the grow ends, and it replaces the grow as the state's
            // current animator.
            grow.addListener(new RunnableAnimationEndListener(this, () -> {
                ValueAnimator shrink = ValueAnimator.ofFloat(dotSizeActivated / 2, dotSize / 2);
                shrink.setDuration(CELL_ANIMATION_MILLIS);
                shrink.addUpdateListener(new CellScaleUpdateListener(this, state));
                state.animator = shrink;
                shrink.start();
            }));
            state.animator = grow;
            grow.start();
        }
        // The listener gets a copy that already includes this cell.
        if (patternListener != null) {
            patternListener.onPatternCellAdded(getPattern());
        }
        accessibilityHelper.invalidateRoot();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Each of the three columns gets an equal share of the width inside the padding: a 330 px
        // wide view with 15 px side padding gives squares 100 px wide and centres at 65, 165 and
        // 265.
        squareWidth = (width - getPaddingLeft() - getPaddingRight()) / (float) COLUMN_COUNT;
        squareHeight = (height - getPaddingTop() - getPaddingBottom()) / (float) ROW_COUNT;
        // Only x centres are cached; y centres are computed from squareHeight on each use.
        for (CellState[] row : cellStates) {
            for (CellState state : row) {
                state.centerX = getCenterXForColumn(this, state.column);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In stealth mode, or with no cells, no path is drawn, but the dots still are.
        if (!inStealthMode && !pattern.isEmpty()) {
            currentPath.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                CellState state = cellStates[pattern.get(i).row][pattern.get(i).column];
                // An animated translation stands in for the centre while the line travels to a
                // cell added without a touch.
                float x = state.translationX != Float.MIN_VALUE ? state.translationX : state.centerX;
                float y = state.translationY != Float.MIN_VALUE ? state.translationY : getCenterYForRow(this, state.row);
                if (i == 0) {
                    currentPath.moveTo(x, y);
                } else {
                    currentPath.lineTo(x, y);
                }
            }
            // A trailing segment to the finger, drawn only while a pattern is in progress and once
            // a move has been seen.
            if (patternInProgress && inProgressX >= 0) {
                currentPath.lineTo(inProgressX, inProgressY);
            }
            pathPaint.setColor(currentLineColor);
            canvas.drawPath(currentPath, pathPaint);
        }
        for (CellState[] row : cellStates) {
            for (CellState state : row) {
                // Stealth mode draws selected cells in the regular colour, so it doesn't show
                // which ones were chosen.
                boolean selected = selectedCells[state.row][state.column] && !inStealthMode;
                dotPaint.setColor(selected ? currentLineColor : regularColor);
                canvas.drawCircle(state.centerX, getCenterYForRow(this, state.row), state.radius * state.scale, dotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view does not consume touches.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every new touch starts from empty, which also tells the listener the old pattern
                // is cleared before onPatternStart arrives.
                clearPattern();
                // Set before the first hit, so that cell counts as a touch hit and gets no line
                // animation.
                patternInProgress = true;
                addHit(event.getX(), event.getY());
                if (patternListener != null) {
                    patternListener.onPatternStart();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Batched intermediate samples are replayed in order, so a fast swipe still picks
                // up every cell it crossed.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addHit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addHit(event.getX(), event.getY());
                inProgressX = event.getX();
                inProgressY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                handleActionUp();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture discards the pattern without any detection.
                clearPattern();
                return true;
            default:
                return false;
        }
    }

    /** The finger lifted: a drawn pattern is detected. */
    public void handleActionUp() {
        // Detection fires only when at least one cell was hit; a release in empty space just ends
        // the gesture.
        patternInProgress = false;
        inProgressX = -1;
        inProgressY = -1;
        if (!pattern.isEmpty() && patternListener != null) {
            patternListener.onPatternDetected(getPattern());
        }
        invalidate();
    }

    /** Adds the cell under (x, y), and first the cell a straight line skips over. */
    private void addHit(float x, float y) {
        int row = getRowHit(this, y);
        int column = getColumnHit(this, x);
        // Points between hit areas, or on a cell already taken, add nothing.
        if (row < 0 || column < 0 || selectedCells[row][column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            PatternCell last = pattern.get(pattern.size() - 1);
            int rowGap = row - last.row;
            int columnGap = column - last.column;
            // A middle cell exists only when neither gap is ±1: from (0,0) to (0,2) the gaps are 0
            // and 2, which adds (0,1); (0,0) to (2,2) adds (1,1); (0,0) to (2,1) has a column gap
            // of 1 and adds nothing.
            if (Math.abs(rowGap) != 1 && Math.abs(columnGap) != 1) {
                int middleRow = last.row + rowGap / 2;
                int middleColumn = last.column + columnGap / 2;
                // An already-selected middle is not added again, so a cell appears in the pattern
                // at most once.
                if (!selectedCells[middleRow][middleColumn]) {
                    addCellToPattern(PatternCell.of(middleRow, middleColumn));
                }
            }
        }
        addCellToPattern(PatternCell.of(row, column));
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // The helper sees the hover first so explore-by-touch can focus cells; otherwise normal
        // hover handling runs.
        return accessibilityHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    // ---- what the accessibility helper and the animation listeners read ----

    public static int getRowCount(PatternView view) {
        // These static accessors take the view as a parameter so that outside helpers can read its
        // state; the grid getter returns the live array, not a copy.
        return ROW_COUNT;
    }

    public static int getColumnCount(PatternView view) {
        return COLUMN_COUNT;
    }

    public static boolean[][] getSelectedCells(PatternView view) {
        return view.selectedCells;
    }

    public static boolean isPatternInProgress(PatternView view) {
        return view.patternInProgress;
    }

    public static AudioManager getAudioManager(PatternView view) {
        return view.audioManager;
    }

    public static float getSquareWidth(PatternView view) {
        return view.squareWidth;
    }

    public static float getSquareHeight(PatternView view) {
        return view.squareHeight;
    }

    public static float getHitFactor(PatternView view) {
        return HIT_FACTOR;
    }

    public static float getDotSize(PatternView view) {
        return view.dotSize;
    }

    public static float getCenterXForColumn(PatternView view, int column) {
        return view.getPaddingLeft() + column * view.squareWidth + view.squareWidth / 2;
    }

    public static float getCenterYForRow(PatternView view, int row) {
        return view.getPaddingTop() + row * view.squareHeight + view.squareHeight / 2;
    }

    /** The row whose hit area holds y, or -1. */
    public static int getRowHit(PatternView view, float y) {
        // A linear scan over the three rows; a y outside every band returns -1, which addHit
        // treats as a miss.
        float hitSize = view.squareHeight * HIT_FACTOR;
        for (int row = 0; row < ROW_COUNT; row++) {
            float top = getCenterYForRow(view, row) - hitSize / 2;
            if (y >= top && y <= top + hitSize) {
                return row;
            }
        }
        return -1;
    }

    /** The column whose hit area holds x, or -1. */
    public static int getColumnHit(PatternView view, float x) {
        float hitSize = view.squareWidth * HIT_FACTOR;
        for (int column = 0; column < COLUMN_COUNT; column++) {
            float left = getCenterXForColumn(view, column) - hitSize / 2;
            if (x >= left && x <= left + hitSize) {
                return column;
            }
        }
        return -1;
    }
}
