/*
 * Static helpers over the system UsbManager, always reached through the application context.
 * getDevices narrows the attached devices to three vendor IDs. requestPermission stores a
 * callback, registers a one-shot receiver and asks the system for access through a broadcast
 * PendingIntent. The receiver passes the answer to the callback and then unregisters itself. Only
 * one pending request is tracked, because the callback is a single static field.
 */
package com.fendario.print.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class UsbUtils {
    private static UsbManager getUsbManager(Context ctx) {
        return (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    private static Context getAppContext(Context ctx) {
        return ctx.getApplicationContext();
    }

    private static UsbCallback mCallBack;

    /**
     * Keeps the UsbManager's name keys; returns an empty map when no matching device is attached.
     */
    public static HashMap<String, UsbDevice> getDevices(Context ctx) {
        HashMap<String, UsbDevice> mDeviceList = getUsbManager(getAppContext(ctx)).getDeviceList();
        HashMap<String, UsbDevice> list = new HashMap<>();
        for (Map.Entry<String, UsbDevice> data : mDeviceList.entrySet()) {
            UsbDevice device = data.getValue();
            int vendorId = device.getVendorId();
            if (vendorId == 2237 || vendorId == 10343 || vendorId == 10882) {
                list.put(data.getKey(), device);
            }
        }
        return list;
    }

    public static final String USB_PERMISSION = "com.fendario.usb.permission";
    /**
     * Registered on the application context in requestPermission, so it unregisters from that same
     * context. It also clears the callback, which means each request gets exactly one answer.
     */
    private static BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (USB_PERMISSION.equals(action)) {
                if (null != callback) {
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    callback.result(device, granted);
                }
                getAppContext(context).unregisterReceiver(usbReceiver);
                callback = null;
            }
        }
    };

    /**
     * Written on the calling thread and read in onReceive on the main thread; volatile makes the
     * write visible there.
     */
    private static volatile UsbCallback callback = null;

    public static void requestPermission(Context ctx, UsbDevice device, UsbCallback back) {
        Context context = getAppContext(ctx);
        UsbManager usbManager = getUsbManager(context);
        // The system adds the device and the answer to this intent, so it stays mutable, as Android
        // 12 and newer ask to be told; a mutable intent must name its package.
        Intent intent = new Intent(USB_PERMISSION).setPackage(context.getPackageName());
        // Stored before registering and requesting, so an answer cannot arrive before the callback
        // exists.
        callback = back;
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 and FLAG_UPDATE_CURRENT make each call reuse and refresh one
        // PendingIntent instead of stacking new ones.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, flags);
        // From Android 13, runtime receivers must state whether they are exported. Not exported is
        // enough here, because the broadcast comes from this app's own PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, new IntentFilter(USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, new IntentFilter(USB_PERMISSION));
        }
        usbManager.requestPermission(device, pi);
    }

    public interface UsbCallback {
        void result(UsbDevice device, boolean granted);
    }

    public static boolean hasPermission(Context ctx, UsbDevice device) {
        return getUsbManager(getAppContext(ctx)).hasPermission(device);
    }

    /**
     * Needs permission first; UsbManager returns null when the device cannot be opened.
     */
    public static UsbDeviceConnection openDevice(Context ctx, UsbDevice device) {
        return getUsbManager(getAppContext(ctx)).openDevice(device);
    }
}
