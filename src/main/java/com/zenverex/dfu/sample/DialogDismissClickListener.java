/*
 * Click handler that closes the activity's scan dialog without choosing a device or changing any
 * other state.
 */
package com.zenverex.dfu.sample;

import android.view.View;

class DialogDismissClickListener implements View.OnClickListener {
    private final OTAActivity activity;

    DialogDismissClickListener(OTAActivity activity){
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.scanDialog.dismiss();
    }
}
