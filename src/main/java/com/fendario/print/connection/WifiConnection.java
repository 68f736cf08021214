/*
 * Opens a TCP socket to a printer and shares it among all instances aimed at the same resolved
 * host and port. The sharing goes through the static MANAGER, which counts holders and closes the
 * socket when the last holder disconnects. connect either reuses a cached, still-connected socket
 * (when fromCache is set) or opens a new one, trying up to retryCount times. send writes and
 * flushes; read reads from the socket's stream. disconnect and finalize give back this instance's
 * share, or close the socket of its own that an instance without fromCache opened. Every manager
 * access happens while synchronized on MANAGER, and getLock returns one static lock shared by all
 * instances.
 */
package com.fendario.print.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * @ClassName: WifiConnection
 * @Package: com.fendario.print.connection
 * 尝试使用连接池
 */
public class WifiConnection implements ISocket {
    /**
     * Keys are the host:port strings built by getKey.
     */
    private static final CounterManager<Socket> MANAGER = new CounterManager<>();
    private int port;
    private String address;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    private int timeout;
    /**
     * Number of connect attempts made per connect call.
     */
    private int retryCount = 2;

    private boolean fromCache;
    /**
     * Static, so every instance, whichever printer it targets, synchronizes on the same object.
     */
    private static Object lock = new Object();


    public WifiConnection(String address, int port, int timeout, boolean fromCache) {
        this.address = address;
        this.port = port;
        this.timeout = timeout;
        this.fromCache = fromCache;
    }

    @Override
    public boolean connect() {
        // A null address or port 0 fails without any attempt.
        if (address == null || port == 0) {
            return false;
        }
        final InetSocketAddress remoteAddr = new InetSocketAddress(address, port);
        synchronized (MANAGER) {
            // The key uses the resolved IP, so a hostname and its IP share one entry. This matches
            // disconnect, which builds the key from the socket's remote address.
            String key = getKey(remoteAddr.getAddress().getHostAddress(), remoteAddr.getPort());
            // Without fromCache this instance keeps a socket of its own, outside the shared entry,
            // so the entry's holders keep theirs.
            Counter<Socket> counter = fromCache ? MANAGER.getAndCreate(key) : new Counter<Socket>();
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
            try {
                socket = new Socket();
                // timeout serves both as the read timeout (SO_TIMEOUT) and as the connect timeout
                // below.
                socket.setSoTimeout(timeout);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            try {
                // A retryCount of 0 or less makes no attempt, and connect returns false.
                for (int i = 0; i < retryCount; i++) {
                    try {
                        // A failed attempt closes the socket, so each retry takes a new one.
                        if (i > 0) {
                            socket = new Socket();
                            socket.setSoTimeout(timeout);
                        }
                        socket.connect(remoteAddr, timeout);
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        // setObject closes any socket the counter still holds and counts this
                        // instance as a holder.
                        counter.setObject(socket);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No attempt connected, so later send and read calls return -1.
            socket = null;
        }
        return false;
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
                    MANAGER.minus(getKey(socket.getInetAddress().getHostAddress(), socket.getPort()));
                } else {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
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
            // Blocks for up to timeout. Returns -1 at end of stream, or on any IOException,
            // including a read timeout.
            return inputStream.read(buffer, offset, numBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private String getKey(String address, int port) {
        return address + ":" + port;
    }

    @Override
    public String getAddress() {
        return address;
    }
}
