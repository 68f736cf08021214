/*
 * Starts one activity through the full Robolectric lifecycle, prints every visible non-empty text
 * in its view tree depth first, and saves a PNG of the drawn window. The activity class is chosen
 * from the screen system property when the test runs.
 */
package com.fendario.demo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a user opens it: App, then the activity named by -Dscreen
 * (MainActivity, FileObserverActivity or PrinterActivity). Prints the texts on the screen and
 * writes a PNG of it to target/. Run with: mvn -B test -Dtest=Start -Dscreen=MainActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        // A value containing a dot is used as a full class name. Otherwise PrinterActivity is
        // looked up in the print service's activity package and any other name in the demo
        // package, so "-Dscreen=PrinterActivity" resolves to
        // com.fendario.printservice.activity.PrinterActivity.
        String name = screen.contains(".") ? screen : (screen.equals("PrinterActivity")
                ? "com.fendario.printservice.activity." : "com.fendario.demo.") + screen;
        // asSubclass fails with ClassCastException if the class is not an Activity; setup() runs
        // create, start and resume so the views are laid out before they are drawn.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class))
                .setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " ==");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, so the PNG matches the window pixel for
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the file is named after the raw
        // property value.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit texts are TextView subclasses, so their labels and contents print too;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
