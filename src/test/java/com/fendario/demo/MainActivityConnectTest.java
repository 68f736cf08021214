/*
 * Drives the demo's main screen under Robolectric through startup and each way of linking a
 * printer: Wi-Fi to a local TestPrinter socket, Bluetooth through shadowed RFCOMM sockets, and USB
 * through the UsbLink shadow. Each test builds the activity with start(), presses buttons through
 * the shared MainScreen helpers and polls on-screen text, since connecting and printing finish
 * asynchronously. setUp gives every test a fresh TestPrinter and an empty socket list, and
 * tearDown closes the printer. The print tests then read what the app wrote back from the socket
 * or USB stream and compare it with TEXT.
 */
package com.fendario.demo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendario.TestPrinter;
import com.fendario.print.connection.ConnectionTest;
import com.fendario.print.exception.DsRuntimeException;
import com.fendario.print.utils.UsbUtils;
import com.fendario.printservice.PrintServiceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import static com.fendario.TestPrinter.idle;
import static com.fendario.demo.MainScreen.choosePrinter;
import static com.fendario.demo.MainScreen.click;
import static com.fendario.demo.MainScreen.connectWifi;
import static com.fendario.demo.MainScreen.wifiDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConnectionTest.RfcommSockets.class, MainActivityConnectTest.UsbLink.class})
public class MainActivityConnectTest {

    /** The host's USB stack, keeping the connection whose interface was claimed last. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {
        /**
         * Rewritten on every claim, so after a connect it holds the connection the app opened;
         * volatile lets the test thread see a write made on another thread.
         */
        public static volatile UsbLink last;

