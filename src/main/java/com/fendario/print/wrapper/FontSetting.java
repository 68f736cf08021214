/*
 * Carries four text style flags. ESCPOSPrintFun.fontSetting sends the size and underline flags as
 * 1 or 0 and passes bold as a boolean.
 */
package com.fendario.print.wrapper;

public class FontSetting {
    boolean doubleWidth;
    boolean doubleHeight;
    boolean underline;
    boolean bold;

    public FontSetting(boolean doubleWidth, boolean doubleHeight, boolean underline, boolean bold) {
        this.doubleWidth = doubleWidth;
        this.doubleHeight = doubleHeight;
        this.underline = underline;
        this.bold = bold;
    }
}
