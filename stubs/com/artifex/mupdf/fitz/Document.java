// Stand-in for MuPDF's fitz Document: a PDF opened with Apache PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

public class Document {
    /* package */ PDDocument pdf;
    /* package */ PDFRenderer renderer;

    private Document(PDDocument pdf) {
        this.pdf = pdf;
        this.renderer = new PDFRenderer(pdf);
    }

    public static Document openDocument(String filename) {
        try {
            return new Document(Loader.loadPDF(new File(filename)));
        } catch (IOException e) {
            throw new RuntimeException("cannot open document: " + filename, e);
        }
    }

    /**
     * Lays out reflowable documents; PDF pages have a fixed size, so nothing changes.
     */
    public void layout(float width, float height, float em) {
    }

    public int countPages() {
        return pdf.getNumberOfPages();
    }

    public Page loadPage(int number) {
        return new Page(this, number);
    }

    public void destroy() {
        try {
            pdf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
