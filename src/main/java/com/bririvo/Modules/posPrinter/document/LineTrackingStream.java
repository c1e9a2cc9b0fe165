/*
 * Byte buffer that records whether the last byte written was a line feed (10). This lets the
 * document writer add a newline only when output is mid-line.
 */
package com.bririvo.Modules.posPrinter.document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class LineTrackingStream extends ByteArrayOutputStream {

    // 最后写入的字节是否为换行符
    public boolean atLineStart = true;

    @Override
    public final synchronized void write(int value) {
        atLineStart = value == 10;
        super.write(value);
    }

    @Override
    public final void write(byte[] data) {
        // An empty array leaves the flag as it was, since no byte was written.
        if (data.length > 0) {
            atLineStart = data[data.length - 1] == 10;
        }

        try {
            super.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
