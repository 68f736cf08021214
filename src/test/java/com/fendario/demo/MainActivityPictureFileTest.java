/*
 * Prints pictures, PDFs, TXT files and the bundled example from the main screen to a local
 * TestPrinter, then parses the bytes it received. Before each test, connect() opens the activity,
 * selects paper size 0 and links over Wi-Fi, and close() shuts the printer. Pictures and files are
 * chosen by driving the picker activities or by returning their result intents directly. print()
 * presses a button, answers the mode dialog and waits for the status. raster, pageRows and
 * printZpl split the received stream into graphic blocks whose rows are counted, and assertHalves
 * checks that the left half prints black and the right half white.
 */
package com.fendario.demo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fendario.TestPrinter;
import com.nbsp.materialfilepicker.FilePickerActivity;
import com.zhihu.matisse.MatisseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fendario.TestPrinter.idle;
import static com.fendario.demo.MainScreen.choose;
import static com.fendario.demo.MainScreen.click;
import static com.fendario.demo.MainScreen.connectWifi;
import static com.fendario.demo.MainScreen.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityPictureFileTest {
    /**
     * Marks where each ESC/POS raster in the stream begins; raster and pageRows search the
     * received bytes for it.
     */
    private static final byte[] ESC_3_0 = {0x1B, 0x33, 0x00};
    private TestPrinter printer;
    private MainActivity main;
    private TextView state;

    @Before
    public void connect() throws Exception {
        printer = new TestPrinter(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = main.findViewById(R.id.tv_state);
        ((Spinner) main.findViewById(R.id.spinner_paper_size)).setSelection(0);
        connectWifi(main, "P", printer.port());
    }

    @After
    public void close() throws Exception {
        printer.close();
    }

    /** A picture picked in Matisse prints scaled to 3-inch paper, in threshold and in ordered dither. */
    @Test
    public void picturePrintsThresholdAndDither() throws Exception {
        // The test picture is 406 by 40 pixels with the left half black, so at 609 dots wide it
        // scales to 40 * 609 / 406 = 60 rows.
        String path = pickPicture();
        assertEquals(path, ((TextView) main.findViewById(R.id.tv_pic_path)).getText().toString());
        List<Integer> heights = new ArrayList<>();
        // Mode 1 is threshold, and the whole picture arrives as a single 60-row block.
        print(R.string.btn_print_picture, 1);
        assertHalves(raster(printer.bytes(), 0, 72, heights), 72, 609);
        assertEquals(Arrays.asList(60), heights);
        // Later jobs are appended to the same byte log, so the second parse starts where the first
        // job ended.
        int from = printer.bytes().length;
        heights.clear();
        print(R.string.btn_print_picture, 0);
        assertHalves(raster(printer.bytes(), from, 72, heights), 72, 609);
        // In dither mode the same 60 rows arrive as two blocks, of 48 and 12 rows.
        assertEquals(Arrays.asList(48, 12), heights);
    }

    /**
     * Black-mark settings are kept, also past a size that does not parse,
     * and the picture fits the label, in inches; a threshold that does not parse prints as 195.
     */
    @Test
    public void blackMarkPaperScalesPicture() throws Exception {
        pickPicture();
        click(main, R.string.black_mark_setting);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.switch_black_mark_paper)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.et_black_mark_paper_width)).setText("2");
        ((EditText) dialog.findViewById(R.id.et_black_mark_paper_height)).setText("1");
        // Saved with width 2 and height 1; the reopened dialog below shows them back as floats.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(main, R.string.black_mark_setting);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((Switch) dialog.findViewById(R.id.switch_black_mark_paper)).isChecked());
        assertEquals("2.0", ((EditText) dialog.findViewById(R.id.et_black_mark_paper_width)).getText().toString());
        assertEquals("1.0", ((EditText) dialog.findViewById(R.id.et_black_mark_paper_height)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_black_mark_paper_width)).setText(".");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This threshold overflows an int; the picture still prints with the halves split, as with
        // the default.
        type(main, R.id.et_threshold, "99999999999");
        List<Integer> heights = new ArrayList<>();
        print(R.string.btn_print_picture, 1);
        // A 2-inch label is 406 dots, which fits in 51 bytes a row (408 dots); 406 source pixels
        // map to 406 dots, so the height stays 40.
        assertHalves(raster(printer.bytes(), 0, 51, heights), 51, 406);
        assertEquals(Arrays.asList(40), heights);
    }

    /**
     * A 3-page PDF with copies 2 prints 6 pages in ESC/POS and in
     * ZPL; black stays black, and only each copy's last page loses its white bottom.
     */
    @Test
    public void pdfPrintsEveryPageOfEveryCopy() throws Exception {
        File pdf = new File(main.getCacheDir(), "three.pdf");
        // These arguments to TestPrinter.pdf give the 60, 60, 30 row pattern per copy asserted
        // below.
        Files.write(pdf.toPath(), TestPrinter.pdf(203, 20, 101.5f, 20, 10, 10));
        pickFile(pdf);
        type(main, R.id.et_copies, "2");
        print(R.string.btn_print_file, 1);
        // Only the first raster in the stream is checked for the black and white halves; pageRows
        // then counts every page.
        assertHalves(raster(printer.bytes(), 0, 72, new ArrayList<Integer>()), 72, 609);
        // Two copies of three pages give six rasters, and the last page of each copy is shorter.
        assertEquals(Arrays.asList(60, 60, 30, 60, 60, 30), pageRows(printer.bytes()));
        // ZPL mode 0 gives the same row counts, read from the ~DG headers.
        assertEquals(Arrays.asList(60, 60, 30, 60, 60, 30), printZpl(0));
    }

    /**
     * Blank pages print white and a blank last page prints no rows, in ESC/POS
     * and ZPL, also with a threshold that does not parse.
     */
    @Test
    public void pdfWithBlankPagesPrints() throws Exception {
        File pdf = new File(main.getCacheDir(), "blank.pdf");
        // The last two arguments are 0 here, unlike 10, 10 in the three-page test; the pages come
        // out blank and the last one prints no rows.
        Files.write(pdf.toPath(), TestPrinter.pdf(203, 20, 101.5f, 20, 0, 0));
        pickFile(pdf);
        type(main, R.id.et_threshold, "99999999999");
        print(R.string.btn_print_file, 0);
        assertEquals(Arrays.asList(60, 60, 0), pageRows(printer.bytes()));
        assertEquals(Arrays.asList(60, 60, 0), printZpl(1));
    }

    /** A TXT file is sent as it is, once per copy, each copy ending in CR LF. */
    @Test
    public void txtIsSentPerCopy() throws Exception {
        File txt = new File(main.getCacheDir(), "note.txt");
        Files.write(txt.toPath(), "abc\n123".getBytes(StandardCharsets.US_ASCII));
        pickFile(txt);
        type(main, R.id.et_copies, "2");
        // Mode -1 makes print() skip the mode dialog, which TXT printing does not show.
        print(R.string.btn_print_file, -1);
        assertArrayEquals("abc\n123\r\nabc\n123\r\n".getBytes(StandardCharsets.US_ASCII), printer.bytes());
    }

    /** The example for the paper width chosen at connect (3 inch) arrives exactly, once per copy. */
    @Test
    public void examplePrintsRawDataForPaperWidth() throws Exception {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        try (InputStream in = main.getResources().openRawResource(R.raw.inch3)) {
            // available() is taken as the size of the raw resource, and the read must return all
            // of it in one call.
            byte[] data = new byte[in.available()];
            assertEquals(data.length, in.read(data));
            expected.write(data);
            expected.write(data);
        }
        type(main, R.id.et_copies, "2");
        print(R.string.btn_print_example, -1);
        assertArrayEquals(expected.toByteArray(), printer.bytes());
    }

    /** Mistake check: printing with no picture or no file chosen, or one deleted since, asks for one first. */
    @Test
    public void printWithoutChoiceAsksForOne() throws Exception {
        click(main, R.string.btn_print_picture);
        assertEquals("Please select a picture first", ShadowToast.getTextOfLatestToast());
        click(main, R.string.btn_print_file);
        assertEquals("Please select a file first", ShadowToast.getTextOfLatestToast());
        // The picture is picked and then deleted, so the app still holds a path that no longer
        // exists.
        assertTrue(new File(pickPicture()).delete());
        // The chosen PDF was never written, so this path points to no file.
        pickFile(new File(main.getCacheDir(), "deleted.pdf"));
        click(main, R.string.btn_print_picture);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        TestPrinter.waitFor(() -> "Please select a picture first".equals(ShadowToast.getTextOfLatestToast()));
        click(main, R.string.btn_print_file);
        assertEquals("Please select a file first", ShadowToast.getTextOfLatestToast());
        // None of the attempts wrote any bytes to the printer.
        assertEquals(0, printer.bytes().length);
    }

    private String pickPicture() throws Exception {
        // 406 by 40 pixels, where each row is black for x below 203 and white from 203 on.
        int[] pixels = new int[406 * 40];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 406 < 203 ? Color.BLACK : Color.WHITE;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 406, 40, Bitmap.Config.ARGB_8888);
        // The picture goes to the public Pictures directory so that Matisse lists it as the first
        // thumbnail in its grid.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File png = new File(dir, "half.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(main, R.string.btn_select_picture);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The picker is started with the exact intent the app sent, so its result matches that
        // request.
        Activity picker = Robolectric.buildActivity(MatisseActivity.class, started).setup().get();
        idle();
        GridView grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        final ImageView thumbnail = (ImageView) grid.getChildAt(0);
        // The thumbnail's image loads asynchronously; clicking before it appears could select
        // nothing.
        TestPrinter.waitFor(() -> thumbnail.getDrawable() != null);
        grid.performItemClick(thumbnail, 0, 0);
        // Hands the picker's result back to the main screen as if it had returned normally.
        shadowOf(main).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        return png.getAbsolutePath();
    }

    private void pickFile(File file) {
        click(main, R.string.btn_search_file);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), started.getComponent().getClassName());
        // Skips the file picker's UI and returns only the "result_file_path" extra the app reads.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("result_file_path", file.getAbsolutePath()));
        assertEquals(file.getAbsolutePath(), ((TextView) main.findViewById(R.id.tv_file_path)).getText().toString());
    }

    private void print(int button, int mode) throws InterruptedException {
        // The status is cleared first, so a non-empty status must come from this job and not from
        // an earlier one.
        state.setText("");
        click(main, button);
        // A negative mode means the button prints directly with no mode dialog; otherwise mode is
        // both the position and the id of the item clicked.
        if (mode >= 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, mode, mode);
        }
        TestPrinter.waitFor(() -> state.getText().length() > 0);
        assertTrue(state.getText().toString(), state.getText().toString().startsWith("Print success"));
        // settle() runs before any byte checks, so the caller does not parse a stream the printer
        // is still receiving.
        printer.settle();
    }

    /** Switches to ZPL, prints the picked file in mode and gives the rows of each ~DG graphic. */
    private List<Integer> printZpl(int mode) throws InterruptedException {
        choose(main, R.string.switch_emulation, 1);
        TestPrinter.waitFor(() -> state.getText().toString().equals("Switch to ZPL success"));
        // Only bytes received after the emulation switch are searched for graphics.
        int from = printer.bytes().length;
        print(R.string.btn_print_file, mode);
        byte[] zpl = printer.bytes();
        Matcher graphic = Pattern.compile("~DGR:LOGO.GRF,(\\d+),(\\d+),")
                .matcher(new String(zpl, from, zpl.length - from, StandardCharsets.US_ASCII));
        List<Integer> rows = new ArrayList<>();
        while (graphic.find()) {
            // The first number in each ~DG header is divided by the second; for a 3-inch page this
            // gives its rows, such as 60.
            rows.add(Integer.parseInt(graphic.group(1)) / Integer.parseInt(graphic.group(2)));
        }
        return rows;
    }

    /** The rows of each 3-inch ESC/POS raster, one entry per ESC 3 0. */
    private static List<Integer> pageRows(byte[] b) {
        List<Integer> rows = new ArrayList<>();
        // Searching again from p + 3 skips the marker just found, so each raster is counted once.
        for (int p = indexOf(b, ESC_3_0, 0); p >= 0; p = indexOf(b, ESC_3_0, p + 3)) {
            rows.add(raster(b, p, 72, new ArrayList<Integer>()).length / 72);
        }
        return rows;
    }

    private static byte[] raster(byte[] b, int from, int width, List<Integer> heights) {
        // The blocks begin right after the 3-byte marker.
        int p = indexOf(b, ESC_3_0, from) + 3;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        // Reads consecutive blocks while each starts with 0x1D; the first other byte ends the
        // raster.
        while (b[p] == 0x1D) {
            // The height is little-endian in header bytes 6 and 7; for example 60 is stored as 60,
            // 0, and 300 as 44, 1.
            int h = (b[p + 6] & 0xFF) | (b[p + 7] & 0xFF) << 8;
            assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, (byte) width, 0, (byte) h, (byte) (h >> 8)},
                    Arrays.copyOfRange(b, p, p + 8));
            heights.add(h);
            // A block carries width * h data bytes after its 8-byte header, so the next header
            // begins at p + 8 + width * h.
            rows.write(b, p + 8, width * h);
            p += 8 + width * h;
        }
        // Each raster must end with this 3-byte sequence right after its last block.
        assertArrayEquals(new byte[]{0x1B, 0x33, 0x1E}, Arrays.copyOfRange(b, p, p + 3));
        return rows.toByteArray();
    }

    private static void assertHalves(byte[] rows, int width, int dots) {
        for (int i = 0; i < rows.length; i++) {
            // x is the first dot covered by byte i within its row; each byte covers 8 dots.
            int x = i % width * 8;
            // With 609 dots the midpoint is 304: byte 36 (dots 288 to 296) must be solid black,
            // byte 39 (x 312) must be white, and bytes 37 and 38, which border the edge, are not
            // checked.
            if (x + 8 < dots / 2 - 2) {
                assertEquals("byte " + i, -1, rows[i]);
            } else if (x > dots / 2 + 2) {
                assertEquals("byte " + i, 0, rows[i]);
            }
        }
    }

    /**
     * Copies a window at each offset and compares it; returns -1 when there is no match, including
     * when part is longer than b.
     */
    private static int indexOf(byte[] b, byte[] part, int from) {
        for (int i = from; i <= b.length - part.length; i++) {
            if (Arrays.equals(part, Arrays.copyOfRange(b, i, i + part.length))) {
                return i;
            }
        }
        return -1;
    }
}
