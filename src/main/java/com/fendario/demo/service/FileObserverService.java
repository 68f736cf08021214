/*
 * Watches one folder and sends each new file of the selected type to a printer over Bluetooth,
 * Wi-Fi or USB, running as a foreground service. A background runnable reads the saved settings
 * into a Properties snapshot, starts a HandlerThread with MyHandler, and starts a folder watcher
 * whose listener turns finished file events into handler messages. MyHandler does all printer work
 * on that one thread: it connects on demand, prints or streams the file, retries until a print
 * succeeds, and drops the connection after 4 seconds with no new file. Status and errors share one
 * notification ID, and the service's own state is broadcast back to the screen that started it.
 */
package com.fendario.demo.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.fendario.demo.Constant;
import com.fendario.demo.DSFileObserver;
import com.fendario.demo.FileObserverActivity;
import com.fendario.demo.Logger;
import com.fendario.demo.R;
import com.fendario.demo.util.Utils;
import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.IConnection;
import com.fendario.print.connection.UsbConnection;
import com.fendario.print.connection.WifiConnection;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;
import com.fendario.print.wrapper.BasePrintFun;
import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.ZPLPrintFun;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

import static com.fendario.demo.FileObserverConstants.*;

public class FileObserverService extends Service {
    /**
     * Tag for every Logger call in this class and its inner classes.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Handler message codes: IMG, PDF and TXT name the kind of file in msg.obj, while the two
     * negative codes carry no path and control the connection.
     */
    private final int IMG = 0, PDF = 1, TXT = 2, DISCONNECT = -1, SEND_DIRECTLY = -2;
    /**
     * Notification ID of the foreground notification that shows the watched folder.
     */
    private int ID = 10086;
    /**
     * Single notification ID for all connect, error and status messages, so each new one replaces
     * the one shown before.
     */
    private int ID_ERR = 10000;
    /**
     * Set by each notification() call; onDestroy removes the last status notification only when
     * this is true, so "Connecting" and "Connected" are cleared but error messages stay visible.
     */
    private boolean isClearERR = true;
    private String NAME = "File Observer";
    private String CHANNEL_ID = "com.fendario.notification.fileobserver";
    private IConnection connection;
    private BasePrintFun printFun;
    /**
     * Volatile because it is set on the main thread in onDestroy and read on the watcher and
     * handler threads to stop work.
     */
    private volatile boolean isShutDown = false;
    /**
     * True only while a connection is open and the last print on it succeeded; a failed print sets
     * it to false, which makes MyHandler reconnect and resend.
     */
    boolean isConnected = false;
    private boolean isStarted = false;
    HandlerThread thread;
    Looper looper;
    Handler handler;
    /**
     * Settings snapshot taken once when the watcher starts; see Properties.
     */
    Properties properties;
    private SharedPreferences sharedPreferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, before any check, so the service is in the foreground
        // even when it stops itself straight away.
        setForeground();
        Logger.i(TAG, "onStartCommand: " + startId);
        // Both storage and coarse-location permission must be granted; if either is denied the
        // service reports the error and stops.
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_DENIED
        || checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_DENIED) {
            // A start from the activity gets the error as a broadcast it can show; any other start
            // gets a notification instead.
            if (intent != null && intent.getBooleanExtra(FROM_ACTIVITY, false)) {
                sendBroadcast(ERR_NO_PERMISSION);
            } else {
                notification(getString(R.string.file_observer), "No Permission", ERR_NO_PERMISSION, true, false);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        // Without a saved folder or printer name there is nothing to watch or print to, so the
        // service reports ERR_PARA and stops.
        if (sharedPreferences.getString(FOLDER_PATH, null) == null || sharedPreferences.getString(PRINTER_NAME, null) == null) {
            if (intent != null && intent.getBooleanExtra(FROM_ACTIVITY, false)) {
                sendBroadcast(ERR_PARA);
            } else {
                notification(getString(R.string.file_observer), "No folder or printer selected", ERR_PARA, true, false);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        // The watcher and the handler thread are set up off the main thread, once: a later start
        // command finds them running.
        if (!isStarted) {
            isStarted = true;
            new Thread(new MyRunnable()).start();
        }
        // Returns the base Service start mode after the watcher has been launched.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set first so that any watcher event arriving during shutdown is ignored and a waiting
        // reconnect loop in checkConnect gives up.
        isShutDown = true;
        // Only one of the two watchers exists, depending on the API level chosen in MyRunnable, so
        // both are null-checked.
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }
        if (fileMonitor != null) {
            try {
                fileMonitor.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On API 24 and later the foreground notification is detached and stays visible; on older
        // versions it is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_DETACH);
        } else {
            stopForeground(true);
        }

        // Ends the handler thread; messages still queued, such as a delayed DISCONNECT, are not
        // handled.
        if (looper != null) {
            looper.quit();
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        if (connection != null) {
            connection.disconnect();
        }
        // Removes the last status notification only if it asked to be cleared; see isClearERR.
        if (isClearERR) {
            cancelNotification(ID_ERR);
        }
        Logger.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every setting this service reads comes from this private preferences file.
        sharedPreferences = getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // The receiver answers activity probes for the whole life of the service, including while
        // it is stopping itself after a failed check.
        registerReceiver(receiver, new IntentFilter(ACTION_ACTIVE));
    }

    /**
     * Sends the error code to the activity as an ACTION_RESPONSE broadcast, for example ERR_STOP
     * when a connection cannot be made.
     */
    public void sendBroadcast(int errorCode) {
        Intent intent = new Intent(ACTION_RESPONSE);
        intent.putExtra(ERROR_CODE, errorCode);
        sendBroadcast(intent);
    }

    /**
     * add foreground
     */
    @SuppressLint("WrongConstant")
    protected void setForeground() {
        //获取一个Notification构造器
        Notification.Builder builder;
        // Notification channels exist only from API 26; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //创建通知通道
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // 渠道ID,唯一标识
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("File Observer Service Notification");
                channel.enableLights(true);
                channel.enableVibration(true);
                // 设置提示音
                channel.setSound(channel.getSound(), channel.getAudioAttributes());
                notificationManager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Shows the literal text "NULL" as the path if no folder has been saved.
        String PATH = sharedPreferences.getString(FOLDER_PATH, "NULL");
        builder.setDefaults(Notification.DEFAULT_ALL)
                // 设置显示的图标
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setLargeIcon(Utils.getBitmap(this, R.mipmap.ic_launcher_round))
                .setContentTitle(getString(R.string.listening_folder))
                //显示监听的文件夹路径
                .setContentText(getString(R.string.path, PATH))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setShowWhen(true) //通知的时间线会显示创建的时间
                .setWhen(System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, FileObserverActivity.class);
        // Request code 0 and FLAG_UPDATE_CURRENT match the PendingIntent built in notification(),
        // so whichever call runs last sets the extras that both notifications open the activity
        // with.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Promotes the service to the foreground under ID, separate from the ID_ERR status
        // notification.
        startForeground(ID, notification);
    }

    /**
     * error notification
     *
     * @param title   title
     * @param content text
     */
    @SuppressLint("WrongConstant")
    protected void notification(String title, String content, int errorCode, boolean withSound, boolean isClearERR) {
        // Remembered so that onDestroy knows whether this notification is cleared when the service
        // ends.
        this.isClearERR = isClearERR;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Builds the same channel as setForeground; the sound is copied from the channel
                // only when withSound is true.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("File Observer Service Notification");
                channel.enableLights(true);
                channel.enableVibration(true);
                if (withSound) {
                    channel.setSound(channel.getSound(), channel.getAudioAttributes());
                }
                notificationManager.createNotificationChannel(channel);
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            builder.setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setLargeIcon(Utils.getBitmap(this, R.mipmap.ic_launcher_round))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, FileObserverActivity.class);
            notificationIntent.putExtra(ERROR_CODE, errorCode);
            // The activity gets the errorCode extra, such as DISCONNECT, when the user taps the
            // notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            // Always posted under ID_ERR, so this notification replaces the one before it rather
            // than adding to the list.
            notificationManager.notify(ID_ERR, notification);
        } else {
            // Falls back to a short toast of "title:content" when no notification manager is
            // available.
            Toast.makeText(getApplicationContext(), title + ":" + content, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * cancel notification
     *
     * @param ID id
     */
    protected void cancelNotification(int ID) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ID);
    }

    /**
     * Watcher used outside API 23–25; it reports raw inotify-style events to onChange.
     */
    private DSFileObserver fileObserver;
    /**
     * Polling watcher used on API 23–25; it calls onFileChange.
     */
    FileAlterationMonitor fileMonitor;

    /**
     * Listener shared by both watchers; each accepted path becomes one message for MyHandler,
     * tagged with its file kind.
     */
    private class MyFileObserverListener extends FileAlterationListenerAdaptor implements DSFileObserver.FileObserverListener {
        Pattern txtPattern = Pattern.compile(".*\\.((?i)TXT)$");
        Pattern pdfPattern = Pattern.compile(".*\\.((?i)PDF)$");
        /**
         * Case-insensitive, so "photo.jpg" and "SCAN.JPEG" both match, but "photo.jpg.bak" does
         * not because the extension must end the path.
         */
        Pattern jpgPattern = Pattern.compile(".*\\.((?i)JPG|JPEG)$");
        Pattern bmpPattern = Pattern.compile(".*\\.((?i)BMP)$");
        Pattern pngPattern = Pattern.compile(".*\\.((?i)PNG)$");

        @Override
        public void onChange(int event, String path) {
            if (isShutDown) return;
            // Only a closed written file or a file moved into the folder is sent, so a file still
            // being written is not picked up at its first MODIFY or CREATE event.
            if (event == FileObserver.CLOSE_WRITE || event == FileObserver.MOVED_TO) {
                sendEvent(path);
            }
        }

        @Override
        public void onFileChange(File file) {
            Logger.i(TAG, "onFileChangeCompletely: " + file.getAbsolutePath());
            sendEvent(file.getAbsolutePath());
        }

        private void sendEvent(String path) {
            Logger.i(TAG, "sendEvent: " + path);
            // Paths ending in ".tmp" (lower case only) are skipped.
            if (path == null || path.endsWith(".tmp")) return;
            // fileType picks the one extension that is accepted: 0 JPG/JPEG, 1 PNG, 2 BMP (all as
            // IMG), 3 PDF, 4 TXT. Any other value sends nothing.
            switch (properties.fileType) {
                case 0:
                    if (jpgPattern.matcher(path).matches()) {
                        Message message = handler.obtainMessage();
                        message.what = IMG;
                        message.obj = path;
                        message.sendToTarget();
                    }
                    break;
                case 1:
                    if (pngPattern.matcher(path).matches()) {
                        Message message = handler.obtainMessage();
                        message.what = IMG;
                        message.obj = path;
                        message.sendToTarget();
                    }
                    break;
                case 2:
                    if (bmpPattern.matcher(path).matches()) {
                        Message message = handler.obtainMessage();
                        message.what = IMG;
                        message.obj = path;
                        message.sendToTarget();
                    }
                    break;
                case 3:
                    if (pdfPattern.matcher(path).matches()) {
                        Message message = handler.obtainMessage();
                        message.what = PDF;
                        message.obj = path;
                        message.sendToTarget();
                    }
                    break;
                case 4:
                    if (txtPattern.matcher(path).matches()) {
                        Message message = handler.obtainMessage();
                        message.what = TXT;
                        message.obj = path;
                        message.sendToTarget();
                    }
                    break;
            }
        }
    }

    private class MyHandler extends Handler {
        /**
         * Passed to the Bluetooth and Wi-Fi connection constructors; it becomes false after a
         * print fails, so the reconnect that follows is built with false.
         */
        private boolean isFromCache = true;

        public MyHandler(Looper looper) {
            super(looper);
        }
        /**
         * Time of the last disconnect, used to space out Wi-Fi reconnects; 0 means no disconnect
         * yet, so the first connect never waits.
         */
        long time = 0;
        @Override
        public void handleMessage(Message msg) {
            // Idle timeout or explicit request: close the connection and do nothing else.
            if (msg.what == DISCONNECT) {
                sureDisconnect();
                return;
            }
            // A new file cancels the pending idle disconnect, so a burst of files is printed over
            // one connection.
            handler.removeMessages(DISCONNECT);
            // Repeats until the file has been sent on a live connection: a failed send clears
            // isConnected, the next pass reconnects and sends the same file again.
            do {
                if (!isConnected) {
                    // If connecting fails, the activity gets ERR_STOP, the service stops and the
                    // file is not retried.
                    if (!(isConnected = checkConnect())) {
                        Logger.i(TAG, "connect failed, checkConnect() return false");
                        sendBroadcast(ERR_STOP);
                        stopSelf();
                        return;
                    }
                }
                // The startup message connects once and puts the printer in the mode that matches
                // the settings, then disconnects at once through a queued DISCONNECT.
                if (msg.what == SEND_DIRECTLY) {
                    if (properties.isSendFilesDirectly) {
                        switch (properties.fileType) {
                            case 0:
                            case 1:
                            case 2:
                                printFun.switchToIMG();
                                Logger.i(TAG, "switch to IMG");
                                break;
                            case 3:
                                printFun.switchToPDF();
                                Logger.i(TAG, "switch to PDF");
                                break;
                            case 4:
                                printFun.switchToESCPOS();
                                Logger.i(TAG, "switch to ESCPOS");
                                break;
                        }
                    } else {
                        if (properties.simulation_type == TYPE_ESCPOS) {
                            printFun.switchToESCPOS();
                            Logger.i(TAG, "simulation ESCPOS");
                        }else {
                            printFun.switchToZPL();
                            Logger.i(TAG, "simulation ZPL");
                        }
                    }
                    // Queued, not delayed, so the connection opened for the mode switch is closed
                    // before any file message that follows it.
                    handler.sendEmptyMessage(DISCONNECT);
                    return;
                }
                // Holds the connection's lock for the whole print, so nothing else that takes the
                // same lock can use the connection midway through a file.
                synchronized (connection.getLock()) {
                    File file = new File((String) msg.obj);
                    // A file removed between the event and this point is reported and skipped. The
                    // break leaves the retry loop, so nothing is deleted.
                    if (!file.exists()) {
                        notification("Error", msg.obj + " does not exist", DISCONNECT, true, false);
                        break;
                    }
                    Logger.i(TAG, "start process:" + msg.obj);
                    if (properties.isSendFilesDirectly) {
                        Logger.i(TAG, "start send directly");
                        try (FileInputStream inputStream = new FileInputStream((String) msg.obj)) {
                            int read;
                            byte[] data = new byte[4096];
                            while ((read = inputStream.read(data)) > 0 && (isConnected = printFun.printData(data, read).ok()));
                            if (isConnected) {
                                // A CR LF pair ends the data, sent only when every chunk was
                                // written.
                                printFun.printData(new byte[]{0x0d, 0x0a}, 2);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Like a missing file, an unreadable one is reported and kept.
                            notification("Error", msg.obj + " cannot be read", DISCONNECT, true, false);
                            break;
                        }
                        Logger.i(TAG, "end send directly");
                    } else {
                        // Without direct sending, each kind is rendered through the print wrapper
                        // with the saved paper and black-mark settings, and the wrapper's ok()
                        // result becomes the connection state.
                        switch (msg.what) {
                            case IMG:
                                Logger.i(TAG, "start process IMG");
                                // The IMG path uses the same chain for JPG, PNG and BMP, decoding
                                // the file into a Bitmap first.
                                Bitmap bitmap = BitmapFactory.decodeFile((String) msg.obj);
                                isConnected = printFun
                                        .setCopies(1)
                                        .setPaperWidthInch(properties.paperWidth)
                                        .setBlackMark(properties.useBlackMarkPaper)
                                        .setGrayscale(190)
                                        .setBlackMarkPaperWidthInch(properties.blackMarkWidth)
                                        .setBlackMarkPaperHeightInch(properties.blackMarkHeight)
                                        .bitmap(bitmap)
                                        .scaleBitmap()
                                        .printBitmap(0, 0, properties.imgPrintMode, false)
                                        .ok();
                                if (!isConnected) {
                                    Logger.i(TAG, "disconnected during IMG processing");
                                } else
                                    Logger.i(TAG, "end process IMG");
                                break;
                            case PDF:
                                Logger.i(TAG, "start process PDF");
                                isConnected = printFun.pdf((String) msg.obj)
                                        .setCopies(1)
                                        .setPaperWidthInch(properties.paperWidth)
                                        .setBlackMark(properties.useBlackMarkPaper)
                                        .setGrayscale(190)
                                        .setBlackMarkPaperWidthInch(properties.blackMarkWidth)
                                        .setBlackMarkPaperHeightInch(properties.blackMarkHeight)
                                        .printPDF(0, 0, properties.imgPrintMode)
                                        .ok();
                                if (!isConnected) {
                                    Logger.i(TAG, "disconnected during PDF processing");

                                } else
                                    Logger.i(TAG, "end process PDF");
                                break;
                            case TXT:
                                Logger.i(TAG, "start process TXT");
                                isConnected = printFun.setCopies(1).sendFile((String) msg.obj).ok();
                                if (!isConnected) {
                                    Logger.i(TAG, "disconnected during TXT processing");

                                } else
                                    Logger.i(TAG, "end process TXT");
                                break;
                        }
                    }

                    // A successful print keeps the next connection's cache flag true; a failed one
                    // sets it false for the reconnect.
                    isFromCache = isConnected;
                    // The file is deleted only after a successful send and only when the setting
                    // asks for it; a failed send keeps it for the retry.
                    if (isConnected && properties.isDeleteFile) {
                        boolean delete = file.delete();
                        Logger.i(TAG, "delete file: " + delete + " , " + msg.obj);
                    }
                }
            } while (!isConnected);
            // Keeps the connection open for 4 seconds so a following file skips a reconnect; a new
            // file message in that window cancels this.
            handler.sendEmptyMessageDelayed(DISCONNECT, 4000);
        }
        /**
         * check connection
         */
        boolean checkConnect() {
            //ensure that the connection is disconnected
            sureDisconnect();
            // Any existing connection is closed first, then a new one is built for the saved
            // printer type.
            if (properties.printerType == Constant.BLUETOOTH) {
                // The saved address is looked up as a Bluetooth device.
                connection = new BluetoothConnection(BluetoothUtils.getBluetoothDevice(properties.printerAddr), isFromCache);
            } else if (properties.printerType == Constant.WIFI) {
                // Waits until at least 3000 ms have passed since the last disconnect. Disconnected
                // at t=1000 and called at t=2200, l is 1200 and the thread sleeps 1800 ms.
                long l = System.currentTimeMillis() - time;
                if (l < 3000){
                    try {
                        Thread.sleep(3000 - l);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The address is stored as "host:port"; the part before the colon is the host, and
                // the part after it is parsed as the port number.
                String[] s = properties.printerAddr.split(":");
                connection = new WifiConnection(s[0], Integer.parseInt(s[1]), 5000, isFromCache);
            } else {
                boolean find = false;
                for (UsbDevice device : UsbUtils.getDevices(FileObserverService.this).values()) {
                    // A USB device matches only if both its device name and its product name equal
                    // the saved ones; a null product name is compared as the text "null".
                    if (properties.printerAddr.equals(device.getDeviceName()) && properties.printerName.equals("" + device.getProductName())) {
                        find = true;
                        if (!UsbUtils.hasPermission(FileObserverService.this, device)) {
                            // The callback runs on another thread; it reports a refusal, then
                            // wakes the handler thread that waits below on the same monitor.
                            UsbUtils.requestPermission(FileObserverService.this, device, (device1, granted) -> {
                                if (!granted) {
                                    notification("ERROR", "No permissions granted", DISCONNECT, true, false);
                                }
                                // The handler thread's own Thread object is the monitor that both
                                // sides use.
                                synchronized (looper.getThread()) {
                                    looper.getThread().notify();
                                }
                            });
                            // wait until the permission callback wakes this thread
                            synchronized (looper.getThread()) {
                                try {
                                    looper.getThread().wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Permission is checked again after waking, so a refusal ends the
                            // connect with false.
                            if (!UsbUtils.hasPermission(FileObserverService.this, device)) {
                                return false;
                            }
                        }
                        connection = new UsbConnection(FileObserverService.this, device);
                        break;
                    }
                }
                // No attached device matched the saved name and address, so the user is told and
                // no connection is made.
                if (!find) {
                    notification("ERROR", String.format("Cannot find device %s", properties.printerName), DISCONNECT, true, false);
                    return false;
                }
            }
            Logger.i(TAG, "create connection");
            // Marked to be cleared on destroy; the "Connected" message below replaces it under the
            // same ID.
            notification("Connecting", String.format("Connecting to %s", properties.printerName), DISCONNECT, true, true);
            // With auto reconnect the connect is retried every second until it succeeds or the
            // service shuts down; without it, one failure ends the attempt.
            while (!connection.connect()) {
                if (!properties.isAutoReconnect) {
                    notification("ERROR", "Connection failed", DISCONNECT, true, false);
                    return false;
                }
                // Checked on each retry so that onDestroy can end an endless reconnect.
                if (isShutDown) return false;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.i(TAG, "connected");
            notification("Connected", String.format("Connected to %s", properties.printerName), DISCONNECT, false, true);
            // The print wrapper follows the saved simulation type: ESC/POS for TYPE_ESCPOS, ZPL
            // for any other value.
            if (properties.simulation_type == TYPE_ESCPOS) {
                printFun = new ESCPOSPrintFun(connection);
            } else {
                printFun = new ZPLPrintFun(connection);
            }
            Logger.i(TAG, "checkConnect() return");
            return true;
        }

        /**
         * Safe to call with no open connection; it only acts when one exists.
         */
        private void sureDisconnect() {
            if (connection != null) {
                connection.disconnect();
                connection = null;
                isConnected = false;
                // Records the disconnect time that the Wi-Fi branch of checkConnect waits on.
                time = System.currentTimeMillis();
                // Removes the "Connected" status when the link is closed.
                cancelNotification(ID_ERR);
            }
        }
    }

    /**
     * Runs once per service life on a plain thread, because getLooper() blocks until the handler
     * thread has started.
     */
    private class MyRunnable implements Runnable {
        @Override
        public void run() {
            // If no folder is saved, nothing is set up and no file events are ever handled.
            String PATH = sharedPreferences.getString(FOLDER_PATH, null);
            if (PATH != null) {
                thread = new HandlerThread("FileObserverService");
                thread.start();
                looper = thread.getLooper();
                handler = new MyHandler(looper);
                // Settings are read once here. A change made while the service runs takes effect
                // only when the service is stopped and started again.
                properties = new Properties();
                // Queued before any watcher exists, so the printer mode is set before the first
                // file message arrives.
                handler.obtainMessage(SEND_DIRECTLY).sendToTarget();
                // API 23 to 25 use the commons-io poller; all other levels use the inotify-based
                // DSFileObserver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    FileAlterationObserver observer = new FileAlterationObserver(PATH);
                    observer.addListener(new MyFileObserverListener());
                    // Polls the folder every 200 ms on a thread from MyDefaultThreadFactory.
                    fileMonitor = new FileAlterationMonitor(200, observer);
                    fileMonitor.setThreadFactory(new MyDefaultThreadFactory());
                    try {
                        fileMonitor.start();
                    } catch (Exception e) {
                        notification("Error", "has a error,when start monitor,", DISCONNECT, true, false);
                        throw new RuntimeException(e);
                    }
                } else {
                    // Many events are registered, but the listener acts only on CLOSE_WRITE and
                    // MOVED_TO.
                    fileObserver = new DSFileObserver(PATH, FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM
                            | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE
                            | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
                    fileObserver.setListener(new MyFileObserverListener());
                    fileObserver.startWatching();
                }
            }
        }
    }

    /**
     * Names the poller's threads "monitor-N-thread-M" and makes them normal-priority, non-daemon
     * threads; the first factory's first thread is "monitor-1-thread-1".
     */
    private static class MyDefaultThreadFactory implements ThreadFactory {
        /**
         * Static, so each factory created gets the next pool number.
         */
        private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        MyDefaultThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's group if there is one, otherwise the group of
            // the thread that built the factory.
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "monitor-" +
                    POOL_NUMBER.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the stack size to the platform.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }


    /**
     * Field initialisers read every setting when the object is built, so each value is fixed for
     * the life of the watcher.
     */
    private class Properties {
        /**
         * fileType 0, the default, means JPG/JPEG files; see sendEvent for the other values.
         */
        int fileType = sharedPreferences.getInt(FILE_TYPE, 0);
        int printerType = sharedPreferences.getInt(PRINTER_TYPE, -1);
        String printerName = sharedPreferences.getString(PRINTER_NAME, null);
        String printerAddr = sharedPreferences.getString(PRINTER_ADDR, null);
        boolean isAutoReconnect = sharedPreferences.getBoolean(IS_AUTO_RECONNECT, false);
        boolean isDeleteFile = sharedPreferences.getBoolean(IS_DELETE_FILE, false);
        int imgPrintMode = sharedPreferences.getInt(IMG_PRINT_MODE, 0);
        boolean isSendFilesDirectly = sharedPreferences.getBoolean(SEND_FILES_DIRECTLY, false);
        boolean useBlackMarkPaper = sharedPreferences.getBoolean(USE_BLACK_MARK_PAPER_FB, false);
        float blackMarkWidth = sharedPreferences.getFloat(BLACK_MARK_PAPER_WIDTH_FB, 215.5f);
        float blackMarkHeight = sharedPreferences.getFloat(BLACK_MARK_PAPER_HEIGHT_FB, 279.5f);
        int paperWidth = sharedPreferences.getInt(PAPER_SIZE, Constant.INCH_4);
        int simulation_type = sharedPreferences.getInt(SIMULATION_TYPE, 0);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This answers a "com.fendario.active" probe with error_code 0, so a caller can tell
            // that the service is running.
            Intent response = new Intent(ACTION_RESPONSE);
            response.putExtra(ERROR_CODE, ERR_OK);
            context.sendBroadcast(response);
        }
    };
}
