/*
 * Tests PosPrinterModule by calling its jsmethod_ entries the way the engine does: by reflection,
 * with a UZModuleContext whose listener records each (ret, err) pair. call() pumps the main looper
 * until exactly one reply has arrived, and success, errorMessage and list then check that reply's
 * shape. Before each test the printers are attached again and a fresh module is built, and the
 * bytes sent to USB are read back through StandInPrinters.received(). The tests cover Bluetooth
 * listing, bonding and unbonding, USB listing, raw ESC commands, print tasks with copies and
 * per-task errors, and how PrinterFactory caches connections.
 */
package com.bririvo.Modules.posPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.os.Looper;

import com.bririvo.Modules.posPrinter.command.PrinterFactory;
import com.bririvo.Modules.posPrinter.standin.StandInPrinters;
import com.bririvo.Modules.posPrinter.transport.PrinterConnection;
import com.bririvo.Modules.posPrinter.transport.UsbPrinterConnection;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosPrinterModuleTest {
    /**
     * The USB printer's address, built from its product id, in the form the tests pass as
     * printerAddr.
     */
    private static final String USB = StandInPrinters.USB_PRODUCT_ID + ":Printer";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is {ret, err}; the list is locked because a reply may come from a worker thread.
     */
    private final List<Object[]> replies = new ArrayList<Object[]>();
    private PosPrinterModule module;

    @Before
    public void setUp() {
        // Tests rely on received() being empty after attach: one test checks for zero bytes, and
        // the copyNum test attaches again to start its second count from nothing.
        StandInPrinters.attach(context);
        module = new PosPrinterModule(new UZWebView(context));
    }

    /** Calls a jsmethod_ as the engine does. */
    private void invoke(String method, String params) throws Exception {
        UZModuleContext uzContext = new UZModuleContext(new JSONObject(params), context,
                new UZModuleContext.Listener() {
                    public void onReply(Object ret, JSONObject err) {
                        synchronized (replies) {
                            replies.add(new Object[]{ret, err});
                        }
                    }
                });
        // The invoke is synchronous, so any reply the method gives before returning is already in
        // replies when this returns.
        PosPrinterModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, uzContext);
    }

    /** Calls a jsmethod_ and waits, running the main looper, for its one reply. */
    private Object[] call(String method, String params) throws Exception {
        invoke(method, params);
        // Gives up after 200 passes of 50 ms each, roughly 10 s.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (replies) {
                if (!replies.isEmpty()) {
                    // Asserting a single reply catches a method that answered twice before the
                    // looper went idle.
                    assertEquals(1, replies.size());
                    return replies.remove(0);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reply to " + method);
    }

    private JSONObject success(String method, String params) throws Exception {
        Object[] reply = call(method, params);
        // Passes the error as the assertion message so that a failure shows what went wrong.
        assertNull(String.valueOf(reply[1]), reply[1]);
        return (JSONObject) reply[0];
    }

    private String errorMessage(String method, String params) throws Exception {
        Object[] reply = call(method, params);
        assertNotNull("expected an error, got " + reply[0], reply[1]);
        // Returns null when the error has no msg.
        return ((JSONObject) reply[1]).optString("msg", null);
    }

    private JSONArray list(String method, String params) throws Exception {
        Object[] reply = call(method, params);
        assertNull(reply[1]);
        // List methods answer with the JSON array as a string in ret, which is parsed here.
        return new JSONArray((String) reply[0]);
    }

    private static void assertPrinter(JSONObject printer, String address, String name, boolean bonded) throws Exception {
        assertEquals(address, printer.getString("address"));
        assertEquals(name, printer.getString("name"));
        assertEquals(bonded, printer.getBoolean("isBonded"));
    }

    /**
     * The returned device reports the bond state and pin the Bluetooth tests check.
     */
    private static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    @Test
    public void bondedPrintersAreListedAtOnce() throws Exception {
        // Status 'bonded' lists only the paired printer, without scanning.
        JSONArray printers = list("getBluetoothPrinters", "{status:'bonded'}");
        assertEquals(1, printers.length());
        assertPrinter(printers.getJSONObject(0), StandInPrinters.PAIRED_ADDRESS, "Paired Printer", true);
    }

    @Test
    public void aScanListsEveryPrinterFound() throws Exception {
        // With no status the module scans, and the paired printer comes before the one found
        // nearby.
        JSONArray printers = list("getBluetoothPrinters", "{}");
        assertEquals(2, printers.length());
        assertPrinter(printers.getJSONObject(0), StandInPrinters.PAIRED_ADDRESS, "Paired Printer", true);
        assertPrinter(printers.getJSONObject(1), StandInPrinters.UNPAIRED_ADDRESS, "Nearby Printer", false);
        // Discovery must have stopped by the time the reply is given.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void usbPrintersNameTheirProfile() throws Exception {
        // Adds a second USB device with product id 77 whose class is mass storage.
        StandInPrinters.attachUsb(context, 77, UsbConstants.USB_CLASS_MASS_STORAGE);
        JSONArray devices = list("getUsbPrinters", "{}");
        List<String> addresses = new ArrayList<String>();
        for (int i = 0; i < devices.length(); i++) {
            addresses.add(devices.getJSONObject(i).getString("address"));
        }
        assertEquals(2, addresses.size());
        assertTrue(addresses.toString(), addresses.contains("u:1234:Printer"));
        // A device that is not a printer still appears, named with "none".
        assertTrue(addresses.toString(), addresses.contains("u:77:none"));
    }

    @Test
    public void bondingAnUnpairedPrinterAnswersOnceBonded() throws Exception {
        // The pin is passed on, and the reply comes only after the bond reaches BOND_BONDED.
        JSONObject ret = success("createBondToPrinter", "{address:'" + StandInPrinters.UNPAIRED_ADDRESS + "',pin:'1234'}");
        assertEquals("ok", ret.getString("result"));
        BluetoothDevice printer = device(StandInPrinters.UNPAIRED_ADDRESS);
        assertEquals(BluetoothDevice.BOND_BONDED, printer.getBondState());
        assertArrayEquals("1234".getBytes(), shadowOf(printer).getPin());
    }

    @Test
    public void bondAnswersAtOnceWhenPairedAndFailsOnAnAbsentDevice() throws Exception {
        // An already paired device is answered inside invoke itself, so the reply is read straight
        // away without pumping the looper.
        invoke("createBondToPrinter", "{address:'" + StandInPrinters.PAIRED_ADDRESS + "'}");
        assertEquals(1, replies.size());
        assertEquals("ok", ((JSONObject) replies.remove(0)[0]).getString("result"));

        // An address that matches no known device ends in the bond-failure message.
        assertEquals("绑定失败", errorMessage("createBondToPrinter", "{address:'01:02:03:04:05:06'}"));
    }

    @Test
    public void removingABondUnpairs() throws Exception {
        JSONObject ret = success("removeBondToPrinter", "{address:'" + StandInPrinters.PAIRED_ADDRESS + "'}");
        assertEquals("ok", ret.getString("result"));
        assertEquals(BluetoothDevice.BOND_NONE, device(StandInPrinters.PAIRED_ADDRESS).getBondState());
        // With no address, the message is the adapter's own rejection of the null address.
        assertEquals("null is not a valid Bluetooth address", errorMessage("removeBondToPrinter", "{}"));
    }

    @Test
    public void withBluetoothOffEveryBluetoothJobSaysSo() throws Exception {
        // Turning the adapter off must make all four Bluetooth methods reply with the same
        // message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        String off = "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能";
        assertEquals(off, errorMessage("getBluetoothPrinters", "{status:'bonded'}"));
        assertEquals(off, errorMessage("getBluetoothPrinters", "{}"));
        assertEquals(off, errorMessage("createBondToPrinter", "{address:'" + StandInPrinters.UNPAIRED_ADDRESS + "'}"));
        assertEquals(off, errorMessage("removeBondToPrinter", "{address:'" + StandInPrinters.PAIRED_ADDRESS + "'}"));
    }

    @Test
    public void printerStatusAnswersWithWhatTheConnectionGives() throws Exception {
        // a USB connection has no status to read: the reply is an error
        assertNotNull(call("getPrinterStatus", "{printerAddr:'u:" + USB + "'}")[1]);
    }

    @Test
    public void escCommandsReachThePrinterAsTheirLowEightBits() throws Exception {
        // Each value is cut to its low 8 bits: 300 & 0xFF = 44, and -1 stays 0xFF, which is -1 as
        // a byte.
        JSONObject ret = success("sendEscCommandToPrinter", "{printerAddr:'" + USB + "',decCmd:[27,64,300,-1]}");
        assertEquals("ok", ret.getString("result"));
        assertArrayEquals(new byte[]{27, 64, 44, -1}, StandInPrinters.received());
    }

    @Test
    public void aMissingCommandOrAddressIsAnErrorReply() throws Exception {
        // Without decCmd the reply is an error and no byte is sent.
        assertNotNull(call("sendEscCommandToPrinter", "{printerAddr:'" + USB + "'}")[1]);
        assertEquals(0, StandInPrinters.received().length);
        // A task without printerAddr is reported in err.errors with an empty printerAddr and its
        // index, 0.
        Object[] reply = call("printOnSpecifiedPrinters", "{taskList:[{content:'Hello'}]}");
        JSONObject error = ((JSONObject) reply[1]).getJSONArray("errors").getJSONObject(0);
        assertEquals("", error.getString("printerAddr"));
        assertEquals(0, error.getInt("taskIndex"));
    }

    @Test
    public void printingSendsTheCommandThenTheDocument() throws Exception {
        // 256 & 0xFF = 0, so the command arrives as 27, 0, -2, and the document's bytes follow it.
        JSONObject ret = success("printOnSpecifiedPrinters",
                "{taskList:[{printerAddr:'" + USB + "',content:'Hello',cmd:[27,256,-2]}]}");
        assertEquals("ok", ret.getString("result"));
        byte[] bytes = StandInPrinters.received();
        assertTrue(bytes.length > 3);
        assertArrayEquals(new byte[]{27, 0, -2}, Arrays.copyOf(bytes, 3));
    }

    @Test
    public void copyNumPrintsTheDocumentThatManyTimes() throws Exception {
        // The first run records the bytes for one copy; attaching again clears received() before
        // the three-copy run.
        success("printOnSpecifiedPrinters", "{taskList:[{printerAddr:'" + USB + "',content:'Hello'}]}");
        byte[] one = StandInPrinters.received();
        StandInPrinters.attach(context);
        success("printOnSpecifiedPrinters", "{taskList:[{printerAddr:'" + USB + "',content:'Hello',copyNum:3}]}");
        byte[] three = StandInPrinters.received();
        // Three copies must take at least three times as many bytes, and begin and end with the
        // bytes of one copy.
        assertTrue(three.length >= 3 * one.length);
        assertArrayEquals(one, Arrays.copyOf(three, one.length));
        assertArrayEquals(one, Arrays.copyOfRange(three, three.length - one.length, three.length));
    }

    @Test
    public void everyFailedTaskIsReportedWithItsIndex() throws Exception {
        // The tasks at index 0 and 2 have addresses no printer answers to, while the USB task at
        // index 1 prints.
        Object[] reply = call("printOnSpecifiedPrinters",
                "{taskList:[{printerAddr:'1:Printer',content:'A'},{printerAddr:'" + USB + "',content:'B'},"
                        + "{printerAddr:'2:Printer',content:'C'}]}");
        JSONObject err = (JSONObject) reply[1];
        JSONArray errors = err.getJSONArray("errors");
        assertEquals(2, errors.length());
        // err.msg joins the entries' messages with CRLF, in the same order as the errors array.
        String[] lines = err.getString("msg").split("\r\n");
        assertEquals(2, lines.length);
        for (int i = 0; i < 2; i++) {
            JSONObject entry = errors.getJSONObject(i);
            String address = entry.getString("printerAddr");
            // Entries are matched by address, so the test does not depend on the order of the two
            // failures.
            assertEquals(address.equals("1:Printer") ? 0 : 2, entry.getInt("taskIndex"));
            assertTrue(entry.getString("msg").contains(address));
            assertEquals(entry.getString("msg"), lines[i]);
        }
    }

    @Test
    public void keepAliveKeepsOneConnectionPerAddress() throws Exception {
        // With the third argument true the factory returns the same object for an address, even
        // when the second argument differs; with it false each call builds a new one.
        assertSame(PrinterFactory.createPrinter("5678:Printer", "", true, true),
                PrinterFactory.createPrinter("5678:Printer", "0000", true, true));
        assertNotSame(PrinterFactory.createPrinter("5679:Printer", "", false, true),
                PrinterFactory.createPrinter("5679:Printer", "", false, true));

        // a keep-alive connection that is not cached is released once discarded
        WeakReference<PrinterConnection> discarded = new WeakReference<PrinterConnection>(
                new UsbPrinterConnection("5680:Printer", true, true));
        // Runs GC up to 100 times, 20 ms apart, because a single System.gc() is not guaranteed to
        // collect.
        for (int i = 0; i < 100 && discarded.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(discarded.get());
    }
}
