/*
 * Builds ZPL command strings for labels and sends each through sendEqual, inherited from
 * BasePrint, over the IConnection given at construction. The labels can hold QR codes, text, Code
 * 128 barcodes, lines, field blocks and downloaded bitmaps. Most element methods first check
 * coordinates (0–32000) and sizes, and return false without sending anything when a value is out
 * of range; otherwise they return whether the send succeeded. Element commands are meant to go
 * between setLabelStart (^XA) and setLabelEnd (^XZ). printBitmap and printBitmapBayer differ: they
 * open and close their own label after downloading the graphic. Many element commands start with
 * ^LH0,0, so the field origin is measured from the label's top-left corner.
 */
package com.fendario.print;

import android.graphics.Bitmap;

import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * @ClassName: ZPL
 * @Package: com.fendario.print
 */
public final class ZPL extends BasePrint {
    private static final String TAG = "ZPL_tag";

    public ZPL(IConnection connection) {
        super(connection);
    }

    /**
     * 标签开始 ^XA
     */
    public boolean setLabelStart() {
        return sendEqual("^XA".getBytes(charset));
    }

    /**
     * 标签结束 ^XZ
     */
    public boolean setLabelEnd() {
        return sendEqual("^XZ".getBytes(charset));
    }

    /**
     * 打印 QR code，旋转方向默认 0
     */
    public boolean printQRCode(int x, int y, int modelSize, char correctionLevel, String content) {
        // Rotation 0 maps to N, the normal orientation.
        return printQRCode(x, y, 0, modelSize, correctionLevel, content);
    }

    /**
     * 打印 QR code， 默认处理方式：
     * “^”转“\5E”，
     * “~”转“\7E”
     *
     * @param rotation        0-3
     * @param modelSize       [1,10]
     * @param correctionLevel [H,Q,M,L]
     */
    public boolean printQRCode(int x, int y, int rotation, int modelSize, char correctionLevel, String content) {
        String r;
        // Maps 0–3 to the ZPL orientation letters N, R, I, B; any other value falls through the
        // default branch to N.
        switch (rotation) {
            case 0:
            default:
                r = "N";
                break;
            case 1:
                r = "R";
                break;
            case 2:
                r = "I";
                break;
            case 3:
                r = "B";
                break;
        }
        String command;
        // A coordinate outside 0–32000, a level other than H, Q, M or L, or a modelSize outside
        // 1–10 returns false and sends nothing.
        if (x >= 0 && x <= 32000 && y >= 0 && y <= 32000 &&
                (correctionLevel == 'H' || correctionLevel == 'Q' || correctionLevel == 'M' || correctionLevel == 'L')
                && modelSize <= 10 && modelSize >= 1) {
            // ^BQ uses model 2 with modelSize as the magnification. ^FH\ makes backslash the hex
            // escape, so \5E and \7E print as ^ and ~ instead of starting new commands. The data
            // is prefixed with the level and A, e.g. level M and content abc give ^FDMA,abc^FS.
            command = "^LH0,0" +
                    "^FO" + x + "," + y + ",0" +
                    "^BQ" + r + ",2," + modelSize + ",L" +
                    "^FH\\" +
                    "^FD" +
                    correctionLevel + "A" + "," +
                    content.replace("^", "\\5E").replace("~", "\\7E") +
                    "^FS";
            return sendEqual(command);
        }
        return false;
    }

    /**
     * 设置标签宽度（^PW）
     */
    public boolean setLabelWidth(int width) {
        // The width is sent as given, with no range check.
        return sendEqual("^PW" + width);
    }

    public boolean setLabelLength(int length) {
        // Lengths outside 1–4466 return false. printBitmap passes the bitmap height here, so a
        // bitmap taller than 4466 dots stops its command chain at this step.
        if (length <= 4466 && length >= 1) {
            return sendEqual("^LL" + length);
        }
        return false;
    }

