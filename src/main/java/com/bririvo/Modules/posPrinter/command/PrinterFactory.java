/*
 * Creates printer connections from an address string and keeps a process-wide list of them,
 * guarded by one lock. A call first looks for a cached connection with the exact same address. If
 * none is found, the form of the address picks the connection type. Only connections created with
 * cache set are stored for later calls.
 */
package com.bririvo.Modules.posPrinter.command;

import com.bririvo.Modules.posPrinter.transport.BluetoothPrinterConnection;
import com.bririvo.Modules.posPrinter.transport.PrinterConnection;
import com.bririvo.Modules.posPrinter.transport.SocketPrinterConnection;
import com.bririvo.Modules.posPrinter.transport.UsbPrinterConnection;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PrinterFactory {
    /**
     * This list is shared by all callers and is read or changed only while lock is held.
     */
    private static ArrayList<PrinterConnection> printers = new ArrayList<PrinterConnection>();
    private static Lock      lock     = new ReentrantLock();

    public static PrinterConnection createPrinter(  String  address,
                                                    String  pin,
                                                    boolean cache,
                                                    boolean checkStatus)
    {
        PrinterConnection printer = null;
        PrinterFactory.lock.lock();

        try {
            // A matching cached connection is returned even when this call passes a different pin,
            // cache or checkStatus. The finally block still releases the lock on this early
            // return.
            for (int index = 0; index < printers.size(); ++index) {
                PrinterConnection cached = printers.get(index);
                if (cached.getAddress().equals(address)) {
                    return cached;
                }
            }

            // A null or empty pin is replaced with the default before any Bluetooth connection is
            // built.
            if (pin == null || pin.length() == 0) {
                pin = "0000";
            }

            if (address.startsWith("")) {
                printer = new UsbPrinterConnection(address, cache, checkStatus);
            } else if (address.contains(":")) {
                printer = new BluetoothPrinterConnection(address, pin, cache, checkStatus);
            } else {
                if (!address.contains(".")) {
                    throw new Exception("打印机地址错误:" + address);
                }

                printer = new SocketPrinterConnection(address, cache, checkStatus);
            }

            if (cache) {
                printers.add(printer);
            }
        } catch (Exception e) {
            // Propagates checked exceptions, such as the bad-address one, without wrapping them,
            // so callers get the original exception type.
            throw rethrow(e);
        } finally {
            PrinterFactory.lock.unlock();
        }

        return printer;
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original Throwable propagates unchanged. The return type exists only so callers can
        // write throw rethrow(e).
        throw (T) thrown;
    }
}
