// Stand-in for MuPDF viewer's MuPDFCore: page sizes and page drawing over the fitz stand-ins.
package com.artifex.mupdf.viewer;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;

public class MuPDFCore {
    private Document doc;

    public MuPDFCore(String filename) {
        doc = Document.openDocument(filename);
    }

    public synchronized int countPages() {
        return doc.countPages();
    }

    /**
     * The page's size in points.
     */
    public synchronized PointF getPageSize(int pageNum) {
        Page page = doc.loadPage(pageNum);
        Rect bounds = page.getBounds();
        page.destroy();
        return new PointF(bounds.x1 - bounds.x0, bounds.y1 - bounds.y0);
    }

    /**
     * Scales the page to pageW x pageH pixels and draws the patch starting at (patchX, patchY) into
     * the bitmap's top-left corner; the bitmap is expected to be patchW x patchH.
     */
    public synchronized void drawPage(Bitmap bm, int pageNum, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        Page page = doc.loadPage(pageNum);
        Rect bounds = page.getBounds();
        Matrix ctm = new Matrix(pageW / (bounds.x1 - bounds.x0), pageH / (bounds.y1 - bounds.y0));
        AndroidDrawDevice dev = new AndroidDrawDevice(bm, patchX, patchY);
        page.toDisplayList().run(dev, ctm, cookie);
        dev.close();
        dev.destroy();
        page.destroy();
    }

    public synchronized void onDestroy() {
        if (doc != null) {
            doc.destroy();
        }
        doc = null;
    }
}
