package com.fendario.print;

import android.graphics.Bitmap;

import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;

import java.nio.ByteBuffer;

/**
 * ESCPOS command print class.
 * It encapsulates ESCPOS print command.
 */
public class ESCPOS extends BasePrint {

    public ESCPOS(IConnection connection) {
        super(connection);
    }

    @Override
    public IConnection getConnection() {
        return connection;
    }

    /**
     * Set left margin
     * @param dot [0,65535]
     * @return
     */
    public boolean setLeftMargin(int dot) {
        if (checkRange(dot, 0, 65535)) {
            return sendEqual(new byte[] { (byte) 0x1d, (byte) 0x4C, (byte) (dot & 0xFF), (byte) ((dot >> 8) & 0xFF) }, 4); }
        return false; }

    /**
     * Print content
     * @param content A string. Do it not contain CR or LF.
     * @return
     */

    //打印文本
    public boolean printText(String content) {
        byte[] src = content.getBytes(charset);
        return sendEqual(src, src.length);
    }

    public boolean printText(String content,int offset,int dotLen) {
        return printFeed(dotLen) && setAbsolutePosition(offset) && printText(content);
    }

    /**
     * Print feed
     * @param n Any integer >=0
     * @return
     */
    public boolean printFeed(int n) {
        if (checkRange(n, 0, Integer.MAX_VALUE)) {// return true 0 <= n <= Integer.MAX_VALUE
            int d = n / 0xFF;//保存了n除以255的整数部分。
            int m = n % 0xFF;//保存了n除以255的余数
            byte[] cmd = new byte[] { 0x1b, 0x4a, (byte) 0xFF };//escpos line feed cmd
            for (int i = 0; i < d; i++)
                if (!sendEqual(cmd, 3))
                    return false;
            cmd[2] = (byte) m;
            return sendEqual(cmd, 3); }
        return false; }

    /**
     * Print feed lines
     * @param lines 0 <= lines <=255
     * @return
     */
    public boolean printFeedLines(int lines) {
        return checkRange(lines, 0, 255) && sendEqual(new byte[] { 0x1b, 0x64, (byte) lines }, 3); }

    /**
     * Print line feed
     * @return
     */
    public boolean printLineFeed() {
        return sendEqual(new byte[] { 0x0a }, 1); }

    /**
     * Print carriage return
     * @return
     */
    public boolean printCarriageReturn() {
        return sendEqual(new byte[] { 0x0d }, 1); }

    /**
     * Set to default line spacing value
     * @return When this interface returns true and no error and then line spacing value will be defulat, otherwise, maybe not.
     */


    //将默认的行间距设置为默认值
    public boolean setToDefaultLineSpacing() {
        return sendEqual(new byte[] { 0x1B, 0x32 }, 2); }

    /**
     * Set line spacing
     * @param dot [0,255]
     * @return
     */


    //设置行间距
    public boolean setLineSpacing(int dot) {
        return checkRange(dot, 0, 255) && sendEqual(new byte[] { 0x1B, 0x33, (byte) dot }, 3); }

    /**
     * Set character spacing.The spacing value is distance of two character.
     * @param spacing [0,255]
     * @return
     */

    //设置字符间距。间距值是两个字符之间的距离。
    public boolean setSpacing(int spacing) {
        return checkRange(spacing, 0, 255) && sendEqual(new byte[] { 0x1B, 0x20, (byte) spacing }, 3); }

    /**
     * Set character font
     * @param font [0,1]
     * @return
     */

    //设置字体
    public boolean setCharacterFont(int font) {
        if (checkRange(font, 0, 1)) {
            byte[] fonts = new byte[] { 0x30, 0x31 };
            byte[] prefix = new byte[] { 0x1B, 0x4D, fonts[font] };
            return sendEqual(prefix, 3); }
        return false; }

