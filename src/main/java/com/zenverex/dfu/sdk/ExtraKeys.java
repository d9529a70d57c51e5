package com.zenverex.dfu.sdk;

/**
 * keyCodeFromServiceAlt and keyCodeFromServiceAction hold the same string. The key receiver
 * registers for one and handleNotification is given the other, so the two must stay equal.
 */
public class ExtraKeys {

    /**
     * Key from Service extra.
     */

    public static final String keyCodeFromServiceAlt = "KEY_CODE_FROM_SERVICE";

    public static final String keyCodeStateDataExtra="KEY_CODE_FROM_SERVICE_STATE_DATA";

    /**
     * Key code from Service extra.
     */
    public static final String keyCodeFromServiceAction="KEY_CODE_FROM_SERVICE";

    /**
     * Key Code extra.
     */
    public static final String keyCodeExtra="KEY_CODE";

    /**
     * Receivers read four ints from this array.
     */
    public static final String key3dExtra = "KEY_3D";

    /**
     * Key Touch extra.
     */
    public static final String keyTouchExtra = "KEY_TOUCH";

    /**
     * Key Mac extra.
     */
    public static final String keyMacExtra = "KEY_MAC";

    /**
     * Key Index extra.
     */
    public static final String keyIndexExtra = "KEY_INDEX";

    public static final String stateVersionExtra="STATE_VERSION";
}
