/*
 * Holds one printer address, its single connection and the queue of print tasks sent to it. The
 * connect step and all tasks run on one executor thread in submission order, so addTask queues the
 * connect runnable from init ahead of the task that needed it, and each task reads the connection
 * that step left behind. taskMap, guarded by its own monitor, tracks tasks that are queued or
 * running; once a removal, cancel or mass failure empties it, the connection is closed. For
 * Bluetooth addresses the adapter may first be switched on, with the connect step waiting for the
 * state listener before it connects.
 */
package com.fendario.printservice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.IConnection;
import com.fendario.print.connection.ISocket;
import com.fendario.print.connection.WifiConnection;
import com.fendario.print.utils.BluetoothUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

 class Printer {


    private  String addr;

    private Context context;
    private IConnection connection;

    /**
     * One core thread and an unbounded queue, so runnables run one at a time in the order they
     * were submitted.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    private final HashMap<String, PrintTaskRunnable> taskMap = new HashMap<>();

    private AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Created on the executor thread for each connect attempt and counted down by stateListener
     * when Bluetooth turns on.
     */
    private CountDownLatch latch;

    Printer(Context context, String addr) {
        this.addr = addr;
        this.context = context;
    }
    /**
     * shutdown lets queued runnables finish, and disconnect then waits for any running connect to
     * end.
     */
    void destroy() {
        executor.shutdown();
        disconnect();
    }

    /**
     * isConnecting is set before the runnable is queued, so an addTask arriving meanwhile does not
     * queue a second connect.
     */
    private void init() {
        isConnecting.set(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                latch = new CountDownLatch(1);
                try {
                    ISocket socket;

                    if (addr.startsWith(Constant.WIFI_TAG)) {

                        // The first character is the transport tag and is dropped, leaving the
                        // host; 8023 and 5000 are passed on to WifiConnection as given.
                        socket = new WifiConnection(addr.substring(1), 8023, 5000, true);
                    } else {
                        if (addr.startsWith(Constant.BT_TAG)) {
                            if (!BluetoothUtils.isEnable()) {
                                BluetoothUtils.openBluetooth(context, stateListener);

                                try {
                                    // Waits up to 13 seconds; if Bluetooth is still off after
                                    // that, the check below fails every task.
                                    latch.await(13, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                    // allFail may disconnect, which waits until connecting has ended
                                    isConnecting.set(false);
                                    allFail(e.getLocalizedMessage());
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            if (!BluetoothUtils.isEnable()) {
                                BluetoothUtils.cancelStateListener();
                                isConnecting.set(false);
                                allFail(R.string.not_turn_on_bluetooth);
                                return;
                            }
                            BluetoothDevice device = BluetoothUtils.getBluetoothDevice(addr.substring(1));

                            socket = new BluetoothConnection(device, true);
                        } else {

                            isConnecting.set(false);
                            allFail(R.string.error_unsupported_connection_type);
                            return;
                        }

                    }
                    socket.setReconnectCount(5);

                    boolean isConnected = socket.connect();
                    if (!isConnected) {
                        isConnecting.set(false);
                        allFail(R.string.connect_printer_failed);
                    }
                    connection = socket;

                } finally {

                    // Cleared on every exit path so that disconnect, which polls this flag, can
                    // proceed.
                    isConnecting.set(false);
                }

            }
        });
    }

    private void allFail(int resId) {
        allFail(context.getString(resId));
    }

    /**
     * Queued runnables are removed from the executor and the map; a running one stays in the map
     * until its own removeTask call.
     */
    private void allFail(String msg) {
        synchronized (taskMap) {
            Iterator<PrintTaskRunnable> iterator = taskMap.values().iterator();
            while (iterator.hasNext()) {
                PrintTaskRunnable next = iterator.next();
                if (executor.remove(next)) {
                    iterator.remove();
                }
                // Failed first, so the cancel finds the job ended and leaves the failure shown.
                next.printTask.fail(msg);
                next.printTask.cancel();
            }
            shouldDisconnect();
        }

    }

    void addTask(PrintTask printTask) {
        synchronized (taskMap) {
            // A new connect is queued only when none is in progress and there is no live
            // connection.
            if (!isConnecting.get() && (connection == null || !connection.isConnected())) {
                init();
            }
            PrintTaskRunnable runnable = new PrintTaskRunnable(printTask);
            taskMap.put(printTask.getId(), runnable);
            executor.execute(runnable);
        }
    }

    /**
     * A queued task is dropped from the executor and the map; a running one is only flagged and is
     * removed by PrintTaskRunnable once it returns.
     */
    void cancelTask(String id) {

        synchronized (taskMap) {
            PrintTaskRunnable runnable = taskMap.get(id);
            if (runnable != null) {
                if (executor.remove(runnable)) {
                    taskMap.remove(id);
                }
                runnable.printTask.cancel();

            }
            shouldDisconnect();
        }
    }

    private void removeTask(String id) {
        synchronized (taskMap) {
            taskMap.remove(id);

            shouldDisconnect();
        }
    }

    /**
     * Polls every 50 ms until a connect attempt ends; the connection is cleared only if it was
     * still connected.
     */
    private synchronized void disconnect() {
        while (isConnecting.get()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (connection != null) {
            if (connection.isConnected()) {
                connection.disconnect();
                connection = null;
            }

        }
    }

    /**
     * Called only while the caller holds the taskMap lock.
     */
    private void shouldDisconnect() {
        if (taskMap.size() == 0) {

            disconnect();
        }
    }

    private class PrintTaskRunnable implements Runnable {

        PrintTask printTask;

        PrintTaskRunnable(PrintTask printTask) {
            this.printTask = printTask;
        }

        @Override
        public void run() {
            // Reads the connection field when the task starts, after the earlier connect runnable
            // on this thread has set it.
            printTask.run(connection);
            removeTask(printTask.getId());

        }
    }


    /**
     * Only an "on" state releases the wait in the connect step; an "off" report is ignored.
     */
    private BluetoothUtils.StateChangeListener stateListener = new BluetoothUtils.StateChangeListener() {
        @Override
        public void state(boolean isOpen) {
            if (isOpen && latch != null) {
                latch.countDown();
            }
        }
    };
}
