/*
 * Runs a Bluetooth device scan and offers static helpers for bitmaps and JSON. startDiscovery
 * resets the shared device list, registers the DiscoveryReceiver built in the constructor for
 * found-device and scan-finished broadcasts, and starts the adapter scan. The receiver then fills
 * the list and hands it to the stored Handler. The list, the Handler and the receiver are package
 * fields shared with DiscoveryReceiver, so startDiscovery must run before any broadcast reaches
 * it. decodeBase64Bitmap, createQrCode and devicesToJson use no instance state.
 */
package com.bririvo.Modules.posPrinter.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙搜索
 */
public class BluetoothDiscovery {

    public BluetoothDiscovery() {
        // One receiver per instance, so the register in startDiscovery and the unregister in
        // DiscoveryReceiver act on the same object.
        receiver = new DiscoveryReceiver(this);
    }

    /**
     * Filled by DiscoveryReceiver during a scan; stays null until the first startDiscovery.
     */
    List<BluetoothDeviceInfo> devices = null;

    /**
     * Told once when the scan finishes; DiscoveryReceiver nulls it after sending.
     */
    Handler resultHandler = null;

    public String message = null;


    /**
     * 广播接收器
     */
    BroadcastReceiver receiver;


    /**
     * 开始扫描设备
     */
    public final void startDiscovery(Context context, Handler resultHandler) throws Exception {
        if (devices == null) {
            devices = new ArrayList<>();
        } else {
            // The list is reused rather than replaced, so a list already sent to a Handler by an
            // earlier scan is emptied here too.
            devices.clear();
        }

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new Exception("该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
        }
        /** 如果已经在搜索则取消搜索 */
        if (adapter.isDiscovering()) {
            // A scan already in progress is cancelled so the adapter can begin a new one below.
            adapter.cancelDiscovery();
        }
        /** 注册接收器 */
        IntentFilter actions = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        actions.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before the scan starts so that found-device broadcasts of this scan are
        // caught.
        context.registerReceiver(receiver, actions);
        this.resultHandler = resultHandler;
        /** 开始搜索 */
        if (!adapter.startDiscovery()) {
            // Unregistered again on failure because no finished broadcast will come to do it.
            context.unregisterReceiver(receiver);
            throw new Exception("无法开始搜索蓝牙设备");
        }
    }

    /**
     * 使用base64文本创建Bitmap对象
     */
    public static Bitmap decodeBase64Bitmap(String imageData) {
        // Returns null both when the text is not valid Base64, since the exception is caught, and
        // when BitmapFactory cannot decode the bytes.
        Bitmap bm = null;
        try {
            byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
            bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bm;
    }

    /**
     * 生成二维码图片
     */
    public static Bitmap createQrCode(String text, int width, int height, Bitmap overlapBitmap) {
        Bitmap resultBitmap = null;
        try {
            // Null or empty text yields null without encoding.
            if (text == null || "".equals(text)) {
                return null;
            }

            Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
            // UTF-8 lets non-ASCII text be encoded, and level H is the highest ZXing
            // error-correction level.
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height, hst);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Each matrix cell maps to one pixel at index y * width + x, opaque black
                        // when set and opaque white otherwise; for width 200, cell (3, 2) lands at
                        // 403.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            resultBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while encoding or building the bitmap is printed and turned into null.
            resultBitmap = null;
        }
        return resultBitmap;
    }

    /** 获得设备列表的JSON */
    public static String devicesToJson(List<BluetoothDeviceInfo> deviceList) {
        JSONArray array = new JSONArray();
        // deviceList must not be null; an empty list gives "[]".
        for (BluetoothDeviceInfo device : deviceList) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", device.name);
                obj.put("address", device.address);
                obj.put("isBonded", device.bonded);
                // Keys are name, address and isBonded; an entry whose put fails is left out rather
                // than aborting the whole array.
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }
}
