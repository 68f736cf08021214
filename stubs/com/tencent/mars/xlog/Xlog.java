// Stand-in for Tencent Mars xlog's Xlog appender: writes plain-text lines to <logDir>/<prefix>_<date>.log.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog {

    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_ERROR = 4;

    private static final String LEVEL_LETTERS = "VDIWEF";

    private static PrintWriter writer;
    private static int minLevel;
    private static boolean consoleLogOpen;

    public static synchronized void setConsoleLogOpen(boolean isOpen) {
        consoleLogOpen = isOpen;
    }

    /**
     * Opens (appending) the log file of today in logDir, creating the folder. Lines below level are
     * dropped. mode, cacheDir, cacheDays and pubKey are not used: every line goes straight to the
     * file, unencrypted.
     */
    public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir,
                                                 String prefix, int cacheDays, String pubKey) {
        closeWriter();
        minLevel = level;
        File dir = new File(logDir);
        dir.mkdirs();
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            writer = new PrintWriter(new FileWriter(new File(dir, prefix + "_" + date + ".log"), true));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* package */ void write(int level, String tag, String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = "[" + LEVEL_LETTERS.charAt(level) + "][" + time + "][" + tag + "] " + msg;
        synchronized (Xlog.class) {
            if (level < minLevel) {
                return;
            }
            if (consoleLogOpen) {
                System.out.println(line);
            }
            if (writer != null) {
                writer.println(line);
                writer.flush();
            }
        }
    }

    /* package */ void appenderFlush(boolean isSync) {
        synchronized (Xlog.class) {
            if (writer != null) {
                writer.flush();
            }
        }
    }

    /* package */ void appenderClose() {
        synchronized (Xlog.class) {
            closeWriter();
        }
    }

    private static void closeWriter() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
}
