/*
 * Third step timer: if a device is set and the L2 step is still active, it posts message 5, which
 * moves the handler to the R2 step.
 */
package com.zenverex.dfu.sample;

import android.os.Message;

import java.util.TimerTask;

class ThirdStageTimerTask extends TimerTask {
    final OTAActivity activity;

    ThirdStageTimerTask(OTAActivity activity){
        this.activity = activity;
    }

    public void run() {
        if (activity.device != null && activity.state == OTAActivity.STATE_CALIBRATE_L2) {
            Message message = new Message();
            message.what = 5;
            activity.handler.sendMessage(message);
        }
    }
}
