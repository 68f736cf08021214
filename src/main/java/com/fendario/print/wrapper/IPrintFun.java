/*
 * Print operations each printer wrapper implements, each returning a Result. In ESCPOSPrintFun,
 * float positions and sizes are multiplied by 203 to get dots.
 */
package com.fendario.print.wrapper;

public interface IPrintFun {

    Result printPDF(float x, float y, int printMode);

    Result printBitmap(float x, float y, int printMode, boolean feedNeeded);

    Result fontSetting(FontSetting fontSetting);

    Result printHorizontalLine(float length, float thickness, float x, float y);

    Result printText(int alignment, float leftMargin, float x, float y, String text);

    Result printCode128(float x, float y, Code128Setting code128Setting, String data);

    Result printQRCode(float x, float y, QRCodeSetting qrCodeSetting, String data);
}
