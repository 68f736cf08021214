/*
 * Thin wrapper around WifiManager, obtained from the application context, plus the Context needed
 * to open Wi-Fi settings.
 */
package com.fendario.print.utils;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class WifiUtils {
    private WifiManager manager;
    private Context context;

    public WifiUtils(Context ctx) {
        context = ctx;
        manager = (WifiManager) ctx.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns false when Wi-Fi is already on; otherwise returns the manager's answer to the enable
     * request.
     */
    public boolean openWifi() {
        if (!manager.isWifiEnabled()) {
            return manager.setWifiEnabled(true);
        }
        return false;
    }

    public WifiInfo getCurrentWifi() {
        return manager.getConnectionInfo();
    }

    public void jumpToWifiSetting() {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

}
