// Stand-in for MuPDF's fitz AndroidDrawDevice: collects drawing on white in an AWT image and
// copies it into the Bitmap on close.
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class AndroidDrawDevice {
    private Bitmap bitmap;
    private BufferedImage image;
    private final int xOrigin;
    private final int yOrigin;

    /**
     * Device pixel (xOrigin, yOrigin) lands on the bitmap's top-left pixel.
     */
    public AndroidDrawDevice(Bitmap bitmap, int xOrigin, int yOrigin) {
        this.bitmap = bitmap;
        this.xOrigin = xOrigin;
        this.yOrigin = yOrigin;
        image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
    }

    /**
     * A Graphics2D in device pixels; the caller disposes it.
     */
    public Graphics2D createGraphics() {
        Graphics2D g = image.createGraphics();
        // PDFBox clears the page area with the background colour, which would be black otherwise.
        g.setBackground(Color.WHITE);
        g.translate(-xOrigin, -yOrigin);
        return g;
    }

    /**
     * Copies what was drawn into the bitmap.
     */
    public void close() {
        if (image == null) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    public void destroy() {
        image = null;
        bitmap = null;
    }
}