        /**
         * Records the shadow before delegating, so the claim itself still behaves as the stock
         * shadow does.
         */
        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            last = this;
            return super.claimInterface(intf, force);
        }
    }

    /** Print text with the screen's defaults: justification, margin, feed, position, "123abc", LF. */
    private static final byte[] TEXT = {0x1B, 0x61, 0x30, 0x1D, 0x4C, 0, 0, 0x1B, 0x4A, 0, 0x1D, 0x24, 0, 0,
            '1', '2', '3', 'a', 'b', 'c', 0x0A};

    private Application app;
    private TestPrinter printer;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Tests that need the activity call start() themselves, so startRestoresScreen can seed
        // preferences first.
        app = RuntimeEnvironment.getApplication();
        // Each test gets its own printer; the tests read its port through printer.port() and never
        // hard-code it.
        printer = new TestPrinter(0);
        // The socket list is static and outlives a test, so it is emptied here; otherwise get(0)
        // in the Bluetooth test could return a socket left from an earlier test.
        ConnectionTest.RfcommSockets.CONNECTED.clear();
    }

    @After
    public void tearDown() throws IOException {
        // Closed after every test, even a failing one, so its listener does not linger into the
        // next test.
        printer.close();
    }

    private void start() {
        // setup() runs the activity through create, start and resume, so views and saved values
        // are in place when this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitText(int id, String expected) {
        // Polls because connection and print results reach the views from background work, not
        // during the click.
        TestPrinter.waitFor(() -> text(id).equals(expected));
    }

    private void pickFirstListed() {
        // The device picker opened by Connect is looked up by its fragment tag "dialog"; this
        // fails if no picker is showing.
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((ListView) list.getDialog().findViewById(R.id.lv_device)).performItemClick(null, 0, 0);
        // Runs the queued main-thread work so the click's handling starts before the caller waits
        // on it.
        idle();
    }

    private void printTextAndCheck(InputStream out) throws IOException {
        click(activity, R.string.btn_print_text);
        waitText(R.id.tv_state, "Print success");
        byte[] got = new byte[TEXT.length];
        // readFully blocks until exactly TEXT.length bytes arrive, so the app's whole job is
        // compared and any later bytes are left unread.
        new DataInputStream(out).readFully(got);
        assertArrayEquals(TEXT, got);
    }

    /** App logs a crash to the FENDARIO log and sets MyPDFConverter; the screen has its drawer toggle and shows the saved fields. */
    @Test
    public void startRestoresScreen() throws Exception {
        // commit() writes synchronously, so the values are stored before onCreate reads them in
        // start().
        app.getSharedPreferences("demo_data", Context.MODE_PRIVATE).edit().putString("text", "hello")
                .putString("last_name", "P9").putString("last_addr", "127.0.0.9:9100").putInt("printer_type", 2)
                .putInt("paper_size_index", 3).putInt("print_copies", 3).putString("threshold", "120").commit();
        start();
        assertEquals("hello", text(R.id.et_text));
        assertEquals("P9", text(R.id.tv_last_name));
        assertEquals("127.0.0.9:9100", text(R.id.tv_last_addr));
        assertEquals("3", text(R.id.et_copies));
        assertEquals("120", text(R.id.et_threshold));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_printer)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner_paper_size)).getSelectedItemPosition());
        ArrayList<View> nav = new ArrayList<>();
        ((Toolbar) activity.findViewById(R.id.toolBar)).findViewsWithText(nav,
                activity.getString(R.string.drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, nav.size());

        // The exception is left uncaught so it reaches the app's default uncaught-exception
        // handler, which writes the log file.
        Thread crash = new Thread(() -> {
            throw new DsRuntimeException("boom");
        });
        crash.start();
        // join waits for the thread to end, and the uncaught handler runs on that thread first, so
        // the log exists before the directory is listed.
        crash.join();
        File[] logs = new File(app.getExternalFilesDir(""), "log").listFiles();
        // Only the first file in the log directory is checked.
        assertTrue(logs[0].getName().startsWith("FENDARIO"));
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("An error occurred") && log.contains("DsRuntimeException: boom"));
        assertEquals(MyPDFConverter.class, PrintServiceConfig.getConfig().getConverter());
    }

    /** The Wi-Fi dialog connects to the printer, shows it as current and saves it as the last one. */
    @Test
    public void connectOverWifi() {
        start();
        connectWifi(activity, "P1", printer.port());
        String addr = "127.0.0.1:" + printer.port();
        assertEquals("P1", text(R.id.tv_current_name));
        assertEquals(addr, text(R.id.tv_current_addr));
        assertEquals(addr, text(R.id.tv_last_addr));
        assertEquals(addr, app.getSharedPreferences("demo_data", Context.MODE_PRIVATE).getString("last_addr", null));
        // Waits for the printer's own count, not the screen, to confirm the socket was really
        // accepted.
        TestPrinter.waitFor(() -> printer.connections() == 1);
    }

    /** An empty name, a bad IP address and a bad port are marked on their fields and the dialog stays open. */
    @Test
    public void wifiDialogRejectsEmptyNameAndBadAddress() {
        start();
        // 300 is beyond the 0 to 255 range of an IPv4 part, so the address is rejected even though
        // the port is valid.
        AlertDialog dialog = wifiDialog(activity, "", "300.1.2.3:9100");
        assertEquals("Cannot be empty", ((EditText) dialog.findViewById(R.id.et_wifi_name)).getError().toString());
        assertEquals("Invalid IP address", ((EditText) dialog.findViewById(R.id.et_wifi_addr)).getError().toString());
        // A port that is not a number gets the same message as a bad host.
        TestPrinter.enterWifi("P1", "127.0.0.1:abc");
        assertEquals("Invalid IP address", ((EditText) dialog.findViewById(R.id.et_wifi_addr)).getError().toString());
        assertTrue(dialog.isShowing());
        // An empty link line shows that no connection was attempted.
        assertEquals("", text(R.id.tv_link));
    }

    /** A paired device picked from the list gets an SPP connection and the printed text. */
    @Test
    public void connectOverBluetoothAndPrint() throws IOException {
        TestPrinter.pairDevice("12:34:56:78:9A:02", "BT1");
        start();
        // Printer type 0 is the one that lists paired Bluetooth devices here.
        choosePrinter(activity, 0);
        click(activity, R.string.btn_connect);
        pickFirstListed();
        waitText(R.id.tv_link, "Connected to BT1");
        assertEquals("12:34:56:78:9A:02", text(R.id.tv_current_addr));
        // The shadowed socket keeps the app's writes in its output sink, which printTextAndCheck
        // reads back.
        printTextAndCheck(shadowOf(ConnectionTest.RfcommSockets.CONNECTED.get(0)).getOutputStreamSink());
    }

    /** A listed USB printer, once the host grants permission, gets a USB connection and the printed text. */
    @Test
    public void connectOverUsbAndPrint() throws IOException {
        UsbDevice device = TestPrinter.plugUsbPrinter();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        start();
        // Printer type 2 lists attached USB devices.
        choosePrinter(activity, 2);
        click(activity, R.string.btn_connect);
        pickFirstListed();
        Intent answer = new Intent(UsbUtils.USB_PERMISSION);
        // The app registers its permission receiver only after the device is picked; a broadcast
        // sent earlier would reach no receiver and the test would hang.
        TestPrinter.waitFor(() -> shadowOf(app).hasReceiverForIntent(answer));
        // Permission is granted before the broadcast so that the app's open of the device succeeds
        // once it gets the answer.
        usbManager.grantPermission(device);
        app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitText(R.id.tv_link, "Connected to USB1");
        assertEquals("/dev/bus/usb/001/002", text(R.id.tv_current_addr));
        // UsbLink.last is the connection the app claimed, and its outgoing stream holds the bytes
        // the app sent to the USB printer.
        printTextAndCheck(UsbLink.last.getOutgoingDataStream());
    }

    /** Connect last reports no record at first; after a Wi-Fi connect a new screen reconnects to that printer. */
    @Test
    public void connectLast() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        activity = first.get();
        // On a fresh install nothing is saved, so the link line says so and no connection starts.
        click(activity, R.string.btn_connect_last);
        assertEquals("No connection record", text(R.id.tv_link));
        connectWifi(activity, "P1", printer.port());
        // Destroying the first screen makes the second one rely only on the saved record, not on
        // state left in memory.
        first.pause().stop().destroy();
        start();
        click(activity, R.string.btn_connect_last);
        waitText(R.id.tv_link, "Connected to P1");
        assertEquals("127.0.0.1:" + printer.port(), text(R.id.tv_current_addr));
        // Two connections were accepted, one per screen, which shows the reconnect opened a new
        // socket.
        TestPrinter.waitFor(() -> printer.connections() == 2);
    }

    /** Disconnect reports it, resets the current printer to "Nothing", and printing then asks for a printer. */
    @Test
    public void disconnect() {
        start();
        connectWifi(activity, "P1", printer.port());
        click(activity, R.string.btn_disconnect);
        waitText(R.id.tv_link, "Disconnected P1");
        assertEquals("Nothing", text(R.id.tv_current_name));
        assertEquals("Nothing", text(R.id.tv_current_addr));
        click(activity, R.string.btn_print_text);
        // Checked right after the click with no wait, so the "No printer connected" message is set
        // during the click itself.
        assertEquals("No printer connected", text(R.id.tv_state));
    }
}
