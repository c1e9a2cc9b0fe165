/*
 * Reads one printer's status on a background thread. It returns the JSON object from getStatus to
 * the caller unchanged, or the exception message as an error.
 */
package com.bririvo.Modules.posPrinter;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.bririvo.Modules.posPrinter.transport.PrinterConnection;
import com.bririvo.Modules.posPrinter.command.PrinterFactory;

import org.json.JSONException;
import org.json.JSONObject;

final class PrinterStatusTask implements Runnable {
    private UZModuleContext context;

    PrinterStatusTask(PosPrinterModule module, final UZModuleContext context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            // The connection is always requested with keepAlive false and canReadStatus true,
            // whatever the caller's options say. The pin defaults to "0000".
            PrinterConnection printer = PrinterFactory.createPrinter(
                    this.context.optString("printerAddr"),
                    this.context.optString("pin", "0000"),
                    false,
                    true);
            JSONObject ret = printer.getStatus();

            this.context.success(ret, true);
        } catch (Exception e) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException e1) {
            }
            this.context.error(null, ret, true);
        }
    }
}
