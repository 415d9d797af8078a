/*
 * Pattern view that, besides drawing the pattern through its parent, records each touched cell as
 * an encrypted 16-byte block in the shared DialogState. addCellToPattern sometimes records a
 * random noise block first, then the real cell, and only then lets the parent add it. recordCell
 * appends each block to viewData.encryptedData and counts real cells in inputCount. Lifting the
 * finger resets the view data and the block count, so the next gesture starts a new buffer. The
 * cipher and view data must be set through their setters before the first cell is touched.
 */
package com.quarira.transkey.pattern;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quarira.transkey.DialogState;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.pattern.zhanghai.PatternCell;
import com.quarira.transkey.pattern.zhanghai.PatternView;
import com.quarira.transkey.util.DebugLog;
import com.quarira.transkey.util.SecureRandomSource;

public class TransKeyPatternView extends PatternView {
    private final String tag = getClass().getSimpleName();
    private View rootView;
    public TransKeyCipher cipher;
    public DialogState viewData;
    /**
     * Number of blocks, noise included, stored since the last finger lift; it sizes the growing
     * encrypted buffer.
     */
    private int cellCount = 0;

    private final int cellLimit = 5;


    public TransKeyPatternView(Context context) {
        this(context, null);
    }

    public TransKeyPatternView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransKeyPatternView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.rootView = this;

    }

    /**
     * Builds one 16-byte plain block for a real or noise cell, encrypts it and appends the result
     * to viewData.encryptedData.
     */
    private void recordCell(PatternCell cell, Boolean isNoise) {

        // Noise blocks are dropped outright unless the view data enables noise.
        if(isNoise && !viewData.noiseEnabled){

            return;

        }

        // Negative ids are skipped, with -4 as the one negative id still recorded.
        if(cell.id < 0 && cell.id != -4 ) {

            return;

        }

        byte[] cellInfo = new byte[16];

        // The first two bytes mark a noise block (0xFF 0xFF) or carry the cell type and id
        if(isNoise){

            cellInfo[0] = (byte) 0xFF;
            cellInfo[1] = (byte) 0xFF;
        }else {

            // Both values are stored one higher; for example a cell with size 10 and id 4 gives
            // bytes 11 and 5.
            cellInfo[0] = (byte) (cell.size + 1);
            cellInfo[1] = (byte) (cell.id + 1);
        }

        // With noise on, bytes 2 to 15 are random; otherwise they stay zero.
        if(viewData.noiseEnabled){

            SecureRandomSource random = SecureRandomSource.getInstance();
            byte[] noiseBytes = new byte[14];
            random.fillRandomBytes(noiseBytes);
            System.arraycopy(noiseBytes, 0, cellInfo, 2, 14);
        }

        try {

            byte[] encryptedCellBytes = cipher.encryptData(cellInfo, 16);

            // The new buffer holds 16 bytes per block, so it expects each encrypted block to be 16
            // bytes; with two blocks stored, the third call builds a 48-byte array.
            if(this.cellCount > 0) {

                byte[] combined = new byte[16 * (this.cellCount + 1)];

                System.arraycopy(viewData.encryptedData, 0, combined, 0, viewData.encryptedData.length);

                System.arraycopy(encryptedCellBytes, 0, combined, viewData.encryptedData.length, encryptedCellBytes.length);
                viewData.encryptedData = combined;
            }else {

                viewData.encryptedData = encryptedCellBytes;
            }

            // inputCount counts only real cells, so noise blocks never change the number of cells
            // entered.
            if (!isNoise) {

                viewData.inputCount++;
            }

            this.cellCount++;

        } catch (Exception e) {
            // On a cipher failure the block is not stored and neither counter moves.
            DebugLog.debug(this.tag, e.getStackTrace().toString());
        }
   }

    /**
     * Records the cell in encrypted form, preceded by an encrypted noise block about half
     * of the time, and then adds it to the pattern.
     */
    @Override
    public void addCellToPattern(PatternCell cell) {

        if(SecureRandomSource.getInstance().randomInt(10) < 5){

            recordCell(cell, true);
        }

        // The real cell is recorded before the parent adds it, so any noise block for it sits just
        // before it in the buffer.
        recordCell(cell, false);
        super.addCellToPattern(cell);

   }

    public TransKeyCipher getTransKeyCipher() {
        return this.cipher;
    }

    public DialogState getTransKeyViewData() {

        return this.viewData;
    }

    @Override
    public void handleActionUp() {

        super.handleActionUp();
        // Resetting after the parent's handling clears the stored blocks; zeroing cellCount makes
        // the next recordCell replace encryptedData instead of appending.
        this.viewData.reset();
        this.cellCount = 0;
    }

    @Override
    public void setInStealthMode(boolean inStealthMode) {
        super.setInStealthMode(inStealthMode);
    }

    public void setLineColor(int patternLineColor) {
        this.lineColor = patternLineColor;
        // Copies the color into currentLineColor as well, so both fields agree.
        this.currentLineColor = this.lineColor;
    }

    public void setPatternColor(int incorrectColor, int correctColor) {
        this.incorrectColor = incorrectColor;
        this.correctColor = correctColor;
    }

    public void setTalkBack(boolean isTalkBack) {
        this.talkBack = isTalkBack;
    }

    /**
     * Needed before any cell is recorded, since recordCell encrypts with it.
     */
    public void setTransKeyCipher(TransKeyCipher cipher) {
        this.cipher = cipher;
    }

    /**
     * Needed before any cell is recorded, since recordCell reads noiseEnabled and encryptedData
     * from it.
     */
    public void setTransKeyViewData(DialogState transKeyViewData) {
        this.viewData = transKeyViewData;
    }

}
