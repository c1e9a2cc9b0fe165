/*
 * Provides the input stream for USB connections; close does nothing and every read reports end of
 * stream, so read() returns -1.
 */
package com.bririvo.Modules.posPrinter.transport;

import java.io.InputStream;

final class UsbInputStream extends InputStream {
    UsbInputStream(UsbPrinterConnection owner) {
    }

    public final void close() {
    }

    public final int read() {
        byte[] bit = new byte[1];
        // A byte that is read is masked with 0xFF to give a value from 0 to 255.
        return read(bit) < 1 ? -1 : bit[0] & 0xFF;
    }

    public final int read(byte[] data) {
        return read(data, 0, data.length);
    }

    public final int read(byte[] data, int pos, int count) {
        return -1;
    }
}
