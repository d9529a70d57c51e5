/*
 * Callbacks that OTAUtils.CodeReceiverHelper invokes for each field it finds in a key broadcast.
 */
package com.zenverex.dfu.sdk;

public interface KeyEventListener {

    void onVersion(String version);

    void onCalibrated(boolean calibrated);

    void onKey3d(int[] key3d);

    void onKeyCode(int[] key3d, int[] keyCode);

}
