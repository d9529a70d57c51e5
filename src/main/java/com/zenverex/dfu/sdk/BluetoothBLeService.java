/*
 * Runs an Android service that holds one BLE GATT connection, subscribes to a data characteristic
 * on the peer, and turns each changed notification into a broadcast Intent. connect stores the
 * connection in a static field shared by all instances. setupGattServices then picks the data
 * characteristic and enables notifications on it. handleNotification drops repeated payloads,
 * widens the bytes to unsigned ints and passes them to parseKeyPacket, which decodes calibration,
 * input and status packets into arrays reused across packets. Outgoing writes go through two loops
 * that retry the platform write call when it is refused.
 */
package com.zenverex.dfu.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothBLeService extends Service {

	private final static String LOG_TAG = "BluetoothBLeService";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_GATT_CONNECTING = "com.example.bluetooth.le.ACTION_GATT_CONNECTING";

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;

	private String deviceAddress;

	/**
	 * Scratch values for the 10-bit unpacking in parseKeyPacket; they keep the last packet's
	 * intermediate values between calls and mean nothing outside that method.
	 */
	private int scratchHigh;
	private int scratchLow;
	private int resultA;
	private int resultB;
	/**
	 * Input packets fill slots 0 to 3 with four 10-bit values (0..1023) and slots 4 and 5 with raw
	 * bytes 7 and 8.
	 */
	int key3d[] = new int[8];
	/**
	 * One 0/1 flag per decoded bit or direction value; the indexes follow the mapping in
	 * parseKeyPacket, not the bit order of the packet.
	 */
	int keyCodes[] = new int[32];
	/**
	 * Two 10-bit values unpacked from bytes 13 to 15 of an input packet.
	 */
	int touchCoords[] = new int[2];
	boolean readRequested = true;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	public static final UUID ALERT_SERVICE_UUID = UUID.fromString(GattUuids.gamesirServiceUuid);
	public static final UUID SECONDARY_SERVICE_UUID = UUID.fromString(GattUuids.dfuServiceUuid);

	public int connectionState = STATE_DISCONNECTED;
	public int status;
	/**
	 * Static, so every instance and caller shares one handle; null means no connection, and reads,
	 * writes and notification setup then return early.
	 */
	public static BluetoothGatt gatt;

	private final BluetoothGattCallback gattCallback = new GattCallback(this);

	StringBuffer dumpBuffer = new StringBuffer();

	/**
	 * Sends the bare action with no extras.
	 */
	final void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Ignores empty values, so a notification with no bytes never reaches parseKeyPacket.
	 */
	void handleNotification(String action, BluetoothGattCharacteristic characteristic) {
		byte[] response = characteristic.getValue();
		if (response == null || response.length <= 0) {
			return;
		}

		// Payloads equal in content to the previous one are dropped, so an unchanged state
		// produces no broadcast.
		if (Arrays.equals(response, lastValue)) {
			return;
		}
		lastValue = response;
		int[] responseA = new int[response.length];
		for (int i = 0; i < responseA.length; i++) {
			// Java bytes are signed, so 0xC9 arrives here as -55; the 0xff mask below turns it
			// back into 201, which is what the switch cases compare against.
			responseA[i] = response[i];
		}

		for (int i = 0; i < responseA.length; i++) {
			responseA[i] = (responseA[i] & 0xff);
			dumpBuffer.append(responseA[i] + " ");
		}
		dumpBuffer.delete(0, dumpBuffer.length());
		parseKeyPacket(responseA);
	}

	/**
	 * Byte 0 picks the packet kind; each branch checks the length it needs and silently ignores
	 * shorter packets, and unknown kinds broadcast nothing.
	 */
	private void parseKeyPacket(int[] responseA) {
		Intent mIntent = new Intent(ExtraKeys.keyCodeFromServiceAction);

		switch (responseA[0]) {
		case 0xA9:

			// The sub-command in byte 2 is read only when byte 1 matches 0x9a.
			if (responseA.length > 2 && responseA[1] == 0x9a) {
				switch (responseA[2]) {
				case 0x97:
					if (responseA.length <= 7) {
						break;
					}
					int cal_usage = responseA[3];
					int cal_mode = responseA[4];
					int len = responseA[7];
					DfuLog.logInfo("tag_Calibratecallback", cal_usage + "");
					// A broadcast goes out only when byte 3 is 13 and byte 4 is 0x53; a byte 7 of
					// 0 is sent as result 0, any other value is passed through as the result.
					if (cal_usage == 13) {
						if (cal_mode != 0x45) {
							if (cal_mode == 0x53) {
								if (len == 0) {
									DfuLog.logInfo("tag", "Calibrate Fail ");
									mIntent.putExtra("CalibrateResult", 0);
								} else {
									DfuLog.logInfo("tag", "Calibrate ok ");
									mIntent.putExtra("CalibrateResult", len);
								}

								sendBroadcast(mIntent);
							}
						}
					}
					break;
				// This sub-command only logs; nothing is broadcast.
				case 0x98:
					if (responseA.length <= 4) {
						break;
					}
					int reset_len = responseA[3];
					int reset_result = responseA[4];
					if (reset_len == 0x04 && reset_result == 1) {
						DfuLog.logInfo("tag", "Reset Calibrate Data Complete ");
					}
					break;
				default:
					break;
				}
			}

			break;

		case 0xA1:
		case 0xB0:
		case 0xB1:
		case 0xB2:
			// Indexes 2 to 15 are read, so at least 16 bytes are needed.
			if (responseA.length <= 15) {
				break;
			}
			// Bytes 2 to 6 hold four packed 10-bit values; with byte 2 = 0x80 and byte 3 = 0x40,
			// the first is (0x80 << 2) + (0x40 >> 6) = 512 + 1 = 513.
			scratchHigh = responseA[2] << 2;
			scratchLow = (responseA[3] & 0xC0) >> 6;
			resultA = scratchHigh + scratchLow;
			scratchHigh = (responseA[3] & 0x3F) << 4;
			scratchLow = (responseA[4] & 0xF0) >> 4;
			resultB = scratchHigh + scratchLow;
			key3d[0] = resultA;
			key3d[1] = resultB;
			scratchHigh = (responseA[4] & 0x0F) << 6;
			scratchLow = (responseA[5] & 0xFC) >> 2;
			resultA = scratchHigh + scratchLow;
			scratchHigh = (responseA[5] & 0x03) << 8;
			// Byte 6 supplies the low 8 bits whole, so this value reaches at most (3 << 8) + 255 =
			// 1023.
			scratchLow = responseA[6];
			resultB = scratchHigh + scratchLow;
			key3d[2] = resultA;
			key3d[3] = resultB;
			key3d[4] = responseA[7];
			key3d[5] = responseA[8];

			// Bits of byte 9 map 0x01→0, 0x02→1, 0x08→2, 0x10→3, 0x40→4, 0x80→5 and 0x04→29; bits
			// of byte 10 map 0x01..0x08→6..9, 0x10→16, 0x20→14, 0x40→15. Each flag is written only
			// when it changes, which leaves the same state as a plain assignment.
			if ((responseA[9] & 0x01) == 1) {
				if (keyCodes[0] != 1) {
					keyCodes[0] = 1;
				}
			} else {
				if (keyCodes[0] != 0) {
					keyCodes[0] = 0;
				}
			}

			if ((responseA[9] & 0x02) == 2) {
				if (keyCodes[1] != 1) {
					keyCodes[1] = 1;
				}
			} else {
				if (keyCodes[1] != 0) {
					keyCodes[1] = 0;
				}
			}

			if ((responseA[9] & 0x08) == 8) {
				if (keyCodes[2] != 1) {
					keyCodes[2] = 1;
				}
			} else {
				if (keyCodes[2] != 0) {
					keyCodes[2] = 0;
				}
			}

			if ((responseA[9] & 0x10) == 16) {
				if (keyCodes[3] != 1) {
					keyCodes[3] = 1;
				}
			} else {
				if (keyCodes[3] != 0) {
					keyCodes[3] = 0;
				}
			}

			if ((responseA[9] & 0x40) == 64) {
				if (keyCodes[4] != 1) {
					keyCodes[4] = 1;
				}
			} else {
				if (keyCodes[4] != 0) {
					keyCodes[4] = 0;
				}
			}

			if ((responseA[9] & 0x80) == 128) {
				if (keyCodes[5] != 1) {
					keyCodes[5] = 1;
				}
			} else {
				if (keyCodes[5] != 0) {
					keyCodes[5] = 0;
				}
			}

			if ((responseA[9] & 0x04) == 4) {
				if (keyCodes[29] != 1) {
					keyCodes[29] = 1;
				}
			} else {
				if (keyCodes[29] != 0) {
					keyCodes[29] = 0;
				}
			}

			// byte2
			if ((responseA[10] & 0x01) == 1) {
				if (keyCodes[6] != 1) {
					keyCodes[6] = 1;
				}
			} else {
				if (keyCodes[6] != 0) {
					keyCodes[6] = 0;
				}
			}

			if ((responseA[10] & 0x02) == 2) {
				if (keyCodes[7] != 1) {
					keyCodes[7] = 1;
				}
			} else {
				if (keyCodes[7] != 0) {
					keyCodes[7] = 0;
				}
			}

			if ((responseA[10] & 0x04) == 4) {
				if (keyCodes[8] != 1) {
					keyCodes[8] = 1;
				}
			} else {
				if (keyCodes[8] != 0) {
					keyCodes[8] = 0;
				}
			}

			if ((responseA[10] & 0x08) == 8) {
				if (keyCodes[9] != 1) {
					keyCodes[9] = 1;
				}
			} else {
				if (keyCodes[9] != 0) {
					keyCodes[9] = 0;
				}
			}

			if ((responseA[10] & 0x10) == 16) {
				if (keyCodes[16] != 1) {
					keyCodes[16] = 1;
				}
			} else {
				if (keyCodes[16] != 0) {
					keyCodes[16] = 0;
				}
			}

			if ((responseA[10] & 0x20) == 32) {
				if (keyCodes[14] != 1) {
					keyCodes[14] = 1;
				}
			} else {
				if (keyCodes[14] != 0) {
					keyCodes[14] = 0;
				}
			}

			if ((responseA[10] & 0x40) == 64) {
				if (keyCodes[15] != 1) {
					keyCodes[15] = 1;
				}
			} else {
				if (keyCodes[15] != 0) {
					keyCodes[15] = 0;
				}
			}

			// byte3
			if (responseA[11] == 1) {
				if (keyCodes[10] != 1) {
					keyCodes[10] = 1;
				}
			} else {
				if (keyCodes[10] != 0) {
					keyCodes[10] = 0;
				}
			}
			// Byte 11 is matched by whole value, not by bit: 1→10, 5→11, 7→12, 3→13, 8→17, 6→18,
			// 2→19, 4→20, so at most one of these flags is set and any other value, such as 0,
			// clears all eight.
			if (responseA[11] == 5) {
				if (keyCodes[11] != 1) {
					keyCodes[11] = 1;
				}
			} else {
				if (keyCodes[11] != 0) {
					keyCodes[11] = 0;
				}
			}
			if (responseA[11] == 7) {
				if (keyCodes[12] != 1) {
					keyCodes[12] = 1;
				}
			} else {
				if (keyCodes[12] != 0) {
					keyCodes[12] = 0;
				}
			}
			if (responseA[11] == 3) {
				if (keyCodes[13] != 1) {
					keyCodes[13] = 1;
				}
			} else {
				if (keyCodes[13] != 0) {
					keyCodes[13] = 0;
				}
			}
			if (responseA[11] == 8) {
				if (keyCodes[17] != 1) {
					keyCodes[17] = 1;
				}
			} else {
				if (keyCodes[17] != 0) {
					keyCodes[17] = 0;
				}
			}
			if (responseA[11] == 6) {
				if (keyCodes[18] != 1) {
					keyCodes[18] = 1;
				}
			} else {
				if (keyCodes[18] != 0) {
					keyCodes[18] = 0;
				}
			}
			if (responseA[11] == 2) {
				if (keyCodes[19] != 1) {
					keyCodes[19] = 1;
				}
			} else {
				if (keyCodes[19] != 0) {
					keyCodes[19] = 0;
				}
			}
			if (responseA[11] == 4) {
				if (keyCodes[20] != 1) {
					keyCodes[20] = 1;
				}
			} else {
				if (keyCodes[20] != 0) {
					keyCodes[20] = 0;
				}
			}

			// byte4

			if ((responseA[12] & 0x01) == 1) {
				if (keyCodes[21] != 1) {
					keyCodes[21] = 1;
				}
			} else {
				if (keyCodes[21] != 0) {
					keyCodes[21] = 0;
				}
			}

			// The eight bits of byte 12, from 0x01 up to 0x80, map in order to flags 21 through
			// 28.
			if ((responseA[12] & 0x02) == 2) {
				if (keyCodes[22] != 1) {
					keyCodes[22] = 1;
				}
			} else {
				if (keyCodes[22] != 0) {
					keyCodes[22] = 0;
				}
			}

			if ((responseA[12] & 0x04) == 4) {
				if (keyCodes[23] != 1) {
					keyCodes[23] = 1;
				}
			} else {
				if (keyCodes[23] != 0) {
					keyCodes[23] = 0;
				}
			}
			if ((responseA[12] & 0x08) == 8) {
				if (keyCodes[24] != 1) {
					keyCodes[24] = 1;
				}
			} else {
				if (keyCodes[24] != 0) {
					keyCodes[24] = 0;
				}
			}
			if ((responseA[12] & 0x10) == 16) {
				if (keyCodes[25] != 1) {
					keyCodes[25] = 1;
				}
			} else {
				if (keyCodes[25] != 0) {
					keyCodes[25] = 0;
				}
			}
			if ((responseA[12] & 0x20) == 32) {
				if (keyCodes[26] != 1) {
					keyCodes[26] = 1;
				}
			} else {
				if (keyCodes[26] != 0) {
					keyCodes[26] = 0;
				}
			}
			if ((responseA[12] & 0x40) == 64) {
				if (keyCodes[27] != 1) {
					keyCodes[27] = 1;
				}
			} else {
				if (keyCodes[27] != 0) {
					keyCodes[27] = 0;
				}
			}
			if ((responseA[12] & 0x80) == 128) {
				if (keyCodes[28] != 1) {
					keyCodes[28] = 1;
				}
			} else {
				if (keyCodes[28] != 0) {
					keyCodes[28] = 0;
				}
			}
			// touch
			scratchHigh = responseA[13] << 2;
			// Same packing as the first two key3d values, applied to bytes 13 to 15.
			scratchLow = (responseA[14] & 0xC0) >> 6;
			resultA = scratchHigh + scratchLow;
			scratchHigh = (responseA[14] & 0x3F) << 4;
			scratchLow = (responseA[15] & 0xF0) >> 4;
			resultB = scratchHigh + scratchLow;
			touchCoords[0] = resultA;
			touchCoords[1] = resultB;

			// The address is the one stored by the last connect call.
			mIntent.putExtra(ExtraKeys.keyIndexExtra, 100);
			mIntent.putExtra(ExtraKeys.keyCodeExtra, keyCodes);
			mIntent.putExtra(ExtraKeys.key3dExtra, key3d);
			mIntent.putExtra(ExtraKeys.keyTouchExtra, touchCoords);
			mIntent.putExtra(ExtraKeys.keyMacExtra, deviceAddress);
			sendBroadcast(mIntent);
			break;
		case 0xc9:
			// Indexes up to 19 are read, so at least 20 bytes are needed.
			if (responseA.length <= 19) {
				break;
			}
			StringBuilder rawbuffer = new StringBuilder("原始数据:");
			for (int i : responseA) {
				rawbuffer.append(String.format("%02x ", i & 0x0ff));
			}

			rawbuffer.append("\nMAC = " + String.format(" %02X %02X %02X %02X %02X %02X", responseA[1], responseA[2], responseA[3], responseA[4], responseA[5],
					responseA[6]));

			// Each version is a byte pair printed with the higher index first, both as two-digit
			// decimals.
			rawbuffer.append("\nHW Version =" + String.format(" %02d.%02d", responseA[8], responseA[7]));

			rawbuffer.append("\tFW Version =" + String.format(" %02d.%02d", responseA[10], responseA[9]));

			rawbuffer.append("\tUSB Version =" + String.format(" %02d.%02d", responseA[12], responseA[11]));

			// Bytes 14 and 13 form a 16-bit little-endian number: byte 13 = 0x02 and byte 14 =
			// 0x01 give "01" + "02" = 0x0102 = 258.
			int year = Integer.valueOf(String.format("%02x", responseA[14]) + String.format("%02x", responseA[13]), 16);

			rawbuffer.append("\n" + year + "年");

			rawbuffer.append(String.format("%02d月", responseA[15]));

			rawbuffer.append(String.format("%02d日", responseA[16]));

			rawbuffer.append(String.format("%02d时", responseA[17]));

			rawbuffer.append(String.format("%02d分", responseA[18]));

			rawbuffer.append(String.format(" 电量:%02d", responseA[19]));
			DfuLog.logError(LOG_TAG, rawbuffer.toString());
			mIntent.putExtra(ExtraKeys.keyCodeStateDataExtra, rawbuffer.toString());
			// Only the USB version pair goes into this extra, and its first part is space-padded
			// by %2d rather than zero-padded.
			mIntent.putExtra(ExtraKeys.stateVersionExtra, String.format(" %2d.%02d", responseA[12], responseA[11]));
			sendBroadcast(mIntent);
			break;
		default:
			break;
		}// end switch
	}

	/**
	 * Holds the last accepted payload for the duplicate check in handleNotification.
	 */
	private byte[] lastValue = null;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Lets an in-process client call the service's methods directly after binding.
	 */
	public class LocalBinder extends Binder {
		public BluetoothBLeService getService() {
			return BluetoothBLeService.this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Because gatt is static, unbinding closes the connection for every user of this class.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Must succeed before connect, which returns false while bluetoothAdapter is null; the manager
	 * is cached, the adapter is fetched again on every call.
	 */
	public boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				DfuLog.logError(LOG_TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			DfuLog.logError(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Null until setupGattServices finds the data characteristic, so writeAlert does nothing
	 * before then.
	 */
	private BluetoothGattCharacteristic alertCharacteristic = null;

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * Expects a service list such as getServices returns; if several characteristics match, the
	 * last one is kept, and notifications are enabled on each match.
	 */
	@SuppressLint("NewApi")
	void setupGattServices(List<BluetoothGattService> gattServices) {

		if (gattServices == null)
			return;
		String uuid = null;
		for (BluetoothGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString();
			if (GattUuids.gamesirServiceUuid.equals(uuid)) {
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					if (gattCharacteristic.getUuid().toString().equals(GattUuids.dataCharUuid)) {
						alertCharacteristic = gattCharacteristic;
						setCharacteristicNotification(alertCharacteristic, true);
					}
				}
			} else if (GattUuids.dfuServiceUuid.equals(uuid)) {
			}
		}
	}

	/**
	 * An extra "disconnect" equal to "disconnect" disconnects; otherwise the "blue_address" extra
	 * is connected to. Any exception, including a null intent, is printed and swallowed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			String disconnect = "disconnect";
			String address = intent.getStringExtra("blue_address");
			String dconTag = intent.getStringExtra(disconnect);
			if (disconnect.equals(dconTag)) {
				disconnect();
			} else {
				initialize();
				// The returned bytes are not used, but a null or non-hex address throws here and
				// the catch below means connect is never reached.
				macToBytes(address);
				connect(address);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// Parses a colon-separated MAC address into its six bytes
	public byte[] macToBytes(String mac) {
		byte[] macAddress = new byte[6];
		int len = mac.length();
		// Reads two hex digits at every third position, so separators are skipped by position
		// rather than checked: "0A:1B:2C:3D:4E:5F" gives 10, 27, 44, 61, 78, 95.
		for (int i = 0, j = 0; i < len && j < 6; i += 3, j++) {
			macAddress[j] = (byte) Integer.parseInt(mac.substring(i, i + 1) + mac.substring(i + 1, i + 2), 16);
		}
		return macAddress;
	}

	/**
	 * Returns true once the connection attempt has been started, not when it completes.
	 */
	public boolean connect(String address) {
		DfuLog.logInfo("dfu", "connect" + address);
		if (bluetoothAdapter == null || address == null) {
			return false;
		}

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

		if (device == null) {
			return false;
		}

		// gatt is static, so a new connect closes and replaces the handle shared by every instance.
		close();
		// autoConnect is false, so this makes a single direct attempt; connection events arrive on
		// gattCallback.
		gatt = device.connectGatt(this, false, gattCallback);
		deviceAddress = address;
		connectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * Clears the static handle, so later reads, writes and notification setup return early until
	 * the next connect.
	 */
	public void disconnect() {
		if (bluetoothAdapter == null || gatt == null) {
			DfuLog.logWarn(LOG_TAG, "BluetoothAdapter not initialized");
			return;
		}
		gatt.disconnect();
		gatt = null;
	}

	/**
	 * Releases the shared handle; calling it with no connection does nothing.
	 */
	public void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
	}

	/**
	 * Returns false without an adapter or connection; otherwise returns whether the platform
	 * accepted the read request.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		readRequested = true;
		if (bluetoothAdapter == null || gatt == null) {
			DfuLog.logWarn("BleLogTag", "BluetoothAdapter not initialized");
			return false;
		}
		return gatt.readCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (bluetoothAdapter == null || gatt == null) {
			DfuLog.logWarn(LOG_TAG, "BluetoothAdapter not initialized");
			return;
		}
		gatt.setCharacteristicNotification(characteristic, enabled);

		// Writing the notification value to this descriptor is what makes the peer send
		// notifications; the local flag above only routes them to the callback.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.cccdUuid));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
		gatt.readDescriptor(descriptor);
	}

	public List<BluetoothGattService> getServices() {
		return gatt == null ? null : gatt.getServices();
	}

	/**
	 * Writes to the characteristic chosen by setupGattServices, with the same retry behaviour.
	 */
	public void writeAlert(byte[] value) {
		writeCharacteristicWithRetry(alertCharacteristic, value);
	}

	/**
	 * Retries a refused write up to 11 more times, 5 ms apart, blocking the calling thread for
	 * roughly 55 ms at most. Every attempt counts, even one that throws. Without a connection
	 * nothing is written.
	 */
	public void writeCharacteristicWithRetry(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (characteristic == null || gatt == null) {
			log("link loss charateristic not found!");
			return;
		}
		characteristic.setValue(value);
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		boolean status = gatt.writeCharacteristic(characteristic);
		log("writeCharacteristic uuid = " + characteristic.getUuid().toString() + "  return status = " + status);
		int retry = 0;
		while (!status && retry <= 10) {
			retry++;
			try {
				Thread.sleep(5);
				status = gatt.writeCharacteristic(characteristic);
				log("----xxxxx writeCharacteristic retry status = " + status);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Also requires the service with ALERT_SERVICE_UUID on the current connection; like
	 * writeCharacteristicWithRetry, it retries a refused write up to 11 more times, 5 ms apart.
	 */
	public void writeAlertLevel(BluetoothGattCharacteristic characteristic, byte[] value) {

		if (gatt == null || gatt.getService(ALERT_SERVICE_UUID) == null) {
			log("link loss Alert service not found!");
			return;
		}

		if (characteristic == null) {
			log("link loss Alert Level charateristic not found!");
			return;
		}

		characteristic.setValue(value);
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		boolean status = gatt.writeCharacteristic(characteristic);

		log("writeCharacteristic uuid = " + characteristic.getUuid().toString() + "  writeCharacteristic status = " + status);

		int retry = 0;
		while (!status && retry <= 10) {
			retry++;
			try {
				Thread.sleep(5);
				status = gatt.writeCharacteristic(characteristic);
				log("retry writeCharacteristic uuid = " + characteristic.getUuid().toString() + "  writeCharacteristic status = " + status);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The body is empty, so every message passed to log is discarded.
	 */
	final void log(final String message) {
	}

}
