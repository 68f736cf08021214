/*
 * Single-choice dialog for the print mode preference. It lists the print_mode strings and checks
 * the stored index, or MODE_THRESHOLD when none is stored. A tap saves the index to PRINT_SETTING,
 * updates the preference summary and closes the dialog. Because saving happens on the tap, there
 * are no OK or Cancel buttons and onDialogClosed does nothing.
 */
package com.fendario.printservice.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

import com.fendario.print.Logger;
import com.fendario.printservice.Constant;
import com.fendario.printservice.R;

public class PrintModeDialogFragment extends PreferenceDialogFragmentCompat {
    public static final String TAG = "PMDialog_tag";

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        Activity a = getActivity();
        if (a == null) {
            Logger.e(TAG, "getActivity() == null");
            // Leaves the dialog with only the base setup and no choices.
            return;
        }
        final SharedPreferences sp = a.getSharedPreferences(Constant.PRINT_SETTING, Context.MODE_PRIVATE);
        int checkedItem = sp.getInt(Constant.PRINT_MODE, Constant.MODE_THRESHOLD);
        final String[] item = getResources().getStringArray(R.array.print_mode);
        builder.setSingleChoiceItems(item, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // apply() updates the in-memory value at once, so AdvanceOptionsFragment reads the
                // new mode even before the disk write finishes.
                sp.edit().putInt(Constant.PRINT_MODE, which).apply();
                getPreference().setSummary(item[which]);
                Logger.i(TAG, "select Print mode: " + item[which]);
                dialog.dismiss();
            }
        });
        // Null text removes the buttons the base class added.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);

    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }
}
