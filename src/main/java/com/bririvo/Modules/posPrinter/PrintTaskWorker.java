/*
 * Prints one task of a batch. It reads the printer address, content and options from the task
 * JSON, opens a connection through PrinterFactory and prints the content copyNum times. Failures
 * are added to the runner's shared error collections while holding its lock. Every task is marked
 * done in a finally block, so the polling runner can finish whether printing succeeded or not.
 */
package com.bririvo.Modules.posPrinter;

import com.bririvo.Modules.posPrinter.transport.PrinterConnection;
import com.bririvo.Modules.posPrinter.command.PrinterFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PrintTaskWorker implements Runnable {
    private PrintTaskRunner runner;
    private JSONObject task;
    private int taskIndex;

    PrintTaskWorker(PrintTaskRunner runner, JSONObject task, int taskIndex) {
        this.runner = runner;
        this.task = task;
        this.taskIndex = taskIndex;
    }

    @Override
    public final void run() {
        // Declared outside the try so the error entry can name the printer when a later field is
        // missing. It stays empty when printerAddr itself is missing.
        String printerAddr = "";

        try {
            printerAddr = task.getString("printerAddr");
            String content = task.getString("content");
            String pin = task.optString("pin", "0000");
            boolean canReadStatus = task.optBoolean("canReadStatus", true);
            int copyNum = task.optInt("copyNum", 1);
            boolean keepAlive = task.optBoolean("keepAlive", false);
            boolean openCashBox = task.optBoolean("openCashBox", false);
            JSONArray cmd = task.optJSONArray("cmd");

            byte[] decCmd = null;
            if (cmd != null) {
                decCmd = new byte[cmd.length()];
                for (int j = 0; j < decCmd.length; j++) {
                    // Each integer keeps only its low eight bits; for example, 256 becomes 0 and
                    // 255 becomes -1.
                    decCmd[j] = (byte) (cmd.getInt(j));
                }
            }
            PrinterConnection printer = PrinterFactory.createPrinter(printerAddr, pin, keepAlive, canReadStatus);

            // 如果启用了弹钱箱，则先弹钱箱
            if (openCashBox) {
                printer.wakeUp();
            }
            // 增加对特定命令的支持
            if (decCmd != null) {
                // The extra command bytes are handed to the connection through pendingBytes before
                // printText is called. Tasks without cmd leave the field untouched.
                printer.pendingBytes = decCmd;
            }
            printer.printText(content, copyNum);
        } catch (Exception e) {
            // The lock keeps the separator check, the append and the errorList index consistent
            // when several workers fail at once. For example, failures A then B give "A\r\nB", and
            // B is stored at index 1.
            runner.lock.lock();
            if (runner.errorBuffer.length() > 0) {
                runner.errorBuffer.append("\r\n");
            }
            runner.errorBuffer.append(e.getMessage());

            JSONObject err = new JSONObject();
            try {
                err.put("printerAddr", printerAddr);
                err.put("msg", e.getMessage());
                err.put("taskIndex", taskIndex);
                // Putting at index length() appends at the end, and holding the lock stops two
                // workers from taking the same index.
                runner.errorList.put(runner.errorList.length(), err);
            } catch (JSONException e1) {
            }

            runner.lock.unlock();
        } finally {
            try {
                // Without the flag the runner would poll forever. The write is made under the
                // task's monitor, and the runner reads under the same monitor.
                synchronized (task) {
                    task.put("__done", true);
                }
            } catch (JSONException e1) {
            }
        }
    }
}