    /**
     * Set emphasized mode
     * @param emphasized Ture means turn on. False means turn off.
     * @return
     */
    public boolean setEmphasizedMode(boolean emphasized) {
        byte[] prefix = new byte[] { 0x1B, 0x45, (byte) (emphasized ? 1 : 0) };
        return sendEqual(prefix, 3);
    }


    /**
     * Set character size
     * @param w [0, 7] means [1, 8] times the narmal width
     * @param h [0, 7] means [1, 8] times the normal height
     * @return
     */

    //设置字符大小
    public boolean setCharacterSize(int w, int h) {
        byte[] cmd = new byte[] { 0x1D, 0x21, (byte) ((w << 4) | h) };
        return checkRange(w, 0, 7) && checkRange(h, 0, 7) && sendEqual(cmd, 3); }

    /**
     * Set underline mode
     * @param underlineMode
     * Underline mode:
     * <br>MODE_NoUnderline(0)
     * <br>MODE_OneDotWide_Underline(1)
     * <br>MODE_TwoDotsWide_Underline(2)
     * @return boolean
     */

        //设置下划线模式
    public boolean setUnderlineMode(int underlineMode) {
        if (checkRange(underlineMode, 0, 2)) {
            byte[] underlines = new byte[] { 0x30, 0x31, 0x32 };
            byte[] prefix = new byte[] { 0x1B, 0x2D, underlines[underlineMode] };
            return sendEqual(prefix, 3); }
        return false; }

    /**
     * Set double strike mode
     * @param enabled True means turn on. False means turn off.
     * @return
     */
    public boolean setDoubleStrike(boolean enabled) {
        byte[] prefix = new byte[] { 0x1B, 0x47, (byte) (enabled ? 1 : 0) };
        return sendEqual(prefix, 3);
    }

    /**
     * Set smoothing mode
     * @param enabled True means on , otherwise off.
     * <br>Initial value is false.
     * @return boolean
     */
    public boolean setSmoothingMode(boolean enabled) {
        byte[] prefix = new byte[] { 0x1D, 0x62, (byte) (enabled ? 1 : 0) };
        return sendEqual(prefix, 3); }

    /**
     * Set white black reverse
     * @param enabled True means wite black reverse,
     * otherwise normal printing.<br>Initial value is false
     * @return boolean
     */
    public boolean setWhiteBlackReverse(boolean enabled) {
        byte[] prefix = new byte[] { 0x1D, 0x42, (byte) (enabled ? 1 : 0) };
        return sendEqual(prefix, 3); }


    /**
     * Set kanji mode
     * @return boolean
     */

    //设置汉字模式
    public boolean setKanjiMode() {
        byte[] cmd = new byte[] { 0x1C, 0x26 };
        return sendEqual(cmd, 2); }

    /**
     * CancelKanjiMode
     * @return boolean
     */

    //取消汉字模式
    public boolean cancelKnajiMode() {
        byte[] cmd = new byte[] { 0x1C, 0x2E };
        return sendEqual(cmd, 2);
    }


    /**
     * Kanji Print Mode:Byte Size & Double Width & Underline
     * @param simple
     * <br>  true :  double width & double height .default value is true;
     * <br>  false:  single width
     * @param doubleWidth
     * <br> true : 24*24(Pixelint),default value is true;
     * <br> false: Single width
     * @param underline
     * Not used.
     * @return boolean
     */


    public boolean setKanjiPrintMode(boolean simple, boolean doubleWidth, boolean underline){
        int r = 0;
        if(simple){
            r |= 4;
        }
        if(doubleWidth){
            r |= 8;
        }
        byte[] cmd = new byte[] { 0x1C, 0x21, (byte) r };
        return sendEqual(cmd, 3); }

    /**
     * Set kanji underline
     * @param underlineMode [0,2]
     * @return
     */

    //将汉字下划线设置为下划线模式
    public boolean setKanjiUnderLine(int underlineMode){
        if(checkRange(underlineMode, 0, 2)){
            byte[] underlines = new byte[] { 0x30, 0x31, 0x32 };
            byte[] prefix = new byte[] { 0x1C, 0x2D, underlines[underlineMode] };
            return sendEqual(prefix, 3); }
        return false; }

