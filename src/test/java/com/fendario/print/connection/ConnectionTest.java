package com.fendario.print.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fendario.TestPrinter;
import com.fendario.demo.MainActivityConnectTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConnectionTest.RfcommSockets.class, MainActivityConnectTest.UsbLink.class})
public class ConnectionTest {

    /** The host's Bluetooth stack, keeping every RFCOMM socket that connects. */
    @Implements(BluetoothSocket.class)
    public static class RfcommSockets extends ShadowBluetoothSocket {
        /**
         * The list is static and shared across tests, so setUp clears it; the copy-on-write list
         * takes adds from any thread.
         */
        public static final List<BluetoothSocket> CONNECTED = new CopyOnWriteArrayList<>();
        @RealObject
        private BluetoothSocket real;

        @Implementation
        @Override
        protected void connect() throws IOException {
            // The real connect runs first, so a socket whose connect throws is never recorded.
            super.connect();
            CONNECTED.add(real);
        }
    }

    private TestPrinter printer;

    @Before
    public void setUp() throws IOException {
        printer = new TestPrinter(0);
        RfcommSockets.CONNECTED.clear();
    }

    @After
    public void tearDown() throws IOException {
        printer.close();
    }

    private WifiConnection wifi(boolean fromCache) {
        WifiConnection connection = new WifiConnection("127.0.0.1", printer.port(), 2000, fromCache);
        assertTrue(connection.connect());
        return connection;
    }

    // send must report every byte as written.
    private static void send(IConnection connection, String text) {
        assertEquals(text.length(), connection.send(text.getBytes(), 0, text.length()));
    }

    /** Wi-Fi holders of one address share one socket, closed by the last holder; fromCache=false opens its own and leaves theirs open. */
    @Test
    public void wifiHoldersShareOneSocket() {
        WifiConnection a = wifi(true);
        WifiConnection b = wifi(true);
        send(a, "a");
        send(b, "b");
        a.disconnect();
        send(b, "c");
        assertEquals("abc", new String(printer.awaitBytes(3)));
        // a and b went through one socket, so the printer saw one connection.
        assertEquals(1, printer.connections());
        b.disconnect();
        WifiConnection d = wifi(true);
        send(d, "d");
        assertEquals("abcd", new String(printer.awaitBytes(4)));
        // The printer reads one connection at a time, so own's "e" lands once d's socket closes.
        WifiConnection own = wifi(false);
        send(own, "e");
        own.disconnect();
        send(d, "f");
        d.disconnect();
        assertEquals("abcdfe", new String(printer.awaitBytes(6)));
        // Three sockets: one shared by a and b, d's own after b closed the first, and the one that
        // own opened.
        assertEquals(3, printer.connections());
    }

    /** A Wi-Fi connect whose first attempt times out connects on the retry. */
    @Test
    public void wifiConnectRetries() throws Exception {
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket first = new Socket(); Socket second = new Socket()) {
            // Two waiting connections fill the listener's queue, so the next attempt goes unanswered.
            first.connect(busy.getLocalSocketAddress(), 1000);
            second.connect(busy.getLocalSocketAddress(), 1000);
            // The 800 ms timeout lets the first attempt time out against the full queue.
            WifiConnection retried = new WifiConnection("127.0.0.1", busy.getLocalPort(), 800, true);
            FutureTask<Boolean> connect = new FutureTask<>(retried::connect);
            new Thread(connect).start();
            // The pause lets the first attempt start; accepting the two waiting sockets then
            // empties the queue so the retry gets through.
            Thread.sleep(200);
            busy.accept().close();
            busy.accept().close();
            assertTrue(connect.get());
            retried.disconnect();
        }
    }

    /** Bluetooth holders of one device share one socket, closed by the last holder; fromCache=false opens its own. */
    @Test
    public void bluetoothHoldersShareOneSocket() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice("12:34:56:78:9A:01");
        BluetoothConnection a = new BluetoothConnection(device, true);
        BluetoothConnection b = new BluetoothConnection(device, true);
        assertTrue(a.connect() && b.connect());
        // Two holders of one device share one socket.
        assertEquals(1, RfcommSockets.CONNECTED.size());
        a.disconnect();
        send(b, "b");
        b.disconnect();
        // The shared socket closes only when b, its last holder, disconnects.
        assertFalse(RfcommSockets.CONNECTED.get(0).isConnected());
        BluetoothConnection c = new BluetoothConnection(device, true);
        BluetoothConnection own = new BluetoothConnection(device, false);
        assertTrue(c.connect() && own.connect());
        // c opens a new shared socket at index 1, and own opens its own at index 2.
        assertEquals(3, RfcommSockets.CONNECTED.size());
        own.disconnect();
        assertFalse(RfcommSockets.CONNECTED.get(2).isConnected());
        // Closing own leaves c's socket open.
        assertTrue(RfcommSockets.CONNECTED.get(1).isConnected());
        c.disconnect();
    }

    /** USB send takes its bulk transfer from the given offset. */
    @Test
    public void usbSendStartsAtTheOffset() throws IOException {
        // The device and the UsbLink shadow come from the test helpers; permission must be granted
        // before connect succeeds.
        UsbDevice device = TestPrinter.plugUsbPrinter();
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        usbManager.grantPermission(device);
        UsbConnection usb = new UsbConnection(RuntimeEnvironment.getApplication(), device);
        assertTrue(usb.connect());
        byte[] data = {'s', 'k', 'i', 'p', 'H', 'i'};
        // Offset 4 and length 2 select "Hi", and the return value is the count sent.
        assertEquals(2, usb.send(data, 4, 2));
        byte[] sent = new byte[2];
        new DataInputStream(MainActivityConnectTest.UsbLink.last.getOutgoingDataStream()).readFully(sent);
        assertArrayEquals(new byte[]{'H', 'i'}, sent);
        usb.disconnect();
    }

    /** A connect with nothing listening or no device fails, and send without a connection returns -1. */
    @Test
    public void failedConnectAndSendWithoutConnection() throws IOException {
        WifiConnection closed = wifi(true);
        closed.disconnect();
        // After disconnect, send returns -1 instead of throwing.
        assertEquals(-1, closed.send(new byte[1], 0, 1));
        // Closing the printer leaves its port with no listener, so the next connect is refused.
        printer.close();
        WifiConnection refused = new WifiConnection("127.0.0.1", printer.port(), 1000, true);
        assertFalse(refused.connect());
        assertEquals(-1, refused.send(new byte[1], 0, 1));
        // A null device makes connect fail.
        assertFalse(new BluetoothConnection(null, true).connect());
    }
}
