/*
 * Runs one module method from the command line under Robolectric and prints what comes back. The
 * call property is split into a module name and a method, and the module's class is looked up by
 * name in /module.json. That class is built with a UZWebView over the application context, and its
 * jsmethod_ entry is invoked with the params property as JSON. The main looper is then pumped for
 * up to 10 s until a reply arrives, and the replies and the bytes StandInPrinters received are
 * printed as hex.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bririvo.Modules.posPrinter.standin.StandInPrinters;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's part: calls one module method, as -Dcall=module.method -Dparams=JSON, on the
 * stand-in printers, and prints the replies and the bytes the USB printer received.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHost {
    @Test
    public void run() throws Exception {
        // Without -Dcall this lists the USB printers.
        String call = System.getProperty("call", "posPrinter.getUsbPrinters");
        // Splits at the first dot, so "posPrinter.getUsbPrinters" gives module "posPrinter" and
        // method "getUsbPrinters"; a call with no dot makes substring(0, -1) throw.
        String moduleName = call.substring(0, call.indexOf('.'));
        String method = call.substring(call.indexOf('.') + 1);
        InputStream registration = ModuleHost.class.getResourceAsStream("/module.json");
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token.
        JSONArray modules = new JSONArray(new Scanner(registration, "UTF-8").useDelimiter("\\A").next());
        String className = null;
        // There is no break, so if a name appears twice the last entry's class is used.
        for (int i = 0; i < modules.length(); i++) {
            if (modules.getJSONObject(i).getString("name").equals(moduleName)) {
                className = modules.getJSONObject(i).getString("class");
            }
        }
        if (className == null) {
            throw new IllegalArgumentException("no module " + moduleName + " in module.json");
        }

        Context context = RuntimeEnvironment.getApplication();
        // Attaches the printers before the module is built and called, so the module sees them
        // from its first call.
        StandInPrinters.attach(context);
        Class<?> moduleClass = Class.forName(className);
        // The module class needs a public constructor that takes a UZWebView.
        Object module = moduleClass.getConstructor(UZWebView.class).newInstance(new UZWebView(context));
        // The listener may be called from another thread, so every access to this list is
        // synchronized.
        final List<String> replies = new ArrayList<String>();
        UZModuleContext uzContext = new UZModuleContext(new JSONObject(System.getProperty("params", "{}")), context,
                new UZModuleContext.Listener() {
                    public void onReply(Object ret, JSONObject err) {
                        synchronized (replies) {
                            replies.add("ret: " + ret + "\nerr: " + err);
                        }
                    }
                });
        // getMethod finds only a public jsmethod_<method>(UZModuleContext); exceptions it throws
        // arrive wrapped in InvocationTargetException.
        moduleClass.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, uzContext);
        // Each pass idles the main looper so that replies posted to it run, then stops at the
        // first reply; later replies are not waited for.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (replies) {
                if (!replies.isEmpty()) {
                    break;
                }
            }
            Thread.sleep(50);
        }
        synchronized (replies) {
            System.out.println(replies.isEmpty() ? "no reply in 10 s" : String.join("\n", replies));
        }
        StringBuilder hex = new StringBuilder();
        // A Byte formats with %02x as its unsigned value, so bytes 27, 64, -1 print as "1b 40 ff";
        // the trim drops the trailing space.
        for (byte b : StandInPrinters.received()) {
            hex.append(String.format("%02x ", b));
        }
        System.out.println("usb printer received: " + hex.toString().trim());
    }
}
