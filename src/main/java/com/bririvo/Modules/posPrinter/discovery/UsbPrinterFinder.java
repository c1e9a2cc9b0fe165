/*
 * Looks up attached USB devices through the UsbManager obtained once in the constructor.
 * findPrinter matches a device against an address string made of its product ID and a
 * printer-class tag. UsbPrinterConnection uses it together with hasPermission and openConnection
 * to reach the device.
 */
package com.bririvo.Modules.posPrinter.discovery;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 查找USB打印机
 *
 */
public final class UsbPrinterFinder {
    /**
     * 上下文
     */
    private Context context;
    /**
     * USB管理器
     */
    private UsbManager usbManager;

    /**
     * 打印机检索器的构造器
     *
     * @param context 上下文
     */
    public UsbPrinterFinder(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * 搜索打印机
     */
    public final UsbDevice findPrinter(String address) {
        Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
        UsbDevice usbDevice;
        while (iterator.hasNext()) {
            usbDevice = iterator.next();
            // Only the first interface decides the tag.
            UsbInterface usbInterface = usbDevice.getInterface(0);
            String deviceType = "none";
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                deviceType = "Printer";
            }
            // The key is productId:Printer or productId:none, compared ignoring case; product 1234
            // with a printer-class first interface matches "1234:printer". The first match in map
            // order wins, and no match gives null.
            if (("" + usbDevice.getProductId() + ":" + deviceType).equalsIgnoreCase(address)) {
                return usbDevice;
            }
        }
        return null;
    }

    public final ArrayList<UsbDevice> listDevices() {
        // A fresh list of every attached device, with no class filter.
        ArrayList<UsbDevice> listResult = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            listResult.add(device);
        }
        return listResult;
    }

    public final boolean hasPermission(UsbDevice usbDevice) {
        return usbManager.hasPermission(usbDevice);
    }

    public final UsbDeviceConnection openConnection(UsbDevice usbDevice) {
        // UsbManager.openDevice returns null when the device cannot be opened, which connect
        // checks.
        return usbManager.openDevice(usbDevice);
    }
}
