/*
 * Click handler that closes the test dialog: it sets calibration to done on the shared activity,
 * then dismisses the dialog only if it is showing.
 */
package com.zenverex.dfu.sample;

import android.view.View;

class CancelDialogClickListener implements View.OnClickListener {
    private final OTAActivity activity;

    CancelDialogClickListener(OTAActivity activity){
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.state = OTAActivity.STATE_CALIBRATE_DONE;
        if (activity.testDialog.isShowing()) {
            activity.testDialog.dismiss();
        }
    }
}
