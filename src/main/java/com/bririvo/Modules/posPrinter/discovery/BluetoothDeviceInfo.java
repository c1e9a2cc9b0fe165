/*
 * Holds one found Bluetooth device's name, address and bond state, filled in by DiscoveryReceiver
 * and read by devicesToJson.
 */
package com.bririvo.Modules.posPrinter.discovery;

/**
 * 蓝牙设备信息
 */
public final class BluetoothDeviceInfo {
    /**
     * 设备名称
     */
    public String name;
    /**
     * 设备地址
     */
    public String address;
    /**
     * 是否已经绑定
     */
    public boolean bonded;

    public BluetoothDeviceInfo(BluetoothDiscovery owner) {
    }
}
