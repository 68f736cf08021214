/*
 * At startup, sets a Logger as the default handler for uncaught exceptions, turns on every
 * StrictMode VM check with log-only penalties, and registers the PDF converter class.
 */
package com.fendario.demo;

import android.app.Application;
import android.os.StrictMode;

import com.fendario.printservice.PrintServiceConfig;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new Logger(this));
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build()
        );
        PrintServiceConfig.buildConfig().setConverter(MyPDFConverter.class);
    }
}
