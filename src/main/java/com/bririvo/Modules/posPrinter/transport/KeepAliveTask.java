/*
 * Runs the background loop started for kept-alive connections. Every 30 seconds it sends an empty
 * write through writeWithRetry while the connection still exists, keepAlive is on and the output
 * stream is open. It holds the connection only weakly, so the loop ends once the connection is
 * collected. It swallows exceptions so that one failed ping does not stop the loop.
 */
package com.bririvo.Modules.posPrinter.transport;

import java.lang.ref.WeakReference;

final class KeepAliveTask implements Runnable {

    private WeakReference<PrinterConnection> reference;

    KeepAliveTask(PrinterConnection connection) {
        this.reference = new WeakReference<PrinterConnection>(connection);
    }

    public final void run() {
        PrinterConnection connection = reference.get();
        while (connection != null && connection.keepAlive) {
            try {
                // 休眠时不持有连接，丢弃的连接才能被回收
                connection = null;
                Thread.sleep(30000);
                connection = reference.get();
                if (connection == null || !connection.keepAlive) {
                    break;
                }
                if (connection.output != null) {
                    connection.writeWithRetry(new byte[]{}, null);
                }
            } catch (Exception e) {
            }
        }
    }
}
