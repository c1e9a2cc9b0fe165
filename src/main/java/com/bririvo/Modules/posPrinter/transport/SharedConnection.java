/*
 * Holds one entry per printer address, created by PrinterConnection; its lock serialises writes
 * and status queries across every connection to that address.
 */
package com.bririvo.Modules.posPrinter.transport;

import java.util.concurrent.locks.ReentrantLock;

final class SharedConnection {

    /**
     * 构造
     *
     * @param address 地址
     */
    public SharedConnection(PrinterConnection connection, String address) {
        this.address = address;
    }

    /**
     * 地址
     */
    public String address;

    /**
     * 锁
     */
    public ReentrantLock lock = new ReentrantLock();

}
