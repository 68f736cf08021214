/*
 * Renders pages of a document opened with MuPDF into one reusable Android bitmap for the print
 * service. The constructor opens and lays out the document, onCreate loads page 0 and sizes the
 * bitmap from its aspect ratio, and getBitmap then draws the requested page into that bitmap
 * through drawPage. gotoPage keeps one loaded page and its display list cached, and swaps them
 * only when the page number changes. A shared Cookie lets onCancel abort a render in progress, and
 * onDestroy releases the native objects.
 */
package com.fendario.demo;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.fitz.DisplayList;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.RectI;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;
import com.fendario.printservice.PDFConverter;

public class MyPDFConverter extends PDFConverter {
    private Document doc; // MuPDF fitz文档
    private float pageWidth; // 页面宽度
    private float pageHeight; // 页面高度
    private int pageCount; // 页数
    private int currentPage; // 当前页
    private Page page; // 当前页
    private DisplayList displayList; // 显示列表
    private Cookie cookie = new Cookie(); // 用于取消渲染
    private int resolution; // 分辨率
    private int actWidth;
    private int actHeight;
    private Bitmap bitmap;

    public MyPDFConverter(String filepath) {
        super(filepath);
        doc = Document.openDocument(filepath);
        float pageWidthInPoints = 312f;
        float pageHeightInPoints = 504f;
        float marginSize = 10f;
        // Sets the page size in points and the margin MuPDF uses to lay out the document; it runs
        // before countPages so the count reflects this layout.
        doc.layout(pageWidthInPoints, pageHeightInPoints, marginSize);
        pageCount = doc.countPages();
        resolution = 160;
        // -1 means no page is loaded yet, so the first gotoPage loads one.
        currentPage = -1;
    }


    /*返回页面页数*/
    public int countPages() {
        return pageCount;
    }

    private synchronized void gotoPage(int number) {
        // Out-of-range numbers are clamped to the first or last page; with zero pages the clamp
        // gives -1, which equals the initial currentPage, so nothing is loaded.
        if (number > pageCount - 1)
            number = pageCount - 1;
        else if (number < 0)
            number = 0;

        // The old page and display list are destroyed before loading a new page, and the display
        // list is nulled so drawPage rebuilds it for the new page.
        if (number != currentPage) {
            currentPage = number;
            if (page != null)
                page.destroy();
            page = null;
            if (displayList != null)
                displayList.destroy();
            displayList = null;

            page = doc.loadPage(number);

            Rect bbox = page.getBounds();
            pageWidth = bbox.x1 - bbox.x0;
            pageHeight = bbox.y1 - bbox.y0;
        }
    }


    public synchronized PointF getPageSize(int number) {
        gotoPage(number);
        return new PointF(pageWidth, pageHeight);
    }


    @Override
    public void onCreate(int width, int height, boolean isPhotoAlbum) {
        // Runs only once, so later calls keep the first computed size.
        if (bitmap == null) {
            gotoPage(0);
            if (isPhotoAlbum) {
                // Example: width 384 and a 312x504 page give a scale of about 1.23 and actHeight
                // 620.
                float scale = width / pageWidth;
                actWidth = width;
                actHeight = (int) (pageHeight * scale);
                bitmap = Bitmap.createBitmap(actWidth, actHeight, Bitmap.Config.ARGB_8888);
            } else {
                actWidth = (int) (height * pageWidth / pageHeight);
                actHeight = height;
                // Width and height are passed swapped here, matching the 90-degree rotation
                // drawPage applies in this mode.
                bitmap = Bitmap.createBitmap(actHeight, actWidth, Bitmap.Config.ARGB_8888);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (displayList != null) {
            displayList.destroy();
        }
        displayList = null;
        if (page != null) {
            page.destroy();
        }
        page = null;
        if (doc != null) {
            doc.destroy();
        }
        doc = null;
    }

    @Override
    public void onCancel() {
        cookie.abort();
    }

    public synchronized void drawPage(Bitmap bmp, int pageNum, int width, int height, boolean isPhotoAlbum) {
        gotoPage(pageNum);
        if (displayList == null) {
            displayList = page.toDisplayList();
        }

        // 160 / 72 is integer division, so zoom is 2.
        float zoom = resolution / 72;//缩放系数
        Matrix ctm = new Matrix(zoom, zoom);
        RectI bbox = new RectI(page.getBounds().transform(ctm));
        // Example: a 312-point-wide page at zoom 2 is 624 pixels, so a width of 384 gives xscale
        // of about 0.615, and the page ends up 384 pixels wide.
        float xscale = (float) width / (float) (bbox.x1 - bbox.x0);

        float yscale = (float) height / (float) (bbox.y1 - bbox.y0);

        if (!isPhotoAlbum) {
            float moveX = height / zoom;
            float moveY = 0;
            ctm.translate(moveX, moveY);
            ctm.rotate(90);
        }
        ctm.scale(xscale, yscale);

        AndroidDrawDevice dev = new AndroidDrawDevice(bmp, 0, 0);
        try {
            // close finishes the drawing, and destroy in finally frees the device even if run
            // throws.
            displayList.run(dev, ctm, cookie);
            dev.close();
        } finally {
            dev.destroy();
        }
    }

    @Override
    public Bitmap getBitmap(int pageNum, int width, int height, boolean isPhotoAlbum) {
        // onCreate must have run first, because it creates bitmap and sets actWidth and actHeight.
        drawPage(bitmap, pageNum, actWidth, actHeight, isPhotoAlbum);
        return bitmap;
    }
}
