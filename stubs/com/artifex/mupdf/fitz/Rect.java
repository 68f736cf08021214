// Stand-in for MuPDF's fitz Rect: a float rectangle, (x0, y0) top-left, (x1, y1) bottom-right.
package com.artifex.mupdf.fitz;

public class Rect {
    public float x0, y0, x1, y1;

    public Rect(float x0, float y0, float x1, float y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }

    /**
     * Replaces this rectangle with the bounds of its four corners mapped through m; returns this.
     */
    public Rect transform(Matrix m) {
        float[] xs = {x0, x1, x0, x1};
        float[] ys = {y0, y0, y1, y1};
        x0 = y0 = Float.POSITIVE_INFINITY;
        x1 = y1 = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            float x = m.a * xs[i] + m.c * ys[i] + m.e;
            float y = m.b * xs[i] + m.d * ys[i] + m.f;
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
        }
        return this;
    }
}
