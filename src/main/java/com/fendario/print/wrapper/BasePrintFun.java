/*
 * Holds the shared state of a print job and passes raw operations to a BasePrint instance in
 * printLib. That state is the copy count, a cancel flag, the paper width, the black-mark label
 * size, a gray threshold, and a pending bitmap or PDF processor, all set through chainable
 * setters. Subclasses assign printLib and implement the IPrintFun calls that read this state. Each
 * operation creates a TimeStamp before the work and calls build() on it when wrapping the boolean
 * outcome in a Result. A bitmap job runs bitmap(), then optionally scaleBitmap(), then a subclass
 * printBitmap().
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fendario.print.BasePrint;
import com.fendario.print.Logger;
import com.fendario.print.Utils.Utils;
import com.fendario.print.connection.IConnection;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BasePrintFun implements IPrintFun {
    private static final String TAG = "BasePrintFun_tag";
    protected BasePrint printLib;
    protected PdfProcessor pdfProcessor;
    /**
     * Repeat count for sendFile and the subclass print loops; left at its default of 0, those
     * loops send no copies.
     */
    protected int copies;
    /**
     * Atomic so that setCancel from another thread is seen by a running print loop; it stays set
     * until setCancel(false) is called.
     */
    protected AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * Printable width in dots, set only by setPaperWidthInch; it stays 0 until that is called.
     */
    protected int paperWidth;
    protected int paperWidthInch;
    /**
     * Label width and height in inches for black-mark mode; code multiplies them by 203 to get
     * dots.
     */
    protected float blackMarkPaperWidthInch;
    protected float blackMarkPaperHeightInch;
    protected boolean blackMark;
    /**
     * Passed as the gray threshold when a print call uses printMode 1.
     */
    protected int grayscale;
    protected Bitmap bitmap;

    public BasePrintFun setCopies(int copies) {
        this.copies = copies;
        return this;
    }

    public void setCancel(boolean val) {
        cancel.set(val);
    }

    public IConnection getConnection() {
        return printLib.getConnection();
    }

    public BasePrintFun setBlackMarkPaperWidthInch(float blackMarkPaperWidthInch) {
        this.blackMarkPaperWidthInch = blackMarkPaperWidthInch;
        return this;
    }

    public BasePrintFun setBlackMarkPaperHeightInch(float blackMarkPaperHeightInch) {
        this.blackMarkPaperHeightInch = blackMarkPaperHeightInch;
        return this;
    }

    public BasePrintFun setBlackMark(boolean blackMark) {
        this.blackMark = blackMark;
        return this;
    }

    public BasePrintFun setGrayscale(int grayscale) {
        this.grayscale = grayscale;
        return this;
    }

    /**
     * Maps the width in inches to dots at 203 per inch: 3 gives 609, 5 gives 1015 and 8 gives
     * 1624. Any other value, such as 4 or 0, gives 812. The raw inch value is kept as well,
     * because subclasses pass it to the printer library.
     */
    public BasePrintFun setPaperWidthInch(int paperWidthInch) {
        this.paperWidthInch = paperWidthInch;
        switch (paperWidthInch) {
            case 3:
                this.paperWidth = 609;
                break;
            case 5:
                this.paperWidth = 1015;
                break;
            case 8:
                this.paperWidth = 1624;
                break;
            default:
                this.paperWidth = 812;
                break;
        }
        return this;
    }

    protected abstract BasePrint getPrintLib();

    public Result switchToESCPOS() {
        TimeStamp building = new TimeStamp();
        boolean ret = printLib.switchToESCPOS();
        return ret ? Result.OK(building.build()) :
                Result.ERR("switch to ESCPOS failed", building.build());
    }

    public Result switchToZPL() {
        TimeStamp building = new TimeStamp();
        boolean ret = printLib.switchToZPL();
        return ret ? Result.OK(building.build()) :
                Result.ERR("switch to ZPL failed", building.build());
    }

    public Result switchToPDF() {
        TimeStamp building = new TimeStamp();
        boolean ret = printLib.switchToPDF();
        return ret ? Result.OK(building.build()) :
                Result.ERR("switch to PDF failed", building.build());
    }

    public Result switchToIMG() {
        TimeStamp building = new TimeStamp();
        boolean ret = printLib.switchToIMG();
        return ret ? Result.OK(building.build()) :
                Result.ERR("switch to IMG failed", building.build());
    }


    /**
     * Sends the bytes once; copies does not apply here.
     */
    public Result printData(byte[] data, int size) {
        TimeStamp building = new TimeStamp();
        boolean ret = printLib.sendEqual(data, size);
        return ret ? Result.OK(building.build()) :
                Result.ERR("send data failed", building.build());
    }

    public BasePrintFun bitmap(Bitmap bitmap) {
        Utils.checkNotNull(bitmap, "bitmap must not be null");
        this.bitmap = bitmap;
        return this;
    }

    /**
     * Sends the file in 4096-byte chunks and repeats the whole file copies times, adding CR LF
     * after each copy. The first chunk that fails to send ends the call with ERR. Open or read
     * errors return ERR with the exception message. The try-with-resources block closes the file
     * on every return path.
     */
    public Result sendFile(String filePath) {
        TimeStamp building = new TimeStamp();
        try {
            int len = 0;
            final int bufferSize = 4096;
            byte[] data = new byte[bufferSize];
            try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {

                for (int i = 0; i < copies; i++) {
                    // Rewinds to the start, because the previous copy left the pointer at end of
                    // file; without this, every copy after the first would send nothing.
                    file.seek(0);
                    // read returns -1 at end of file, which ends the loop; a short final chunk
                    // sends only len bytes, not the whole buffer.
                    while ((len = file.read(data)) > 0) {
                        boolean ret = printLib.sendEqual(data, len);
                        if (ret == false) {
                            return Result.ERR("send data failed", building.build());
                        }
                    }
                    byte[] newline = {(byte) '\r', (byte) '\n'};
                    printLib.sendEqual(newline, 2);
                }
                return Result.OK(building.build());
            }
        } catch (IOException e) {
            Logger.e(TAG, "", e);
            return Result.ERR(e.getMessage(), building.build());
        }
    }

    /**
     * Replaces the stored bitmap with a scaled copy that keeps its aspect ratio. In black-mark
     * mode the image is fitted inside the label. For example, a 2 by 1 inch label is 406 by 203
     * dots, so an 812 by 203 bitmap gets ratio min(0.5, 1.0) = 0.5. Otherwise the width is scaled
     * to paperWidth: with paperWidth 609, a 1218-wide bitmap gets ratio 0.5.
     */
    public BasePrintFun scaleBitmap() {
        Utils.checkNotNull(bitmap, "bitmap must not be null");
        float ratio;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        if (blackMark) {
            ratio = Math.min(blackMarkPaperWidthInch * 203 / w, blackMarkPaperHeightInch * 203 / h);
        }
        else {
            ratio = (float) paperWidth / w;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return this;
    }


    /**
     * Opens the document right away and prints every page it reports; the two-argument form uses
     * the caller's page count instead.
     */
    public BasePrintFun pdf(String path) {
        Utils.checkNotNull(path, "path must not be null");
        pdfProcessor = new PdfProcessor(path);
        return this;
    }

    public BasePrintFun pdf(String path, int pageCount) {
        Utils.checkNotNull(path, "path must not be null");
        pdfProcessor = new PdfProcessor(path, pageCount);
        return this;
    }

}
