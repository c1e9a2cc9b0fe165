/*
 * Reaches a network printer over TCP on port 9100 at the given address. connect opens the socket
 * and output stream, openInput takes the input stream from the same socket, and disconnect closes
 * all three. PrinterConnection drives them in that order under its per-address lock.
 * needsStatusCheck returns true, so unless status checks are switched off, each write without
 * keepAlive ends by reading one status byte.
 */
package com.bririvo.Modules.posPrinter.transport;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Socket方式直接连接打印机
 */
public final class SocketPrinterConnection extends PrinterConnection {


    /**
     * Socket端口号
     */
    private int port = 9100;

    private Socket socket;

    /**
     * 构造连接
     *
     * @param address    地址
     * @param keepAlive  保持连接
     * @param checkStatus 状态检查
     */
    public SocketPrinterConnection(String address, boolean keepAlive, boolean checkStatus) {
        super(address, keepAlive, checkStatus);
    }

    /**
     * 是否需要状态检查
     */
    protected final boolean needsStatusCheck() {
        return true;
    }

    /**
     * 打开连接
     */
    final void connect() {
        try {
            // A socket is created only while no output stream is open, so a kept-alive connection
            // reuses it.
            if (output == null) {
                socket = new Socket();
                SocketAddress server = new InetSocketAddress(address, port);
                try {
                    // The connect attempt waits at most 1500 ms; its exception is replaced by one
                    // naming the address, and the cause is dropped.
                    socket.connect(server, 1500);
                } catch (Exception ex) {
                    throw new Exception("无法连接打印机！" + address);
                }
                output = socket.getOutputStream();
            }
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * 打开输入流
     */
    final void openInput() {
        if (input == null) {
            try {
                // socket must have been set by connect, which ensureOpen runs first.
                input = socket.getInputStream();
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
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (Exception e) {
            input = null;
        }
        try {
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (Exception e) {
            output = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // A failed socket close propagates and leaves socket set.
                throw rethrow(e);
            }
            socket = null;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
