/*
 * Tests the higher-level print functions over a Recorder connection. Emulation switches, sendFile
 * and a cancelled PDF job are run through ESCPOSPrintFun, and paper-width scaling is run through
 * ZPLPrintFun, whose ^PW and ^LL show the scaled size. The Recorder's failing flag drives the
 * error paths. A helper reads /proc/self/fd to check whether the printed PDF file is still held
 * open.
 */
package com.fendario.print;

import android.graphics.Bitmap;

import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.Result;
import com.fendario.print.wrapper.ZPLPrintFun;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import static com.fendario.print.Recorder.cat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintFunTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Recorder rec;
    private ESCPOSPrintFun fun;

    @Before
    public void setUp() {
        rec = new Recorder();
        fun = new ESCPOSPrintFun(rec);
    }

    /** Each emulation switch sends 1F 1B mode and reports OK; a failing send reports failure. */
    @Test
    public void switchEmulation() {
        // The modes are numbered 0 to 3 in this order: ESC/POS, ZPL, PDF and image.
        assertTrue(fun.switchToESCPOS().ok() && fun.switchToZPL().ok() && fun.switchToPDF().ok()
                && fun.switchToIMG().ok());
        assertArrayEquals(cat(0x1F, 0x1B, 0, 0x1F, 0x1B, 1, 0x1F, 0x1B, 2, 0x1F, 0x1B, 3), rec.take());
        // While failing is set, every send returns -1, so each switch must report that it did not
        // succeed.
        rec.failing = true;
        assertFalse(fun.switchToESCPOS().ok() || fun.switchToZPL().ok() || fun.switchToPDF().ok()
                || fun.switchToIMG().ok());
    }

    /** Pictures scale to 609/812/1015/1624 dots (default 812), or to fit the black mark label in inches. */
    @Test
    public void scaleBitmapFitsThePaper() {
        ZPLPrintFun zfun = new ZPLPrintFun(rec);
        zfun.setCopies(1);
        // Paper inches map to a width in dots. A 203 by 2 picture then scales to a height of 2 ×
        // width / 203, e.g. 812 gives ^LL8. A width of 6 inches is not in the table and falls back
        // to 812.
        int[][] cases = {{3, 609}, {4, 812}, {5, 1015}, {8, 1624}, {6, 812}};
        for (int[] c : cases) {
            zfun.setPaperWidthInch(c[0]).bitmap(Bitmap.createBitmap(203, 2, Bitmap.Config.ARGB_8888)).scaleBitmap();
            assertTrue(zfun.printBitmap(0, 0, 1, false).ok());
            assertTrue(rec.text().contains("^PW" + c[1] + "^LL" + c[1] * 2 / 203 + "^"));
        }
        // A 1 by 2 inch label gives a box of 203 by 406 dots, so the square picture is limited by
        // the width and becomes 203 by 203.
        zfun.setBlackMark(true).setBlackMarkPaperWidthInch(1f).setBlackMarkPaperHeightInch(2f)
                .bitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)).scaleBitmap();
        assertTrue(zfun.printBitmap(0, 0, 1, false).ok());
        assertTrue(rec.text().contains("^PW203^LL203^"));
        // At 2 by 0.4 inches the height is 81.2 dots, and the square picture is limited to 81 by
        // 81.
        zfun.setBlackMarkPaperWidthInch(2f).setBlackMarkPaperHeightInch(0.4f)
                .bitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)).scaleBitmap();
        assertTrue(zfun.printBitmap(0, 0, 1, false).ok());
        assertTrue(rec.text().contains("^PW81^LL81^"));
    }

    /** sendFile sends the file once a copy, each with CR LF; no copies sends nothing; errors report ERR. */
    @Test
    public void sendFileHonoursCopies() throws Exception {
        // The values wrap through every byte value, so any change to the bytes in transit would
        // show.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), data);
        // Each of the two copies is the whole file followed by CR LF.
        assertTrue(fun.setCopies(2).sendFile(file.getPath()).ok());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++) {
            expected.write(data);
            expected.write(cat(0x0D, 0x0A));
        }
        assertArrayEquals(expected.toByteArray(), rec.take());
        // Zero copies still reports success but sends nothing.
        assertTrue(fun.setCopies(0).sendFile(file.getPath()).ok());
        assertEquals(0, rec.take().length);
        Result missing = fun.setCopies(1).sendFile(new File(tmp.getRoot(), "none").getPath());
        // A missing file is an error, neither OK nor cancelled.
        assertFalse(missing.ok() || missing.cancel());
        rec.failing = true;
        assertEquals("send data failed", fun.sendFile(file.getPath()).getMessage());
    }

    /** A cancelled PDF job stops before its first page and reports cancel; the PDF is closed after it. */
    @Test
    public void cancelledPdfPrintsNoPage() throws Exception {
        File pdf = tmp.newFile("a.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        // The cancel flag is set before printing starts; that pdf() opens the file is shown by the
        // check just after.
        fun.setPaperWidthInch(3).setCopies(1).pdf(pdf.getPath()).setCancel(true);
        assertTrue(isOpen(pdf));
        assertTrue(fun.printPDF(0, 0, 1).cancel());
        // Only ESC @ goes out before the cancel check stops the job.
        assertArrayEquals(cat(0x1B, 0x40), rec.take());
        assertFalse(isOpen(pdf));
    }

    /** Whether this process holds the file open, as the host's /proc lists it. */
    private static boolean isOpen(File file) throws IOException {
        // The links under /proc/self/fd point at resolved real paths, so the file is made
        // canonical before comparing; this works only on a Linux host.
        Path path = file.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading its link, so read errors
                    // count as no match.
                    return false;
                }
            });
        }
    }
}
