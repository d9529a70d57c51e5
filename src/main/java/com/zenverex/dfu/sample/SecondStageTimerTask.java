/*
 * Second step timer: if a device is set and the right-stick step is still active, it posts message
 * 4, which moves the handler to the L2 step.
 */
package com.zenverex.dfu.sample;

import android.os.Message;

import java.util.TimerTask;

class SecondStageTimerTask extends TimerTask {
    final OTAActivity activity;

    SecondStageTimerTask(OTAActivity activity){
        this.activity = activity;
    }

    public void run() {
        if (activity.device != null && activity.state == OTAActivity.STATE_CALIBRATE_RIGHT) {
            Message message = new Message();
            message.what = 4;
            activity.handler.sendMessage(message);
        }
    }
}
