/*
 * Main-thread handler that runs the update and calibration flow by message code. Code 0 retries
 * the version check, 1 applies the server's version reply to the button, and 2 checks or downloads
 * the firmware file and starts the update. Codes 3 to 5 advance the calibration steps and schedule
 * the next task, and 6 reports a failed download. Timer tasks post these codes to
 * activity.handler, so the steps run in order on one thread.
 */
package com.zenverex.dfu.sample;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenverex.dfu.R;
import com.zenverex.dfu.UpdateManager;
import com.zenverex.dfu.entity.GameSirVersionsState;
import com.zenverex.dfu.sdk.DfuLog;
import com.zenverex.dfu.sdk.OTAUtils;
import com.zenverex.dfu.util.Md5Util;
import com.zenverex.dfu.util.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

class OtaUpdateHandler extends Handler {

    private final OTAActivity activity;

    OtaUpdateHandler(OTAActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        String fileName;
        super.handleMessage(msg);
        String path;
        switch (msg.what) {
            case 0:
                activity.newVersionText.setText(activity.getString(R.string.get_version_fail));
                // Asks again at once and passes the same handler to receive the reply.
                UpdateManager.getInstance().checkVersion(activity.handler);
                break;
            case 1:
                // msg.obj must be a GameSirVersionsState, or the cast throws.
                activity.versionState = (GameSirVersionsState) msg.obj;

                List<GameSirVersionsState.DataBean> data = activity.versionState.getData();
                // A null or empty data list means the server offered nothing, so the button is
                // disabled as already up to date.
                if (data == null || data.isEmpty()) {
                    activity.newVersionText.setText(activity.getString(R.string.Is_the_latest_version));
                    activity.upDfuView.setEnabled(false);
                    activity.upDfuView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                    activity.upDfuView.setText(activity.getString(R.string.dfu_not_update));
                } else {
                    // Only the first entry is used.
                    GameSirVersionsState.DataBean dataBean = data.get(0);
                    // The server version is trimmed so that surrounding spaces don't reach the
                    // comparison with the pad version.
                    activity.latestVersion = dataBean.getVer().trim();
                    DfuLog.logDebug("version_service", activity.latestVersion);
                    if (activity.currentVersion != null && !VersionUtil.isNewerVersion(activity.currentVersion, activity.latestVersion)) {
                        activity.newVersionText.setText(activity.getString(R.string.Is_the_latest_version));
                        activity.upDfuView.setEnabled(false);
                        activity.upDfuView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                        activity.upDfuView.setText(activity.getString(R.string.dfu_not_update));
                    } else if (activity.currentVersion == null || !VersionUtil.isNewerVersion(activity.currentVersion, activity.latestVersion)) {
                        activity.newVersionText.setText(activity.getString(R.string.new_dfu) + activity.latestVersion);
                        activity.upDfuView.setEnabled(false);
                        activity.upDfuView.setMode(OTAActivity.MODE_ZERO);
                        activity.upDfuView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                        activity.upDfuView.setText(activity.getString(R.string.updfu));
                    } else {
                        activity.newVersionText.setText(activity.getString(R.string.can_update) + activity.latestVersion);
                        activity.upDfuView.setEnabled(true);
                        activity.upDfuView.setMode(OTAActivity.MODE_ZERO);
                        activity.upDfuView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                        activity.upDfuView.setText(activity.getString(R.string.updfu));
                    }
                }
                return;
            case 2:
                // Needs both the server reply and the pad version; without either, the request is
                // dropped.
                if (!(activity.versionState == null || activity.currentVersion == null)) {
                    GameSirVersionsState.DataBean dataBean = activity.versionState.getData().get(0);
                    path = dataBean.getPath();
                    // The file name is the part of the path after its last slash, so "fw/app.zip"
                    // gives "app.zip"; a path with no slash is used whole.
                    fileName = path.substring(path.lastIndexOf("/") + 1);
                    String md5 = dataBean.getMd5file();
                    // The exists check below tests this folder, not the firmware file inside it.
                    String downloadName = activity.getFilesDir().getAbsolutePath() + "/gamesirUpFile";
                    if (new File(downloadName).exists()) {
                        try {
                            // dfuStatus becomes 2 when the folder exists and 1 when it doesn't;
                            // GattBroadcastReceiver ends an update on scan end only at 2.
                            activity.dfuStatus = 2;
                            String fileMd5 = Md5Util.fileMd5(downloadName + "/" + fileName);
                            // Only the server checksum is lower-cased before the comparison, and
                            // fileMd5 is used as returned.
                            String gamesirFileMD5 = md5.toLowerCase();
                            // A local file with the expected checksum is flashed directly, otherwise it is downloaded again
                            if (fileMd5.equals(gamesirFileMD5)) {
                                activity.state = OTAActivity.STATE_UPDATING;
                                activity.refreshView();
                                OTAUtils.getInstance().startUpdate(activity, downloadName + "/" + fileName);
                                return;
                            } else {
                                UpdateManager.getInstance().downloadFile(activity.handler, path, downloadName, fileName);
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A downloaded file that can't be read is a failed download.
                            activity.handler.sendEmptyMessage(6);
                            return;
                        }
                    }
                    DfuLog.logDebug("dfu", "升级文件不存在");
                    activity.dfuStatus = 1;
                    UpdateManager.getInstance().downloadFile(activity.handler, path, downloadName, fileName);
                    return;
                }
                return;
            case 3:
                activity.state = OTAActivity.STATE_CALIBRATE_RIGHT;
                activity.refreshView();
                // Each step schedules its stored task on the shared timer: 7000 ms here and 5000
                // ms for each trigger step below. A TimerTask can be scheduled only once, so each
                // stored task must be unscheduled and timer must be non-null.
                activity.timer.schedule(activity.calibrateStepTask, 7000);
                return;
            case 4:
                activity.state = OTAActivity.STATE_CALIBRATE_L2;
                activity.refreshView();
                activity.timer.schedule(activity.calibrateLeftTask, 5000);
                return;
            case 5:
                activity.state = OTAActivity.STATE_CALIBRATE_R2;
                activity.refreshView();
                activity.timer.schedule(activity.calibrateRightTask, 5000);
                return;
            case 6:
                activity.dfuStatus = 0;
                // Resets dfuStatus to 0 and shows a short toast; case 2 also sends this code when
                // it can't read the local file.
                Toast.makeText(activity, R.string.download_failure_prompt, Toast.LENGTH_SHORT).show();
                return;
            default:
                return;
        }
    }
}