    /**
     * Set kanji spacing like setSpacing, the spacing value is distance of two character.
     * @param left_space left space size
     * @param right_space right space size
     * @return boolean
     */


    //设置汉字间距，间距值是两个字符之间的距离
    public boolean setKanjiSpacing(int left_space, int right_space){
        byte[] prefix = new byte[] { 0x1C, 0x53, (byte)left_space, (byte)right_space };
        return checkRange(left_space, 0, 255) && checkRange(right_space, 0, 255) && sendEqual(prefix, 4); }

    /**
     * Set kanji quadruple size
     * @param enabled True means turn on ,
     * <br> otherwise, turn off.
     * @return boolean
     */


    public boolean setKanjiQuadrupleSize(boolean enabled){
        byte[] cmd = new byte[] { 0x1C, 0x57, (byte) (enabled ? 1 : 0) };
        return sendEqual(cmd, 3);
    }

    /**
     * Set absolute position
     * @param offset [0,65535]
     * @return
     */

    //设置绝对位置
    public boolean setAbsolutePosition(int offset) {
        return checkRange(offset, 0, 65535) && sendEqual(new byte[] { 0x1D, 0x24, (byte) (offset & 0xFF), (byte) ((offset >> 8) & 0xFF) }, 4); }

    /**
     * Set relative position
     * @param offset Number of offset dots.
     * @return
     */

    //相对位置设置
    public boolean setRelativePosition(int offset) {
        return checkRange(offset, -32768, 32767) && sendEqual(new byte[] { 0x1D, 0x5C, (byte) (offset & 0xFF), (byte) ((offset >> 8) & 0xFF) }, 4); }

    /**
     * Set motion unit
     * @param x
     * @param y
     * @return
     */
    public boolean setMotionUnit(int x, int y) {
        return checkRange(x, 0, 255) && checkRange(y, 0, 255) && sendEqual(new byte[] { 0x1D, 0x50, (byte) x, (byte) y }, 4); }

    /**
     * Initialize printer
     * @return
     */
    public boolean initializePrinter() {
        byte[] src = new byte[] { 0x1B, 0x40 };
        return sendEqual(src, src.length); }

    /**
     * Set justification<br>
     * @param alignment 0,1,2 means ALIGN_LEFT,ALIGN_CENTER and ALIGN_RIGHT
     * @return
     */
    public boolean setJustification(int alignment) {
        if (checkRange(alignment, 0, 2)) {
            byte[] aligns = new byte[] { 0x30, 0x31, 0x32 };
            byte[] prefix = new byte[] { 0x1B, 0x61, aligns[alignment] };
            return sendEqual(prefix, 3); }
        return false; }

    /**
     * Print code128 barcode setting
     * @param height 1-255. Out of range values are not sent.
     * @param width 2-6. Out of range values are not sent.
     * @param labelPosition 0: hidden 1: top 2: bottom 3: top&bottom
     * @param fontType 0: 12x24.7x15 1: 9x17.5x13
     * @return
     */
    public boolean printCode128Setting(int height, int width, int labelPosition, int fontType) {
        byte[] cmd = null;
        boolean bOk = true;
        if(checkRange(height, 1, 255)){
            cmd = new byte[] { 0x1D, 0x68, (byte)height };
            bOk = sendEqual(cmd, 3);
        }
        if(checkRange(width, 2, 6)) {
            cmd = new byte[] { 0x1D, 0x77, (byte)width};
            bOk &= sendEqual(cmd,3);
        }
        byte[] hris = new byte[]{0x30, 0x31, 0x32,0x33};

        if(checkRange(labelPosition, 0, 3)){
            cmd = new byte[]{0x1D, 0x48, hris[labelPosition] } ;
            bOk &= sendEqual(cmd,3);
        }
        if(checkRange(fontType, 0, 3)){
            cmd = new byte[]{0x1D, 0x66, hris[fontType] } ;
            bOk &= sendEqual(cmd,3);
        }

        return bOk;
    }
    /**
     * Print code128 barcode
     * @param mode 0: code set A 1: code set B 2: code set C. Out of range values use B.
     * @param data Data content.
     * @return
     */

