/*
 * Click handler that hands the update button press to the activity's startUpdate.
 */
package com.zenverex.dfu.sample;

import android.view.View;

class StartUpdateClickListener implements View.OnClickListener {
    private final OTAActivity activity;

    StartUpdateClickListener(OTAActivity activity){
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.startUpdate();
    }
}
