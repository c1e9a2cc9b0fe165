/*
 * Receives scan broadcasts for a BluetoothDiscovery. It appends each found device to the owner's
 * list and, when the scan finishes, sends that list to the owner's Handler once and unregisters
 * itself.
 */
package com.bririvo.Modules.posPrinter.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

final class DiscoveryReceiver extends BroadcastReceiver {

    private BluetoothDiscovery owner = null;

    DiscoveryReceiver(BluetoothDiscovery owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // When discovery starts
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            // nothing.
        }
        // When discovery finds a device
        else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Create a new device item
            BluetoothDeviceInfo info = new BluetoothDeviceInfo(owner);
            info.name = device.getName();
            info.address = device.getAddress();
            info.bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
            // Appends to owner.devices directly, which startDiscovery creates before registering
            // this receiver.
            owner.devices.add(info);
        }
        // When discovery is finished, deliver the found devices
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if (owner.resultHandler != null) {
                Message msg = Message.obtain();
                msg.obj = owner.devices;
                // The Handler receives what 4 and, as obj, the owner's device list itself rather
                // than a copy.
                msg.what = 4;
                owner.resultHandler.sendMessage(msg);
                // Clearing the handler stops a second finished broadcast from reporting again.
                owner.resultHandler = null;
            }
            // Unregisters even when no handler is set, undoing the register in startDiscovery.
            context.unregisterReceiver(owner.receiver);
        }
    }
}
