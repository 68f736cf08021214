/*
 * Drives ESCPOS and ESCPOSPrintFun over a Recorder and compares the exact bytes they send with
 * hand-built command sequences. Each test calls its commands first and then takes everything
 * recorded since the last take, so each assertion sees only that test's output. The tests cover
 * font and mode commands, parameter encoding, range checks that send nothing, and raster bitmaps
 * in both threshold and ordered-dither form, including how tall pictures are split into blocks.
 */
package com.fendario.print;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.FontSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static com.fendario.print.Recorder.cat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EscPosTest {
    private Recorder rec;
    private ESCPOS pos;

    @Before
    public void setUp() {
        rec = new Recorder();
        // Each test gets a fresh recorder and printer, so no bytes carry over between tests.
        pos = new ESCPOS(rec);
    }

    /** fontSetting sends GS ! (width high nibble, height low), ESC -, FS . and ESC E. */
    @Test
    public void fontSettingSendsStyleCommands() {
        ESCPOSPrintFun fun = new ESCPOSPrintFun(rec);
        // Traced from the expected bytes: the first flag gives GS ! 0x10, the second gives GS !
        // 0x01, the third sets ESC - to '1' rather than '0', and the fourth sets ESC E to 1 rather
        // than 0. FS . is sent in both calls.
        assertTrue(fun.fontSetting(new FontSetting(true, false, true, true)).ok());
        assertTrue(fun.fontSetting(new FontSetting(false, true, false, false)).ok());
        assertArrayEquals(cat(0x1D, 0x21, 0x10, 0x1B, 0x2D, 0x31, 0x1C, 0x2E, 0x1B, 0x45, 1,
                0x1D, 0x21, 0x01, 0x1B, 0x2D, 0x30, 0x1C, 0x2E, 0x1B, 0x45, 0), rec.take());
    }

    /** Size, spacing, alignment, margin, feed in 255-dot steps, Code 128 and QR carry their values. */
    @Test
    public void commandsCarryTheirParameters() {
        // 300 characters of data make the QR store length 303 once its three header bytes are
        // added, sent low byte first as 0x2F, 0x01.
        char[] q = new char[300];
        Arrays.fill(q, 'q');
        String qr = new String(q);
        // Expected encodings: size (7,3) gives 0x73; justification 2 gives ASCII '2'; margin
        // 0x1234 gives 0x34, 0x12, low byte first; a feed of 600 gives 255 + 255 + 90. Code 128
        // writes the data length plus two code-set bytes, so "AB12" gives 6 with {A and set 9
        // gives {B.
        assertTrue(pos.setCharacterSize(7, 3) && pos.setLineSpacing(255) && pos.setJustification(2)
                && pos.setLeftMargin(0x1234) && pos.printFeed(600) && pos.printCode128(0, "AB12")
                && pos.printCode128(9, "7") && pos.printQRCode(qr));
        assertArrayEquals(cat(0x1D, 0x21, 0x73, 0x1B, 0x33, 0xFF, 0x1B, 0x61, 0x32, 0x1D, 0x4C, 0x34, 0x12,
                0x1B, 0x4A, 0xFF, 0x1B, 0x4A, 0xFF, 0x1B, 0x4A, 90,
                0x1D, 0x6B, 73, 6, 0x7B, 0x41, "AB12", 0x1D, 0x6B, 73, 3, 0x7B, 0x42, "7",
                0x1D, 0x28, 0x6B, 0x2F, 0x01, 0x31, 0x50, 0x30, qr,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30), rec.take());
    }

    /** Range checks: out-of-range values return false and send nothing. */
    @Test
    public void outOfRangeSendsNothing() {
        // Code 128's one-byte length can't hold 254 data bytes plus the two code-set bytes (256),
        // and 7090 characters is past the accepted QR length.
        char[] big = new char[7090];
        Arrays.fill(big, 'x');
        String longData = new String(big);
        assertFalse(pos.setCharacterSize(8, 0) || pos.setCharacterSize(0, 8) || pos.setCharacterSize(-1, 0)
                || pos.setLineSpacing(256) || pos.setLineSpacing(-1)
                || pos.setJustification(3) || pos.setJustification(-1)
                || pos.setLeftMargin(65536) || pos.setLeftMargin(-1) || pos.printFeed(-1)
                || pos.printCode128(1, longData.substring(0, 254)) || pos.printCode128(1, null)
                || pos.printQRCode("") || pos.printQRCode(longData) || pos.printQRCode(null));
        // Because not one byte was recorded, every check must run before anything is written, even
        // in the multi-command QR and feed paths.
        assertEquals(0, rec.take().length);
    }

    /** Double strike, smoothing, reverse and the kanji modes send their standard bytes with their parameter. */
    @Test
    public void modeCommandsCarryTheirParameter() {
        // In the expected bytes, ESC G carries 1 then 0, GS b and GS B carry 1, FS & and FS . take
        // no parameter, the two kanji print modes give FS ! 4 and FS ! 8, and FS W carries 1.
        assertTrue(pos.setDoubleStrike(true) && pos.setDoubleStrike(false) && pos.setSmoothingMode(true)
                && pos.setWhiteBlackReverse(true) && pos.setKanjiMode() && pos.cancelKnajiMode()
                && pos.setKanjiPrintMode(true, false, true) && pos.setKanjiPrintMode(false, true, false)
                && pos.setKanjiQuadrupleSize(true));
        assertArrayEquals(cat(0x1B, 0x47, 1, 0x1B, 0x47, 0, 0x1D, 0x62, 1, 0x1D, 0x42, 1, 0x1C, 0x26,
                0x1C, 0x2E, 0x1C, 0x21, 4, 0x1C, 0x21, 8, 0x1C, 0x57, 1), rec.take());
    }

    /** A 10-dot-wide picture's bits, residual byte included, right after the 8-byte GS v 0 header, in threshold and in ordered dither. */
    @Test
    public void bitmapBitsMatchThePicture() {
        Bitmap bmp = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(9, 0, Color.BLACK);
        for (int x = 0; x < 10; x++) bmp.setPixel(x, 1, Color.BLACK);
        // Ten dots need two bytes per row. Row 0 sets dots 0 and 9, giving 0x80 and 0x40; row 1 is
        // all black, giving 0xFF and 0xC0; row 2 is white. The raster is wrapped by ESC J 0 and
        // ESC 3 0 before it and by ESC 3 0x1E after it.
        byte[] expected = cat(0x1B, 0x4A, 0, 0x1B, 0x33, 0, 0x1D, 0x76, 0x30, 0, 2, 0, 3, 0,
                0x80, 0x40, 0xFF, 0xC0, 0, 0, 0x1B, 0x33, 0x1E);
        assertTrue(pos.printBitmap(bmp, 0, 0, false));
        assertArrayEquals(expected, rec.take());
        // Pure black and pure white pixels must dither to the same bits as the threshold gives.
        assertTrue(pos.printBitmapBayer(bmp, 0, 0, false));
        assertArrayEquals(expected, rec.take());
    }

    /** Rasters go out in 96-row blocks (threshold) and 48-row blocks (dither). */
    @Test
    public void tallBitmapSplitsIntoBlocks() {
        // With 16 dots (2 bytes) per row, 100 rows are sent as 96 + 4 by threshold and as 48 + 48
        // + 4 by dither.
        Bitmap bmp = Bitmap.createBitmap(16, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        assertTrue(pos.printBitmap(bmp, 0, 0, false));
        assertArrayEquals(raster(0xFF, 96, 4), rec.take());
        assertTrue(pos.printBitmapBayer(bmp, 0, 0, false));
        assertArrayEquals(raster(0xFF, 48, 48, 4), rec.take());
    }

    /** Ordered dither turns mid-grey into set and clear dots; the threshold sets all, or none above it. */
    @Test
    public void greyIsDitheredOrThresholded() {
        Bitmap bmp = Bitmap.createBitmap(16, 10, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF808080);
        assertTrue(pos.printBitmapBayer(bmp, 0, 0, false));
        // Offset 14 skips the 6-byte prefix and the 8-byte GS v 0 header, and 20 bytes are 10 rows
        // of 2 bytes, so at most 160 dots can be set.
        byte[] dots = Arrays.copyOfRange(rec.take(), 14, 34);
        int set = 0;
        for (byte b : dots) set += Integer.bitCount(b & 0xFF);
        assertTrue(set > 0 && set < 160);
        assertTrue(pos.printBitmap(bmp, 0, 0, false));
        // The default threshold counts this grey as dark and prints every dot, while 100 counts it
        // as light and prints none.
        assertArrayEquals(raster(0xFF, 10), rec.take());
        pos.setBitmapGrayThreshold(100);
        assertTrue(pos.printBitmap(bmp, 0, 0, false));
        assertArrayEquals(raster(0, 10), rec.take());
    }

    /**
     * Builds the expected threshold stream for a 16-dot-wide picture: the prefix, then one GS v 0
     * header and its rows for each block height in turn, then the suffix restoring line spacing.
     */
    private static byte[] raster(int fill, int... heights) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cat(0x1B, 0x4A, 0, 0x1B, 0x33, 0), 0, 6);
        for (int h : heights) {
            out.write(cat(0x1D, 0x76, 0x30, 0, 2, 0, h, 0), 0, 8);
            for (int i = 0; i < 2 * h; i++) out.write(fill);
        }
        out.write(cat(0x1B, 0x33, 0x1E), 0, 3);
        return out.toByteArray();
    }
}
