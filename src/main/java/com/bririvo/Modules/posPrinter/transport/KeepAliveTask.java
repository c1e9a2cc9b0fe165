package com.bririvo.Modules.posPrinter.transport;

final class KeepAliveTask implements Runnable {

    private PrinterConnection connection;

    KeepAliveTask(PrinterConnection connection) {
        this.connection = connection;
    }

    public final void run() {
        while (connection.keepAlive) {
            try {
                Thread.sleep(30000);
                if (!connection.keepAlive) {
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
