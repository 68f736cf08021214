/*
 * Shows the print settings screen, backed by the PRINT_SETTING preferences file that the mode and
 * simulation dialogs also write to. onCreatePreferences picks the first three preferences by
 * position, gives them keys and fills their summaries from stored values. The second preference
 * checks the gray threshold before it is saved. Preferences that name a fragment open through
 * onPreferenceStartFragment, which creates that class as a DialogFragment aimed back at this
 * fragment and shows at most one of them at a time.
 */
package com.fendario.printservice.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import com.fendario.print.Logger;
import com.fendario.printservice.Constant;
import com.fendario.printservice.R;

import java.util.regex.Pattern;

public class AdvanceOptionsFragment extends PreferenceFragmentCompat implements
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback
        , PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    private static final String TAG = "AOptionsFragment_tag";

    /**
     * Bound to the main looper, so the delayed click in mockCustomPaperClick runs on the UI thread
     * whichever thread calls it.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        // Must run before inflation so the inflated preferences read from and persist to
        // PRINT_SETTING, the same file the dialog fragments open directly by name.
        getPreferenceManager().setSharedPreferencesName(Constant.PRINT_SETTING);
        setPreferencesFromResource(R.xml.settings_preference, s);
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        // Preferences are found by their order in settings_preference and get their keys here, so
        // reordering that XML changes which row gets which key and summary.
        Preference printModePreference = getPreferenceScreen().getPreference(0);
        if (printModePreference != null) {
            printModePreference.setKey(Constant.PRINT_MODE);
            // Defaults to index 1 (Threshold), as PrintModeDialogFragment and the print service
            // do. A stored value outside the array bounds throws.
            printModePreference.setSummary(getResources().getStringArray(R.array.print_mode)[
                    sp.getInt(Constant.PRINT_MODE, Constant.MODE_THRESHOLD)]);
        }

        Preference thresholdPreference = getPreferenceScreen().getPreference(1);
        if (thresholdPreference != null) {
            thresholdPreference.setKey(Constant.PRINT_MODE_PARAMETER);
            // The threshold is kept as a string, unlike the int-valued mode entries, and 195 is
            // shown when none is stored.
            String threshold = sp.getString(Constant.PRINT_MODE_PARAMETER
                    , "195");
            Logger.i(TAG, "current gray threshold:" + threshold);
            thresholdPreference.setSummary(getString(R.string.current_gray_threshold)
                    + ":" + threshold);
            thresholdPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false rejects the edit, so nothing is stored. Example: "-5" fails
                    // the digit pattern and shows input_number, "300" passes it but fails the
                    // range check and shows the range toast, and "128" is accepted.
                    Pattern pattern = Pattern.compile("[0-9]+");
                    String value = (String) newValue;
                    if (!pattern.matcher(value.trim()).matches()) {
                        showToast(getString(R.string.input_number));
                        return false;
                    }
                    // A digit string too long for an int, such as "99999999999", counts as out of
                    // range like any other value above 255.
                    int num = value.trim().length() > 9 ? -1 : Integer.parseInt(value.trim());
                    boolean result = num >= 0 && num <= 255;
                    if (result) {
                        preference.setSummary(getString(R.string.current_gray_threshold)
                                + ":" + newValue);
                        Logger.i(TAG, "update, current gray threshold:" + newValue);
                    } else {
                        showToast(getString(R.string.gray_threshold_rang) + ":0-255");
                    }
                    return result;
                }
            });
        }

        Preference simulationPreference = getPreferenceScreen().getPreference(2);
        if (simulationPreference != null) {
            simulationPreference.setKey(Constant.SIMULATION_MODE);
            // The stored index picks the label from SIMULATION_TYPE, and an index past its end
            // throws.
            simulationPreference.setSummary(Constant.SIMULATION_TYPE[sp.
                    getInt(Constant.SIMULATION_MODE, Constant.SIMULATION_ESCPOS)]);
        }
    }

    /**
     * Clicks the second preference on the screen, the one keyed as the gray threshold above, after
     * 100 ms on the main thread. The preference screen must already be built.
     */
    public void mockCustomPaperClick() {
        final Preference preference = getPreferenceScreen().getPreference(1);
        if (preference != null) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preference.performClick();
                }
            }, 100);
        }
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return false;
        }
        // A dialog already showing under this tag swallows the click, so a quick double tap opens
        // one dialog, not two.
        if (fm.findFragmentByTag(Constant.TAG_CUSTOM_PAPER_DLG) != null) {
            return true;
        }
        Bundle args = new Bundle(1);
        args.putString("key", pref.getKey());//隐式启动配置弹窗
        // The class named by the preference is created reflectively and cast, so it must be a
        // support DialogFragment. The target lets it report back to this fragment.
        final DialogFragment f = (DialogFragment) Fragment.instantiate(getContext(),
                pref.getFragment());
        f.setArguments(args);
        f.setTargetFragment(this, 0);
        f.show(fm, Constant.TAG_CUSTOM_PAPER_DLG);
        return true;
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        // Claiming every preference that names a fragment keeps the base class from showing its
        // own dialog for it, and all other preferences fall back to the built-in handling.
        return pref.getFragment() != null;
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }
}
