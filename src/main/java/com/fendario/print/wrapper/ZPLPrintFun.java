/*
 * Turns generic print calls into commands on a ZPL instance built over the given connection,
 * multiplying inch coordinates by 203 to get dots. Text, line, barcode and QR calls send one
 * complete label per copy, framed by label start, label length and label end, and stop at the
 * first command that reports failure. Bitmap and PDF calls instead hand rendered bitmaps to
 * threshold or Bayer printing, using the inherited paper width, gray threshold, copy count and
 * cancel flag. Each call returns OK, ERR or CANCEL with the time measured from its start.
 */
package com.fendario.print.wrapper;

import com.fendario.print.Logger;
import com.fendario.print.Utils.Utils;
import com.fendario.print.ZPL;
import com.fendario.print.connection.IConnection;

/**
 * ZPL 打印函数实现
 *
 */
public class ZPLPrintFun extends BasePrintFun {

    public static final String TAG = "ZPLPrintFun_tag";

    /**
     * printLib is the inherited field, and getPrintLib casts it back to ZPL, so it has to stay a
     * ZPL instance for the other methods to work.
     */
    public ZPLPrintFun(final IConnection connection) {
        super();
        printLib = new ZPL(connection);
    }

    @Override
    protected ZPL getPrintLib() {
        return (ZPL) printLib;
    }

    @Override
    public Result fontSetting(FontSetting fontSetting) {
        // Sends nothing and always returns ERR with the same message it logs.
        TimeStamp time = new TimeStamp();
        Logger.i(TAG, "ZPL does not support font settings");
        return Result.ERR("ZPL does not support font settings", time.build());
    }

    @Override
    public Result printHorizontalLine(
            final float length, final float thickness, final float x, final float y) {
        TimeStamp time = new TimeStamp();
        // inches to dots at 203 dpi
        for (int i = 0; i < copies; ++i) {
            // The && chain short-circuits, so the first false skips every later command of that
            // label, and with copies 0 the loop is skipped and OK is returned. Example: length 2
            // and thickness 0.01 inch become 406 and 2 dots (2.03 truncated), and x 0.5 becomes
            // 101.
            boolean ret = getPrintLib().setLabelStart()
                    && getPrintLib().setLabelLength(100)
                    && getPrintLib().printHLine((int)(x * 203), (int)(y * 203),
                                                (int)(length * 203), (int)(thickness * 203))
                    && getPrintLib().setLabelEnd();

            if (!ret) {
                final String errMsg = "printHorizontalLine send data ret:" + ret;
                Logger.i(TAG, errMsg);
                return Result.ERR(errMsg, time.build());
            }
        }
        return Result.OK(time.build());
    }

    @Override
    public Result printText(int alignment, float leftMargin,
                            float x, float y, String text) {
        // Uses the same per-copy framing as printHorizontalLine, with a fixed label length of 100;
        // x 1.25 inches becomes 253 dots (253.75 truncated).
        TimeStamp time = new TimeStamp();
        // inches to dots at 203 dpi
        for (int i = 0; i < copies; ++i) {
            // alignment and leftMargin are not used here, and the text is always scaled 1.5 by 1.5.
            boolean ret = getPrintLib().setLabelStart()
                    && getPrintLib().setLabelLength(100)
                    && getPrintLib().printText((int)(x * 203), (int)(y * 203), 1.5, 1.5, text)
                    && getPrintLib().setLabelEnd();
            if (!ret) {
                final String errMsg = "printText() send data ret:" + ret;
                Logger.i(TAG, errMsg);
                return Result.ERR(errMsg, time.build());
            }
        }
        return Result.OK(time.build());
    }

    @Override
    public Result printCode128(final float x, final float y,
                               final Code128Setting codeSetting, String code) {
        TimeStamp time = new TimeStamp();
        for (int i = 0; i < copies; ++i) {
            // codeSetting.height times 8 sets both the label length and the bar height, so height
            // 20 gives 160 for each. hriPosition 0 turns both flags off, 1 turns both on, and any
            // other value sets only the first.
            boolean ret = getPrintLib().setLabelStart()
                    && getPrintLib().setLabelLength(codeSetting.height * 8)
                    && getPrintLib().printCode128((int)(x * 203), (int)(y * 203),
                                                  codeSetting.height * 8, 1, 1,
                                                  codeSetting.hriPosition != 0,
                                                  codeSetting.hriPosition == 1,
                                                  code)
                    && getPrintLib().setLabelEnd();
            if (!ret) {
                final String errMsg = "code 128 send failed";
                Logger.e(TAG, errMsg);
                return Result.ERR(errMsg, time.build());
            }
        }
        return Result.OK(time.build());
    }

    @Override
    public Result printQRCode(final float x, final float y,
                              final QRCodeSetting qrCodeSetting, String code) {
        TimeStamp time = new TimeStamp();

        // Maps the level to an ECC letter: 0 is L, 1 is M, 3 is H, and every other value, 2 or out
        // of range, falls to Q.
        char ecc;
        switch (qrCodeSetting.level) {
        case 0: ecc = 'L'; break;
        case 1: ecc = 'M'; break;
        case 3: ecc = 'H'; break;
        default: ecc = 'Q';
        }

        for (int i = 0; i < copies; ++i) {
            // QR labels use a fixed length of 340 whatever the module size.
            boolean ret = getPrintLib().setLabelStart()
                    && getPrintLib().setLabelLength(340)
                    && getPrintLib().printQRCode((int)(x * 203), (int)(y * 203),
                                                 qrCodeSetting.size, ecc, code)
                    && getPrintLib().setLabelEnd();
            if (!ret) {
                final String errMsg = "QR code send failed";
                Logger.e(TAG, errMsg);
                return Result.ERR(errMsg, time.build());
            }
        }
        return Result.OK(time.build());
    }

