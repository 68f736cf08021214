// Stand-in for MuPDF's fitz DisplayList: replays a Page onto a draw device through a matrix.
package com.artifex.mupdf.fitz;

import com.artifex.mupdf.fitz.android.AndroidDrawDevice;

import java.awt.Graphics2D;
import java.io.IOException;

public class DisplayList {
    private Page page;

    /* package */ DisplayList(Page page) {
        this.page = page;
    }

    /**
     * Draws the page with ctm mapping page points to device pixels; does nothing once cookie is
     * aborted.
     */
    public void run(AndroidDrawDevice dev, Matrix ctm, Cookie cookie) {
        if (page == null || (cookie != null && cookie.aborted)) {
            return;
        }
        Graphics2D g = dev.createGraphics();
        try {
            g.transform(ctm.toAffineTransform());
            page.render(g);
        } catch (IOException e) {
            throw new RuntimeException("cannot draw page", e);
        } finally {
            g.dispose();
        }
    }

    public void destroy() {
        page = null;
    }
}
