/*
 * A clickable span that opens this app's page in the system settings, where the user can allow
 * auto start.
 */
package com.fendario.demo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.style.ClickableSpan;
import android.view.View;

public class MyClickableSpan extends ClickableSpan {
    private Context context;

    public MyClickableSpan(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
}
