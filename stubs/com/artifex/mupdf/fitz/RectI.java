// Stand-in for MuPDF's fitz RectI: an integer rectangle covering a float one.
package com.artifex.mupdf.fitz;

public class RectI {
    public int x0, y0, x1, y1;

    public RectI(Rect r) {
        x0 = (int) Math.floor(r.x0);
        y0 = (int) Math.floor(r.y0);
        x1 = (int) Math.ceil(r.x1);
        y1 = (int) Math.ceil(r.y1);
    }
}
