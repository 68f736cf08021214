/*
 * Single-choice dialog for the simulation preference, listing Constant.SIMULATION_TYPE with the
 * stored index checked, or SIMULATION_ESCPOS when none is stored. A tap stores the chosen index
 * under SIMULATION_MODE in PRINT_SETTING and copies its label into the preference summary, which
 * AdvanceOptionsFragment also fills from that key. The dialog then closes.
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

public class SimulationDialogFragment extends PreferenceDialogFragmentCompat {
    private static final String TAG = "SimulationDlg_tag";

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        Activity a = getActivity();
        if (a == null) {
            Logger.e(TAG, "getActivity() == null");
            return;
        }
        final SharedPreferences sp = a.getSharedPreferences(Constant.PRINT_SETTING, Context.MODE_PRIVATE);
        int checkedItem = sp.getInt(Constant.SIMULATION_MODE, Constant.SIMULATION_ESCPOS);
        builder.setSingleChoiceItems(Constant.SIMULATION_TYPE, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // apply() updates the in-memory value at once and writes it to disk in the
                // background.
                sp.edit().putInt(Constant.SIMULATION_MODE, which).apply();
                getPreference().setSummary(Constant.SIMULATION_TYPE[which]);
                Logger.i(TAG, "select simulation: " + Constant.SIMULATION_TYPE[which]);
                dialog.dismiss();
            }
        });
        // Null text removes the OK and Cancel buttons, since the tap itself commits the choice.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

    }
}
