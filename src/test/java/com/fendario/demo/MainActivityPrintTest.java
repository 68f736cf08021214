package com.fendario.demo;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fendario.TestPrinter;
import com.fendario.print.ESCPOS;
import com.nbsp.materialfilepicker.FilePickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPrintTest {
    private TestPrinter printer;
    private MainActivity activity;
    private TextView state;
    private int seen;

    @Before
    public void connectOverWifi() throws IOException {
        printer = new TestPrinter(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = activity.findViewById(R.id.tv_state);
        MainScreen.connectWifi(activity, "P", printer.port());
    }

    @After
    public void closePrinter() throws IOException {
        printer.close();
    }

    /**
     * Print text sends justification, left margin, feed, position, the text and LF in ESC/POS;
     * a justification that does not parse prints as 0, and copies that do not parse keep the last.
     */
    @Test
    public void printTextEscPos() {
        type(R.id.et_text, "Hi");
        type(R.id.et_justification, "1");
        type(R.id.et_left_margin, "0.5");
        type(R.id.et_X, "1");
        type(R.id.et_Y, "0.1");
        click(R.string.btn_print_text);
        expect("Print success", 0x1B, 0x61, 0x31, 0x1D, 0x4C, 101, 0, 0x1B, 0x4A, 20,
                0x1D, 0x24, 203, 0, "Hi", 0x0A);
        type(R.id.et_justification, "99999999999");
        type(R.id.et_copies, "-");
        assertEquals("1", ((TextView) activity.findViewById(R.id.et_copies)).getText().toString());
        click(R.string.btn_print_text);
        expect("Print success", 0x1B, 0x61, 0x30, 0x1D, 0x4C, 101, 0, 0x1B, 0x4A, 20,
                0x1D, 0x24, 203, 0, "Hi", 0x0A);
    }

    /** The text style dialog sends GS ! (width high nibble, height low), ESC - n, FS . and ESC E n. */
    @Test
    public void textStyleEscPos() {
        choose(R.string.setting_text, 0, 1, 2, 3);
        expect("Setting success", 0x1D, 0x21, 0x11, 0x1B, 0x2D, 0x31, 0x1C, 0x2E, 0x1B, 0x45, 1);
        choose(R.string.setting_text, 2);
        expect("Setting success", 0x1D, 0x21, 0x10, 0x1B, 0x2D, 0x31, 0x1C, 0x2E, 0x1B, 0x45, 1);
    }

    /** A horizontal line is fed, positioned in fractions of an inch and sent as a solid raster block. */
    @Test
    public void horizontalLineEscPos() {
        type(R.id.et_h_l, "0.1");
        type(R.id.et_h_b, "0.01");
        type(R.id.et_X, "0.5");
        type(R.id.et_Y, "0.25");
        click(R.string.btn_print_horizontal_line);
        expect("Print success", 0x1B, 0x4A, 50, 0x1D, 0x24, 101, 0,
                0x1D, 0x76, 0x30, 0, 3, 0, 2, 0, 0xFF, 0xFF, 0xF0, 0xFF, 0xFF, 0xF0);
    }

    /** Code 128 sends height, width and HRI settings, then the code set B symbol in ESC/POS. */
    @Test
    public void code128EscPos() {
        type(R.id.et_bar_height, "80");
        type(R.id.et_bar_width, "2");
        type(R.id.et_bar_HRI_position, "1");
        type(R.id.et_X, "0.5");
        click(R.string.btn_print_code128);
        expect("Print success", 0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x48, 0x31, 0x1B, 0x4A, 0,
                0x1D, 0x24, 101, 0, 0x1D, 0x6B, 73, 8, 0x7B, 0x42, "123abc");
    }

    /** QR code sends size and level, stores the data and prints it in ESC/POS. */
    @Test
    public void qrCodeEscPos() {
        type(R.id.et_qr_size, "5");
        type(R.id.et_qr_level, "1");
        click(R.string.btn_print_qr_code);
        expect("Print success", 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 5, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31,
                0x1B, 0x4A, 0, 0x1D, 0x24, 0, 0, 0x1D, 0x28, 0x6B, 9, 0, 0x31, 0x50, 0x30, "123abc",
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30);
    }

    /** In ZPL: after the switch, text, line, Code 128 and QR go out as ZPL labels; text style is refused. */
    @Test
    public void jobsInZpl() {
        type(R.id.et_X, "1");
        type(R.id.et_Y, "0.5");
        type(R.id.et_h_l, "1");
        type(R.id.et_h_b, "0.1");
        choose(R.string.switch_emulation, 1);
        expect("Switch to ZPL success", 0x1F, 0x1B, 1);
        click(R.string.btn_print_text);
        expect("Print success", "^XA^LL100^LH0,0^MMT^A@,30,100,E:SIMSUN.FNT^CWL,E:SIMSUN.FNT"
                + "^SEE:GB18030.DAT^CI26^FO203,101,0^AL,24.0,24.0^FD123abc^FS^XZ");
        click(R.string.btn_print_horizontal_line);
        expect("Print success", "^XA^LL100^FO203,101^GB203,0,20^FS^XZ");
        click(R.string.btn_print_code128);
        expect("Print success", "^XA^LL400^LH0,0^MMT^FO203,101^A0,12,12^BC,400,Y,N,N,A^FD123abc^FS^XZ");
        click(R.string.btn_print_qr_code);
        expect("Print success", "^XA^LL340^LH0,0^FO203,101,0^BQN,2,8,L^FH\\^FDQA,123abc^FS^XZ");
        choose(R.string.setting_text);
        expect("Setting failure");
    }

    /** Each emulation choice sends 1F 1B n and reports success. */
    @Test
    public void switchEmulation() {
        String[] names = {"ESCPOS", "ZPL", "PDF", "Image"};
        for (int n = 0; n < names.length; n++) {
            choose(R.string.switch_emulation, n);
            expect("Switch to " + names[n] + " success", 0x1F, 0x1B, n);
        }
    }

    /** Direct send asks for PDF/IMG in ESC/POS; in PDF emulation the picked file goes out as it is, CR LF per copy. */
    @Test
    public void directSendFile() throws IOException {
        click(R.string.btn_direct_send_file);
        expect("please click \"Switch emulation\" button to select PDF or IMG simulation");
        File file = new File(activity.getCacheDir(), "doc.pdf");
        Files.write(file.toPath(), bytes("%PDF-1.4", 0, 0xFF));
        click(R.string.btn_search_file);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("result_file_path", file.getPath()));
        assertEquals(file.getPath(), ((TextView) activity.findViewById(R.id.tv_file_path)).getText().toString());
        type(R.id.et_copies, "2");
        choose(R.string.switch_emulation, 2);
        expect("Switch to PDF success", 0x1F, 0x1B, 2);
        click(R.string.btn_direct_send_file);
        expect("Print success", "%PDF-1.4", 0, 0xFF, "\r\n%PDF-1.4", 0, 0xFF, "\r\n");
    }

    /** Show version toasts the jar and APK versions. */
    @Test
    public void showVersion() {
        click(R.string.btn_show_version);
        assertEquals("Jar:" + ESCPOS.getJarVersion() + "\r\nAPK:2.5.4.5160", ShadowToast.getTextOfLatestToast());
    }

    /** Mistake check: printing without a connected printer says "no link printer" and sends nothing. */
    @Test
    public void printWithoutPrinter() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = activity.findViewById(R.id.tv_state);
        click(R.string.btn_print_text);
        expect(activity.getString(R.string.no_link_printer));
    }

    private void type(int id, String text) {
        MainScreen.type(activity, id, text);
    }

    private void click(int textId) {
        state.setText("");
        MainScreen.click(activity, textId);
    }

    private void choose(int textId, int... items) {
        state.setText("");
        MainScreen.choose(activity, textId, items);
    }

    private void expect(String shown, Object... parts) {
        TestPrinter.waitFor(() -> state.getText().toString().equals(shown));
        byte[] want = bytes(parts);
        byte[] got = printer.awaitBytes(seen + want.length);
        assertArrayEquals(want, Arrays.copyOfRange(got, seen, got.length));
        seen = got.length;
    }

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }
}
