/*
 * Holds the GATT UUID strings the SDK matches against, written in the 128-bit form of the
 * Bluetooth base UUID, plus a small table of readable names. The strings are lowercase so they
 * compare equal to UUID.toString output, which is how GattCallback checks dataCharUuid.
 */
package com.zenverex.dfu.sdk;

import java.util.HashMap;

public class GattUuids {

    private static HashMap<String, String> uuidNames = new HashMap<>();

    static {
        uuidNames.put("00001800-0000-1000-8000-00805f9b34fb",
                "Generic Access Profile");
        uuidNames.put("00001801-0000-1000-8000-00805f9b34fb",
                "Generic Attribute Profile");
        uuidNames.put("00008650-0000-1000-8000-00805f9b34fb",
                "Controller_BLE Services");
        uuidNames.put("00008655-0000-1000-8000-00805f9b34fb",
                "Controller_BLE Handle Data");
    }

    public static String describeUuid(String uuid, String def) {
        return uuid;
    }

    public static String gamesirServiceUuid = "00008650-0000-1000-8000-00805f9b34fb";

    /**
     * GattCallback compares each successfully read characteristic's UUID against this string; only
     * matches are forwarded.
     */
    public static String dataCharUuid = "00008655-0000-1000-8000-00805f9b34fb";

    public static String keyCharUuid = "00008651-0000-1000-8000-00805f9b34fb";

    //cccd
    public static String cccdUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static String dfuServiceUuid = "0000fe59-0000-1000-8000-00805f9b34fb";


}
