/*
 * Renders PDF pages with Android's PdfRenderer into one reusable ARGB bitmap. onCreate sizes that
 * bitmap and builds a matrix from the first page. Each getBitmap then opens the requested page,
 * whitens the bitmap and draws the page over it, returning the same object every time, and
 * onDestroy releases the page, the renderer and the bitmap.
 */
package com.fendario.printservice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class DefaultPDFConverter extends PDFConverter {
    private PdfRenderer renderer;
    private PdfRenderer.Page curPage;
    private int pageWidth;
    private int pageHeight;

    private Canvas canvas;
    private Bitmap bitmap;
    private Rect rect;
    private Matrix matrix;

    DefaultPDFConverter(String pdfPath) throws IOException {
        super(pdfPath);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
        renderer = new PdfRenderer(pfd);
    }

    /**
     * PdfRenderer allows one open page at a time, so a different page is closed first; asking for
     * the page already open does nothing.
     */
    private void gotoPage(int pageNo) {
        if (curPage != null)
            if (curPage.getIndex() != pageNo)
                curPage.close();
            else
                return;

        curPage = renderer.openPage(pageNo);
        pageWidth = curPage.getWidth();
        pageHeight = curPage.getHeight();
    }

    @Override
    public void onCreate(int dstW, int dstH, boolean isLandscape) {
        // Runs only once: later calls keep the first bitmap and matrix, sized from page 0, for
        // every page.
        if (bitmap == null) {
            gotoPage(0);

            matrix = new Matrix();
            rect = new Rect();
            float scale;
            if (isLandscape) {
                scale = (float) dstW / pageWidth;
                int dstRectH = (int) (pageHeight * scale);
                bitmap = Bitmap.createBitmap(dstW, dstRectH, Bitmap.Config.ARGB_8888);
                rect.set(0, 0, dstW, dstRectH);
            } else {
                // This branch turns the page 90 degrees so its height fits dstH: a 600x800 page
                // with dstH 400 gives a 400x300 bitmap and scale 0.5, and the translate by
                // pageHeight moves the rotated page back from negative x.
                int dstRectH = (int) ((float)dstH * pageWidth / pageHeight);
                bitmap = Bitmap.createBitmap(dstH, dstRectH, Bitmap.Config.ARGB_8888);
                rect.set(0, 0, dstH, dstRectH);
                scale = (float)dstH / pageHeight;
                matrix.setRotate(90);
                matrix.postTranslate(pageHeight, 0);
            }
            matrix.postScale(scale, scale);
            canvas = new Canvas(bitmap);
        }
    }

    @Override
    public Bitmap getBitmap(int pageNo, int width, int height, boolean isLast) {
        gotoPage(pageNo);

        canvas.drawColor(Color.WHITE);

        curPage.render(bitmap, rect, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

        return bitmap;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onDestroy() {
        // Pages must be closed before the renderer, and onCreate and a getBitmap call must have
        // run first.
        curPage.close();
        renderer.close();
        bitmap.recycle();
    }
}
