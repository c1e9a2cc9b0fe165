/*
 * Reports the outcome of Bluetooth pairing for one device address back to the JavaScript caller.
 * PosPrinterModule registers it for bond-state and pairing-request broadcasts before it asks the
 * device to bond. When the bond state reaches bonded or none, it unregisters itself and calls
 * success or error on the stored module context.
 */
package com.bririvo.Modules.posPrinter;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

final class BondStateReceiver extends BroadcastReceiver {
    /**
     * Broadcasts for any other device address are ignored, so several receivers for different
     * printers can be registered at the same time.
     */
    private String address;
    private UZModuleContext moduleContext;

    BondStateReceiver(PosPrinterModule module, String address, UZModuleContext moduleContext) {
        this.address = address;
        this.moduleContext = moduleContext;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Both the address and the action must match. Intermediate states such as bonding fall
        // through, so the receiver stays registered until a final state arrives.
        if (device.getAddress().equals(address) && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            int bondState = device.getBondState();
            if (bondState == BluetoothDevice.BOND_BONDED) {
                // The receiver unregisters before replying, so later bond broadcasts for the same
                // device cannot produce a second callback on the same context.
                context.unregisterReceiver(this);

                JSONObject ret = new JSONObject();
                try {
                    ret.put("result", "ok");
                } catch (JSONException e) {
                }
                moduleContext.success(ret, true);
            } else if (bondState == BluetoothDevice.BOND_NONE) {
                // BOND_NONE after a pairing request means pairing ended without a bond, so it is
                // reported as an error with a fixed message.
                context.unregisterReceiver(this);

                JSONObject ret = new JSONObject();
                try {
                    ret.put("msg", "绑定失败");
                } catch (JSONException e) {
                }
                moduleContext.error(null, ret, true);
            }
        } else if (device.getAddress().equals(address)) {
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            }
        }
    }
}
