// Stand-in for MuPDF's fitz Matrix: an affine matrix [a b c d e f] mapping (x, y) to
// (a*x + c*y + e, b*x + d*y + f); translate, rotate and scale apply before the current matrix.
package com.artifex.mupdf.fitz;

import java.awt.geom.AffineTransform;

public class Matrix {
    public float a, b, c, d, e, f;

    public Matrix(float sx, float sy) {
        a = sx;
        d = sy;
    }

    public void translate(float tx, float ty) {
        e += tx * a + ty * c;
        f += tx * b + ty * d;
    }

    public void scale(float sx, float sy) {
        a *= sx;
        b *= sx;
        c *= sy;
        d *= sy;
    }

    /**
     * Rotates by degrees, clockwise on a y-down device.
     */
    public void rotate(float degrees) {
        double rad = Math.toRadians(degrees);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float na = cos * a + sin * c;
        float nb = cos * b + sin * d;
        c = cos * c - sin * a;
        d = cos * d - sin * b;
        a = na;
        b = nb;
    }

    /* package */ AffineTransform toAffineTransform() {
        return new AffineTransform(a, b, c, d, e, f);
    }
}
