/*
 * Extends the base pattern screen by supplying its own view through the createPatternView hook.
 * The base onCreate calls that hook, so the view, its cipher and its state all exist before this
 * onCreate goes on to build the manager. Each detection stores the view's encrypted bytes and
 * count, and the confirm button gets an ActivityClickListener holding this activity.
 */
package com.quarira.transkey.pattern;

import android.content.Intent;
import android.os.Bundle;

import com.quarira.transkey.DialogState;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.pattern.zhanghai.BasePatternActivity;
import com.quarira.transkey.pattern.zhanghai.PatternCell;
import com.quarira.transkey.pattern.zhanghai.PatternView;

import java.util.List;

/**
 * The secure pattern screen: a TransKeyPatternView encrypts each cell into its DialogState with a
 * fresh SEED key; the confirm button returns the last pattern's encrypted cells, the secure key
 * and the cell count (RESULT_OK), or RESULT_CANCELED when none was drawn.
 */
public class TransKeyPatternActivity extends BasePatternActivity {
    /** how long a drawn pattern shows before TransKeyPatternManager clears it */
    public static final long CLEAR_DELAY_MILLIS = 1000;

    private TransKeyPatternView transKeyPatternView;
    private TransKeyPatternManager patternManager;
    private byte[] patternData = null;
    private int patternLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // patternView is the base field that super.onCreate sets, so this line must follow that
        // call; the keep flag defaults to false when the extra is absent.
        patternManager = new TransKeyPatternManager(patternView, getIntent().getBooleanExtra("mTK_keepPattern", false));
        findViewById(getResources().getIdentifier("pattern_confirm", "id", getPackageName())).setOnClickListener(new ActivityClickListener(this));
    }

    @Override
    protected PatternView createPatternView() {
        transKeyPatternView = new TransKeyPatternView(this);
        // A missing algorithm extra falls back to SEED; any other name makes the cipher throw once
        // it is used.
        String algorithm = getIntent().getStringExtra("mTK_cryptAlgorithm");
        TransKeyCipher cipher = new TransKeyCipher(algorithm == null ? "SEED" : algorithm);
        cipher.generateSecureKey();
        transKeyPatternView.setTransKeyCipher(cipher);
        transKeyPatternView.setTransKeyViewData(new DialogState());
        return transKeyPatternView;
    }

    @Override
    public void onPatternDetected(List<PatternCell> cells) {
        DialogState data = transKeyPatternView.getTransKeyViewData();
        // These are read before the base call, so the stored values belong to this pattern; they
        // are kept whatever the cell count until the next detection replaces them.
        patternData = data.encryptedData;
        patternLength = data.inputCount;
        super.onPatternDetected(cells);
        patternManager.scheduleClear(CLEAR_DELAY_MILLIS);
    }

    /** The confirm button. */
    public void handleClick() {
        Intent result = new Intent();
        // Null only when no pattern has been detected on this screen.
        if (patternData == null) {
            setResult(RESULT_CANCELED, result);
        } else {
            result.putExtra("mTK_cipherData", TransKeyCipher.asHexString(patternData));
            // The key goes out as raw bytes, while the cipher data is sent as hex text.
            result.putExtra("mTK_secureKey", transKeyPatternView.getTransKeyCipher().getSecureKey());
            result.putExtra("mTK_dataLength", patternLength);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
