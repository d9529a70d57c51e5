/*
 * First calibration step timer: if a device is set and the left-stick step is still active, it
 * posts message 3, which moves the handler to the right-stick step.
 */
package com.zenverex.dfu.sample;

import android.os.Message;

import java.util.TimerTask;

class FirstStageTimerTask extends TimerTask {
    private final OTAActivity activity;

    FirstStageTimerTask(OTAActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.device != null && activity.state == OTAActivity.STATE_CALIBRATE_LEFT) {
            Message message = new Message();
            message.what = 3;
            activity.handler.sendMessage(message);
        }
    }
}
