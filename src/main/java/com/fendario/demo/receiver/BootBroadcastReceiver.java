/*
 * Starts FileObserverService after the device finishes booting, but only when the auto-start flag
 * saved in the app's private preferences is true. Any other broadcast is only logged.
 */
package com.fendario.demo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.fendario.demo.FileObserverConstants;
import com.fendario.demo.Logger;
import com.fendario.demo.service.FileObserverService;

/**
 * 开机完成广播接收者
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    private String TAG = BootBroadcastReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(TAG, "onReceive: " + intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences preferences = context.getSharedPreferences(FileObserverConstants.SP_NAME, Context.MODE_PRIVATE);
            // Defaults to false, so nothing starts until the flag has been saved.
            boolean isAutoStart = preferences.getBoolean(FileObserverConstants.IS_AUTO_START, false);
            if (isAutoStart) {
//                启动服务
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, FileObserverService.class));
                } else {
                    context.startService(new Intent(context, FileObserverService.class));
                }
            }
        }
    }
}
