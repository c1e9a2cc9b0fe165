/*
 * Delivers the result of a Bluetooth discovery scan to the JavaScript caller on the thread that
 * created the handler. A message with code 4 carries the found devices as a list in obj, which
 * devicesToJson turns into the reply. Messages with other codes are only passed on to the base
 * Handler.
 */
package com.bririvo.Modules.posPrinter;

import android.os.Handler;
import android.os.Message;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.bririvo.Modules.posPrinter.discovery.BluetoothDeviceInfo;
import com.bririvo.Modules.posPrinter.discovery.BluetoothDiscovery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class PrintResultHandler extends Handler {
    private UZModuleContext context;

    PrintResultHandler(PosPrinterModule module, UZModuleContext context) {
        this.context = context;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 4: {
                // 传递消息到JS端
                try {
                    // A null obj is treated as an empty list, so a scan that found nothing still
                    // returns a JSON list.
                    String json = BluetoothDiscovery.devicesToJson((null == msg.obj) ? new ArrayList<BluetoothDeviceInfo>() : (List<BluetoothDeviceInfo>) msg.obj);
                    context.success(json, true, true);
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    // getMessage can return null, and putting null into a JSONObject removes the
                    // key instead of setting it. An empty string is used so that msg is always
                    // present.
                    if (null == errorMsg) {
                        errorMsg = "";
                    }
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("msg", errorMsg);
                    } catch (JSONException e1) {
                    }
                    context.error(null, ret, true);
                }
                break;
            }
        }

        super.handleMessage(msg);
    }
}
