/*
 * Drives SettingActivity's preference screen under Robolectric and checks what lands in the
 * "print_setting" preferences that the print service reads. Rows are opened by adapter position (0
 * print mode, 1 gray threshold, 2 emulation), and each row's dialog is taken as the latest dialog
 * shown. Choices are made by clicking list items or typing into the threshold field and pressing
 * OK, and each step is followed by idle() so the save and the summary update happen before
 * assertions.
 */
package com.fendario.printservice;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import com.fendario.printservice.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.fendario.TestPrinter.idle;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private PreferenceFragmentCompat fragment;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        // The fragment is found by the tag SettingActivity uses, and setUp must idle first so the
        // transaction has been committed.
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(Constant.TAG_SETTINGS_FRAGMENT);
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("print_setting", 0);
    }

    private Dialog open(int row) {
        // Clicks the row's item view at that adapter position, as a user tap would.
        fragment.getListView().findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private void choose(int row, int item) {
        ((AlertDialog) open(row)).getListView().performItemClick(null, item, item);
        idle();
    }

    private void typeThreshold(String value) {
        AlertDialog dialog = (AlertDialog) open(1);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private CharSequence summary(String key) {
        return fragment.findPreference(key).getSummary();
    }

    /** Print mode, marked Threshold at first, gray threshold and emulation are saved and summarized. */
    @Test
    public void savesSettings() {
        assertEquals("Threshold", summary("print_mode"));
        // Item 1 is checked at first, matching the "Threshold" summary; item 0 is "Ordered
        // dither".
        assertEquals(1, ((AlertDialog) open(0)).getListView().getCheckedItemPosition());
        choose(0, 0);
        assertEquals(0, sp.getInt("print_mode", -1));
        assertEquals("Ordered dither", summary("print_mode"));
        typeThreshold("255");
        // The threshold is stored as a string, not an int.
        assertEquals("255", sp.getString("print_mode_parameter", null));
        assertEquals("Current gray threshold:255", summary("print_mode_parameter"));
        choose(2, 1);
        // Emulation item 1 is stored as 1, the value that makes PrintServiceTest send ZPL.
        assertEquals(1, sp.getInt("simulation_mode", -1));
        assertEquals("ZPL", summary("simulation_mode"));
    }

    /** A threshold above 255, even 99999999999, shows the range and keeps the old value. */
    @Test
    public void rejectsThresholdOutOfRange() {
        // Stores a valid value first, so the rejected values below can be checked against it.
        typeThreshold("100");
        // 99999999999 is above the int maximum of 2147483647, so the range message must appear
        // even when the number cannot fit an int.
        for (String value : new String[]{"300", "99999999999"}) {
            // Cleared each pass so the toast read below comes from this value.
            ShadowToast.reset();
            typeThreshold(value);
            assertEquals("Gray threshold range:0-255", ShadowToast.getTextOfLatestToast());
            assertEquals("100", sp.getString("print_mode_parameter", null));
            assertEquals("Current gray threshold:100", summary("print_mode_parameter"));
        }
    }
}
