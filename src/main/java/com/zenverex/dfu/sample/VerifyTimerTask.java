package com.zenverex.dfu.sample;

import com.zenverex.dfu.sdk.OTAUtils;

import java.util.TimerTask;

/**
 * In the last stage asks the pad for its calibration result, which arrives in onCalibrated.
 */
class VerifyTimerTask extends TimerTask {
    final OTAActivity activity;

    VerifyTimerTask(OTAActivity activity){
        this.activity = activity;
    }

    public void run() {
        // Only queries while still in state 8 with a device.
        if (activity.device != null && activity.state == OTAActivity.STATE_CALIBRATE_R2) {
            OTAUtils.getInstance().sendResetCommand();
        }
    }
}
