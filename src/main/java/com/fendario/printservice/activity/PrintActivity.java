/*
 * An activity that only runs the default Activity creation and adds nothing.
 */
package com.fendario.printservice.activity;

import android.app.Activity;
import android.os.Bundle;

class PrintActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
