/*
 * Re-enables the history header button after a single ten-second countdown and resets its label to
 * "Load earlier messages". The fragment's timer field is cancelled first when it is set.
 */
package com.lanvadex.v2.view.conversation;

import android.os.CountDownTimer;
import android.widget.Button;

class HistoryCountDownTimer extends CountDownTimer {

    private MGConversationFragment mgConversationFragment;
    private Button header;

    /**
     * @param mgConversationFragment MG conversation fragment
     * @param header             Button representing the header
     */
    public HistoryCountDownTimer(MGConversationFragment mgConversationFragment, Button header){
        // Duration and tick interval are both 10000 ms, so only the finish callback matters, and
        // onTick does nothing.
        super(10000, 10000);
        this.mgConversationFragment = mgConversationFragment;
        this.header = header;
    }

    @Override
    public void onFinish() {
        if (mgConversationFragment.timer != null) {
            mgConversationFragment.timer.cancel();
        }
        header.setText("Load earlier messages");
        header.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
