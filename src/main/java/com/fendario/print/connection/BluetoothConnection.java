/*
 * Opens an RFCOMM socket to a Bluetooth printer's serial port service (BluetoothUtils.uuid) and
 * shares it among all instances aimed at the same device address. The sharing goes through the
 * static MANAGER, which counts holders and closes the socket when the last holder disconnects.
 * connect either reuses a cached, still-connected socket (when fromCache is set) or opens a new
 * one, trying up to retryCount times. send writes and flushes; read reads from the socket's
 * stream. disconnect and finalize give back this instance's share, or close the socket of its own
 * that an instance without fromCache opened. Every manager access happens while synchronized on
 * MANAGER, and getLock returns one static lock shared by all instances.
 */
package com.fendario.print.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.fendario.print.utils.BluetoothUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @ClassName: BluetoothConnection
 * @Package: com.fendario.print.connection
 * 尝试使用连接池
 */
public class BluetoothConnection implements ISocket {
    /**
     * Keys are the device addresses.
     */
    private static final CounterManager<BluetoothSocket> MANAGER = new CounterManager<>();
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Number of connect attempts made per connect call.
     */
    private int retryCount = 2;

    private boolean fromCache;
    /**
     * Static, so every instance, whichever printer it targets, synchronizes on the same object.
     */
    private static Object lock = new Object();


    public BluetoothConnection(BluetoothDevice device, boolean fromCache) {
        this.device = device;
        this.fromCache = fromCache;
    }

    @Override
    public boolean connect() {
        // A null device (a bad address) fails without any attempt.
        if (device == null) {
            return false;
        }
        synchronized (MANAGER) {
            String key = device.getAddress();
            // Without fromCache this instance keeps a socket of its own, outside the shared entry,
            // so the entry's holders keep theirs.
            Counter<BluetoothSocket> counter = fromCache ? MANAGER.getAndCreate(key) : new Counter<BluetoothSocket>();
            socket = counter.getObject();
            if (socket != null) {
                // Reusing the socket counts this instance as one more holder. If the streams
                // cannot be obtained, that share is given back and a new socket is opened below.
                if (fromCache && socket.isConnected()) {
                    MANAGER.add(key);
                    try {
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        MANAGER.minus(key);
                    }
                } else {
                    // A cached socket that is not reused loses one holder, and is closed if that
                    // was the last one.
                    MANAGER.minus(key);
                }
                // The entry may have been removed above; the new socket goes into the current one.
                counter = MANAGER.getAndCreate(key);
            }
            // A retryCount of 0 or less makes no attempt, and connect returns false.
            for (int i = 0; i < retryCount; i++) {
                try {
                    // Insecure RFCOMM: printers are paired without MITM protection, and each
                    // attempt gets a fresh socket.
                    socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothUtils.uuid);
                    socket.connect();
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    // setObject closes any socket the counter still holds and counts this
                    // instance as a holder.
                    counter.setObject(socket);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    closeQuietly(socket);
                }
            }
            socket = null;
        }
        return false;
    }

    private void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Gives back this instance's share when it is collected without an explicit
            // disconnect.
            disconnect();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void flush() {
        if (socket != null) {
            try {
                OutputStream out = socket.getOutputStream();
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void disconnect() {
        // Only a connected socket gives back a share, or is closed when it is this instance's own.
        // socket is cleared either way, so later send and read calls return -1.
        if (socket != null && socket.isConnected()) {
            synchronized (MANAGER) {
                if (fromCache) {
                    MANAGER.minus(device.getAddress());
                } else {
                    closeQuietly(socket);
                }
            }
        }
        socket = null;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public Object getLock() {
        return lock;
    }

    @Override
    public void setReconnectCount(int count) {
        retryCount = count;
    }

    @Override
    public int send(byte[] data, int offset, int length) {
        if (socket == null) return -1;
        try {
            // Writes the whole range in one call and flushes so the data leaves at once; returns
            // length on success.
            outputStream.write(data, offset, length);
            outputStream.flush();
            return length;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int numBytes) {
        if (socket == null) return -1;
        try {
            // Blocks until data arrives. Returns -1 at end of stream, or on any IOException.
            return inputStream.read(buffer, offset, numBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public String getAddress() {
        return device == null ? null : device.getAddress();
    }
}
