/*
 * Checks that the PDF converter class from the print-service config renders a saved one-page PDF
 * to bitmaps twice, once upright and once turned. Each pass builds a fresh converter from the file
 * path, calls onCreate, takes page 0 with getBitmap, checks its size and sample pixels, then calls
 * onDestroy. The pixel checks together show a page that is black in one half and white in the
 * other.
 */
package com.fendario.demo;

import android.graphics.Bitmap;

import com.fendario.TestPrinter;
import com.fendario.printservice.PDFConverter;
import com.fendario.printservice.PrintServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfConverterTest {

    /** The converter App registers renders a page upright and turned: black stays black, white stays blank. */
    @Test
    public void registeredConverterRendersPages() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "half.pdf");
        Files.write(file.toPath(), TestPrinter.pdf(200, 100, 100, 100));
        // The class is read from the config rather than named here, so the test covers whichever
        // converter the app has registered; it must have a public constructor taking the file
        // path.
        Class<? extends PDFConverter> type = PrintServiceConfig.getConfig().getConverter();
        PDFConverter upright = type.getConstructor(String.class).newInstance(file.getPath());
        upright.onCreate(400, 0, true);
        // The checks expect 400 by 200 with black at x 100 and white at x 300, so the left half of
        // the page is black.
        Bitmap page = upright.getBitmap(0, 400, 0, true);
        assertEquals(400, page.getWidth());
        assertEquals(200, page.getHeight());
        assertEquals(0xFF000000, page.getPixel(100, 100));
        assertEquals(0xFFFFFFFF, page.getPixel(300, 100));
        // Each converter is destroyed before the next one is built on the same file.
        upright.onDestroy();
        PDFConverter turned = type.getConstructor(String.class).newInstance(file.getPath());
        turned.onCreate(0, 400, false);
        page = turned.getBitmap(0, 0, 400, false);
        assertEquals(400, page.getWidth());
        // The turned page comes out 400 by 800. Black at (10,10) and (390,390) and white at
        // (200,600) mean the black half now fills the top.
        assertEquals(800, page.getHeight());
        assertEquals(0xFF000000, page.getPixel(10, 10));
        assertEquals(0xFF000000, page.getPixel(390, 390));
        assertEquals(0xFFFFFFFF, page.getPixel(200, 600));
        turned.onDestroy();
    }
}
