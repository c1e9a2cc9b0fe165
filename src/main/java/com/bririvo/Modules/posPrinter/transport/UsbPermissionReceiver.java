/*
 * Ends the permission wait in UsbPrinterConnection.connect when the permission broadcast arrives.
 */
package com.bririvo.Modules.posPrinter.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

final class UsbPermissionReceiver extends BroadcastReceiver {
    private UsbPrinterConnection owner;

    UsbPermissionReceiver(UsbPrinterConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.Android.example.USB_PERMISSION".equals(action)) {
            synchronized (this) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The flag is cleared whatever the user chose, since the extras are read but not
                // used; connect then learns the outcome from openConnection and hasPermission.
                this.owner.permissionPending = false;
                intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            }
        }
    }
}
