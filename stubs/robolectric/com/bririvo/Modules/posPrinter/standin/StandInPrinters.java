// Stand-in printers (devices are not rebuilt): on Robolectric's shadows, a switched-on Bluetooth
// adapter with one paired and one unpaired printer nearby, and one USB printer that keeps every
// byte written to it. The shadows below are registered in robolectric.properties.
package com.bririvo.Modules.posPrinter.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public final class StandInPrinters {
    public static final String PAIRED_ADDRESS = "00:11:22:33:44:55";
    public static final String UNPAIRED_ADDRESS = "66:77:88:99:AA:BB";
    public static final int USB_PRODUCT_ID = 1234;
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** Switches Bluetooth on with both printers nearby and attaches the USB printer. */
    public static void attach(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = printer(adapter, PAIRED_ADDRESS, "Paired Printer", BluetoothDevice.BOND_BONDED);
        printer(adapter, UNPAIRED_ADDRESS, "Nearby Printer", BluetoothDevice.BOND_NONE);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));

        attachUsb(context, USB_PRODUCT_ID, UsbConstants.USB_CLASS_PRINTER);
        synchronized (received) {
            received.reset();
        }
    }

    private static BluetoothDevice printer(BluetoothAdapter adapter, String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBondState(bondState);
        shadow.setCreatedBond(true);
        return device;
    }

    /** Attaches a USB device, with permission granted, whose interface 0 has one bulk OUT endpoint. */
    public static UsbDevice attachUsb(Context context, int productId, int interfaceClass) {
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productId, 0x0416, productId,
                0, 0, 0, "Stand-in", "USB device " + productId, "1.0",
                new UsbConfiguration[]{configuration}, "SN" + productId, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Every byte the USB printer has received since attach(). */
    public static byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** A started discovery finds both printers, then stops and says it has finished. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            super.startDiscovery();
            Context context = RuntimeEnvironment.getApplication();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Both found devices and the finish are announced before startDiscovery returns,
            // whereas Android reports them later, during the discovery period.
            for (String address : new String[]{PAIRED_ADDRESS, UNPAIRED_ADDRESS}) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address));
                context.sendBroadcast(found);
            }
            cancelDiscovery();
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            return true;
        }
    }

    /** A bond asked for starts on any device: it completes on a nearby printer and fails on any other. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected boolean createBond() {
            super.createBond();
            Intent changed = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            changed.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            // Only one state change is sent, carrying the state set in printer(); Android first
            // reports BOND_BONDING.
            changed.putExtra(BluetoothDevice.EXTRA_BOND_STATE, getBondState());
            RuntimeEnvironment.getApplication().sendBroadcast(changed);
            return true;
        }
    }

    /** The USB printer takes every byte at once and keeps it. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            synchronized (received) {
                // Every call takes the whole length whatever the endpoint and timeout; Android may
                // transfer less or return a negative value on failure.
                received.write(buffer, 0, length);
            }
            return length;
        }
    }
}
