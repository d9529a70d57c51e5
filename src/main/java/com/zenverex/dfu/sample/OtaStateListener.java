/*
 * Turns pad events from the SDK into the activity's version display and its calibration and test
 * screens. onVersion shows the pad's firmware version and, when a server version is already
 * listed, picks between offering the update and reporting it current. onKey3d feeds stick or
 * trigger values to the active calibration step. onCalibrated ends the last step with success,
 * final failure or a retry. onKeyCode mirrors the buttons, triggers and sticks on the test screen.
 * Each method acts only in its matching activity.state.
 */
package com.zenverex.dfu.sample;

import com.zenverex.dfu.R;
import com.zenverex.dfu.sdk.DfuLog;
import com.zenverex.dfu.sdk.KeyEventListener;
import com.zenverex.dfu.sdk.OTAUtils;
import com.zenverex.dfu.util.VersionUtil;

class OtaStateListener implements KeyEventListener {

    private final OTAActivity activity;

    OtaStateListener(OTAActivity activity){
        this.activity = activity;
    }

    @Override
    public void onVersion(String version) {
        // A null or empty version, or one that arrives with no device selected, is ignored, and
        // the previous display stays.
        if (version != null && !"".equals(version) && activity.device != null) {
            DfuLog.logDebug("version_pad", version.trim().replace(".", ""));
            activity.currentVersion = version;
            activity.currentVersionText.setText(activity.getString(R.string.at_present_dfu_version) + version);
            // The choice runs only while the new-version text holds the new_dfu label, which
            // OtaUpdateHandler sets when the server reply arrives before the pad version;
            // otherwise that handler has already chosen.
            if (activity.newVersionText.getText() != null && activity.newVersionText.getText().toString().contains(activity.getString(R.string.new_dfu))) {
                // When isNewerVersion(current, latest) is true, the button is enabled and the
                // server version is shown as available.
                if (activity.latestVersion != null && VersionUtil.isNewerVersion(version, activity.latestVersion)) {
                    activity.newVersionText.setText(activity.getString(R.string.can_update) + activity.latestVersion);
                    activity.upDfuView.setEnabled(true);
                    activity.upDfuView.setMode(OTAActivity.MODE_ZERO);
                    activity.upDfuView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                    activity.upDfuView.setText(activity.getString(R.string.updfu));
                } else if (activity.latestVersion != null && !VersionUtil.isNewerVersion(version, activity.latestVersion)) {
                    activity.newVersionText.setTextSize(10.0f);
                    activity.newVersionText.setTextColor(activity.getResources().getColor(R.color.colorblack));
                    activity.newVersionText.setText(activity.getString(R.string.Is_the_latest_version));
                    activity.upDfuView.setEnabled(false);
                    activity.upDfuView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                    activity.upDfuView.setText(activity.getString(R.string.dfu_not_update));
                }
            }
        }
    }

    @Override
    public void onKey3d(int[] key3d) {
        // Only the step in activity.state is fed. Indexes 0 and 1 go to the left stick, 2 and 3 to
        // the right stick, 4 to L2 and 5 to R2. The array needs at least six values, because each
        // branch logs indexes 0 to 5.
        if (activity.state == OTAActivity.STATE_CALIBRATE_LEFT) {
            DfuLog.logDebug("version_pad", key3d[0] + " " + key3d[1] + " " + key3d[2] + " " + key3d[3] + " " + key3d[4] + " " + key3d[5]);
            // Stick axes are scaled by normalizeAxis against 512.
            activity.moveLeftStick(activity.normalizeAxis(key3d[0], 512), activity.normalizeAxis(key3d[1], 512));
        } else if (activity.state == OTAActivity.STATE_CALIBRATE_RIGHT) {
            DfuLog.logDebug("version_pad", key3d[0] + " " + key3d[1] + " " + key3d[2] + " " + key3d[3] + " " + key3d[4] + " " + key3d[5]);
            activity.moveRightStick(activity.normalizeAxis(key3d[2], 512), activity.normalizeAxis(key3d[3], 512));
        } else if (activity.state == OTAActivity.STATE_CALIBRATE_L2) {
            DfuLog.logDebug("version_pad", key3d[0] + " " + key3d[1] + " " + key3d[2] + " " + key3d[3] + " " + key3d[4] + " " + key3d[5]);
            // Trigger values are passed on raw, without the normalizeAxis scaling used for the
            // sticks.
            activity.setL2Progress(key3d[4]);
        } else if (activity.state == OTAActivity.STATE_CALIBRATE_R2) {
            DfuLog.logDebug("version_pad", key3d[0] + " " + key3d[1] + " " + key3d[2] + " " + key3d[3] + " " + key3d[4] + " " + key3d[5]);
            activity.setR2Progress(key3d[5]);
        }
    }