    //打印CODE128條碼
    public boolean printCode128(int mode, String data) {
        if (data == null)
            return false;
        if (checkRange(mode, 0, 2) == false)
            mode = 1;// B
        byte[] modes = new byte[] { 65, 66, 67 };
        byte[] src = data.getBytes(charset);
        if (checkRange(src.length, 0, 253) == false) {
            return false;
        }
        byte[] start = new byte[] { 0x1D, 0x6B, 73, (byte) (2 + src.length), 123, modes[mode] };
        return sendEqual(start, 6) && sendEqual(src, src.length); }

    /**
     * Qr Code Introduction<br>
     * The QR Code symbol for the QR Code model 2 has 40 versions of
     * different sizes, these version numbers range fromversion
     * 1 to version 40. Those with the larger version number have larger
     * the size of the QR Code symbol. If data is too long to be stored in the specified version number, printing cannot be performed.
     * @param model Mode。
     * <br>
     * MODEL1(1):Model1 It supports the same functions as Model 2
     * but is offered basically for compatibility with Model 1.
     * <br>
     * MODEL2(2):Model2 This is the specified model for QR Code symbols.
     * @param moduleSize Size。
     * The module size in dots (pixels).
     * For example,if a 1 is specified ,one module will be printed as one dot. If a 6 is specified, however,
     * one module will be printed as six dots in length and width.
     * 1 <= moduleSize <= 16
     * @param errorCorrect Error Correction Level.
     * <br>
     * Level_L(0):  7%
     * <br>
     * Level_M(1): 15%
     * <br>
     * Level_Q(2): 25%
     * <br>
     * Level_H(3): 30%
     * @return
     */


    //二维码设置：类型、大小、纠错等级
    public boolean printQRCodeSetting(int model, int moduleSize, int errorCorrect) {
        boolean bOk = true;
        byte[] cmd = null;
        byte[] modes = new byte[] { 0x30, 0x31, 0x32,0x33};
        if (checkRange(model, 1, 2)) {
            cmd = new byte[]{0x1D, 0x28, 0x6B, 0x4, 0x0, 0x31, 0x41, modes[model], 00 };
            bOk = sendEqual(cmd, 9);
        }
      if (checkRange(moduleSize, 1, 16)) {
          cmd = new byte[]{0x1D, 0x28, 0x6B, 0x3, 0x0, 0x31, 0x43, (byte) moduleSize };
          bOk &= sendEqual(cmd, 8);
        }
        if (checkRange(errorCorrect, 0, 3)) {
            cmd = new byte[]{0x1D,  0x28, 0x6B, 0x3, 0x0, 0x31, 0x45, modes[errorCorrect] };
            bOk &= sendEqual(cmd, 8);
        }
       return bOk;
    }
    /**
     * Print QR code
     * @param data Data content
     * @return
     */

