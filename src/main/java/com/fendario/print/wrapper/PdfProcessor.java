/*
 * Renders PDF pages one at a time with MuPDF into a single reused bitmap. The constructor opens
 * the document and reads the first page's size. create() must run before next(), which draws the
 * page at index and then advances. hasNext, isLastPage and getIndex report progress against
 * pageCount, and destroy() releases the core.
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.viewer.MuPDFCore;
import com.fendario.print.Utils.Utils;

public class PdfProcessor {
    MuPDFCore core;
    /**
     * Comes from the document or from the caller; a count given by the caller is not compared with
     * the document's own page count.
     */
    int pageCount;
    int index;
    Cookie cookie;
    PointF pageSize;
    String path;
    Bitmap bitmap;
    int width;
    int height;

    public PdfProcessor(String path) {
        this.path = path;
        this.core = new MuPDFCore(path);
        pageCount = core.countPages();
        index = 0;
        cookie = new Cookie();
        pageSize = core.getPageSize(index);
    }

    public PdfProcessor(String path, int pageCount) {
        this.path = path;
        this.core = new MuPDFCore(path);
        this.pageCount = pageCount;
        index = 0;
        cookie = new Cookie();
        pageSize = core.getPageSize(index);
    }

    /**
     * Fits the page into the given box while keeping its aspect ratio, truncating to whole pixels.
     * For example, a 406 by 203 box and a 612 by 792 page give ratio min(0.663, 0.256), which
     * yields width 156 and height about 203.
     */
    public void create(int bitmapWidth, int bitmapHeight) {
        float ratio = Math.min((float) bitmapWidth / pageSize.x, (float) bitmapHeight / pageSize.y);
        width = (int) (pageSize.x * ratio);
        height = (int) (pageSize.y * ratio);
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public boolean hasNext() {
        return index < pageCount;
    }

    /** Asks about the page that next() last returned. */
    public boolean isLastPage() {
        return (index == pageCount);
    }

    public int getIndex() {
        return index;
    }

    public Bitmap next() {
        Utils.checkNotNull(bitmap, "bitmap must not be null");
        // pageSize is refreshed for each page, but the width and height fixed by create() still
        // set the draw size.
        pageSize = core.getPageSize(index);
        // Draws over the same bitmap every time, so a bitmap returned earlier changes when the
        // next page is drawn.
        core.drawPage(bitmap, index, width, height, 0, 0, width, height, cookie);
        ++index;
        return bitmap;
    }

    public void destroy() {
        core.onDestroy();
    }
}