    @Override
    public Result printBitmap(float x, float y, int mode, boolean isLast) {
        Utils.checkNotNull(bitmap, "call bitmap() first");

        TimeStamp time = new TimeStamp();

        // Centering applies only with black-mark paper and a bitmap narrower than the paper:
        // paperWidth 576 and bitmap width 400 give offset (576-400)/2 = 88, while a wider bitmap
        // stays at 0.
        int offset_x = 0;
        if (blackMark && bitmap.getWidth() < paperWidth) {
            offset_x = (paperWidth - bitmap.getWidth()) / 2;
        }

        // Paper width and gray threshold are set once, before the copy loop, and hold for every
        // copy.
        getPrintLib().setPaperWidthInInch(paperWidthInch);
        getPrintLib().setBitmapGrayThreshold(grayscale);

        for (int i = 0; i < copies; ++i) {
            // Mode 1, the value of Constant.MODE_THRESHOLD, prints by threshold, and any other
            // mode uses Bayer ordered dithering; the same bitmap and isLast flag go out for each
            // copy.
            if (mode == 1) {
                if (!getPrintLib().printBitmap(offset_x, 0, bitmap, isLast)) {
                    Logger.i(TAG, "printBitmap() send data failed");
                    return Result.ERR("printBitmap() send data failed", time.build());
                }
            } else {
                if (!getPrintLib().printBitmapBayer(offset_x, 0, bitmap, isLast)) {
                    Logger.i(TAG, "printBitmapBayer() send data failed");
                    return Result.ERR("printBitmapBayer() send data failed", time.build());
                }
            }
        }

        // After this the next printBitmap needs a fresh bitmap() call; an early ERR return leaves
        // the field set.
        bitmap = null;

        return Result.OK(time.build());
    }

    @Override
    public Result printPDF(float x, float y, int mode) {
        Utils.checkNotNull(pdfProcessor, "pdfProcessor must not be null");

        TimeStamp time = new TimeStamp();

        // Any Throwable from rendering or sending becomes an ERR result instead of propagating.
        try {
            int offset_x = 0;
            // With black-mark paper the page is rendered at the label size in dots, 2 by 3 inches
            // giving 406 by 609; a width under paperWidth 576 is centered at offset 85, and a
            // wider one is cut to paperWidth with offset 0.
            if (blackMark) {
                final int PIXELS_PER_INCH = 203;
                float w = blackMarkPaperWidthInch * PIXELS_PER_INCH;
                float h = blackMarkPaperHeightInch * PIXELS_PER_INCH;
                if (w < paperWidth) {
                    offset_x = (int)((paperWidth - w) / 2);
                } else {
                    w = paperWidth;
                }
                pdfProcessor.create((int) w, (int) h);
            } else {
                // Otherwise the page is rendered at the full paper width, its height scaled by the
                // ratio of paper width to page width.
                float zoom = paperWidth / pdfProcessor.pageSize.x;
                int height = (int)(pdfProcessor.pageSize.y * zoom);
                pdfProcessor.create(paperWidth, height);
            }

            getPrintLib().setPaperWidthInInch(paperWidthInch);
            getPrintLib().setBitmapGrayThreshold(grayscale);

            for (int i = 0; i < copies; ++i) {
                // Each copy rewinds the processor and prints every page again.
                pdfProcessor.index = 0;
                while (pdfProcessor.hasNext()) {
                    // Cancellation is checked before every page.
                    if (cancel.get()) {
                        return Result.CANCEL("Printing is canceled", time.build());
                    } else {
                        bitmap = pdfProcessor.next();

                        if (mode == 1) {
                            if (!getPrintLib().printBitmap(offset_x, 0, bitmap,
                                                           pdfProcessor.isLastPage())) {
                                String errMsg = "Threshold print pdf " + pdfProcessor.getIndex() +
                                        "/" + copies + " (page/copy) failed";
                                Logger.i(TAG, errMsg);
                                return Result.ERR("print pdf " + pdfProcessor.getIndex() +
                                        "/" + copies + " (page/copy) failed", time.build());
                            }
                        } else {
                            if (!getPrintLib().printBitmapBayer(offset_x, 0, bitmap,
                                                                pdfProcessor.isLastPage())) {
                                String errMsg = "Bayer print pdf " + pdfProcessor.getIndex() +
                                        "/" + copies + " (page/copy) failed";
                                Logger.i(TAG, errMsg);
                                return Result.ERR("print pdf " + pdfProcessor.getIndex() +
                                        "/" + copies + " (page/copy) failed", time.build());
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "an error occurred", e);
            return Result.ERR("an error occurred:" + e.getMessage(), time.build());
        } finally {
            // The finally block always drops the last page bitmap reference and closes the
            // processor, whether the print succeeds, fails or is cancelled.
            bitmap = null;
            pdfProcessor.destroy();
        }
        return Result.OK(time.build());
    }
}
