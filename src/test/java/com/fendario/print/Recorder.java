package com.fendario.print;

import com.fendario.print.connection.IConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: a connection that keeps every byte sent, or fails every send while failing is set.
 */
public class Recorder implements IConnection {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public boolean failing;

    @Override
    public boolean connect() {
        return true;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public Object getLock() {
        return this;
    }

    @Override
    public int send(byte[] data, int offset, int length) {
        if (failing) return -1;
        out.write(data, offset, length);
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int numBytes) {
        return -1;
    }

    /** Gives the bytes sent since the last call. */
    public byte[] take() {
        byte[] bytes = out.toByteArray();
        out.reset();
        return bytes;
    }

    public String text() {
        return new String(take(), StandardCharsets.UTF_8);
    }

    /** Joins ints (one byte each) and strings (UTF-8) into one byte array. */
    public static byte[] cat(Object... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) {
                byte[] s = ((String) p).getBytes(StandardCharsets.UTF_8);
                b.write(s, 0, s.length);
            } else {
                b.write((Integer) p);
            }
        }
        return b.toByteArray();
    }
}
