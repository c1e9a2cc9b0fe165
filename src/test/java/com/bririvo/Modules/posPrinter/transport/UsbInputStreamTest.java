/*
 * Checks that a single-byte read from a UsbInputStream built over null returns -1, meaning end of
 * stream.
 */
package com.bririvo.Modules.posPrinter.transport;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UsbInputStreamTest {
    @Test
    public void aSingleByteReadAtTheEndOfTheStreamGivesMinusOne() {
        assertEquals(-1, new UsbInputStream(null).read());
    }
}
