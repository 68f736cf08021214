/*
 * Prints on an ESC/POS printer by converting inch values to dots (multiplied by 203) and driving
 * an ESCPOS command object built on the given connection. Bitmap and PDF printing follow the same
 * steps: set the paper width, initialize the printer, and send each copy. For a PDF, PdfProcessor
 * renders the pages one at a time. printMode 1 uses threshold printing and any other value uses
 * Bayer dithering. Afterwards the printer is reinitialized and, without black mark, fed three
 * lines. Text, line and barcode calls repeat their commands copies times and stop at the first
 * command that reports failure.
 */
package com.fendario.print.wrapper;

import com.fendario.print.ESCPOS;
import com.fendario.print.Logger;
import com.fendario.print.Utils.Utils;
import com.fendario.print.connection.IConnection;

public class ESCPOSPrintFun extends BasePrintFun {
    private static final String TAG = "ESCPOSPrintFun_tag";

    public ESCPOSPrintFun(IConnection connection) {
        super();
        this.printLib = new ESCPOS(connection);
    }

    @Override
    protected ESCPOS getPrintLib() {
        // The cast holds because the constructor stores an ESCPOS in printLib.
        return (ESCPOS) printLib;
    }

    @Override
    public Result printPDF(float x, float y, int printMode) {
        Utils.checkNotNull(pdfProcessor, "pdfProcessor must not be null");
        TimeStamp building = new TimeStamp();
        try {
            int page_margin = 0;

            // In black-mark mode the canvas is the label size in dots, centered when narrower than
            // the paper. For example, paperWidth 812 and a 2-inch label of 406 dots give
            // page_margin (812 - 406) / 2 = 203. A label wider than the paper is clamped to
            // paperWidth with margin 0.
            if (blackMark) {
                float w = blackMarkPaperWidthInch * 203;
                float h = blackMarkPaperHeightInch * 203;

                if (w < paperWidth) {
                    page_margin = (int) ((paperWidth - w) / 2);
                }
                else {
                    w = paperWidth;
                }
                pdfProcessor.create((int) w, (int) h);
            }
            else {
                // Scales the first page's size to the paper width. For example, paperWidth 609 and
                // a 612 by 792 page give a ratio of about 0.995 and a 609 by 788 canvas.
                float ratio = paperWidth / pdfProcessor.pageSize.x;
                pdfProcessor.create(paperWidth, (int) (pdfProcessor.pageSize.y * ratio));
            }
            getPrintLib().setPaperWidthInInch(paperWidthInch);
            getPrintLib().initializePrinter();

            // Each copy rewinds the processor and prints every page again.
            for (int i = 0; i < copies; ++i) {
                // Rewinds to the first page so each copy prints every page again.
                pdfProcessor.index = 0;
                while (pdfProcessor.hasNext()) {
                    // Checked before each page; pages already sent stay printed.
                    if (cancel.get() == true) {
                        return Result.CANCEL("Printing is canceled", building.build());
                    }
                    bitmap = pdfProcessor.next();
                    boolean ret;
                    if (printMode == 1) {
                        printLib.setBitmapGrayThreshold(grayscale);
                        // After next(), isLastPage is true only for the final page, so only the
                        // last page of each copy gets the final-page flag.
                        ret = getPrintLib().printBitmap(bitmap, page_margin, 0, pdfProcessor.isLastPage());
                        if (ret == false) {
                            // getIndex is already advanced past the page that failed, so it gives
                            // that page's one-based number; the second figure is the total copy
                            // count, not the current copy.
                            Logger.i(TAG, "Threshold print pdf " + pdfProcessor.getIndex() + "/" + copies + " (page/copy) failed");
                            return Result.ERR("print pdf " + pdfProcessor.getIndex() + "/" +
                                    copies + " (page/copy) failed", building.build());
                        }
                    }
                    else {
                        ret = getPrintLib().printBitmapBayer(bitmap, page_margin, 0, pdfProcessor.isLastPage());
                        if (ret == false) {
                            Logger.i(TAG, "Bayer print pdf " + pdfProcessor.getIndex() + "/" + copies + " (page/copy) failed");
                            return Result.ERR("print pdf " + pdfProcessor.getIndex() + "/" +
                                    copies + " (page/copy) failed", building.build());
                        }
                    }
                }
            }
            getPrintLib().initializePrinter();
            if (blackMark == false) {
                getPrintLib().printFeedLines(3);
            }
            return Result.OK(building.build());
        }
        catch (Throwable e) {
            Logger.e(TAG, "an error occurred", e);
            return Result.ERR("an error occurred:" + e.getMessage(), building.build());
        }
        finally {
            // Runs on every exit, so the rendered page is not kept as the stored bitmap and the
            // processor is closed after a cancel or an error too.
            bitmap = null;
            pdfProcessor.destroy();
        }
    }

