/*
 * Exercises PrinterActivity under Robolectric against the "printers" preference set that the print
 * service also reads. Tests seed printer_set, open the activity, drive its menu items and dialogs,
 * and then compare the saved set with the activity's list. Adding a printer test-connects it
 * before saving, so tests wait with waitSaved until both the set and the list reflect the change.
 * A TestPrinter is opened for every test and closed afterwards.
 */
package com.fendario.printservice;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.fendario.TestPrinter;
import com.fendario.printservice.activity.PrinterActivity;
import com.fendario.printservice.activity.SettingActivity;
import com.fendario.printservice.fragment.BTListDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static com.fendario.TestPrinter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {
    private TestPrinter printer;
    private SharedPreferences sp;
    private PrinterActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The activity is not created here, so each test can seed preferences or pair devices
        // before open().
        printer = new TestPrinter(8023);
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("printers", 0);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its list and menu are
        // ready.
        activity = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        list = activity.findViewById(R.id.lv_printer);
        idle();
    }

    /**
     * An empty set when nothing is saved, so size checks work before the first save.
     */
    private Set<String> saved() {
        return sp.getStringSet("printer_set", Collections.<String>emptySet());
    }

    private void waitSaved(final String entry) {
        TestPrinter.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the list too: the entry must be saved and the list must show exactly
                // as many rows as the set holds.
                return saved().contains(entry) && list.getCount() == saved().size();
            }
        });
    }

    private AlertDialog wifiDialog(String name, String ip) {
        shadowOf(activity).clickMenuItem(R.id.wifi);
        idle();
        // The menu click and idle() must come first so the dialog exists for enterWifi to fill.
        return TestPrinter.enterWifi(name, ip);
    }

    /** A Wi-Fi printer added through the menu's dialog is test-connected, saved in place of one of its name, and listed. */
    @Test
    public void addsWifiPrinter() {
        // Same name "Front" as the printer added below but a different address; the final set
        // proves the old entry is replaced rather than kept.
        sp.edit().putStringSet("printer_set", Collections.singleton("1#Front#127.0.0.11#W#FENDARIO")).commit();
        open();
        wifiDialog("Front", "127.0.0.1");
        // Id built the same way as the service's LOCAL entry: the hash of name plus address.
        String entry = "Front127.0.0.1".hashCode() + "#Front#127.0.0.1#W#FENDARIO";
        waitSaved(entry);
        assertEquals(Collections.singleton(entry), saved());
        assertEquals("Front", list.getItemAtPosition(0));
    }

    /** An empty name and a bad IP keep the Wi-Fi dialog open and save nothing. */
    @Test
    public void wifiDialogRejectsBadInput() {
        open();
        // Both fields are invalid at once (octet 300 is over 255), so both errors must be shown
        // together.
        AlertDialog dialog = wifiDialog("", "127.0.0.300");
        assertTrue(dialog.isShowing());
        EditText name = dialog.findViewById(R.id.et_wifi_name);
        assertEquals(activity.getString(R.string.input_not_null), name.getError().toString());
        assertEquals(activity.getString(R.string.ip_addr_error),
                ((EditText) dialog.findViewById(R.id.et_wifi_addr)).getError().toString());
        // Nothing is saved while the dialog stays open.
        assertEquals(0, saved().size());
    }

    /** A paired Bluetooth printer tapped in BTListDialog is test-connected and saved in place of its old name. */
    @Test
    public void addsBluetoothPrinter() {
        // Same address as the device paired below, but with another name and id; it must be
        // replaced, not duplicated.
        sp.edit().putStringSet("printer_set", Collections.singleton("1#Old#00:11:22:33:44:55#B#FENDARIO")).commit();
        // Paired before open() so the picker can list the device at position 0.
        TestPrinter.pairDevice("00:11:22:33:44:55", "Label");
        open();
        shadowOf(activity).clickMenuItem(R.id.bluetooth);
        idle();
        BTListDialog dialog = (BTListDialog) activity.getFragmentManager().findFragmentByTag("BTListDialog");
        ListView devices = dialog.getDialog().findViewById(R.id.lv_device);
        // The row view comes from the adapter, because performItemClick needs a view for a list
        // that is not laid out.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        String entry = "Label00:11:22:33:44:55".hashCode() + "#Label#00:11:22:33:44:55#B#FENDARIO";
        waitSaved(entry);
        assertEquals(Collections.singleton(entry), saved());
        assertEquals("Label", list.getItemAtPosition(0));
    }

    /** A screen closed while its picker searches stops the search, and the next screen closes cleanly too. */
    @Test
    public void closingStopsTheSearch() {
        TestPrinter.pairDevice("00:11:22:33:44:55", "Label");
        ActivityController<PrinterActivity> first = Robolectric.buildActivity(PrinterActivity.class).setup();
        shadowOf(first.get()).clickMenuItem(R.id.bluetooth);
        idle();
        BTListDialog dialog = (BTListDialog) first.get().getFragmentManager().findFragmentByTag("BTListDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Destroying the activity must stop the search its picker started.
        first.pause().stop().destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // A second activity that never opened the picker must also go through pause, stop and
        // destroy without failing.
        Robolectric.buildActivity(PrinterActivity.class).setup().pause().stop().destroy();
    }

    /** Delete removes only the printers checked by name, the others stay saved and listed. */
    @Test
    public void deletesCheckedPrinters() {
        // A HashSet has no fixed order, so rows are found by name in the loop below rather than by
        // position.
        sp.edit().putStringSet("printer_set", new HashSet<>(Arrays.asList("1#Front#127.0.0.11#W#FENDARIO",
                "2#Front 2#127.0.0.12#W#FENDARIO", "3#127#127.0.0.13#W#FENDARIO"))).commit();
        open();
        for (int i = 0; i < list.getCount(); i++) {
            if (!"Front 2".equals(list.getItemAtPosition(i))) {
                // A click with a null view toggles the row's check; all rows except "Front 2" are
                // checked, including the one named "127".
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        idle();
        // Only the unchecked entry remains, and the list shrinks to match.
        assertEquals(Collections.singleton("2#Front 2#127.0.0.12#W#FENDARIO"), saved());
        assertEquals(1, list.getCount());
        assertEquals("Front 2", list.getItemAtPosition(0));
    }

    /** The setting menu item starts SettingActivity. */
    @Test
    public void opensSettings() {
        open();
        shadowOf(activity).clickMenuItem(R.id.setting);
        // The started intent is only recorded by Robolectric, so the test checks its component
        // class name.
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
