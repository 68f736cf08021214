/*
 * Turns an Android Bitmap into printer data. trimBitmap measures the inked height, and Threshold
 * or Bayer packs eight horizontal pixels into one byte, with the leftmost pixel in the top bit.
 * byteToHexArrays writes a byte as two ASCII hex digits.
 */
package com.fendario.print.utils;

import android.graphics.Bitmap;

public class BitmapUtils {


    /**
     * ASCII codes of the sixteen hex digits, indexed by nibble value.
     */
    private static byte[] HEX = {/*0--*/'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                                 /*10--*/'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Scans rows from the bottom up and masks off alpha, so a pixel counts as blank only when its
     * RGB is pure white. An all-white bitmap returns 0, and a 100-row bitmap whose lowest ink is
     * in row 59 returns 60.
     */
    public static int trimBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        for (int i = height - 1; i >= 0; i--) {
            for (int j = 0; j < width; j++) {
                if ((bitmap.getPixel(j, i) & 0x00FFFFFF) != 0x00FFFFFF) {
                    // the height up to and including the last inked row
                    return i + 1;
                }
            }

        }
        return 0;
    }

    /***
     * 按照阀值方式解析
     */
    public static class Threshold {
        private int gray;
        private int byteWidth;

        public Threshold(Bitmap bitmap, int gray, int nBytesWidth) {
            this.gray = gray;
        }

        /**
         * 计算某一字节对应像素点集合打印出来后的值
         *
         * @param x x坐标开始位置
         * @param y 读取bit对应的y坐标位置
         * @return 返回
         */
        public byte calculateByte(Bitmap mBitmap, int x, int y) {

            int image_w = mBitmap.getWidth();

            //判断像素点
            byte bitVal = 0;
            // Pixels at or past the right edge add 0 bits, which pads the last byte of a row; x =
            // 96 on a 100-pixel-wide image fills only the top four bits.
            for (int bitNum = 7; bitNum >= 0; bitNum--) {
                byte color = x < image_w ? isPrintPoint(mBitmap.getPixel(x, y)) : 0;
                bitVal |= color << bitNum;
                x++;
            }
            return bitVal;
        }

        /***
         *
         * @param p 颜色值
         * @return 返回是否处理
         */
        public byte isPrintPoint(int p) {
            // Weighted luminance 0.3R + 0.59G + 0.11B, truncated; pure red gives 76, which prints
            // (returns 1) when gray is 128.
            int value = (int) ((0xFF & (p >> 16)) * 0.3 + (0xFF & (p >> 8)) * 0.59 + (0xFF & p) * 0.11);
            return (byte) (value < gray ? 1 : 0);
        }
    }

    /***
     *Bayer抖动矩阵
     */
    public static class Bayer {

        private char[][] BayerPattern2 = new char[][]{
                {1, 13, 26, 10, 22},
                {8, 21, 5, 12, 24},
                {16, 23, 7, 20, 4},
                {19, 3, 15, 28, 6},
                {27, 11, 18, 2, 14}};

        //Bayer
        public byte calculateByteBayer(Bitmap mBitmap, int x, int y) {

            int image_w = mBitmap.getWidth();

            //判断像素点
            byte bitVal = 0;
            for (int bitNum = 7; bitNum >= 0; bitNum--) {
                byte color = x < image_w ? isPrintPointBayer(mBitmap.getPixel(x, y), x, y) : 0;
                bitVal |= color << bitNum;
                x++;
            }

            return bitVal;
        }


        /***
         * 将坐标点按照原来方式换算成颜色值，待用
         * @param p 颜色值
         * @return 返回是否处理
         */

        public byte isPrintPointBayer(int p, int x, int y) {
            // The RGB average (0-255) divided by 9 spans 0-28.3, the same range as the matrix
            // entries. Mid gray 128 gives 14.2, so it prints where the entry at [x % 5][y % 5] is
            // 26 but not where it is 13.
            int value = (((0xFF & (p >> 16)) + (0xFF & (p >> 8)) + (0xFF & p)) / 3);
            double newPixel = value / 9.0;
            double colorVal = BayerPattern2[x % 5][y % 5];
            return (byte) ((newPixel > colorVal) ? 0 : 1);

        }
    }

    public static byte[] byteToHexArrays(byte b) {
        byte[] ret = new byte[2];
        // Masking before the shift drops the sign bits that promotion to int adds, so b = -1 still
        // gives index 15 and the pair 'F','F'.
        ret[0] = HEX[(b & 0xf0) >> 4];
        ret[1] = HEX[b & 0x0f];
        return ret;
    }
}
