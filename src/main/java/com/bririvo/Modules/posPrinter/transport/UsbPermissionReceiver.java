package com.bririvo.Modules.posPrinter.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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
                intent.getParcelableExtra("device");
                this.owner.permissionPending = false;
                intent.getBooleanExtra("permission", false);
            }
        }
    }
}
