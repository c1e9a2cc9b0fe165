/*
 * Sends a raw command, given by the JavaScript caller as an array of integers, to one printer and
 * reports ok or the exception message. PosPrinterModule runs each instance on its own new thread,
 * so the blocking write and the reply both happen off the calling thread.
 */
package com.bririvo.Modules.posPrinter;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.bririvo.Modules.posPrinter.transport.PrinterConnection;
import com.bririvo.Modules.posPrinter.command.PrinterFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EscCommandTask implements Runnable {
    private UZModuleContext context;

    EscCommandTask(PosPrinterModule module, final UZModuleContext context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            String printerAddr = this.context.optString("printerAddr");
            boolean keepAlive = this.context.optBoolean("keepAlive", false);
            // The parameter is read as decCmd. If it is absent, cmd is null, and the length call
            // below throws into the outer catch, which reports an error.
            JSONArray cmd = this.context.optJSONArray("decCmd");
            boolean canReadStatus = this.context.optBoolean("canReadStatus", true);

            byte[] decCmd = new byte[cmd.length()];
            for (int i = 0; i < decCmd.length; i++) {
                // Each integer is narrowed to a byte, keeping its low eight bits. For example, 27
                // stays 27, 255 becomes -1 and 256 becomes 0.
                decCmd[i] = (byte) (cmd.getInt(i));
            }
            // The pin is fixed at "0000" here, while other entry points read it from the caller.
            // keepAlive defaults to false and canReadStatus defaults to true.
            PrinterConnection printer = PrinterFactory.createPrinter(printerAddr, "0000", keepAlive, canReadStatus);
            printer.write(decCmd);

            JSONObject ret = new JSONObject();
            try {
                ret.put("result", "ok");
            } catch (JSONException e1) {
            }
            context.success(ret, true);
        } catch (Exception e) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException e1) {
            }
            context.error(null, ret, true);
        }
    }
}
