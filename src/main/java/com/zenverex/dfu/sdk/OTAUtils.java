/*
 * Central entry point of the SDK, kept as one lazily created instance. A scan fills parallel
 * device and RSSI lists through LeScanHandler and reports them to an OtaCallback until
 * ScanTimeoutTask or stopScan ends it. connectToDevice binds BluetoothBLeService and connects
 * through BleServiceConnection, and the send methods write fixed command frames to that service.
 * startUpdate and performDfu drive a firmware update through the Nordic DFU library. A registered
 * CodeReceiverHelper turns key broadcasts into KeyEventListener calls. The package-private fields
 * are shared with those helper classes.
 */
package com.zenverex.dfu.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class OTAUtils {

	/**
	 * 请勿修改
	 * */
	private static OTAUtils instance = null;

	/**
	 * devices and rssiValues are parallel: entries are added and cleared together, so index i of
	 * one belongs to index i of the other.
	 */
	private ArrayList<BluetoothDevice> devices = new ArrayList<>();
	/**
	 * Rebuilt from the two parallel lists on every change and passed to the OtaCallback; the same
	 * list object is cleared and refilled each time.
	 */
	private ArrayList<FoundDevice> foundDevices = new ArrayList<>();
	private ArrayList<Integer> rssiValues = new ArrayList<>();

	private CodeReceiverHelper receiverHelper = new CodeReceiverHelper();

	public static OTAUtils getInstance() {

		if (instance == null) {
			instance = new OTAUtils();
		}
		return instance;
	}

	private void clearDevices() {
		devices.clear();
		rssiValues.clear();
		foundDevices.clear();
	}

	public void  queryConnectedDevices(Context context, DeviceListCallback callback){
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// When BLUETOOTH_SERVICE is unavailable the callback gets null, not an empty list.
		if (bluetoothManager== null) {
			callback.onDevicesFound(null);
			return;
		}
		int devicesNum = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size();
		// Devices are reported only when the stack has GATT connections and this SDK holds no GATT
		// client of its own. With zero connections, or while gatt is set, the callback gets null.
		// Example: one system-connected device with gatt null gives a one-element list.
		if (devicesNum>0 && BluetoothBLeService.gatt==null){
				callback.onDevicesFound(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT));
		} else {
			callback.onDevicesFound(null);
		}
	}



	private Context context;
	boolean scanning;
	String deviceAddress;
	BluetoothBLeService bleService;
	private String deviceName;
	private OtaCallback callback;

	static final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();

	/**
	 * One connection object is used for every bind, so onServiceConnected always writes back into
	 * this instance.
	 */
	private final ServiceConnection serviceConnection = new BleServiceConnection(this);

	public void disconnectBle() {
		if (bleService != null) {
			if (bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
				bleService.disconnect();
			} else {
				DfuLog.logError("error", "没有连接手柄");
			}
		} else {
			DfuLog.logError("error", "没有连接手柄");
		}
	}

	public boolean isDisconnected(){
		// Counts as disconnected both when no service is bound and when the bound service reports
		// STATE_DISCONNECTED; other states return false.
		if (bleService == null || bleService.connectionState == BluetoothProfile.STATE_DISCONNECTED){
			return  true;
		} else {
			return false;
		}
	}

	/**
	 * Stored so that stopScan and ScanTimeoutTask pass stopLeScan the same object that startLeScan
	 * received; Android identifies the scan to stop by this reference.
	 */
	BluetoothAdapter.LeScanCallback scanCallback;
	private Timer timer;

	/**
	 * Below API 18 nothing starts and scanning stays false. scanCallback is stored before the scan
	 * starts so the timeout and stopScan stop the same instance; a scan still running is stopped
	 * and its timer cancelled first.
	 */
	public void startScan(Context context,OtaCallback callback){
		this.context = context.getApplicationContext();
		this.callback = callback;
		// Any running scan stops before the lists are cleared for the new one.
		stopScan();
		clearDevices();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			scanCallback = new LeScanHandler(this);
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			// The timeout task gets the caller's context, not the application context stored
			// above; the scan lasts 10000 ms unless stopped earlier.
			timer.schedule(new ScanTimeoutTask(this, context), 10000);// 10秒后，停止扫描
			DfuLog.logInfo("dfu", "开始扫描");
			if (scanCallback==null){
				DfuLog.logInfo("dfu_mLeScanCallback", "mLeScanCallback is null");
			}
			bluetoothAdapter.startLeScan(scanCallback);
			// Set only after startLeScan, so stopScan and the timeout act only on a scan that
			// actually started.
			scanning = true;
		}
	}

	public void stopScan(){
		if (scanning) {
			DfuLog.logDebug("dfu", "is connecting ,stopLeScan");
			bluetoothAdapter.stopLeScan(scanCallback);
			scanning = false;
		}
	}


	/**
	 * BluetoothDevice equality is by address, so contains finds a device seen earlier. A new
	 * device is appended with its RSSI and reported. A known device is reported again only when
	 * its RSSI changed. Example: A at -60, then A at -60 gives no callback; A at -55 then updates
	 * index 0 and reports.
	 */
	void addOrUpdateDevice(BluetoothDevice device, int rssi) {
		if (!devices.contains(device)) {
			devices.add(device);
			rssiValues.add(rssi);
			notifyDevicesChanged();
		} else {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).getAddress()
						.equalsIgnoreCase(device.getAddress())) {
					if (rssiValues.get(i) != rssi) {
						rssiValues.set(i, rssi);
						notifyDevicesChanged();
					}
				}
			}
		}
	}

	/**
	 * Needs callback to be set, which startScan does before it starts the scan that delivers
	 * results here.
	 */
	private void notifyDevicesChanged() {
		foundDevices.clear();
		for (int i = 0; i < devices.size(); i++) {
			FoundDevice foundDevice = new FoundDevice(devices.get(i),
					rssiValues.get(i));
			foundDevices.add(foundDevice);
		}
		DfuLog.logInfo("thread_name",Thread.currentThread().getName());
		callback.onScanResult(foundDevices);
	}

	public void connectToDevice(Context context, BluetoothDevice device) {
		// The application context binds the service, so no activity is held or leaks the binding.
		this.context =  context.getApplicationContext();
		DfuLog.logDebug("dfu",
				"BluetoothInstance -->connectToBle() id = " + Thread.currentThread().getId()
		);

		// Saved before binding, because when the service is not yet bound the connect waits until
		// onServiceConnected reads deviceAddress.
		deviceAddress = device.getAddress();
		deviceName = device.getName();

		// The first call binds and connects asynchronously; once the service is bound, later calls
		// connect straight away.
		if (bleService == null) {
			Intent gattServiceIntent = new Intent(this.context,
					BluetoothBLeService.class);
			this.context.bindService(gattServiceIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			if (deviceAddress != null) {
				bleService.connect(deviceAddress);
			}
		}

	}

	/**
	 *
	 * 作用：告诉手柄进入Ota升级模式
	 *
	 * */
	public void sendModeCommand() {
		// Each command is a 20-byte frame. Bytes 0 and 1 are the same pair in all four senders,
		// bytes 2 to 5 vary, byte 6 is their sum, and the rest stay zero.
		byte[] command = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

		command[0] = (byte) 169;
		command[1] = (byte) 154;
		command[2] = (byte) 68;
		command[3] = (byte) 2;

		command[4] = (byte) 69;
		command[5] = (byte) 0;
		// The sum wraps to one byte: 68 + 2 + 69 + 0 = 139, which is stored as (byte) -117, bit
		// pattern 0x8B.
		command[6] = (byte) (command[2] + command[3] + command[4] + command[5]);

		// Without a bound service the frame is dropped and nothing is reported.
		if (bleService != null) {
			bleService.writeAlert(command);
		}
	}

	/**
	 *
	 * 不要调用此方法
	 *
	 * */
	public void sendInitCommand() {
		byte[] command = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

		command[0] = (byte) 169;
		command[1] = (byte) 154;
		command[2] = (byte) 151;
		command[3] = (byte) 69;
		command[4] = (byte) 0;
		command[5] = (byte) 0;
		// Byte 2 holds -105 after the cast, so the int sum is -105 + 69 = -36, stored as 0xDC, the
		// same as 151 + 69 = 220 mod 256.
		command[6] = (byte) (command[2] + command[3] + command[4] + command[5]);

		if (bleService != null) {
			bleService.writeAlert(command);
		}
	}

	/**
	 *
	 * 不要调用此方法
	 *
	 * */
	public void sendResetCommand() {
		byte[] command = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

		command[0] = (byte) 169;
		command[1] = (byte) 154;
		command[2] = (byte) 151;
		command[3] = (byte) 83;
		command[4] = (byte) 0;
		command[5] = (byte) 0;
		command[6] = (byte) (command[2] + command[3] + command[4] + command[5]);

		if (bleService != null) {
			bleService.writeAlert(command);
		}
	}

	/**
	 *
	 * 作用：Ota升级模式，手柄返回当前版本号
	 *
	 * */
	public void sendRequestCommand() {
		byte[] command = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

		command[0] = (byte) 169;
		command[1] = (byte) 154;
		command[2] = (byte) 152;
		command[3] = (byte) 0;
		command[4] = (byte) 0;
		command[5] = (byte) 0;
		command[6] = (byte) (command[2] + command[3] + command[4] + command[5]);

		if (bleService != null) {
			bleService.writeAlert(command);
		}
	}


	/**
	 * 此方法为全自动升级方法
	 *
	 *
	 * @param context 上下文
	 * @param path 升级文件路径
	 *
	 *
	 * */
	public void startUpdate(final Context context, final String path) {
		File file = new File(path);
		// Only the file's existence is checked before any command is sent.
		if (!file.exists()) {
			DfuLog.logInfo("dfu", "升级文件不存在");
			return;
		}

		// The mode command is written before scanning starts, and only if a service is bound.
		sendModeCommand();

		// LeScanHandler admits only names containing "gamesir", and UpdateScanCallback acts only
		// on names containing "dfu", so a device is updated only if its advertised name contains
		// both.
		startScan(context, new UpdateScanCallback(this, context, path));
	}

	/**
	 *不要调用该方法
	 * */
	public void performDfu(Context context, String path, BluetoothDevice device) {
		DfuLog.logInfo("up_dfu", "开始升级");
		// The update is announced with a plain broadcast before the DFU service starts.
		context.sendBroadcast(new Intent(
				"ACTION_DFU_UPDATE"));
		this.context = context.getApplicationContext();
		final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
				.setDeviceName(device.getName());
		starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
		// The controller is kept so abortDfu can stop this transfer; each call replaces the
		// previous one.
		dfuController = starter.setZip(path).start(this.context, DfuService.class);
	}

	private DfuServiceController dfuController;

	/**
	 * Aborts the DFU that performDfu started; does nothing when none was started.
	 */
	public void abortDfu() {
		if (dfuController != null) {
			dfuController.abort();
		}
	}





	/**
	 *
	 * 处于空闲状态时，手柄按键以及方向传感器返回的信息将由此接口实时返回
	 *
	 * */
	public void startKeyListening(Context context){
		registerKeyReceiver(context);
	}

	public void stopKeyListening(Context context){
		// The context must be one the receiver was registered on; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		context.unregisterReceiver(receiverHelper);
	}

	//手柄的按键广播接收器
	public void registerKeyReceiver(Context context){
		IntentFilter filter = new IntentFilter();
		// This action string equals ExtraKeys.keyCodeFromServiceAction, the key GattCallback
		// passes to handleNotification.
		filter.addAction(ExtraKeys.keyCodeFromServiceAlt);
		context.registerReceiver(receiverHelper, filter);
	}

	KeyEventListener listener;

	/**
	 * CodeReceiverHelper reads this on every broadcast; while it is null, all events are dropped.
	 */
	public void setListener(KeyEventListener listener){
		this.listener = listener;
	}

	//手柄连接后会收到，此广播
	public class CodeReceiverHelper extends BroadcastReceiver {

		@Override
		public void onReceive(Context contexts, Intent intent) {
			String version;
			// Each extra is handled separately, so one intent can trigger several listener calls;
			// an empty version string is ignored.
			if ((version = intent.getStringExtra(ExtraKeys.stateVersionExtra)) != null && listener != null && !"".equals(version)){
				listener.onVersion(version);
			}

			int[] sensor;
			if((sensor = intent.getIntArrayExtra(ExtraKeys.key3dExtra)) != null && listener != null){
				listener.onKey3d(sensor);
				// Indexes 0 to 3 are read here, so a KEY_3D array must hold at least four values.
				DfuLog.logInfo("key_3d", "left x = "+sensor[0]+"left y = "+sensor[1]);
				DfuLog.logInfo("key_3d", "right x = "+sensor[2]+"right y = "+sensor[3]);
			}

			int result = -1;
			// -1 marks the extra as absent; 0 maps to false and any other value to true, so 2
			// gives onCalibrated(true).
			if((result = intent.getIntExtra("CalibrateResult",-1)) != -1 && listener != null){
				boolean calibrated = result == 0 ? false:true;
				listener.onCalibrated(calibrated);
			}

			int[] keyCodes;
			// Key codes reach the listener only when the same intent also carries a KEY_3D array,
			// which is passed along with them.
			if ((keyCodes = intent.getIntArrayExtra(ExtraKeys.keyCodeExtra)) != null && sensor != null && listener != null){
				listener.onKeyCode(sensor,keyCodes);
			}

		}
	}




}
