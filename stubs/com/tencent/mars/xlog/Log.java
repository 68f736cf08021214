// Stand-in for Tencent Mars xlog's Log: holds the Xlog appender and forwards each call to it.
package com.tencent.mars.xlog;

import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {

    private static Xlog logImp;

    public static void setLogImp(Xlog imp) {
        logImp = imp;
    }

    public static void e(String tag, String msg) {
        log(Xlog.LEVEL_ERROR, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Xlog.LEVEL_INFO, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Xlog.LEVEL_DEBUG, tag, msg);
    }

    /**
     * Logs the formatted message (format as it is when no args are given) directly followed by the
     * stack trace of tr.
     */
    public static void printErrStackTrace(String tag, Throwable tr, String format, Object... args) {
        String msg = format == null ? "" : format;
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }
        StringWriter trace = new StringWriter();
        if (tr != null) {
            tr.printStackTrace(new PrintWriter(trace));
        }
        log(Xlog.LEVEL_ERROR, tag, msg + trace.toString().trim());
    }

    public static void appenderFlush(boolean isSync) {
        if (logImp != null) {
            logImp.appenderFlush(isSync);
        }
    }

    public static void appenderClose() {
        if (logImp != null) {
            logImp.appenderClose();
        }
    }

    public static String getSysInfo() {
        return "VERSION.RELEASE:[" + Build.VERSION.RELEASE
                + "] VERSION.SDK_INT:[" + Build.VERSION.SDK_INT
                + "] BRAND:[" + Build.BRAND
                + "] MODEL:[" + Build.MODEL
                + "] FINGERPRINT:[" + Build.FINGERPRINT + "]";
    }

    private static void log(int level, String tag, String msg) {
        if (logImp != null) {
            logImp.write(level, tag, msg);
        }
    }
}