        //打印二维码
    public boolean printQRCode(String data) {
        if (data == null)
            return false;
        byte[] src = data.getBytes(charset);
        if (checkRange(src.length, 1, 7089) == false)
            return false;
        int storeLen = src.length + 3;
        byte[] len = new byte[] { 0x1D, 0x28, 0x6B, (byte) (storeLen & 0xFF), (byte) ((storeLen >> 8) & 0xFF), 0x31, 0x50, 0x30 };
        byte[] tail = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 };
        return sendEqual(len, 8) && sendEqual(src, src.length) && sendEqual(tail, 8); }

    /**
     * print bitmap Byer<br>
     * @param bitmap Bitmap data
     * @param pos Not used.
     * @param emptyDotLine The line to space before printing.
     * @param usePartial Use the trimmed height of the bitmap or not.
     * @return
     */
    public boolean printBitmapBayer(Bitmap bitmap, int pos, int emptyDotLine, boolean usePartial) {
        if (bitmap == null)
            return false;
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Logger.i("ESCPOS", "Bitmap format just support ARGB_8888");
            return false; }

        if (printFeed(emptyDotLine) == false)
            return false;

        int bytesPerDots = dotByteCount;
        int bmpWidth = bitmap.getWidth();
        int bmpEffectiveHeight = usePartial ? BitmapUtils.trimBitmap(bitmap) : bitmap.getHeight();

        int byteWidth = 0, residualByte = 0, residualDot = 0;
        if ((bmpWidth >> 3) < bytesPerDots) {
            byteWidth = bmpWidth >> 3;
            residualDot = bmpWidth % 8;
            if (residualDot != 0) {
                byteWidth++;
                residualByte = 1;
            }
        } else {
            byteWidth = bytesPerDots;
            residualByte = 0;
            residualDot = 0;
        }
        int max_unit_height = 48;

        int totalByteLen = 0;
        int loopCount = bmpEffectiveHeight / max_unit_height;
        int lastLineHeight = bmpEffectiveHeight % max_unit_height;

        final int PACKET_HEADER_LEN = 8;
        int offset = loopCount * max_unit_height + lastLineHeight;
        totalByteLen = offset * byteWidth + ((loopCount + (lastLineHeight > 0 ? 1 : 0)) * PACKET_HEADER_LEN);
        ByteBuffer buf = ByteBuffer.allocate(totalByteLen);
        // GS v 0: bytes 6 and 7 hold the height of the current block
        byte[] header = new byte[]{0x1d, 0x76, 0x30, 0x00, (byte) (byteWidth & 0xFF), (byte) ((byteWidth >> 8) & 0xFF), (byte) 0x00, (byte) 0x00};
        BitmapUtils.Bayer bayer = new BitmapUtils.Bayer();

        synchronized (connection.getLock()) {
            int y = 0, i, j;
            if (sendEqual(new byte[]{0x1B, 0x33, 0x00}, 3) == false)
                return false;

            // absolute row in the bitmap, continued across blocks
            int row = 0;
            if (loopCount > 0) {
                header[6] = (byte) max_unit_height;
                for (; loopCount-- > 0; ) {
                    byte[] tmp = new byte[max_unit_height * byteWidth];
                    int k = 0;
                    for (y = 0; y < max_unit_height; ++y, ++row) {
                        for (i = 0; i < (byteWidth - residualByte); ++i) {
                            tmp[k++] = bayer.calculateByteBayer(bitmap, i * 8, row);
                        }
                        if (residualByte > 0) {
                            int offsetX = (byteWidth - residualByte) * 8;
                            tmp[k] = 0;
                            for (j = 0; j < residualDot; ++j) {
                                tmp[k] |= (bayer.isPrintPointBayer(bitmap.getPixel(offsetX, row), offsetX, row) << (7 - j));
                                ++offsetX;
                            }
                            ++k;
                        }
                    }
                    buf.put(header);
                    buf.put(tmp);
                }
            }
            if (lastLineHeight > 0) {
                header[6] = (byte) (lastLineHeight & 0xFF);
                header[7] = (byte) ((lastLineHeight >> 8) & 0xFF);

                byte[] tmp = new byte[lastLineHeight * byteWidth];
                int k = 0;
                for (; row < bmpEffectiveHeight; row++) {
                    for (i = 0; i < (byteWidth - residualByte); ++i) {
                        tmp[k++] = bayer.calculateByteBayer(bitmap, i * 8, row);
                    }
                    if (residualByte > 0) {
                        int offsetX = (byteWidth - residualByte) * 8;
                        tmp[k] = 0;
                        for (j = 0; j < residualDot; ++j) {
                            tmp[k] |= (bayer.isPrintPointBayer(bitmap.getPixel(offsetX, row), offsetX, row) << (7 - j));
                            ++offsetX;
                        }
                        ++k;
                    }
                }

                buf.put(header);
                buf.put(tmp);
            }

            byte[] dotsBuf = buf.array();
            return sendEqual(dotsBuf, dotsBuf.length) && sendEqual(new byte[]{0x1B, 0x33, 0x1E}, 3);
        }
    }

    //用于画横线
    public boolean printHorizontalLine(int width, int height, int rightTabPos, int emptyDotLine) {
        if ((checkRange(width, 0, 65535) && checkRange(height, 0, 65535)) == false)
            return false;
        if (printFeed(emptyDotLine) == false)
            return false;

        int bytesPerDots = dotByteCount;
        int byteWidth = 0, residualByte = 0, residualDot = 0;
        if ((width >> 3) < bytesPerDots) {
            byteWidth = width >> 3;
            residualDot = width % 8;
            if (residualDot != 0) {
                byteWidth++;
                residualByte = 1;
            }
        } else {
            byteWidth = bytesPerDots;
            residualByte = 0;
            residualDot = 0;
        }
        int max_unit_height = 96;

        int loopCount = height / max_unit_height;
        int lastLineHeight = height % max_unit_height;

        // bytes 6 and 7 hold the height of the current block
        byte[] header = new byte[]{0x1d, 0x76, 0x30, 0x00, (byte) (byteWidth & 0xFF), (byte) ((byteWidth >> 8) & 0xFF), (byte) 0x00, (byte) 0x00, 0x00, 0x00, 0x00, 0x00};
        synchronized (connection.getLock()) {
            int i, j, y = 0;
            if (loopCount > 0) {
                header[6] = (byte) max_unit_height;
                for (; loopCount-- > 0; ) {
                    y = 0;
                    byte[] tmp = new byte[max_unit_height * byteWidth];
                    int k = 0;
                    for (; y < max_unit_height; ++y) {
                        for (i = 0; i < (byteWidth - residualByte); ++i) {
                            tmp[k++] = (byte) 0xFF;
                        }
                        if (residualByte > 0) {
                            tmp[k] = 0;
                            for (j = 0; j < residualDot; ++j) {
                                tmp[k] |= (1 << (7 - j));
                            }

                            ++k;
                        }
                    }

                    if (setAbsolutePosition(rightTabPos) == false || sendEqual(header, 8) == false || sendEqual(tmp, tmp.length) == false)
                        return false;
                }
            }
            if (lastLineHeight > 0) {
                header[6] = (byte) (lastLineHeight & 0xFF);
                header[7] = (byte) ((lastLineHeight >> 8) & 0xFF);

                y = 0;
                byte[] tmp = new byte[lastLineHeight * byteWidth];
                int k = 0;
                for (; y < lastLineHeight; y++) {
                    for (i = 0; i < (byteWidth - residualByte); ++i) {
                        tmp[k++] = (byte) 0xFF;
                    }
                    if (residualByte > 0) {
                        tmp[k] = 0;
                        for (j = 0; j < residualDot; ++j) {
                            tmp[k] |= (1 << (7 - j));
                        }
                        ++k;
                    }
                }
                return setAbsolutePosition(rightTabPos) && sendEqual(header, 8) && sendEqual(tmp, tmp.length);
            }
        }
        return true;
    }

    /**
     * print bitmap<br>
     * @param bitmap Bitmap data
     * @param positionFlag Not used.
     * @param feedDotsBeforePrint print space line before print;
     * @param usePartial use the trimmed height of the bitmap or not;
     * @return
     */
    //打印图片
    public boolean printBitmap(Bitmap bitmap, int positionFlag, int feedDotsBeforePrint, boolean usePartial) {
        if (bitmap == null)
            return false;
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Logger.i("ESCPOS", "Bitmap format just support ARGB_8888");
            return false;
        }
        if (printFeed(feedDotsBeforePrint) == false)
            return false;

        int bytesPerDots = dotByteCount;
        int bmpWidth = bitmap.getWidth();
        int bmpEffectiveHeight = usePartial ? BitmapUtils.trimBitmap(bitmap) : bitmap.getHeight();

        int byteWidth = 0, residualByte = 0, residualDot = 0;

        if ((bmpWidth >> 3) < bytesPerDots) {
            byteWidth = bmpWidth >> 3;
            residualDot = bmpWidth % 8;
            if (residualDot != 0) {
                byteWidth++;
                residualByte = 1;
            }
        } else {
            byteWidth = bytesPerDots;
            residualByte = 0;
            residualDot = 0;
        }

        int max_unit_height = 96;
        int loopCount = bmpEffectiveHeight / max_unit_height;
        int lastLineHeight = bmpEffectiveHeight % max_unit_height;

        int totalByteLen = 0;
        final int PACKET_HEADER_LEN = 8;
        int offset = loopCount * max_unit_height + lastLineHeight;
        totalByteLen = offset * byteWidth + ((loopCount + (lastLineHeight > 0 ? 1 : 0)) * PACKET_HEADER_LEN);
        ByteBuffer buf = ByteBuffer.allocate(totalByteLen);
        // GS v 0: bytes 6 and 7 hold the height of the current block
        byte[] header = new byte[]{0x1d, 0x76, 0x30, 0x00, (byte) (byteWidth & 0xFF), (byte) ((byteWidth >> 8) & 0xFF), (byte) 0x00, (byte) 0x00};
        BitmapUtils.Threshold t = new BitmapUtils.Threshold(bitmap, mGray, bytesPerDots);

        synchronized (connection.getLock()) {
                if (sendEqual(new byte[]{0x1B, 0x33, 0x00}, 3) == false)
                    return false;

                // absolute row in the bitmap, continued across blocks
                int y = 0;
                if (loopCount > 0) {
                    header[6] = (byte) max_unit_height;
                    for (; loopCount-- > 0; ) {
                        buf.put(header);
                        for (int end = y + max_unit_height; y < end; ++y) {
                            for (int i = 0; i < (byteWidth - residualByte); ++i) {
                                buf.put(t.calculateByte(bitmap, i * 8, y));
                            }
                            if (residualByte > 0) {
                                int offsetX = (byteWidth - residualByte) * 8;
                                byte bt = 0;
                                for (int j = 0; j < residualDot; ++j) {
                                    bt |= (t.isPrintPoint(bitmap.getPixel(offsetX, y)) << (7 - j));
                                    ++offsetX;
                                }
                                buf.put(bt);
                            }
                        }
                    }
                }
                if (lastLineHeight > 0) {
                    header[6] = (byte) (lastLineHeight & 0xFF);
                    header[7] = (byte) ((lastLineHeight >> 8) & 0xFF);
                    buf.put(header);
                    for (; y < bmpEffectiveHeight; y++) {
                        for (int i = 0; i < (byteWidth - residualByte); ++i) {
                            buf.put(t.calculateByte(bitmap, i * 8, y));
                        }
                        if (residualByte > 0) {
                            int offsetX = (byteWidth - residualByte) * 8;
                            byte bt = 0;
                            for (int j = 0; j < residualDot; ++j) {
                                bt |= (t.isPrintPoint(bitmap.getPixel(offsetX, y)) << (7 - j));
                                ++offsetX;
                            }
                            buf.put(bt);
                        }
                    }
                }

                byte[] dotsBuf = buf.array();
                return sendEqual(dotsBuf, dotsBuf.length) && sendEqual(new byte[]{0x1B, 0x33, 0x1E}, 3);
        }
    }

    /**
     * Get jar package version
     * @return Always an empty string
     */
    public static String getJarVersion() {
        return "";
    }

    protected boolean checkRange(int data, int minValue, int maxValue) {
        if (data >= minValue && data <= maxValue)
            return true;
        return false;
    }

}
