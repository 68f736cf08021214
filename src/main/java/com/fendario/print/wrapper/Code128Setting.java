/*
 * Holds Code 128 parameters for ESCPOSPrintFun.printCode128. Height, width, HRI position and HRI
 * font go to the barcode setup command, and codeType goes to the print command. The short
 * constructor sets hriFont and codeType to -1.
 */
package com.fendario.print.wrapper;

public class Code128Setting {
    int height;
    int width;
    int hriPosition;
    int hriFont;
    int codeType;

    public Code128Setting(int height, int width, int hriPosition, int hriFont, int codeType) {
        this.height = height;
        this.width = width;
        this.hriPosition = hriPosition;
        this.hriFont = hriFont;
        this.codeType = codeType;
    }

    public Code128Setting(int height, int width, int hriPosition) {
        this.height = height;
        this.width = width;
        this.hriPosition = hriPosition;
        this.hriFont = -1;
        this.codeType = -1;
    }
}
