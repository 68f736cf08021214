/*
 * Static logging facade that forwards each call to one swappable LoggerProxy held in a static
 * field. The default proxy writes to Android's Log at the matching error, info or debug level.
 */
package com.fendario.print;

import android.util.Log;

public final class Logger {

    private static LoggerProxy PROXY = new LoggerProxy() {
        @Override
        public void loge(String TAG, String msg) {
            Log.e(TAG, msg);
        }

        @Override
        public void loge(String TAG, String msg, Throwable throwable) {
            Log.e(TAG, msg, throwable);
        }

        @Override
        public void logi(String TAG, String msg) {
            Log.i(TAG, msg);
        }

        @Override
        public void logd(String TAG, String msg) {
            Log.d(TAG, msg);
        }
    };

    private Logger() {

    }

    /**
     * Returns the proxy being replaced so the caller can put it back later; passing null makes
     * every later logging call throw NullPointerException.
     */
    public static LoggerProxy setProxy(LoggerProxy proxy) {
        LoggerProxy backup = PROXY;
        PROXY = proxy;
        return backup;
    }

    public static void d(String TAG, String msg) {
        PROXY.logd(TAG, msg);
    }

    public static void i(String TAG, String msg) {
        PROXY.logi(TAG, msg);
    }

    public static void e(String TAG, String msg) {
        PROXY.loge(TAG, msg);
    }

    public static void e(String TAG, String msg, Throwable throwable) {
        PROXY.loge(TAG, msg, throwable);
    }

}
