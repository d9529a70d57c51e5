package com.zenverex.dfu.sample;

import android.widget.TextView;

import com.zenverex.dfu.R;
import com.zenverex.dfu.sdk.DfuLog;
import com.zenverex.dfu.sdk.KeyEventListener;
import com.zenverex.dfu.sdk.OTAUtils;
import com.zenverex.dfu.util.VersionUtil;

/**
 * Receives pad data and applies it according to activity.state: 5 to 8 are calibration stages, 12
 * is the key test.
 */
class OtaStateListener implements KeyEventListener {

    private final OTAActivity activity;

    OtaStateListener(OTAActivity activity){
        this.activity = activity;
    }

    @Override
    public void onVersion(String str) {
        // Ignores empty versions and reports that arrive after the device was cleared.
        if (str != null && !"".equals(str) && activity.device != null) {
            DfuLog.logDebug("version_pad", str.trim().replace(".", ""));
            activity.currentVersion = str;
            activity.currentVersionText.setText(activity.getString(R.string.at_present_dfu_version) + str);
            // Only re-evaluates when the screen shows the "new version" text, i.e. case 1 ran
            // before the pad version was known.
            if (activity.newVersionText.getText() != null && activity.newVersionText.getText().toString().contains(activity.getString(R.string.new_dfu))) {
                // Enables updating once the server version proves newer than the pad's.
                if (activity.latestVersion != null && VersionUtil.isNewerVersion(str, activity.latestVersion)) {
                    activity.newVersionText.setText(activity.getString(R.string.can_update) + activity.latestVersion);
                    activity.upDfuView.setEnabled(true);
                    activity.upDfuView.setMode(0);
                    activity.upDfuView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                    activity.upDfuView.setText(activity.getString(R.string.updfu));
                } else if (activity.latestVersion != null && !VersionUtil.isNewerVersion(str, activity.latestVersion)) {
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
    public void onKey3d(int[] iArr) {
        if (activity.state == 5) {
            DfuLog.logDebug("version_pad", iArr[0] + " " + iArr[1] + " " + iArr[2] + " " + iArr[3] + " " + iArr[4] + " " + iArr[5]);
            // Stick axes are scaled by normalizeAxis against 512.
            activity.moveLeftStick(Float.valueOf(activity.normalizeAxis(iArr[0], 512)), Float.valueOf(activity.normalizeAxis(iArr[1], 512)));
        } else if (activity.state == 6) {
            DfuLog.logDebug("version_pad", iArr[0] + " " + iArr[1] + " " + iArr[2] + " " + iArr[3] + " " + iArr[4] + " " + iArr[5]);
            activity.moveRightStick(Float.valueOf(activity.normalizeAxis(iArr[2], 512)), Float.valueOf(activity.normalizeAxis(iArr[3], 512)));
        } else if (activity.state == 7) {
            DfuLog.logDebug("version_pad", iArr[0] + " " + iArr[1] + " " + iArr[2] + " " + iArr[3] + " " + iArr[4] + " " + iArr[5]);
            activity.setL2Progress(iArr[4]);
        } else if (activity.state == 8) {
            DfuLog.logDebug("version_pad", iArr[0] + " " + iArr[1] + " " + iArr[2] + " " + iArr[3] + " " + iArr[4] + " " + iArr[5]);
            activity.setR2Progress(iArr[5]);
        }
    }

    @Override
    public void onCalibrated(boolean z) {
        // Results are acted on only in the last calibration stage; earlier results are ignored.
        if (activity.state != 8) {
            return;
        }
        if (z) {
            // Success resets the retry count, moves to state 9 and cancels the timer and all
            // pending tasks so no stale stage fires later.
            activity.calibrateCount = 0;
            activity.state = 9;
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
        } else if (!z && activity.calibrateCount == 3) {
            activity.state = 11;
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
    public void onKeyCode(int[] iArr, int[] iArr2) {
        if (activity.state == 12) {
            boolean z = true;
            activity.l1Text.setSelected(iArr2[4] == 1);
            activity.r1Text.setSelected(iArr2[5] == 1);
            activity.l2TestText.setSelected(iArr2[6] == 1);
            activity.r2TestText.setSelected(iArr2[7] == 1);
            activity.setTriggerProgress(iArr[4], iArr[5]);
            activity.upText.setSelected(iArr2[10] == 1);
            activity.downText.setSelected(iArr2[11] == 1);
            activity.leftText.setSelected(iArr2[12] == 1);
            activity.rightText.setSelected(iArr2[13] == 1);
            activity.xText.setSelected(iArr2[2] == 1);
            activity.yText.setSelected(iArr2[3] == 1);
            activity.aText.setSelected(iArr2[0] == 1);
            activity.bText.setSelected(iArr2[1] == 1);
            activity.moveLeftTestStick(activity.normalizeAxis(iArr[0], 512), activity.normalizeAxis(iArr[1], 512));
            activity.moveRightTestStick(activity.normalizeAxis(iArr[2], 512), activity.normalizeAxis(iArr[3], 512));
            activity.c1Text.setSelected(iArr2[8] == 1);
            activity.c2Text.setSelected(iArr2[9] == 1);
            TextView textView = activity.menuText;
            // Index 29 is the menu button flag.
            if (iArr2[29] != 1) {
                z = false;
            }
            textView.setSelected(z);
        }
    }
}
