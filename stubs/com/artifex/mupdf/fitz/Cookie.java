// Stand-in for MuPDF's fitz Cookie: lets another thread stop renders that use it.
package com.artifex.mupdf.fitz;

public class Cookie {

    /* package */ volatile boolean aborted;

    public void abort() {
        aborted = true;
    }
}
