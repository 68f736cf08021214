package com.fendario.demo;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendario.TestPrinter;

import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** Test helper: MainActivity's buttons, fields, list dialogs and Wi-Fi connect, used as its user does. */
public class MainScreen {

    /** Clicks the button labelled textId, which must take the click, and idles the main looper. */
    public static void click(Activity activity, int textId) {
        String label = activity.getString(textId);
        Button button = find(activity.getWindow().getDecorView(), label);
        assertTrue(label, button != null && button.performClick());
        TestPrinter.idle();
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = find(((ViewGroup) view).getChildAt(i), label);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /** Clicks the button labelled textId, picks items in the list dialog it opens and presses OK. */
    public static void choose(Activity activity, int textId, int... items) {
        click(activity, textId);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int item : items) {
            dialog.getListView().performItemClick(null, item, item);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPrinter.idle();
    }

    /** Types text into the field id. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Chooses the printer type: 0 Bluetooth, 1 Wi-Fi, 2 USB. */
    public static void choosePrinter(Activity activity, int position) {
        ((Spinner) activity.findViewById(R.id.spinner_printer)).setSelection(position);
        TestPrinter.idle();
    }

    /** Chooses Wi-Fi, clicks Connect and enters name and addr in its dialog; gives the dialog. */
    public static AlertDialog wifiDialog(Activity activity, String name, String addr) {
        choosePrinter(activity, 1);
        click(activity, R.string.btn_connect);
        return TestPrinter.enterWifi(name, addr);
    }

    /** Connects over Wi-Fi to the loopback printer on port as name and waits for "Connected to name". */
    public static void connectWifi(Activity activity, String name, int port) {
        wifiDialog(activity, name, "127.0.0.1:" + port);
        TextView link = activity.findViewById(R.id.tv_link);
        TestPrinter.waitFor(() -> link.getText().toString().equals("Connected to " + name));
    }
}
