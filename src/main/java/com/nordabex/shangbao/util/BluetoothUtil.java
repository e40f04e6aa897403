/*
 * Helpers over the default Bluetooth adapter: list the bonded devices and pick one by exact name.
 */
package com.nordabex.shangbao.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class BluetoothUtil {

    /**
     * 已配对的蓝牙设备，没有蓝牙时为空
     */
    public static List<BluetoothDevice> getPairedDevices() {
        // A device without an adapter yields an empty list rather than null, so callers can loop
        // over it directly.
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            devices.addAll(adapter.getBondedDevices());
        }
        return devices;
    }

    /**
     * 按名称查找设备，没有时为 null
     */
    public static BluetoothDevice findBluetoothDevice(String name, List<BluetoothDevice> devices) {
        for (BluetoothDevice device : devices) {
            // name must not be null. A device whose name is null never matches, and the first of
            // several devices with the same name wins.
            if (name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }
}