    /**
     * @param scaleX 字符串水平缩放，范围是 1-10
     * @param scaleY 字符串垂直缩放，范围是 1-10
     */
    public boolean printText(int x, int y, double scaleX, double scaleY, String msg) {
        if (x < 0 || x > 32000 || y < 0 || y > 32000) return false;
        if (scaleX < 1 || scaleX > 10) return false;
        if (scaleY < 1 || scaleY > 10) return false;
        // Maps the 1–10 scale onto font sizes in steps of 24 starting at 12: scale 1 gives 12, 2
        // gives 36 and 10 gives 228. Fractional scales fall between, e.g. 1.5 gives 24, and
        // the command then carries text such as 24.0.
        scaleX = 12d + (scaleX - 1) * 24;
        scaleY = 12d + (scaleY - 1) * 24;
        // Registers SIMSUN.FNT as font L with the GB18030 encoding table and ^CI26, then draws msg
        // at x,y with ^AL sized as computed above. Unlike printQRCode, msg is inserted unchanged.
        String command = "^LH0,0^MMT" + "^A@,30,100,E:SIMSUN.FNT" + "^CWL,E:SIMSUN.FNT" + "^SEE:GB18030.DAT" + "^CI26" + "^FO" + x + "," + y + ",0" + "^AL," + scaleX + "," + scaleY + "^FD" + msg + "^FS";
        return sendEqual(command);
    }

    /**
     * 使用 ^A0 字体打印字符串
     *
     * @param height 10 -3200
     * @param width  10 -3200
     */
    public boolean printTextTTF(int x, int y, int height, int width, String msg) {
        if (x < 0 || x > 32000 || y < 0 || y > 32000) {
            return false;
        }
        if (height < 10 || height > 3200 || width < 10 || width > 3200) {
            return false;
        }

        // The field origin is moved down by height/12 using integer division, e.g. height 120 at y
        // 50 starts at 60; heights under 12 add nothing.
        String command = "^LH0,0^MMT" + "^FO" + x + "," + (y + height / 12) + ",0" + "^A0," + height + "," + width + "^FD" + msg + "^FS";
        return sendEqual(command);
    }

    public boolean setMediumDarkness(int darkness) {
        // The value is sent as given; ^MD changes the darkness relative to the current setting.
        return sendEqual("^MD" + darkness);
    }

    public boolean setDarkness(int darkness) {
        // The ~SD command takes effect immediately and is not range-checked here.
        return sendEqual("~SD" + darkness);
    }

