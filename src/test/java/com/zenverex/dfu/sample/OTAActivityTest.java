/*
 * Checks the activity's first screen. With Bluetooth present it opens on the search button showing
 * the search label, with the update button hidden. With Bluetooth reported unsupported, creating
 * it shows the not-supported toast and finishes it.
 */
package com.zenverex.dfu.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenverex.dfu.Pad;
import com.zenverex.dfu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OTAActivityTest {

    @Test
    public void opensOnTheSearchButton() {
        Pad.freshApp();
        OTAActivity activity = Robolectric.buildActivity(OTAActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.searchButton.getVisibility());
        assertEquals(activity.getString(R.string.search_gamesir), activity.searchButton.getText().toString());
        assertEquals(View.GONE, activity.upDfuView.getVisibility());
    }

    @Test
    public void withoutBluetoothItSaysSoAndCloses() {
        Pad.freshApp();
        // Must be set before create, where the support check runs.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only created, since the activity finishes at once; destroy releases it at the end.
        ActivityController<OTAActivity> controller = Robolectric.buildActivity(OTAActivity.class).create();
        OTAActivity activity = controller.get();
        assertEquals(activity.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        controller.destroy();
    }
}
