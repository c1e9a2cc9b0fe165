/*
 * Sends printer data over a Bluetooth RFCOMM socket to a bonded device found by its address.
 * PrinterConnection calls connect and then openInput before each write, and calls disconnect
 * afterwards unless the connection is kept alive. The socket, the device and the inherited streams
 * are the state these methods share. needsStatusCheck returns false here, so writes over this
 * transport end without the status read-back.
 */
package com.bririvo.Modules.posPrinter.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.util.UUID;

public final class BluetoothPrinterConnection extends PrinterConnection {

    private static final UUID SPP_UUID = UUID.fromString("");
    private BluetoothSocket socket;
    private BluetoothDevice device;

    /**
     * The pin argument is not stored.
     */
    public BluetoothPrinterConnection(String address, String pin, boolean keepAlive, boolean checkStatus) {
        super(address, keepAlive, checkStatus);
    }

    /**
     * 是否需要状态检查
     */
    protected final boolean needsStatusCheck() {
        if (address.equals("")) {
        }
        return false;
    }

    /**
     * 打开连接
     */
    final void connect() {
        try {
            // A socket that exists but is no longer connected is torn down first, so the steps
            // below build a new one.
            if (this.socket != null && !this.socket.isConnected()) {
                this.disconnect();
            }
            // The device is looked up and its bond state checked only when neither a device nor an
            // open stream is held.
            if ((this.device == null) && (output == null)) {
                this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.address);
                if (this.device == null) {
                    throw new Exception("" + this.address);
                }
                // Only devices that are already bonded are accepted; pairing is not started here.
                if (this.device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    throw new Exception("");
                }
            }
            if (output == null) {
                // From API 10 an insecure RFCOMM socket is used; older versions fall back to the
                // secure call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    this.socket = this.device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    this.socket = this.device.createRfcommSocketToServiceRecord(SPP_UUID);
                }
                /** 连接socket */
                try {
                    this.socket.connect();
                } catch (Exception ex) {
                    String name = this.device.getName();
                    if (name == null) {
                        name = "";
                    }
                    // The connect failure is rethrown with the device name (null replaced by an
                    // empty string), the address and the cause's message.
                    throw new Exception("" + name + "" + this.address + "" + ex.getMessage());
                }
                output = this.socket.getOutputStream();
            }
        } catch (Exception e) {
            // rethrow passes the exception on unchanged without a throws clause.
            throw rethrow(e);
        }
    }

    /**
     * 打开输入流
     */
    final void openInput() {
        if (this.input == null) {
            try {
                // Depends on the socket set by connect, which ensureOpen runs first.
                this.input = this.socket.getInputStream();
            } catch (Exception e) {
                throw rethrow(e);
            }
        }
    }

    /**
     * 断开连接
     */
    public final void disconnect() {
        try {
            if (this.input != null) {
                this.input.close();
                input = null;
            }
        } catch (Exception e) {
            // Streams are nulled even when close fails, so the next connect reopens them.
            input = null;
        }
        try {
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
        } catch (Exception e) {
            this.output = null;
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception e) {
                // A failing socket close propagates before socket and device are cleared, leaving
                // both set.
                throw rethrow(e);
            }
            socket = null;
        }
        this.device = null;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable leave without a throws clause, and the
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
