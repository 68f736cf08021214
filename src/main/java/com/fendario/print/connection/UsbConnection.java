/*
 * Talks to a USB printer through Android's USB host API. connect opens the device via UsbUtils,
 * takes the bulk IN and OUT endpoints of interface 0 and claims that interface. After that, send
 * and read do bulk transfers with one shared timeout, 5000 ms by default; send splits data into 16
 * KB transfers while read does a single transfer. disconnect releases the interface and closes the
 * connection. getLock returns the connection, so it is null until connect has run.
 */
package com.fendario.print.connection;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.fendario.print.utils.UsbUtils;

public class UsbConnection implements IConnection {

    private UsbDevice device;
    private UsbDeviceConnection connection;
    private Context context;
    private int timeout;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private boolean isConnected;

    public UsbConnection(Context context, UsbDevice device) {
        // Milliseconds, applied to each bulk transfer separately.
        timeout = 5 * 1000;
        endpointIn = null;
        endpointOut = null;
        isConnected = false;
        this.context = context;
        this.device = device;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public int send(byte[] data, int offset, int length) {
        if (connection == null) return -1;
        int bufferSize = 1024 * 16;
        int i = 0;
        int sendLen;
        while (i < length) {
            int remaining = length - i;
            // 分块发送，每块最多 16 * 1024 字节
            sendLen = remaining > bufferSize ? bufferSize : remaining;
            int len;
            // Example: 40000 bytes go out as 16384, 16384 and 7232. A partial transfer just
            // advances i by the count that went through.
            len = connection.bulkTransfer(endpointOut, data, offset + i, sendLen, timeout);
            if (len < 0) {
                // Any negative result returns -1, even if earlier chunks were already sent.
                return -1;
            }
            i += len;
        }
        return i;
    }

    @Override
    public int read(byte[] buffer, int offset, int numBytes) {
        if (connection != null) {
            // offset 兼容性问题，直接忽略
            return connection.bulkTransfer(endpointIn, buffer, numBytes, timeout);
        }
        return -1;
    }

    @Override
    public boolean connect() {
        // If UsbUtils returns null, connect returns false and nothing is claimed.
        connection = UsbUtils.openDevice(context, device);
        if (connection == null) return false;

        if (device.getInterfaceCount() <= 0) {
            // A device with no interfaces is closed again and throws instead of returning false.
            connection.close();
            throw new RuntimeException("Usb interface count == 0");
        }
        usbInterface = device.getInterface(0);
        int endpointCount = usbInterface.getEndpointCount();
        // If several bulk endpoints share a direction, the last one found is used.
        for (int i = 0; i < endpointCount; i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                int direction = endpoint.getDirection();
                if (direction == UsbConstants.USB_DIR_IN) {
                    endpointIn = endpoint;
                } else if (direction == UsbConstants.USB_DIR_OUT) {
                    endpointOut = endpoint;
                }
            }
        }
        if (endpointIn != null && endpointOut != null) {
            // force true lets Android detach a kernel driver that holds the interface.
            connection.claimInterface(usbInterface, true);
            isConnected = true;
        } else {
            // Returns false when either direction lacks a bulk endpoint, closing the device again;
            // later sends then return -1.
            connection.close();
            connection = null;
            return false;
        }
        return true;
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            // The connection reference is kept, so getLock still returns it after disconnect.
            isConnected = false;
        }
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public Object getLock() {
        return connection;
    }
}
