/*
 * Wraps the default BluetoothAdapter in static helpers that each return a neutral value when the
 * device has no adapter. Two long-lived broadcast receivers report asynchronous results.
 * StateReceiver tells a StateChangeListener when the radio turns on or off. BTBroadReceiver
 * forwards discovery start, found devices and finish to a DiscoveryListener. Each receiver keeps a
 * weak reference to the Context it was registered with, so it can unregister itself later. The
 * listeners, that reference and the isStarted flag are static, which means only one state request
 * and one discovery are tracked at a time.
 */
package com.fendario.print.utils;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtils {

    /**
     * Set by openBluetooth(Context, StateChangeListener) and read by StateReceiver when the radio
     * state changes.
     */
    private static StateChangeListener stateChangeListener;
    /**
     * Discovery callback stored by startDiscovery. BTBroadReceiver acts only while it is non-null,
     * and it is cleared when discovery finishes or by cancelDiscoveryAndClear.
     */
    private static DiscoveryListener listener;

    public static UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static StateReceiver stateReceiver = new StateReceiver();

    private static BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * True whenever an adapter exists, whether or not the radio is on; isEnable reports the on
     * state.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null;
    }

    public static void jumpToBluetoothSetting(Context ctx) {
        ctx.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /**
     * Returns false when there is no adapter or the radio is already on; otherwise returns what
     * the adapter's enable request reports.
     */
    public static boolean openBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            return adapter.enable();
        }
        return false;
    }

    /**
     * The receiver and listener are set up only when enable is actually requested. If the radio is
     * already on, the listener is never called. The context is stored after registering so that
     * StateReceiver or cancelStateListener can unregister with that same context.
     */
    public static void openBluetooth(Context ctx, StateChangeListener listener) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            ctx.registerReceiver(stateReceiver, filter);
            stateReceiver.setContext(ctx);
            BluetoothUtils.stateChangeListener = listener;
        }
    }

    /**
     * After StateReceiver has unregistered itself, the cleared reference yields null here, so
     * nothing is unregistered twice.
     */
    public static void cancelStateListener() {
        // reference stays null until openBluetooth registers the receiver.
        Context context = stateReceiver.reference == null ? null : stateReceiver.reference.get();
        if (context != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver.reference.clear();
        }
    }

    public static int getBluetoothState() {
        BluetoothAdapter adapter = getAdapter();
        // One of the adapter's STATE_ constants, or -1 when there is no adapter.
        return adapter != null ? adapter.getState() : -1;
    }

    /**
     * Shows the system enable dialog; the user's answer arrives in onActivityResult with
     * requestCode.
     */
    public static void openBluetooth(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    public static void openBluetooth(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    public static boolean isEnable() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = getAdapter();
        // Null rather than an empty set when there is no adapter.
        return adapter != null ? adapter.getBondedDevices() : null;
    }

    /**
     * Unlike the other helpers, this one needs an instance of the class.
     */
    public boolean closeBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.disable();
    }

    /**
     * Does nothing if the adapter is missing or already discovering; in that case no receiver is
     * registered and the listener is not stored. The listener is stored before registering so the
     * first broadcast finds it. isStarted is reset so that onStart fires once for this run.
     */
    public static void startDiscovery(Context ctx, DiscoveryListener listener) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && !adapter.isDiscovering()) {
            BluetoothUtils.listener = listener;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            ctx.registerReceiver(receiver, filter);
            receiver.setContext(ctx);
            adapter.startDiscovery();
            isStarted = false;
        }
    }

    public static BluetoothDevice getBluetoothDevice(String mac) {
        BluetoothAdapter adapter = getAdapter();
        // checkBluetoothAddress accepts only upper-case hex digits, so "aa:bb:..." is normalised
        // first; a null mac throws.
        mac = mac.toUpperCase();
        return adapter != null && BluetoothAdapter.checkBluetoothAddress(mac) ? adapter.getRemoteDevice(mac) : null;
    }

    /**
     * Leaves the receiver registered, so the finished broadcast that follows still calls onFinish
     * and unregisters it.
     */
    public static void cancelDiscovery() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * Unregisters directly instead of waiting for the finished broadcast, so onFinish is not
     * called.
     */
    public static void cancelDiscoveryAndClear() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        // The listener check also skips unregistering when BTBroadReceiver has already cleaned up
        // after a finished discovery.
        if (listener != null && receiver.reference != null) {
            Context context = receiver.reference.get();
            if (context != null) context.unregisterReceiver(receiver);
        }
        // Cleared as when discovery finishes, so a later call unregisters nothing twice.
        listener = null;
        receiver.reference = null;
    }

    public static boolean isDiscovering() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isDiscovering();
    }

    /**
     * Called with true on STATE_ON and false on STATE_OFF; the turning-on and turning-off states
     * are ignored.
     */
    public interface StateChangeListener {
        void state(boolean isOpen);
    }

    /**
     * Per startDiscovery, onStart fires at most once, onDiscovery fires for each found device, and
     * onFinish fires once when the run ends.
     */
    public interface DiscoveryListener {
        void onDiscovery(BluetoothDevice device);

        void onFinish();

        void onStart();
    }

    /**
     * Stops repeated DISCOVERY_STARTED broadcasts from calling onStart more than once per run.
     */
    private static boolean isStarted = false;
    private static BTBroadReceiver receiver = new BTBroadReceiver();

    /**
     * Handles one on or off result and then unregisters itself. The weak reference does not keep
     * the registering context alive.
     */
    private static class StateReceiver extends BroadcastReceiver {
        private WeakReference<Context> reference;

        public void setContext(Context context) {
            reference = new WeakReference<>(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (stateChangeListener != null) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    stateChangeListener.state(true);
                    Context registered = reference.get();
                    if (registered != null) {
                        registered.unregisterReceiver(this);
                        reference.clear();
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    stateChangeListener.state(false);
                    Context registered = reference.get();
                    if (registered != null) {
                        registered.unregisterReceiver(this);
                        reference.clear();
                    }
                }
            }
        }
    }


    private static class BTBroadReceiver extends BroadcastReceiver {

        private WeakReference<Context> reference;

        public void setContext(Context context) {
            reference = new WeakReference<>(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action) && listener != null) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                listener.onDiscovery(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && listener != null) {
                listener.onFinish();
                // The reference is null when cancelDiscoveryAndClear has already run.
                if (reference != null) {
                    Context ct = reference.get();
                    if (ct != null) {
                        ct.unregisterReceiver(this);
                        reference.clear();

                    }
                }
                // Resets all shared discovery state so the next startDiscovery begins fresh.
                listener = null;
                isStarted = false;
                reference = null;

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action) && listener != null) {
                if (!isStarted) listener.onStart();
                isStarted = true;
            }
        }
    }

}