    /**
     * 以 ~DG 下载图形后用 ^XG 调用打印
     *
     * @param isTrim 是否裁剪图片后再计算高度
     */
    public boolean printBitmap(int startX, int startY, Bitmap bitmap, boolean isTrim) {
        // 每行字节数
        int bytesPerRow = bitmap.getWidth() % 8 == 0 ? bitmap.getWidth() / 8 : bitmap.getWidth() / 8 + 1;
        int height;
        // With isTrim, only the row count returned by BitmapUtils.trimBitmap is encoded, not the
        // full height.
        if (isTrim) {
            height = BitmapUtils.trimBitmap(bitmap);
        } else {
            height = bitmap.getHeight();
        }
        // Counts packed bytes, e.g. a 100×50 bitmap gives 13 bytes per row (100/8 rounded up,
        // leaving 4 padding bits) and 650 bytes in all. The buffer then holds two bytes per packed
        // byte, matching the hex text that ~DG takes.
        int byteTotal = bytesPerRow * height;
        // 最后实际打印发送的数据，因为打印的是像素点，所以一个字节可能对应8个像素点
        ByteBuffer buffer = ByteBuffer.allocate(byteTotal * 2);
        // One Threshold is built per call from the bitmap and BasePrint's mGray and dotByteCount,
        // then reused for every byte.
        BitmapUtils.Threshold threshold = new BitmapUtils.Threshold(bitmap, mGray, dotByteCount);
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < bytesPerRow; i++) {
                // i << 3 is the pixel column of the first of the eight pixels this byte covers,
                // e.g. byte 2 starts at x 16.
                byte b = threshold.calculateByte(bitmap, i << 3, j);
                byte[] bytes = BitmapUtils.byteToHexArrays(b);
                buffer.put(bytes);
            }
        }
        // Stores the graphic as R:LOGO.GRF with its total byte count and bytes per row; each call
        // overwrites the same file name.
        String start = "~DGR:LOGO.GRF" + "," + byteTotal + "," + bytesPerRow + "," + "";
        // ^XG recalls the stored graphic at magnification 1,1, and ^PQ1,0,1,Y prints one copy.
        String end = "^FO" + startX + "," + startY + "^XGR:LOGO.GRF,1,1" + "^FS" + "^PQ1,0,1,Y";

        // The download must come first so that the ^XG inside ^XA…^XZ finds the graphic. The &&
        // chain stops at the first failed send, so the graphic can be stored without any label
        // printing. The label width and length use the full bitmap size even when the bitmap was
        // trimmed.
        return sendEqual(start)
                && sendEqual(buffer.array())
                && setLabelStart()
                && setLabelWidth(bitmap.getWidth())
                && setLabelLength(bitmap.getHeight())
                && sendEqual(end)
                && setLabelEnd();
    }

    /**
     * Same sequence as printBitmap, except that each byte is packed by BitmapUtils.Bayer instead
     * of the threshold.
     */
    public boolean printBitmapBayer(int startX, int startY, Bitmap bitmap, boolean isTrim) {
        // 每行字节数
        int bytesPerRow = bitmap.getWidth() % 8 == 0 ? bitmap.getWidth() / 8 : bitmap.getWidth() / 8 + 1;
        int height;
        if (isTrim) {
            height = BitmapUtils.trimBitmap(bitmap);
        } else {
            height = bitmap.getHeight();
        }
        int byteTotal = bytesPerRow * height;
        // 最后实际打印发送的数据，因为打印的是像素点，所以一个字节可能对应8个像素点
        ByteBuffer buffer = ByteBuffer.allocate(byteTotal * 2);
        BitmapUtils.Bayer bayer = new BitmapUtils.Bayer();
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < bytesPerRow; i++) {
                byte b = bayer.calculateByteBayer(bitmap, i << 3, j);
                byte[] bytes = BitmapUtils.byteToHexArrays(b);
                buffer.put(bytes);
            }
        }
        String start = "~DGR:LOGO.GRF" + "," + byteTotal + "," + bytesPerRow + "," + "";
        String end = "^FO" + startX + "," + startY + "^XGR:LOGO.GRF,1,1" + "^FS" + "^PQ1,0,1,Y";

        return sendEqual(start)
                && sendEqual(buffer.array())
                && setLabelStart()
                && setLabelWidth(bitmap.getWidth())
                && setLabelLength(bitmap.getHeight())
                && sendEqual(end)
                && setLabelEnd();
    }

    /**
     * @param isCut true 时 ^PQ 最后一个参数为 N，否则为 Y
     */
    public boolean printQuantity(int quantity, int gap, boolean isCut) {
        String end;
        if (isCut) {
            // isCut true makes N the last ^PQ parameter and false makes it Y; quantity and gap are
            // not checked.
            end = "^PQ" + quantity + "," + gap + "," + 1 + "," + "N";
        } else {
            end = "^PQ" + quantity + "," + gap + "," + 1 + "," + "Y";
        }
        return sendEqual(end);
    }

    public boolean cut() {
        // Sends ^PQ1,1,1,Y.
        return printQuantity(1, 1, false);
    }

    public boolean printHLine(int x, int y, int width, int height) {
        if (x < 0 || x > 32000
                || y < 0 || y > 32000
                || width < 1 || width > 32000
                || height < 1 || height > 32000) {
            return false;
        }
        // ^GB with height 0 and thickness height draws a filled bar width dots wide and height
        // dots tall, because ZPL raises a box side smaller than the thickness up to the thickness.
        String command = "^FO" + x + "," + y + "^GB" + width + "," + 0 + "," + height + "^FS";
        return sendEqual(command);
    }

    public boolean printVLine(int x, int y, int length, int widthLine) {
        if (x < 0 || x > 32000
                || y < 0 || y > 32000
                || length < 1 || length > 32000
                || widthLine < 1 || widthLine > 32000) {
            return false;
        }
        // The mirror of printHLine: width 0 and thickness widthLine give a bar widthLine wide and
        // length tall.
        String command = "^FO" + x + "," + y + "^GB" + 0 + "," + length + "," + widthLine + "^FS";
        return sendEqual(command);
    }

    /**
     * @param direction [0-3]
     */
    public boolean setDirection(int direction) {
        String d;
        // Values other than 0–3 fall to N.
        switch (direction) {
            case 0:
            default:
                d = "N";    //默认
                break;
            case 1:
                d = "R";
                break;
            case 2:
                d = "I";
                break;
            case 3:
                d = "B";
                break;
        }
        return sendEqual("^FW" + d);
    }

    /**
     * 设置条形码默认配置，高度为 10
     *
     * @param ratio The ratio of wide : thin bars, rounded to the nearest tenth.
     */
    public boolean setBarcodeDefaults(int moduleWidth, double ratio) {
        // Fixes the bar height at 10 dots.
        return printCode128Setting(moduleWidth, ratio, 10);
    }

    /**
     * 设置条形码默认配置
     *
     * @param ratio The ratio of wide : thin bars, rounded to the nearest tenth.
     */
    public boolean printCode128Setting(int moduleWidth, double ratio, int height) {
        // "#.0" always writes one decimal place, so ratio 3 is sent as 3.0, with a point in every
        // locale.
        DecimalFormat format = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
        String command = "^BY" + moduleWidth + "," + format.format(ratio) + "," + height;
        return sendEqual(command);
    }

    /**
     * @param height         [1-32000]
     * @param heightMultiple [0-9]
     * @param widthMultiple  [0-10]
     */
    public boolean printCode128(int x, int y,
                                int height,
                                int heightMultiple, int widthMultiple,
                                boolean needInterpretation, boolean isInterpreterAbove,
                                String content) {
        if (x < 0 || x > 32000 || y < 0 || y > 32000) return false;
        // Accepts heightMultiple 0–9 and widthMultiple 0–10.
        if (heightMultiple < 0 || heightMultiple >= 10) return false;
        if (widthMultiple < 0 || widthMultiple > 10) return false;
        // Converts the multiples into ^A0 font sizes the same way as printText: 1 gives 12, 2
        // gives 36, 9 gives 204. A multiple of 0 gives -12, which later selects the single form.
        heightMultiple = (heightMultiple - 1) * 24 + 12;
        widthMultiple = (widthMultiple - 1) * 24 + 12;
        if (height < 1 || height > 32000) return false;
        String singleInterpretation = needInterpretation ? "Y" : "N";
        String singleInterpreterAbove = isInterpreterAbove ? "Y" : "N";

        String single = "^LH0,0" + "^MMT" + "^FO" + x + "," + y + "^BC" + "," + height + "," + singleInterpretation + "," + singleInterpreterAbove + ",N,A" + "^FD" + content + "^FS";
        String multiple = "^LH0,0" + "^MMT" + "^FO" + x + "," + y + "^A0," + heightMultiple + "," + widthMultiple + "^BC" + "," + height + "," + singleInterpretation + "," + singleInterpreterAbove + ",N,A" + "^FD" + content + "^FS";

        // With no interpretation line, or with either multiple at 0, the command carries no ^A0
        // and the printer's current font is used. Otherwise the ^A0 size from the multiples sets
        // the interpretation font.
        if (!needInterpretation || heightMultiple <= 0 || widthMultiple <= 0) {
            return sendEqual(single);
        }

        return sendEqual(multiple);
    }

    public boolean printCode128(int x, int y, Integer height,
                                boolean needInterpretation, boolean isInterpretationAbove,
                                String content) {
        // No range checks here. The fourth ^BC parameter is N and the mode is D.
        String line = "^LH0,0" + "^MMT" + "^FO" + x + "," + y + "^BC" + "," + height + "," + (needInterpretation ? "Y" : "N") + "," + (isInterpretationAbove ? "Y" : "N") + "," + "N" + ",D" + "^FD" + content + "^FS";
        return sendEqual(line);
    }

    /**
     * 设置字段块（^FB）
     *
     * @param justification 0 左对齐(L)；1 居中(C)；2 右对齐(R)；3 两端对齐(J)
     */
    public boolean setFieldBlock(int width, int maxLines, int lineSpacing, int justification) {
        String justify;
        // Values other than 0–3 fall to L.
        switch (justification) {
            case 0:
            default:
                justify = "L";
                break;
            case 1:
                justify = "C";
                break;
            case 2:
                justify = "R";
                break;
            case 3:
                justify = "J";
                break;
        }
        // The command is built before the checks below, but it is sent only after width, maxLines
        // and lineSpacing all pass them.
        String b = "^FB" + width + "," + maxLines + "," + lineSpacing + "," + justify + "," + 0;
        if (width < 1 || width > 4466) return false;
        if (maxLines < 1 || maxLines > 9999) return false;
        if (lineSpacing < 0 || lineSpacing > 9999) return false;
        return sendEqual(b);
    }
}
