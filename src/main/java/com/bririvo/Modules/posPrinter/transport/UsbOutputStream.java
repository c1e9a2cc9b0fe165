/*
 * Writes to a USB printer by splitting data into chunks sent with bulkTransfer on the owner's
 * connection and OUT endpoint, both set by UsbPrinterConnection.connect. close does nothing
 * because the owner closes the device.
 */
package com.bririvo.Modules.posPrinter.transport;

import java.io.IOException;
import java.io.OutputStream;

final class UsbOutputStream extends OutputStream {
    private UsbPrinterConnection owner;

    UsbOutputStream(UsbPrinterConnection owner) {
        this.owner = owner;
    }

    public final void close() {
    }

    public final void write(int oneByte) throws IOException {
        write(new byte[]{(byte) oneByte});
    }

    public final void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    public final void write(byte[] data, int pos, int count) throws IOException {
        int buffSize = 512;
        try {
            // The chunk size is half the endpoint's maximum packet size, or 512 if the endpoint is
            // unset; with a 64-byte packet size, 100 bytes go out as 32, 32, 32 and 4.
            buffSize = this.owner.outEndpoint.getMaxPacketSize() / 2;
        } catch (Exception ignored) {
        }
        while (count > 0) {
            int chunkSize = Math.min(count, buffSize);
            byte[] buff = new byte[chunkSize];
            for (int i = 0; i < chunkSize; i++) {
                buff[i] = data[i + pos];
            }
            pos += chunkSize;
            count -= chunkSize;
            // Each chunk waits up to 3000 ms, and a negative result aborts the rest with
            // IOException.
            if(this.owner.connection.bulkTransfer(owner.outEndpoint, buff, chunkSize, 3000) < 0){
                throw new IOException("");
            }
        }
    }
}
