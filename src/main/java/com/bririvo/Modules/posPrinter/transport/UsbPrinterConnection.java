/*
 * Drives a USB printer identified by an address in the productId:Printer or productId:none form
 * that UsbPrinterFinder matches. connect finds the device through the module's static context and
 * asks for permission if needed, blocking until UsbPermissionReceiver answers. It then claims
 * interface 0 and wraps its bulk OUT endpoint in a UsbOutputStream. That stream reads the
 * connection and endpoint fields directly, and disconnect releases and closes them. getStatus
 * always throws, and openInput supplies a UsbInputStream that reads nothing.
 */
package com.bririvo.Modules.posPrinter.transport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.bririvo.Modules.posPrinter.PosPrinterModule;
import com.bririvo.Modules.posPrinter.discovery.UsbPrinterFinder;

import org.json.JSONObject;

public final class UsbPrinterConnection extends PrinterConnection {
    private UsbPrinterFinder finder;
    private UsbInterface usbInterface;
    private UsbDevice device;
    /**
     * volatile because UsbPermissionReceiver clears it on the main thread while connect polls it
     * on the writing thread.
     */
    volatile boolean permissionPending = true;
    private final BroadcastReceiver permissionReceiver = new UsbPermissionReceiver(this);

    UsbDeviceConnection connection;
    UsbEndpoint outEndpoint;

    public UsbPrinterConnection(String address, boolean keepAlive, boolean checkStatus) {
        super(address, keepAlive, checkStatus);
    }

    /**
     * 获得打印机状态
     */
    public final JSONObject getStatus() {
        // Replaces the base query: status is not read over USB, and the exception escapes without
        // a throws clause.
        throw rethrow(new Exception(""));
    }

    /**
     * 连接打印机
     */
    final void connect() {
        try {
            if (output == null) {
                finder = new UsbPrinterFinder(PosPrinterModule.staticContext);
                // findPrinter matches the address against each attached device; no match ends the
                // attempt here.
                device = finder.findPrinter(address);
                if (device == null) {
                    throw new Exception(address + "");
                }
                if (!finder.hasPermission(device)) {
                    // Reset to true before requesting, so a value left false by an earlier request
                    // does not end the wait at once.
                    permissionPending = true;
                    // The intent action must match both the filter here and the string checked in
                    // UsbPermissionReceiver.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(PosPrinterModule.staticContext, 0, new Intent("com.Android.example.USB_PERMISSION"), 0);
                    IntentFilter filter = new IntentFilter("com.Android.example.USB_PERMISSION");
                    /** 注册接收器 */
                    PosPrinterModule.staticContext.registerReceiver(permissionReceiver, filter);
                    /** 请求权限 */
                    UsbManager usbManager = (UsbManager) PosPrinterModule.staticContext.getSystemService(Context.USB_SERVICE);
                    usbManager.requestPermission(device, permissionIntent);
                    /** 等待权限 */
                    while (permissionPending) {
                        // Polls every 500 ms until the receiver clears the flag, blocking the
                        // caller, which holds the per-address lock taken in writeWithRetry or
                        // getStatus.
                        Thread.sleep(500);
                    }
                    PosPrinterModule.staticContext.unregisterReceiver(permissionReceiver);
                }
                usbInterface = device.getInterface(0);
                // Only bulk endpoints are considered and the last bulk OUT endpoint wins; IN
                // endpoints are skipped.
                for (int x = 0; x < usbInterface.getEndpointCount(); x++) {
                    UsbEndpoint e = usbInterface.getEndpoint(x);
                    switch (e.getType()) {
                        case UsbConstants.USB_ENDPOINT_XFER_BULK:
                            if (e.getDirection() == UsbConstants.USB_DIR_OUT) {
                                outEndpoint = e;
                            } else {
                                e.getDirection();
                            }
                            break;
                    }
                }
                connection = finder.openConnection(device);
                if (connection == null) {
                    // A null connection is reported as a permission problem when permission is
                    // still missing, as after the user declines, and otherwise as a general
                    // failure.
                    if (!finder.hasPermission(device)) {
                        throw new Exception("没有权限连接" + address);
                    } else {
                        throw new Exception("不能连接到设备" + address);
                    }
                } else {
                    // claimInterface with force true detaches a kernel driver bound to the
                    // interface; on failure the opened connection is closed so it does not linger.
                    if (!connection.claimInterface(usbInterface, true)) {
                        connection.close();
                        connection = null;
                        throw new Exception("无法打开连接通道。" + address);
                    }
                    // A non-null output marks the connection as open, so later connect calls
                    // return at once until disconnect clears it.
                    output = new UsbOutputStream(this);
                }
            }
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * 打开输入流
     */
    final void openInput() {
        if (input == null) {
            // UsbInputStream does not read from the device.
            input = new UsbInputStream(this);
        }
    }

    /**
     * 断开连接
     */
    public final void disconnect() {
        try {
            /** 关闭输入端 */
            if (this.input != null) {
                this.input.close();
                input = null;
            }
        } catch (Exception e) {
            input = null;
        }
        try {
            /** 关闭输出端 */
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
        } catch (Exception e) {
            this.output = null;
        }
        /** 关闭连接 */
        if (this.connection != null) {
            // The interface is released before the connection is closed; device and outEndpoint
            // stay set and are reassigned on the next connect.
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
            connection = null;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
