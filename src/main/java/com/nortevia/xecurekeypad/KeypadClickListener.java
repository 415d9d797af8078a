/*
 * Handles each press of a digit key. Once the core wrapper's entered count equals the field's
 * maximum length, the press is ignored. Otherwise it restarts the keypad's single five-second
 * timer, whose task later restores the space image, and shows the pressed key's clicked image in
 * the top layout. It then hands the button to the keypad interface and, in full view, echoes one
 * asterisk into the dummy field.
 */
package com.nortevia.xecurekeypad;

import android.os.Handler;
import android.view.View;

import java.util.Timer;

class KeypadClickListener implements View.OnClickListener {
    private final XKNumberKeypad outerKeypad;

    KeypadClickListener(XKNumberKeypad keypad) {
        super();

        outerKeypad = keypad;
    }

    public static XKNumberKeypad getOuterKeypad(KeypadClickListener listener) {
        return listener.outerKeypad;
    }

    public void onClick(View v) {
        int maxLength = XKNumberKeypad.getXKEditText(outerKeypad).getKeypadMaxLength();
        // The Handler binds to the thread running onClick, which is the UI thread, so the delayed
        // image reset runs where views may be changed.
        Handler keyHandler = new Handler();
        XKKeyButton selectedButton = (XKKeyButton) v;

        // The check is an exact match. Nothing is scheduled, drawn or recorded once the field
        // holds maxLength entries.
        if (XKNumberKeypad.getXKCoreWrapper(outerKeypad).getIndexCount() == maxLength) {
            return;
        }

        // Dropping the previous timer means only the latest press's reset fires, so quick presses
        // keep the clicked image showing until five seconds after the last one.
        if (XKNumberKeypad.getInputKeyTimer(outerKeypad) != null) {
            XKNumberKeypad.getInputKeyTimer(outerKeypad).cancel();
            XKNumberKeypad.getInputKeyTimer(outerKeypad).purge();
            XKNumberKeypad.setInputKeyTimer(outerKeypad, null);
        }

        XKNumberKeypad.setInputKeyTimer(outerKeypad, new Timer());

        ClickResetTask clickResetTask = new ClickResetTask(this, keyHandler);

        // 버튼 클릭후 스페이스바의 이미지 복원을 위해 인터럽트(강제종료)가 가능한 스레드를 이용한다.
        XKNumberKeypad.getInputKeyTimer(outerKeypad).schedule(clickResetTask, 5000L);

        // XKKeypadTopLayout의 공백 이미지가 켜져있는 입력 스페이스바를 클릭된 이미지로 설정한다.
        if (XKNumberKeypad.getXKKeypadTopLayout(outerKeypad) != null) {
            XKNumberKeypad.getInputImageView(outerKeypad).setImageResource(selectedButton.getClickedImageID());
        }

        XKNumberKeypad.getXKKeypadInterface(outerKeypad).getIndexData(selectedButton);

        // View type 1 is full view. There the hidden dummy field mirrors the entry count as
        // asterisks, while the real value goes only through the keypad interface.
        if (XKNumberKeypad.getViewType(outerKeypad) == 1) {
            XKNumberKeypad.getDummyBuffer(outerKeypad).append("*");
            XKNumberKeypad.getDummyEditText(outerKeypad).setText(XKNumberKeypad.getDummyBuffer(outerKeypad));
        }
    }

}
