package com.zenverex.dfu.sdk;

import android.app.Activity;

import com.zenverex.dfu.sample.OTAActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service, started by OTAUtils.performDfu; its notification opens OTAActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return OTAActivity.class;
    }
}