    @Override
    public void onCalibrated(boolean calibrated) {
        // A result that arrives outside the R2 step is dropped.
        if (activity.state != OTAActivity.STATE_CALIBRATE_R2) {
            return;
        }
        // On success the retry counter is reset and the timer and all stored step tasks are
        // cancelled, so no late step message can move the state out of done.
        if (calibrated) {
            activity.calibrateCount = 0;
            activity.state = OTAActivity.STATE_CALIBRATE_DONE;
            if (activity.timer != null) {
                activity.timer.cancel();
                activity.timer = null;
            }
            if (activity.timeoutTask != null) {
                activity.timeoutTask.cancel();
                activity.timeoutTask = null;
            }
            if (activity.calibrateStepTask != null) {
                activity.calibrateStepTask.cancel();
                activity.calibrateStepTask = null;
            }
            if (activity.calibrateLeftTask != null) {
                activity.calibrateLeftTask.cancel();
                activity.calibrateLeftTask = null;
            }
            if (activity.calibrateRightTask != null) {
                activity.calibrateRightTask.cancel();
                activity.calibrateRightTask = null;
            }
            activity.refreshView();
        } else if (!calibrated && activity.calibrateCount == 3) {
            activity.state = OTAActivity.STATE_FAILED;
            activity.calibrateCount = 0;
            if (activity.timer != null) {
                activity.timer.cancel();
                activity.timer = null;
            }
            if (activity.timeoutTask != null) {
                activity.timeoutTask.cancel();
                activity.timeoutTask = null;
            }
            if (activity.calibrateStepTask != null) {
                activity.calibrateStepTask.cancel();
                activity.calibrateStepTask = null;
            }
            if (activity.calibrateLeftTask != null) {
                activity.calibrateLeftTask.cancel();
                activity.calibrateLeftTask = null;
            }
            if (activity.calibrateRightTask != null) {
                activity.calibrateRightTask.cancel();
                activity.calibrateRightTask = null;
            }
            activity.refreshView();
        } else {
            // Failed calibration is retried until the retry counter reaches 3
            activity.calibrateCount = activity.calibrateCount + 1;
            // Restarts calibration and asks for the result again after 7 s with a new task, as a
            // TimerTask runs only once; this needs timer to be non-null, which only holds until a
            // success or final failure clears it.
            OTAUtils.getInstance().sendInitCommand();
            activity.timer.schedule(activity.calibrateRightTask = new VerifyTimerTask(activity), 7000);
        }
    }

    @Override
    public void onKeyCode(int[] key3d, int[] keyCode) {
        // Test mode only. keyCode is read at indexes 0 to 13 and 29, where 1 means pressed, so it
        // needs at least 30 entries.
        if (activity.state == OTAActivity.STATE_TEST) {
            activity.l1Text.setSelected(keyCode[4] == 1);
            activity.r1Text.setSelected(keyCode[5] == 1);
            activity.l2TestText.setSelected(keyCode[6] == 1);
            activity.r2TestText.setSelected(keyCode[7] == 1);
            // Triggers show their analog values from key3d, not a pressed flag.
            activity.setTriggerProgress(key3d[4], key3d[5]);
            activity.upText.setSelected(keyCode[10] == 1);
            activity.downText.setSelected(keyCode[11] == 1);
            activity.leftText.setSelected(keyCode[12] == 1);
            activity.rightText.setSelected(keyCode[13] == 1);
            activity.xText.setSelected(keyCode[2] == 1);
            activity.yText.setSelected(keyCode[3] == 1);
            activity.aText.setSelected(keyCode[0] == 1);
            activity.bText.setSelected(keyCode[1] == 1);
            // Sticks are scaled as in calibration, with each axis passed to normalizeAxis against
            // 512.
            activity.moveLeftTestStick(activity.normalizeAxis(key3d[0], 512), activity.normalizeAxis(key3d[1], 512));
            activity.moveRightTestStick(activity.normalizeAxis(key3d[2], 512), activity.normalizeAxis(key3d[3], 512));
            activity.c1Text.setSelected(keyCode[8] == 1);
            activity.c2Text.setSelected(keyCode[9] == 1);
            activity.menuText.setSelected(keyCode[29] == 1);
        }
    }
}
