/*
 * Exposes the printer functions to the JavaScript side through jsmethod_ entry points. These list
 * bonded, discovered or USB printers, pair and unpair Bluetooth devices, read status, send raw
 * commands and print to several printers at once. Blocking printer I/O runs on new threads through
 * PrinterStatusTask, EscCommandTask and PrintTaskRunner. Bluetooth discovery and pairing answer
 * later, through PrintResultHandler or BondStateReceiver. Replies go through success or error on
 * the given module context, and errors carry a JSON object with a msg field.
 */
package com.bririvo.Modules.posPrinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.bririvo.Modules.posPrinter.command.PrinterFactory;
import com.bririvo.Modules.posPrinter.discovery.BluetoothDeviceInfo;
import com.bririvo.Modules.posPrinter.discovery.BluetoothDiscovery;
import com.bririvo.Modules.posPrinter.discovery.UsbPrinterFinder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosPrinterModule extends UZModule {
    /**
     * Both static fields are overwritten by each constructor call, so the most recently
     * constructed module's context and handler are the ones held. The USB listing reads its
     * context from here rather than from mContext.
     */
    public static Context staticContext;
    public static Handler staticHandler;

    public PosPrinterModule(UZWebView webView) {
        super(webView);

        // new Handler() binds to the looper of the constructing thread, so the module must be
        // constructed on a thread that has one.
        PosPrinterModule.staticHandler = new Handler();
        PosPrinterModule.staticContext = webView.getContext();
    }

    public void jsmethod_getBluetoothPrinters(final UZModuleContext moduleContext) {
        try {
            // Only the exact value "bonded" lists already paired devices and answers at once. Any
            // other value, including a missing one, starts a discovery scan whose results arrive
            // later through PrintResultHandler.
            String status = moduleContext.optString("status");
            BluetoothDiscovery btDiscovery = new BluetoothDiscovery();
            if("bonded".equals(status)){
                List<BluetoothDeviceInfo> devices = new ArrayList<BluetoothDeviceInfo>();
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if(null==btAdapter || !btAdapter.isEnabled()) {
                    throw new Exception("该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
                }
                Set<BluetoothDevice> bluetoothDevices = btAdapter.getBondedDevices();
                if(bluetoothDevices.size()>0){
                    for(BluetoothDevice b : bluetoothDevices){
                        BluetoothDeviceInfo d = new BluetoothDeviceInfo(btDiscovery);
                        d.name = b.getName();
                        d.address = b.getAddress();
                        // Devices from getBondedDevices are normally bonded, but the flag is still
                        // read from each device's current state.
                        d.bonded = b.getBondState() == BluetoothDevice.BOND_BONDED;
                        devices.add(d);
                    }
                }
                moduleContext.success(BluetoothDiscovery.devicesToJson(devices), true, true);
            }else{
                Handler h = new PrintResultHandler(this, moduleContext);
                // The handler is created on the calling thread, so the discovery reply is
                // delivered on that thread's looper.
                btDiscovery.startDiscovery(mContext, h);
            }
        } catch (Exception e) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException e1) {
            }
            moduleContext.error(null, ret, true);
        }
    }

    public void jsmethod_getPrinterStatus(final UZModuleContext context) {
        Runnable task = new PrinterStatusTask(this, context);
        // Status reading and command sending do blocking I/O, so each call gets a fresh thread,
        // and the reply is sent from that thread.
        new Thread(task).start();
    }

    public void jsmethod_sendEscCommandToPrinter(final UZModuleContext context) {
        Runnable task = new EscCommandTask(this, context);
        new Thread(task).start();
    }

    public void jsmethod_printOnSpecifiedPrinters(final UZModuleContext moduleContext) {
        JSONArray taskList = moduleContext.optJSONArray("taskList");
        // The lock and both error collections are created per call. The runner and all of its
        // worker threads share them.
        Lock lock = new ReentrantLock();
        StringBuffer errorBuffer = new StringBuffer();
        JSONArray errorList = new JSONArray();

        // 对任务进行预处理
        try {
            for (int i = 0; i < taskList.length(); i++) {
                JSONObject task = taskList.getJSONObject(i);

                String printerAddr = task.getString("printerAddr");
                String pin = task.optString("pin", "0000");
                boolean canReadStatus = task.optBoolean("canReadStatus", true);
                boolean keepAlive = task.optBoolean("keepAlive", false);
                // Keep-alive connections are opened here, on the calling thread, before the print
                // thread starts. The workers later call createPrinter again with the same address,
                // pin and flags.
                if (keepAlive) { // 如果需要保持连接，则提前创建该连接（预连接）
                    PrinterFactory.createPrinter(printerAddr, pin, keepAlive, canReadStatus);
                }
            }
        } catch (Exception e) {

        }

        // Any exception in the pass above, such as a task without printerAddr, silently ends that
        // pass. The runner still starts, and the same task fails again inside its worker, where it
        // is reported.
        Runnable task = new PrintTaskRunner(this, taskList, lock, errorBuffer, errorList, moduleContext);
        new Thread(task).start();
    }

    /**
     * 通过USB获取连接的打印机；
     *
     * @param moduleContext
     */
    public void jsmethod_getUsbPrinters(final UZModuleContext moduleContext) {
        try {
            ArrayList<UsbDevice> deviceList = new UsbPrinterFinder(PosPrinterModule.staticContext).listDevices();
            JSONArray printers = new JSONArray();
            for (UsbDevice d : deviceList) {
                JSONObject printer = new JSONObject();
                try {
                    UsbInterface interface0 = d.getInterface(0);
                    String profile = "none";
                    // Only the first interface is checked. A device with no interfaces throws from
                    // getInterface outside the JSONException catch, which ends the whole listing
                    // with an error.
                    if (interface0.getInterfaceClass() == android.hardware.usb.UsbConstants.USB_CLASS_PRINTER) {
                        profile = "Printer";
                    }
                    // Example: product id 8215 with a printer-class first interface gives
                    // "u:8215:Printer"; any other class gives "u:8215:none".
                    String uri = "u:" + d.getProductId() + ":" + profile; // "u"表征为USB设备，紧跟其后的是打印机ID，然后是标准的终端类型标识
                    Log.i("usb device", uri);

                    printer.put("name", d.getDeviceName());
                    printer.put("address", uri);
                    printers.put(printer);
                } catch (JSONException e) {
                    continue;
                }
            }

            // The array is sent as a string, in the same way as the Bluetooth listings send the
            // string from devicesToJson.
            moduleContext.success(printers.toString(), true, true);
        } catch (Exception e) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException e1) {
            }
            moduleContext.error(null, ret, true);
        }
    }

    /**
     * 创建到打印机的绑定关系；
     *
     * @param moduleContext
     */
    public void jsmethod_createBondToPrinter(final UZModuleContext moduleContext) {
        // A missing address becomes the literal "null". getRemoteDevice rejects that as an invalid
        // address, so the call ends in the catch with an error.
        String address = moduleContext.optString("address", "null");
        String pin = moduleContext.optString("pin", "0000");

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null || !btAdapter.isEnabled()) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
            } catch (JSONException e1) {
            }
            moduleContext.error(null, ret, true);
            return; // 中止
        }
        // An active discovery scan is cancelled before pairing is attempted.
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }

        // Declared outside the try so that the catch can unregister the receiver if a step fails
        // after registration.
        BroadcastReceiver bondStateReceiver = null;
        try {
            BluetoothDevice device = btAdapter.getRemoteDevice(address);
            if (device == null) {
                throw new Exception("未找到指定的蓝牙设备");
            }

            int bondState = device.getBondState();
            // For an unbonded device, the reply is left to BondStateReceiver. Only an already
            // bonded device is answered directly here.
            if (bondState != BluetoothDevice.BOND_BONDED) { // 如果配对尚未完成，则注册接收配对结果的广播接收器
                // 注册配对广播接收器，用于接收蓝牙配对结果
                bondStateReceiver = new BondStateReceiver(this, address, moduleContext);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                // Registration happens before createBond, so bond-state broadcasts caused by the
                // request reach the receiver.
                moduleContext.getContext().registerReceiver(bondStateReceiver, intentFilter);

                // Both methods are reached by reflection. setPin's result is not checked; a false
                // from createBond, or a missing method, lands in the catch, which unregisters the
                // receiver.
                Method setPin = device.getClass().getMethod("setPin", byte[].class);
                // getBytes uses the platform default charset; the default "0000" becomes four
                // bytes.
                setPin.invoke(device, pin.getBytes());

                Method createBond = device.getClass().getMethod("createBond");
                boolean success = (Boolean) createBond.invoke(device);
                if (!success) {
                    throw new Exception("绑定失败");
                }
            } else {
                JSONObject ret = new JSONObject();
                ret.put("result", "ok");
                moduleContext.success(ret, true);
            }
        } catch (Exception e) {
            if (bondStateReceiver != null) {
                moduleContext.getContext().unregisterReceiver(bondStateReceiver);
            }
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException e1) {
            }
            moduleContext.error(null, ret, true);
        }
    }

    public void jsmethod_removeBondToPrinter(final UZModuleContext moduleContext) {
        // As in createBondToPrinter, a missing address becomes "null" and fails in
        // getRemoteDevice.
        String address = moduleContext.optString("address", "null");

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null || !btAdapter.isEnabled()) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
            } catch (JSONException e1) {
            }
            moduleContext.error(null, ret, true);
            return; // 中止
        }
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }

        try {
            BluetoothDevice device = btAdapter.getRemoteDevice(address);
            int bondState = device.getBondState();
            // A device that is not bonded is left alone and still reported as ok. For a bonded
            // device, ok is sent right after removeBond returns, without waiting for a bond-state
            // broadcast.
            if (bondState == BluetoothDevice.BOND_BONDED) {
                Method removeBond = device.getClass().getMethod("removeBond");
                removeBond.invoke(device);
            }

            JSONObject ret = new JSONObject();
            ret.put("result", "ok");
            moduleContext.success(ret, true);
        }
        catch (Exception e) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException e1) {
            }
            moduleContext.error(null, ret, true);
        }
    }
}
