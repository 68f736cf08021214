// Stand-in for MuPDF's fitz Page: one page of a Document, measured and drawn through PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Graphics2D;
import java.io.IOException;

public class Page {
    private final Document doc;
    private final int number;

    /* package */ Page(Document doc, int number) {
        this.doc = doc;
        this.number = number;
    }

    /**
     * The page's visible size in points, from (0, 0), as shown after its /Rotate.
     */
    public Rect getBounds() {
        PDPage page = doc.pdf.getPage(number);
        PDRectangle box = page.getCropBox();
        if (page.getRotation() % 180 != 0) {
            return new Rect(0, 0, box.getHeight(), box.getWidth());
        }
        return new Rect(0, 0, box.getWidth(), box.getHeight());
    }

    public DisplayList toDisplayList() {
        return new DisplayList(this);
    }

    public void destroy() {
    }

    /**
     * Draws the page into g, one unit of g's space per point.
     */
    /* package */ void render(Graphics2D g) throws IOException {
        doc.renderer.renderPageToGraphics(number, g);
    }
}
