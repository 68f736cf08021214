/*
 * Sends ZPL elements through ZPL over a Recorder and compares the text it produces exactly. Every
 * rec.text() call drains the recorder, so each assertion covers only the calls just before it. One
 * test traces valid text, QR, Code 128, line, label and bitmap commands; another shows that
 * out-of-range arguments are rejected before anything is sent.
 */
package com.fendario.print;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZplTest {
    private Recorder rec;
    private ZPL zpl;

    @Before
    public void setUp() {
        rec = new Recorder();
        zpl = new ZPL(rec);
    }

    /** In ZPL: text, TTF text, QR with ^ and ~ escaped, Code 128 (mode A in its own slot, ratio with a point in any locale) and lines give their commands. */
    @Test
    public void elementsGiveTheirCommands() {
        assertTrue(zpl.printText(10, 20, 1, 2, "Hi"));
        // Plain text first sends the font setup, which maps font L to the stored font and sets its
        // encoding, and then the field itself.
        assertEquals("^LH0,0^MMT^A@,30,100,E:SIMSUN.FNT^CWL,E:SIMSUN.FNT^SEE:GB18030.DAT^CI26"
                + "^FO10,20,0^AL,12.0,36.0^FDHi^FS", rec.text());
        // 32000 is the largest coordinate accepted; 32001 fails in the range test.
        assertTrue(zpl.printTextTTF(32000, 50, 120, 60, "T"));
        assertEquals("^LH0,0^MMT^FO32000,60,0^A0,120,60^FDT^FS", rec.text());
        assertTrue(zpl.printQRCode(1, 2, 3, 'M', "a^b~c") && zpl.printQRCode(1, 2, 1, 10, 'H', "z"));
        // With ^FH\ the data's ^ and ~ are written as \5E and \7E hex escapes, so they are not
        // read as command prefixes.
        assertEquals("^LH0,0^FO1,2,0^BQN,2,3,L^FH\\^FDMA,a\\5Eb\\7Ec^FS"
                + "^LH0,0^FO1,2,0^BQR,2,10,L^FH\\^FDHA,z^FS", rec.text());
        assertTrue(zpl.printCode128(3, 4, 80, 1, 1, true, true, "123")
                && zpl.printCode128(3, 4, 80, 0, 1, true, false, "123"));
        // A fourth argument of 1 adds ^A0,12,12 before the barcode and 0 leaves it out; the
        // seventh argument flips the second Y to N.
        assertEquals("^LH0,0^MMT^FO3,4^A0,12,12^BC,80,Y,Y,N,A^FD123^FS"
                + "^LH0,0^MMT^FO3,4^BC,80,Y,N,N,A^FD123^FS", rec.text());
        Locale locale = Locale.getDefault();
        // In the German locale a plain decimal format would write 2,5, so this checks that the
        // ratio is written with a point; finally restores the default so later tests are
        // unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(zpl.setBarcodeDefaults(2, 2.5));
            assertEquals("^BY2,2.5,10", rec.text());
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(zpl.setLabelStart() && zpl.setLabelLength(4466) && zpl.printHLine(1, 2, 300, 4)
                && zpl.printVLine(1, 2, 300, 4) && zpl.setLabelEnd());
        // 4466 is the largest label length accepted, and 4467 is rejected below.
        assertEquals("^XA^LL4466^FO1,2^GB300,0,4^FS^FO1,2^GB0,300,4^FS^XZ", rec.text());
    }

    /** Range checks: coordinates outside 0–32000, a bad QR level or size, and bad sizes send nothing. */
    @Test
    public void outOfRangeSendsNothing() {
        // Each call breaks one limit: coordinate, QR level or size, text scale, TTF size, Code 128
        // parameters, a zero line length, a line thickness above 32000, or a label length.
        assertFalse(zpl.printQRCode(-1, 0, 3, 'M', "a") || zpl.printQRCode(0, 32001, 3, 'M', "a")
                || zpl.printQRCode(0, 0, 3, 'X', "a") || zpl.printQRCode(0, 0, 0, 'L', "a")
                || zpl.printQRCode(0, 0, 11, 'L', "a")
                || zpl.printText(32001, 0, 1, 1, "a") || zpl.printText(0, 0, 0.5, 1, "a")
                || zpl.printText(0, 0, 1, 11, "a")
                || zpl.printTextTTF(0, -1, 20, 20, "a") || zpl.printTextTTF(0, 0, 9, 20, "a")
                || zpl.printTextTTF(0, 0, 20, 3201, "a")
                || zpl.printCode128(0, 0, 80, 10, 1, true, true, "1")
                || zpl.printCode128(0, 0, 80, 1, 11, true, true, "1")
                || zpl.printCode128(0, 0, 0, 1, 1, true, true, "1")
                || zpl.printHLine(0, 0, 0, 1) || zpl.printVLine(0, 0, 1, 32001)
                || zpl.setLabelLength(0) || zpl.setLabelLength(4467));
        assertEquals(0, rec.take().length);
    }

    /** In ZPL: ~DG with total bytes and bytes per row, hex rows, then the label that recalls it. */
    @Test
    public void bitmapIsDownloadedThenRecalled() {
        Bitmap bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        for (int x = 0; x < 10; x++) bmp.setPixel(x, 1, Color.BLACK);
        assertTrue(zpl.printBitmap(5, 6, bmp, false));
        // Ten dots round up to 2 bytes per row, 4 bytes in total. Row 0 is 8000 because only its
        // first dot is set, and row 1 is FFC0.
        assertEquals("~DGR:LOGO.GRF,4,2,8000FFC0^XA^PW10^LL2^FO5,6^XGR:LOGO.GRF,1,1^FS^PQ1,0,1,Y^XZ",
                rec.text());
    }
}
