/*
 * Android screen that finds a connected game controller over Bluetooth LE, checks and downloads
 * its firmware, runs a firmware update, walks the user through stick and trigger calibration, and
 * shows a live key-test dialog. The integer field state decides what refreshView draws. Button
 * handlers, lifecycle callbacks and the helper listener objects, each built with this activity,
 * move the flow along. Firmware checks and downloads go through the UpdateManager singleton and
 * report back through handler. Link control, the update itself and calibration commands go through
 * the OTAUtils singleton. Calibration relies on one Timer and four TimerTask fields, which
 * onCalibrate creates and which disconnect and back cancel.
 */
package com.zenverex.dfu.sample;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenverex.dfu.R;
import com.zenverex.dfu.UpdateManager;
import com.zenverex.dfu.Views.UpProgressView;
import com.zenverex.dfu.entity.GameSirVersionsState;
import com.zenverex.dfu.sdk.BluetoothBLeService;
import com.zenverex.dfu.sdk.DfuLog;
import com.zenverex.dfu.sdk.FoundDevice;
import com.zenverex.dfu.sdk.OTAUtils;
import com.zenverex.dfu.sdk.OtaCallback;
import com.zenverex.dfu.util.DimensionUtils;
import com.zenverex.dfu.util.Md5Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class OTAActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult in onConnect; onActivityResult matches on it
     * to recognise the Bluetooth-enable reply.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Values for pendingAction; onConnect sets STATE_SCAN before asking for Bluetooth or querying
     * devices.
     */
    public static final int STATE_SCAN = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Values for state. STATE_IDLE and STATE_NONE are both 0, and STATE_READY equals STATE_SCAN,
     * so a number only has meaning within the field it is stored in.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_WAIT = 2;
    public static final int STATE_NONE = 0;

    /**
     * Calibration runs through 5, 6, 7 and 8, then reaches 9 when done. Each refreshView branch
     * for 6 to 9 only adjusts what the step before it drew.
     */
    public static final int STATE_CALIBRATE_LEFT = 5;  //校准左手柄摇杆
    public static final int STATE_UPDATING = 4;
    public static final int STATE_CALIBRATE_RIGHT = 6;  //校准右手柄摇杆
    public static final int STATE_CALIBRATE_L2 = 7;  //抬起手柄按低L2
    public static final int STATE_CALIBRATE_R2 = 8;   //抬起手柄按低R2
    public static final int STATE_CALIBRATE_DONE = 9;   //校准完成
    public static final int STATE_DISCONNECTING = 10;
    public static final int STATE_FAILED = 11;
    public static final int STATE_TEST = 12;

    public static final int RESULT_OK_CODE = 0;
    public static final int RESULT_CANCEL_CODE = 1;

    /**
     * Values for UpProgressView.setMode; refreshView passes MODE_ZERO in the waiting screen and 1
     * while updating.
     */
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;

    public static final int MODE_ZERO = 0;

    TextView searchButton;   //搜索gamesir的控件
    TextView newVersionText;  //dfu的最新版本字样
    private TextView connectedNameText;  //已链接的gamesir名字
    private TextView calibrateHintText;    //校准提示字眼
    private TextView upHintText1;   //更新提示语
    private TextView upHintText2;    //更新提示语
    /**
     * Tapping it starts the firmware update through StartUpdateClickListener, and its text and
     * mode show update progress.
     */
    UpProgressView upDfuView;
    TextView currentVersionText;
    private TextView calibrateButton;  ///校准之视图的按钮
    private TextView backIdText;   ///取消校准的按钮
    private TextView disconnectText;   ///断开gamesir的按钮
    TextView menuText; //测试按键.

    private RelativeLayout dfuVersionLayout;  //当前dfu的版本和最新dfu的版本。
    private RelativeLayout connectStateLayout;   //连接上gamesir后显示gamesir的名字的界面。
    private RelativeLayout checkLayout;   //校准左右手柄摇杆那里
    private RelativeLayout l2r2CheckLayout;
    private RelativeLayout left3dParent;   //左手柄摇杆背景界面。
    private RelativeLayout right3dParent;   //右手柄摇杆背景界面。
    private ImageView right3d;  //当前右手柄摇杆控件。
    private ImageView left3d;  //当前左手柄摇杆控件。
    private ImageView hintImageLeft;
    private ImageView hintImageRight;
    private TextView l2Text;  //校准手柄L2按键
    private TextView r2Text;  //校准手柄R2按键
    private ProgressBar l2ThumbProgress;  ////校准手柄左扳机的值对应显示的进度条。
    private ProgressBar r2ThumbProgress;  ////校准手柄右扳机的值对应显示的进度条。
    private TextView r2ThumbText;     ////校准手柄右扳机的值。
    private TextView l2ThumbText;    ////校准手柄左扳机的值。

    //测试界面的视图控制
    Dialog testDialog;   //测试键值的主界面
    /**
     * Inflated once in onGamesirTest; bindTestViews reads all the test-dialog widgets from it.
     */
    private View testView;   //测试键值的主视图
    TextView l1Text;   //左扳机的触发按键。
    TextView l2TestText;   //左扳机的数值显示的
    TextView r2TestText;   //右扳机的数值显示的

    TextView c1Text;
    TextView c2Text;
    TextView aText;
    TextView bText;
    TextView xText;
    TextView yText;
    TextView upText;
    TextView downText;
    TextView leftText;
    TextView rightText;
    TextView r1Text;

    private RelativeLayout left3dParentTest;   //左手柄摇杆背景界面。
    private RelativeLayout right3dParentTest;   //右手柄摇杆背景界面。
    private ImageView right3dTest;  //当前右手柄摇杆控件。
    private ImageView left3dTest;  //当前左手柄摇杆控件。

    private ProgressBar l2ThumbProgressTest;
    private TextView l2ThumbTextTest;
    private ProgressBar r2ThumbProgressTest;
    private TextView r2ThumbTextTest;

    private TextView closeText;  //关闭按钮

    private BluetoothAdapter bluetoothAdapter;
    /**
     * True while a system Bluetooth-enable request is open, so onConnect does not launch a second
     * one; onActivityResult clears it.
     */
    private boolean bluetoothEnablePending = false;
    /**
     * Language code from the locale, read in bindViews; onResume uses it to choose between English
     * and other widths for the version row.
     */
    private String language;

    /**
     * These hold the layout-params objects of the version views. onResume changes their sizes and
     * applies them again.
     */
    private ViewGroup.LayoutParams dfuVersionParams;
    private ViewGroup.LayoutParams currentVersionParams;
    private ViewGroup.LayoutParams newVersionParams;

    /**
     * Current step that refreshView draws. Buttons and onResume here change it, and it is public.
     */
    public int state = STATE_IDLE;
    public int pendingAction = STATE_NONE;
    /**
     * Created fresh in onCalibrate, because a Timer that has been cancelled cannot schedule again;
     * disconnect and back cancel it and set it to null.
     */
    Timer timer;
    /**
     * Counts calibration starts; each onCalibrate call increments it.
     */
    int calibrateCount = 0;
    /**
     * onCalibrate creates all four tasks but schedules only timeoutTask, at 7000 ms; disconnect
     * and back cancel and null every one of them.
     */
    TimerTask timeoutTask;
    TimerTask calibrateStepTask;
    TimerTask calibrateLeftTask;
    TimerTask calibrateRightTask;

    /**
     * Passed to UpdateManager.checkVersion and downloadFile, so version results and download
     * results return through this handler.
     */
    Handler handler = new OtaUpdateHandler(this);
    /**
     * startUpdate acts only while this is 0; it sets 1 before a fresh download and 2 before
     * checking a local file's MD5.
     */
    int dfuStatus = 0;   //0表示正常的状态，1表示正在下载固件，2表示正在校验固件正确性。
    Dialog scanDialog; //扫描gamesir的弹窗Dialog
    private final BroadcastReceiver gattReceiver = new GattBroadcastReceiver(this);
    /**
     * Set after the first registration in onResume, so later resumes skip registering again.
     */
    private boolean gattReceiverRegistered = false;
    OtaCallback otaCallback = new DeviceScanListener(this);
    DeviceAdapter scanAdapter = new DeviceAdapter(this);
    /**
     * refreshView in STATE_WAIT calls device.getName(), so this must be set before state becomes
     * STATE_WAIT.
     */
    BluetoothDevice device;
    /**
     * startUpdate reads the download path and MD5 from the first data entry of this object.
     */
    GameSirVersionsState versionState;

    /**
     * Static, so the value is shared by every instance of this activity in the process and
     * outlives any single one.
     */
    static String currentVersion;
    String latestVersion;

    /**
     * Created on first use in showUpgradeDialog and reused after that.
     */
    ProgressDialog upgradeDialog;  //+弹窗进度条代表已更新的进度。
    /**
     * Registered in onResume and unregistered in onPause, so DFU progress arrives only while the
     * screen is in the foreground.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressAdapter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ota_dajiang);

        bindViews();

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();


        if (bluetoothAdapter == null) {
            Toast.makeText(this,
                    R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            OTAUtils.getInstance().setListener(new OtaStateListener(this));
        }

    }
    /**
     * Four actions come from BluetoothBLeService constants. The last two are literal strings, so a
     * sender must use exactly that text for gattReceiver to get it.
     */
    private IntentFilter createGattFilter(){
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothBLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothBLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothBLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothBLeService.ACTION_GATT_CONNECTING);
        filter.addAction("ACTION_GATT_SCANEND");
        filter.addAction("ACTION_DFU_UPDATE");

        return filter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // endsWith("en") matches the code "en"; for example, English gets a 320 dp row with 150 dp
        // per version text, and any other language gets 238 dp and 100 dp, all 30 dp high.
        if(language.endsWith("en")){
            dfuVersionParams.width= DimensionUtils.dpToPx(this, 320);
            dfuVersionParams.height=DimensionUtils.dpToPx(this, 30);
            currentVersionParams.width= DimensionUtils.dpToPx(this, 150);
            currentVersionParams.height=DimensionUtils.dpToPx(this, 30);
            newVersionParams.width= DimensionUtils.dpToPx(this, 150);
            newVersionParams.height=DimensionUtils.dpToPx(this, 30);
        }else{
            dfuVersionParams.width= DimensionUtils.dpToPx(this, 238);
            dfuVersionParams.height=DimensionUtils.dpToPx(this, 30);
            currentVersionParams.width= DimensionUtils.dpToPx(this, 100);
            currentVersionParams.height=DimensionUtils.dpToPx(this, 30);
            newVersionParams.width= DimensionUtils.dpToPx(this, 100);
            newVersionParams.height=DimensionUtils.dpToPx(this, 30);
        }
        dfuVersionLayout.setLayoutParams(dfuVersionParams);
        currentVersionText.setLayoutParams(currentVersionParams);
        newVersionText.setLayoutParams(newVersionParams);

        // Paired with stopKeyListening in onPause, so key events are handled only while the screen
        // is visible.
        OTAUtils.getInstance().startKeyListening(this);
        if (!gattReceiverRegistered) {
            registerReceiver(gattReceiver, createGattFilter());
            gattReceiverRegistered = true;
        }
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);

        // During STATE_UPDATING the update view is left as it is, so returning to the screen does
        // not hide the progress.
        if (!OTAUtils.getInstance().isDisconnected() && state != STATE_UPDATING) {
            state = STATE_IDLE;
            refreshView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the two listener registrations from onResume; the GATT receiver stays registered
        // until onDestroy.
        OTAUtils.getInstance().stopKeyListening(this);
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }

    /**
     * Finds the main-layout views and attaches the update click handler. It also stores the locale
     * language and the version views' layout-params objects for onResume, so it must run before
     * the first onResume.
     */
    private void bindViews() {
        searchButton = (TextView) findViewById(R.id.tv_search_gamesir);
        upDfuView = (UpProgressView) findViewById(R.id.tv_up_dfu);
        upDfuView.setOnClickListener(new StartUpdateClickListener(this));
        currentVersionText = (TextView) findViewById(R.id.tv_current_dfu_version);
        dfuVersionLayout = (RelativeLayout) findViewById(R.id.rl_dfu_version);
        connectStateLayout = (RelativeLayout) findViewById(R.id.rl_gameir_connect_state);
        calibrateButton = (TextView) findViewById(R.id.tv_calibrate_rocker);
        upHintText1 = (TextView) findViewById(R.id.tv_uphint1);
        upHintText2 = (TextView) findViewById(R.id.tv_uphint2);
        connectedNameText = (TextView) findViewById(R.id.tv_connected_gamesir_name);
        newVersionText = (TextView) findViewById(R.id.tv_new_dfu_version);
        checkLayout = (RelativeLayout) findViewById(R.id.rl_gamesir_check);
        left3dParent = (RelativeLayout) findViewById(R.id.left_3d_parent);
        right3dParent = (RelativeLayout) findViewById(R.id.right_3d_parent);
        left3d = (ImageView) findViewById(R.id.left_3d);
        right3d= (ImageView) findViewById(R.id.right_3d);
        calibrateHintText = (TextView) findViewById(R.id.tv_calibrate_hint);
        backIdText = (TextView) findViewById(R.id.tv_back_id);
        disconnectText = (TextView) findViewById(R.id.tv_gamesir_disconnect);
        l2ThumbProgress = (ProgressBar) findViewById(R.id.pgbL2thumb);
        r2ThumbProgress = (ProgressBar) findViewById(R.id.pgbR2thumb);
        l2ThumbText = (TextView) findViewById(R.id.tvL2thumb);
        r2ThumbText = (TextView) findViewById(R.id.tvR2thumb);
        l2r2CheckLayout = (RelativeLayout) findViewById(R.id.rl_gamesir_l2r2_check);
        l2Text = (TextView) findViewById(R.id.L2);
        r2Text = (TextView) findViewById(R.id.R2);

        language = this.getResources().getConfiguration().locale.getLanguage();

        // These are the views' own params objects, so changing them in onResume only takes effect
        // once setLayoutParams is called again.
        dfuVersionParams= dfuVersionLayout.getLayoutParams();
        currentVersionParams=currentVersionText.getLayoutParams();
        newVersionParams=newVersionText.getLayoutParams();
    }

    /**
     * Ends any running calibration, stops every scheduled calibration task and then drops the
     * Bluetooth link. It does not call refreshView, so the screen only changes if some later event
     * redraws it.
     */
    public void disconnect(View view) {
        // Only during the four calibration steps is the device session aborted and state marked as
        // disconnecting; in other states, state is left unchanged.
        if (state == STATE_CALIBRATE_LEFT || state == STATE_CALIBRATE_RIGHT || state == STATE_CALIBRATE_L2 || state == STATE_CALIBRATE_R2) {
            OTAUtils.getInstance().abortDfu();
            state = STATE_DISCONNECTING;
        }

        // The timer and its tasks are cancelled before disconnectBle, so no calibration step can
        // fire against a closed link.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }

        if (calibrateStepTask != null) {
            calibrateStepTask.cancel();
            calibrateStepTask = null;
        }

        if (calibrateLeftTask != null) {
            calibrateLeftTask.cancel();
            calibrateLeftTask = null;
        }

        if (calibrateRightTask != null) {
            calibrateRightTask.cancel();
            calibrateRightTask = null;
        }

        OTAUtils.getInstance().disconnectBle();
    }

    //开始升级
    public void startUpdate() {
        if (dfuStatus == 0) {   //手机和服务器连接正常，开见升级了。
            if(versionState != null && currentVersion != null){
                dfuStatus = 0;
                GameSirVersionsState.DataBean dataBean = versionState.getData().get(0);
                String downUrl = dataBean.getPath();
                String filename = downUrl.substring(downUrl.lastIndexOf("/")+1);
                String fileMd5 = dataBean.getMd5file();
                // Firmware is stored in a subfolder of the app's private files directory, under
                // the name taken from the URL.
                String filePath = this.getFilesDir().getAbsolutePath()+"/gamesirUpFile";
                File targetFile = new File(filePath, filename);
                if (!targetFile.exists()) {
                    DfuLog.logDebug("dfu","升级文件不存在");
                    dfuStatus = 1;
                    UpdateManager.getInstance().downloadFile(handler, downUrl, filePath, filename);
                } else {
                    try {
                        dfuStatus = 2;
                        String localFileMd5 = Md5Util.fileMd5(filePath + "/" + filename);
                        DfuLog.logDebug("url_localfilemd5",localFileMd5);
                        // Only the server value is lowercased, so a match also requires Md5Util to
                        // return lowercase hex.
                        if (localFileMd5.equals(fileMd5.toLowerCase())) {   //如果URL和本地保存的文件，以及MD5匹配上了，即可升级。
                            // state is set and the view is redrawn before flashing starts, so the
                            // button shows the 0% updating text and disconnect is disabled first.
                            state = STATE_UPDATING;
                            refreshView();
                            //开打GameSir升级单元。
                            OTAUtils.getInstance().startUpdate(this, filePath + "/" + filename);
                        } else {
                            UpdateManager.getInstance().downloadFile(handler, downUrl, filePath, filename);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A local file that can't be read is downloaded again, as a mismatch is.
                        UpdateManager.getInstance().downloadFile(handler, downUrl, filePath, filename);
                    }
                }
            }else if(versionState!=null && currentVersion == null){
                Toast.makeText(OTAActivity.this, getString(R.string.is_getting_the_gamesir_version), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(OTAActivity.this, getString(R.string.is_getting_the_new_version), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancels calibration exactly as disconnect does, but keeps the link and returns to
     * STATE_WAIT. The redraw there also requests a new version check.
     */
    public void back(View view) {
        if (state == STATE_CALIBRATE_LEFT || state == STATE_CALIBRATE_RIGHT || state == STATE_CALIBRATE_L2 || state == STATE_CALIBRATE_R2) {
            OTAUtils.getInstance().abortDfu();
            state = STATE_DISCONNECTING;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }

        if (calibrateStepTask != null) {
            calibrateStepTask.cancel();
            calibrateStepTask = null;
        }

        if (calibrateLeftTask != null) {
            calibrateLeftTask.cancel();
            calibrateLeftTask = null;
        }

        if (calibrateRightTask != null) {
            calibrateRightTask.cancel();
            calibrateRightTask = null;
        }

        state = STATE_WAIT;
        refreshView();
    }

    /**
     * Starts calibration by showing the left-stick step, counting the attempt, sending the init
     * command and arming the first stage to fire after 7000 ms. The timer from an earlier run is
     * not reused, because a new Timer is created here.
     */
    public void onCalibrate(View view) {
        state = STATE_CALIBRATE_LEFT;
        refreshView();

        DfuLog.logDebug("tag", "onCalibrate");
        calibrateCount++;
        OTAUtils.getInstance().sendInitCommand();

        timer = new Timer();
        timeoutTask = new FirstStageTimerTask(this);
        calibrateStepTask = new SecondStageTimerTask(this);
        calibrateLeftTask = new ThirdStageTimerTask(this);
        calibrateRightTask = new VerifyTimerTask(this);
        timer.schedule(timeoutTask, 7000);
    }

    /**
     * Redraws the screen from state. Any other value, such as STATE_TEST, STATE_DISCONNECTING or
     * STATE_READY, matches no branch and changes nothing.
     */
    final void refreshView() {
        // The idle branch also closes the test dialog if it is open, so returning to search never
        // leaves it on screen.
        if (state == STATE_IDLE) {
            if (testDialog != null && testDialog.isShowing()) {
                testDialog.dismiss();
            }
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setEnabled(true);
            searchButton.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
            searchButton.setText(getString(R.string.search_gamesir));
            searchButton.setTextColor(getResources().getColor(R.color.colorwhite));
            connectStateLayout.setVisibility(View.GONE);
            dfuVersionLayout.setVisibility(View.GONE);
            upDfuView.setVisibility(View.GONE);
            calibrateButton.setVisibility(View.GONE);
            upHintText1.setVisibility(View.GONE);
            upHintText2.setVisibility(View.GONE);
            checkLayout.setVisibility(View.GONE);
            l2r2CheckLayout.setVisibility(View.GONE);
            calibrateHintText.setVisibility(View.GONE);
            backIdText.setVisibility(View.GONE);
        } else if (state == STATE_CALIBRATE_LEFT) {   //正在校准摇杆的UI改变。
            upDfuView.setVisibility(View.GONE);
            calibrateButton.setVisibility(View.GONE);
            upHintText1.setVisibility(View.GONE);
            upHintText2.setVisibility(View.GONE);
            checkLayout.setVisibility(View.VISIBLE);
            l2r2CheckLayout.setVisibility(View.VISIBLE);
            left3dParent.setBackgroundColor(getResources().getColor(R.color.colorblue));
            left3d.setImageResource(R.mipmap.add_b);
            right3dParent.setBackgroundColor(getResources().getColor(R.color.colorwhite));
            right3d.setImageResource(R.mipmap.add);
            calibrateHintText.setVisibility(View.VISIBLE);
            backIdText.setVisibility(View.VISIBLE);
            l2Text.setBackgroundColor(getResources().getColor(R.color.colorgrayness3));
            l2Text.setTextColor(getResources().getColor(R.color.colorblack2));
            r2Text.setBackgroundColor(getResources().getColor(R.color.colorgrayness3));
            r2Text.setTextColor(getResources().getColor(R.color.colorblack2));
            calibrateHintText.setTextColor(getResources().getColor(R.color.colorblue));
            calibrateHintText.setBackgroundResource(R.drawable.btn_issearching_gamesir_shape);
            calibrateHintText.setText(getString(R.string.calibrate_left_hint));
        } else if (state == STATE_WAIT) {  //流程从上到下执行。
            state = STATE_WAIT;
            searchButton.setVisibility(View.GONE);
            upDfuView.setVisibility(View.VISIBLE);
            dfuVersionLayout.setVisibility(View.VISIBLE);
            if(currentVersion != null){
                currentVersionText.setText(getString(R.string.at_present_dfu_version)+currentVersion);
            }else{
                currentVersionText.setText(getString(R.string.is_getting_the_gamesir_version));
            }
            connectStateLayout.setVisibility(View.VISIBLE);
            calibrateButton.setVisibility(View.VISIBLE);
            connectedNameText.setText(device.getName());
            newVersionText.setText(getString(R.string.is_getting_information));
            upHintText1.setVisibility(View.GONE);
            upHintText2.setVisibility(View.GONE);
            checkLayout.setVisibility(View.GONE);
            l2r2CheckLayout.setVisibility(View.GONE);
            calibrateHintText.setVisibility(View.GONE);
            backIdText.setVisibility(View.GONE);
            disconnectText.setEnabled(true);
            disconnectText.setTextColor(getResources().getColor(R.color.red));
            upDfuView.setMode(MODE_ZERO);
            upDfuView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
            upDfuView.setText(getString(R.string.updfu));
            UpdateManager.getInstance().checkVersion(handler);
        } else if (state == STATE_UPDATING) {
            DfuLog.logDebug("dfu", "正在更新固件");
            upDfuView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
            upDfuView.setMode(1);
            upDfuView.setText(getString(R.string.dfu_is_uping) + "0%");
            calibrateButton.setVisibility(View.GONE);
            upHintText1.setVisibility(View.VISIBLE);
            upHintText2.setVisibility(View.VISIBLE);
            disconnectText.setEnabled(false);
            disconnectText.setTextColor(getResources().getColor(R.color.colorgrayness2));
        } else if (state == STATE_CALIBRATE_RIGHT) {   //正在校准摇杆的UI改变。
            left3dParent.setBackgroundColor(getResources().getColor(R.color.greeen));
            left3d.setImageResource(R.mipmap.ok_btn);
            right3dParent.setBackgroundColor(getResources().getColor(R.color.colorblue));
            right3d.setImageResource(R.mipmap.add_b);
            calibrateHintText.setText(getString(R.string.calibrate_right_hint));
        } else if (state == STATE_CALIBRATE_L2) {   //正在校准摇杆的UI改变。
            right3dParent.setBackgroundColor(getResources().getColor(R.color.greeen));
            right3d.setImageResource(R.mipmap.ok_btn);
            calibrateHintText.setText(getString(R.string.calibrate_l2_hint));
        } else if (state == STATE_CALIBRATE_R2) {   //正在校准摇杆的UI改变。
            // The L2 bar is reset to 0 once L2 is finished, before R2 is prompted.
            setL2Progress(0);
            l2Text.setBackgroundColor(getResources().getColor(R.color.greeen));
            l2Text.setTextColor(getResources().getColor(R.color.colorwhite));
            calibrateHintText.setText(getString(R.string.calibrate_r2R_hint));
        } else if (state == STATE_CALIBRATE_DONE) {   //正在校准摇杆的UI改变。
            setL2Progress(0);
            setR2Progress(0);
            r2Text.setBackgroundColor(getResources().getColor(R.color.greeen));
            r2Text.setTextColor(getResources().getColor(R.color.colorwhite));
            calibrateHintText.setBackgroundResource(R.drawable.tv_calibrate_complete);
            calibrateHintText.setTextColor(getResources().getColor(R.color.greeen));
            calibrateHintText.setText(getString(R.string.calibrate_complete_hint));
        }else if (state == STATE_FAILED) {   //正在校准摇杆的UI改变。
            setL2Progress(0);
            setR2Progress(0);
            r2Text.setBackgroundColor(getResources().getColor(R.color.greeen));
            r2Text.setTextColor(getResources().getColor(R.color.colorwhite));
            calibrateHintText.setBackgroundResource(R.drawable.tv_calibrate_complete);
            calibrateHintText.setTextColor(getResources().getColor(R.color.greeen));
            calibrateHintText.setText(getString(R.string.calibrate_failure_hint));
        }
    }

    /**
     * There are three cases. If Bluetooth is off and no request is open, it asks the system to
     * enable it. If Bluetooth is off and a request is already open, it does nothing. If Bluetooth
     * is on, it switches the search button to its searching look and queries connected devices,
     * with ScanFinishedListener receiving the result.
     */
    public void onConnect(View view) {
        if (!bluetoothAdapter.isEnabled() && !bluetoothEnablePending) {
            bluetoothEnablePending = true;
            pendingAction = STATE_SCAN;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (bluetoothAdapter.isEnabled()) {
                pendingAction = STATE_SCAN;
                searchButton.setEnabled(false);
                searchButton.setBackgroundResource(R.drawable.btn_issearching_gamesir_shape);
                searchButton.setText(getString(R.string.is_searching));
                searchButton.setTextColor(getResources().getColor(R.color.colorblue));
                searchButton.setTextSize(18);
                OTAUtils.getInstance().queryConnectedDevices(this, new ScanFinishedListener(this));
            }
        }
    }

    /**
     * Sets STATE_TEST, which refreshView does not draw. The test dialog is built once, reused on
     * later taps, and cannot be dismissed by back or outside touch, so only the close button ends
     * it.
     */
    public void onGamesirTest(View view) {
        state = STATE_TEST;
        if (testDialog == null) {
            testDialog = new Dialog(this);
            testDialog.setCancelable(false);
            testDialog.setCanceledOnTouchOutside(false);
            testView = LayoutInflater.from(this).inflate(R.layout.dialog_gamesir_test, null);
            bindTestViews();
            testDialog.setContentView(testView);
        }
        testDialog.show();  //展示手柄键值监测数值的界面。
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT
                && resultCode == Activity.RESULT_CANCELED) {
            bluetoothEnablePending = false;
            Toast.makeText(this, "打开蓝牙失败", Toast.LENGTH_SHORT).show();
            return;
        } else if (requestCode == REQUEST_ENABLE_BT
                && resultCode == Activity.RESULT_OK) {
            bluetoothEnablePending = false;
            Toast.makeText(this, "打开蓝牙成功", Toast.LENGTH_SHORT).show();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up the test-dialog widgets inside testView. It must run after inflation and before
     * moveLeftTestStick, moveRightTestStick or setTriggerProgress, since those use these fields.
     */
    private void bindTestViews() {
        l1Text = (TextView) testView.findViewById(R.id.tv_l1);
        r1Text = (TextView) testView.findViewById(R.id.tv_r1);
        l2TestText = (TextView) testView.findViewById(R.id.L2_test);
        r2TestText = (TextView) testView.findViewById(R.id.R2_test);
        l2ThumbProgressTest = (ProgressBar) testView.findViewById(R.id.pgbL2thumb_test);
        l2ThumbTextTest = (TextView) testView.findViewById(R.id.tvL2thumb_test);
        r2ThumbProgressTest = (ProgressBar) testView.findViewById(R.id.pgbR2thumb_test);
        r2ThumbTextTest = (TextView) testView.findViewById(R.id.tvR2thumb_test);
        upText = (TextView) testView.findViewById(R.id.tv_up);
        downText = (TextView) testView.findViewById(R.id.tv_down);
        leftText = (TextView) testView.findViewById(R.id.tv_left);
        rightText = (TextView) testView.findViewById(R.id.tv_right);
        xText = (TextView) testView.findViewById(R.id.tv_x);
        yText = (TextView) testView.findViewById(R.id.tv_y);
        aText = (TextView) testView.findViewById(R.id.tv_a);
        bText = (TextView) testView.findViewById(R.id.tv_b);
        left3dParentTest = (RelativeLayout) testView.findViewById(R.id.left_3d_parent_test);
        left3dTest = (ImageView) testView.findViewById(R.id.left_3d_test);
        right3dParentTest = (RelativeLayout) testView.findViewById(R.id.right_3d_parent_test);
        right3dTest= (ImageView) testView.findViewById(R.id.right_3d_test);
        c1Text = (TextView) testView.findViewById(R.id.tv_C1);
        c2Text = (TextView) testView.findViewById(R.id.tv_C2);
        menuText = (TextView) testView.findViewById(R.id.tv_MENU);
        closeText = (TextView) testView.findViewById(R.id.tv_close);

        closeText.setOnClickListener(new CancelDialogClickListener(this));
    }

    /**
     * Builds a new non-cancelable dialog on each call, listing devices through the shared
     * scanAdapter. Picking a row and the cancel button are handled by the helper listeners.
     */
    void showScanDialog() {
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_scan_device, null);
        scanDialog = new Dialog(this);
        scanDialog.setContentView(dialogView);
        scanDialog.setCancelable(false);
        scanDialog.show();
        Button cancelButton = (Button) dialogView
                .findViewById(R.id.btn_dialog_scan_cancle);

        ListView deviceList = (ListView) dialogView
                .findViewById(R.id.listview_device);
        deviceList.setAdapter(scanAdapter);
        deviceList.setOnItemClickListener(new DeviceItemClickListener(this));
        cancelButton.setOnClickListener(new DialogDismissClickListener(this));

    }

    /**
     * The GATT receiver is registered once, in the first onResume, and only unregistered here.
     */
    @Override
    protected void onDestroy() {
        if (gattReceiverRegistered) {
            unregisterReceiver(gattReceiver);
        }
        super.onDestroy();
    }

    /**
     * List adapter for the device-picker dialog. Each row shows the device name and RSSI, for
     * example "Pad, -60". A null or empty name shows fixed placeholder text instead.
     */
    public class DeviceAdapter extends BaseAdapter {
        class DeviceViewHolder {
            TextView nameText;
        }

        /**
         * Starts empty, so getCount is 0 until setDevices is called.
         */
        private ArrayList<FoundDevice> devices = new ArrayList<FoundDevice>();
        private Context context;

        public DeviceAdapter(Context context) {
            this.context = context;
        }

        /**
         * Stores the given list reference and does not notify the ListView, so the caller must
         * trigger a refresh. A null list would make getCount throw a NullPointerException.
         */
        public void setDevices(ArrayList<FoundDevice> devices) {
            this.devices = devices;
        }

        public ArrayList<FoundDevice> getDevices() {
            return devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row id is the position itself, so ids are not tied to a particular device.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder holder = null;
            // Inflates and tags a holder only for new rows; recycled rows reuse the holder from
            // their tag, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_scan, null);
                holder = new DeviceViewHolder();
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.tv_device);
                convertView.setTag(holder);
            } else {
                holder = (DeviceViewHolder) convertView.getTag();
            }

            FoundDevice devInfo = devices.get(position);
            int rssi = devInfo.getRssi();
            String name = devInfo.getName();
            if (name != null && name.length() > 0) {
                holder.nameText.setText(name + ", "
                        + rssi);
            } else {
                holder.nameText.setText("nknown_device");
            }
            return convertView;
        }
    }

    /**
     * Horizontal, determinate progress dialog that cannot be cancelled, built on first use and
     * shown again on later calls.
     */
    public void showUpgradeDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new ProgressDialog(this);
            upgradeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            upgradeDialog.setIndeterminate(false);
            upgradeDialog.setCancelable(false);
            upgradeDialog.setCanceledOnTouchOutside(false);
            upgradeDialog.setTitle("升级中");
        }
        upgradeDialog.show();
    }

    /**
     * Places the left stick image so that its centre sits at the parent's centre plus x and y
     * times half the parent size. For a 200x200 parent, a 40x40 image and x = 0.5, y = -1: xc = yc
     * = 100, left = 130, right = 170, top = -20, bottom = 20. So at full travel, half the image
     * extends past the parent edge.
     */
    public void moveLeftStick(Float x, Float y) {
        int xc = left3dParent.getWidth() / 2;
        int yc = left3dParent.getHeight() / 2;

        int x2 = xc + toPixel(x * xc) - left3d.getWidth() / 2;
        int y2 = yc + toPixel(y * yc) - left3d.getHeight() / 2;
        int w = left3d.getWidth() / 2;
        int h = left3d.getHeight() / 2;
        left3d.layout(x2, y2, xc + toPixel(x * xc) + w, yc + toPixel(y * yc) + h);
    }

    /**
     * Same mapping as moveLeftStick for the right image, but the centre comes from left3dParent's
     * width and height.
     */
    public void moveRightStick(Float x, Float y) {
        int xc = left3dParent.getWidth() / 2;
        int yc = left3dParent.getHeight() / 2;

        int x2 = xc + toPixel(x * xc) - right3d.getWidth() / 2;
        int y2 = yc + toPixel(y * yc) - right3d.getHeight() / 2;
        int w = right3d.getWidth() / 2;
        int h = right3d.getHeight() / 2;
        right3d.layout(x2, y2, xc + toPixel(x * xc) + w, yc + toPixel(y * yc) + h);
    }

    /**
     * Test-dialog version of the left-stick mapping; it reads fields set by bindTestViews, so it
     * only works after the test dialog has been built.
     */
    public void moveLeftTestStick(Float x, Float y) {
        int xc = left3dParentTest.getWidth() / 2;
        int yc = left3dParentTest.getHeight() / 2;

        int x2 = xc + toPixel(x * xc) - left3dTest.getWidth() / 2;
        int y2 = yc + toPixel(y * yc) - left3dTest.getHeight() / 2;
        int w = left3dTest.getWidth() / 2;
        int h = left3dTest.getHeight() / 2;
        left3dTest.layout(x2, y2, xc + toPixel(x * xc) + w, yc + toPixel(y * yc) + h);
    }

    /**
     * Test-dialog right stick; the centre comes from left3dParentTest's size.
     */
    public void moveRightTestStick(Float x, Float y) {
        int xc = left3dParentTest.getWidth() / 2;
        int yc = left3dParentTest.getHeight() / 2;

        int x2 = xc + toPixel(x * xc) - right3dTest.getWidth() / 2;
        int y2 = yc + toPixel(y * yc) - right3dTest.getHeight() / 2;
        int w = right3dTest.getWidth() / 2;
        int h = right3dTest.getHeight() / 2;
        right3dTest.layout(x2, y2, xc + toPixel(x * xc) + w, yc + toPixel(y * yc) + h);
    }

    /**
     * Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
     */
    private int toPixel(float value) {
        return Math.round(value);
    }

    /**
     * Maps a raw reading from 0 to 2 times rangeEnd onto -1 to 1, snapping near the ends and near
     * centre. With rangeEnd 128: 0 gives -1; 255 gives 0.992, which snaps to 1; 192 gives 0.5; 129
     * gives 0.0078, which falls in the dead zone and gives 0. With rangeEnd 0, float division
     * gives infinity, which snaps to ±1, or NaN for a value of 0.
     */
    float normalizeAxis(int value, int rangeEnd) {
        float floatValue = value;
        float axisValue = (floatValue - rangeEnd) / rangeEnd;

        if(axisValue < -0.98) {
            axisValue = -1;
        }
        if(axisValue > 0.98) {
            axisValue = 1;
        }

        if(axisValue > -0.02 && axisValue < 0.02) {
            axisValue = 0;
        }
        return axisValue;
    }

    /**
     * The bar takes the raw 0 to 255 value, and the text shows it as a fraction: 255 gives "1.0",
     * 128 gives "0.5019608".
     */
    public void setL2Progress(int progress) {
        l2ThumbProgress.setProgress(progress);
        l2ThumbText.setText("" + progress / 255.0f);
    }

    public void setR2Progress(int progress) {
        r2ThumbProgress.setProgress(progress);
        r2ThumbText.setText("" + progress / 255.0f);
    }

    /**
     * Updates both trigger bars in the test dialog with the same 0 to 255 to fraction display; it
     * needs bindTestViews to have run.
     */
    public void setTriggerProgress(int l2, int r2) {
        r2ThumbProgressTest.setProgress(r2);
        r2ThumbTextTest.setText("" + r2 / 255.0f);

        l2ThumbProgressTest.setProgress(l2);
        l2ThumbTextTest.setText("" + l2 / 255.0f);
    }
}
