/*
 * Abstract PDF-to-bitmap source that keeps its file path; implementers size output in onCreate,
 * return a bitmap per page from getBitmap and release resources in onDestroy.
 */
package com.fendario.printservice;

import android.graphics.Bitmap;

public abstract class PDFConverter {
    public String pdfPath;

    public PDFConverter(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public abstract void onCreate(int pageWidth, int pageHeight, boolean isLandscape);

    // rotation is already handled, one bitmap is shared between pages
    public abstract Bitmap getBitmap(final int pageNo, final int imgWidth, final int imgHeight, boolean isLastPage);

    public abstract void onCancel();

    public abstract void onDestroy();
}
