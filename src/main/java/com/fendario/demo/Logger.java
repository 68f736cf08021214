/*
 * Sets up file logging through the Mars xlog library, routes the print package's Logger through it
 * with a proxy, and offers static shortcuts that write to the same log. The native libraries load
 * once, when the class initializes, before any xlog call runs. As an uncaught-exception handler it
 * logs crash details and the stack trace. It swallows the crash when the root cause is one of the
 * print package's Ds exceptions; otherwise it closes the log and passes the crash to the handler
 * that was the default when this object was built.
 */
package com.fendario.demo;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.fendario.demo.util.ExceptionUtils;
import com.fendario.print.LoggerProxy;
import com.fendario.print.exception.DsNullPointerException;
import com.fendario.print.exception.DsRuntimeException;
import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import java.io.File;

public class Logger implements Thread.UncaughtExceptionHandler {

    private final String TAG = getClass().getSimpleName();

    private Thread.UncaughtExceptionHandler original;

    /* package */Logger(@NonNull Context context) {
        // Captured before anything here changes the default handler, so uncaughtException can
        // forward to it.
        original = Thread.getDefaultUncaughtExceptionHandler();

        // getExternalFilesDir returns null when external storage is unavailable, and the shared
        // external storage root is then used instead.
        File root = context.getExternalFilesDir("");
        if(root == null) {
            root = Environment.getExternalStoragePublicDirectory("");
        }

        Xlog.setConsoleLogOpen(false);

        Log.setLogImp(new Xlog());
        Log.appenderFlush(false);

        // Writes log files under <root>/log with the prefix "FENDARIO".
        Xlog.appenderOpen(1, 0
                , "", root.getAbsolutePath() + "/log"
                , "FENDARIO", 0, "");

        com.fendario.print.Logger.setProxy(new LoggerProxy() {
            @Override
            public void loge(String tag, String msg) {
                Log.e(tag, msg);
            }

            @Override
            public void loge(String tag, String msg, Throwable tr) {
                // A null message becomes empty; otherwise a newline is appended so the stack trace
                // starts on its own line.
                Log.printErrStackTrace(tag, tr, msg == null ? "" : msg + "\n");
            }

            @Override
            public void logi(String tag, String msg) {
                Log.i(tag, msg);
            }

            @Override
            public void logd(String tag, String msg) {
                Log.d(tag, msg);
            }
        });
    }

    public static void printErr(Throwable err, String tag, String format, Object... args) {
        // format is a format string that args fill in, passed through unchanged to xlog.
        Log.printErrStackTrace(tag, err, format, args);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, Throwable tr) {
        Log.printErrStackTrace(tag, tr, "");
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void appenderFlush(boolean isSync) {
        Log.appenderFlush(isSync);
    }

    static {
        // c++_shared is loaded before marsxlog, which depends on it.
        System.loadLibrary("c++_shared");
        System.loadLibrary("marsxlog");
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (null != original) {
            Log.e(TAG, "original UncaughtExceptionHandler: " + original.getClass().getName());
        }
        Log.e(TAG, "System info:" + Log.getSysInfo());
        Log.e(TAG, "Thread info:" + t.toString());
        Log.printErrStackTrace(TAG, e, "An error occurred");

        // 根原因为Ds异常时只打印并忽略
        Throwable cause = ExceptionUtils.getSuperCause(e);
        if (cause instanceof DsNullPointerException
                || cause instanceof DsRuntimeException) {

            Log.e(TAG, "ignore exception " + e.getClass().getSimpleName());
            // A synchronous flush writes the buffered log to disk now, since the process keeps
            // running and the appender stays open.
            Log.appenderFlush(true);
            return;
        }

        // Closing flushes and closes the log file before the original handler runs, because that
        // handler may end the process.
        Log.appenderClose();
        if (null != original) {
            original.uncaughtException(t, e);
        }
    }

}