    @Override
    public Result printBitmap(float x, float y, int printMode, boolean feedNeeded) {
        Utils.checkNotNull(bitmap, "call bitmap() first");
        TimeStamp building = new TimeStamp();
        int h_offset = 0;

        if (blackMark == true && bitmap.getWidth() < paperWidth) {
            h_offset = (paperWidth - bitmap.getWidth()) / 2;
        }
        getPrintLib().setPaperWidthInInch(paperWidthInch);
        getPrintLib().initializePrinter();
        boolean ret;
        for (int i = 0; i < copies; ++i) {
            if (printMode == 1) {
                // The threshold is set again before each copy in threshold mode.
                printLib.setBitmapGrayThreshold(grayscale);
                ret = getPrintLib().printBitmap(bitmap, h_offset, 0, feedNeeded);
                if (ret == false) {
                    Logger.i(TAG, "printBitmap() send data failed");
                    return Result.ERR("printBitmap() send data failed", building.build());
                }
            }
            else {
                ret = getPrintLib().printBitmapBayer(bitmap, h_offset, 0, feedNeeded);
                if (ret == false) {
                    Logger.i(TAG, "printBitmapBayer() send data failed");
                    return Result.ERR("printBitmapBayer() send data failed", building.build());
                }
            }
        }
        getPrintLib().initializePrinter();
        if (blackMark == false) {
            getPrintLib().printFeedLines(3);
        }
        bitmap = null;
        return Result.OK(building.build());
    }

    @Override
    public Result fontSetting(FontSetting setting) {
        TimeStamp building = new TimeStamp();
        // Uses the non-short-circuit & so every command is sent even if an earlier one fails; ret
        // ends false if any of them failed.
        boolean ret = getPrintLib().setCharacterSize(setting.doubleWidth ? 1 : 0, setting.doubleHeight ? 1 : 0) &
                getPrintLib().setUnderlineMode(setting.underline ? 1 : 0) &
                getPrintLib().cancelKnajiMode();
        ret &= getPrintLib().setEmphasizedMode(setting.bold);
        Logger.i(TAG, "font setting ret:" + ret);
        return ret ? Result.OK(building.build()) :
                Result.ERR("font setting ret:false", building.build());
    }

    @Override
    public Result printHorizontalLine(float length, float thickness, float x, float y) {
        TimeStamp building = new TimeStamp();
        getPrintLib().setPaperWidthInInch(paperWidthInch);
        boolean ret;
        for (int i = 0; i < copies; ++i) {
            // Each inch value is multiplied by 203 and truncated; for example, a length of 2.5
            // gives 507.
            ret = getPrintLib().printHorizontalLine((int) (length * 203), (int) (thickness * 203), (int) (x * 203), (int) (y * 203));
            if (ret == false) {
                Logger.i(TAG, "printHorizontalLine send data ret:false");
                return Result.ERR("printHorizontalLine send data ret:false", building.build());
            }
        }
        return Result.OK(building.build());
    }

    @Override
    public Result printText(int alignment, float leftMargin, float x, float y, String text) {
        TimeStamp building = new TimeStamp();
        boolean ret;
        for (int i = 0; i < copies; ++i) {
            // && stops at the first failing command, so later commands are not sent. The order is
            // alignment, left margin, feed down y, move to x, text, then line feed. For example,
            // leftMargin 0.5 becomes 101 dots.
            ret = getPrintLib().setJustification(alignment) &&
                    getPrintLib().setLeftMargin((int) (leftMargin * 203)) &&
                    getPrintLib().printFeed((int) (y * 203)) &&
                    getPrintLib().setAbsolutePosition((int) (x * 203)) &&
                    getPrintLib().printText(text) &&
                    getPrintLib().printLineFeed();

            if (ret == false) {
                Logger.i(TAG, "printText() send data ret:false");
                return Result.ERR("printText() send data ret:false", building.build());
            }
        }
        return Result.OK(building.build());
    }

    @Override
    public Result printCode128(float x, float y, Code128Setting code128Setting, String data) {
        TimeStamp building = new TimeStamp();
        boolean ret;

        for (int i = 0; i < copies; ++i) {
            // The barcode settings are resent for every copy. With empty data only the settings go
            // out and the call still returns OK.
            ret = getPrintLib().printCode128Setting(code128Setting.height, code128Setting.width, code128Setting.hriPosition, code128Setting.hriFont);
            if (ret == false) {
                Logger.i(TAG, "code 128 setting failed");
                return Result.ERR("code 128 setting failed", building.build());
            }

            if (data.isEmpty() == false) {
                getPrintLib().printFeed((int) (y * 203));
                getPrintLib().setAbsolutePosition((int) (x * 203));
                ret = getPrintLib().printCode128(code128Setting.codeType, data);
                if (ret == false) {
                    Logger.e(TAG, "code 128 send failed");
                    return Result.ERR("code 128 send failed", building.build());
                }
            }
        }
        return Result.OK(building.build());
    }

    @Override
    public Result printQRCode(float x, float y, QRCodeSetting qrCodeSetting, String data) {
        TimeStamp building = new TimeStamp();
        boolean ret;

        // Unlike printCode128, the QR settings are sent once before the copy loop rather than once
        // per copy.
        ret = getPrintLib().printQRCodeSetting(qrCodeSetting.mode, qrCodeSetting.size, qrCodeSetting.level);
        if (ret == false) {
            Logger.i(TAG, "code 128 setting failed");
            return Result.ERR("code 128 setting failed", building.build());
        }

        for (int i = 0; i < copies; ++i) {
            if (data.isEmpty() == false) {
                getPrintLib().printFeed((int) (y * 203));
                getPrintLib().setAbsolutePosition((int) (x * 203));
                ret = getPrintLib().printQRCode(data);
                if (ret == false) {
                    Logger.e(TAG, "QR code send failed");
                    return Result.ERR("QR code send failed", building.build());
                }
            }
        }
        return Result.OK(building.build());
    }
}
