/*
 * Shows the print service's settings: AdvanceOptionsFragment fills the whole window. The fragment
 * is added once, under TAG_SETTINGS_FRAGMENT; after a recreation the fragment manager restores it.
 */
package com.fendario.printservice.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fendario.printservice.Constant;
import com.fendario.printservice.fragment.AdvanceOptionsFragment;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportFragmentManager().findFragmentByTag(Constant.TAG_SETTINGS_FRAGMENT) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AdvanceOptionsFragment(),
                            Constant.TAG_SETTINGS_FRAGMENT)
                    .commit();
        }
    }
}
