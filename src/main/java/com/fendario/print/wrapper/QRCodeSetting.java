package com.fendario.print.wrapper;

/**
 * QR code parameters; the two-argument constructor stores -1 for mode.
 */
public class QRCodeSetting {
    int mode;
    int size;
    int level;

    public QRCodeSetting(int mode, int size, int level) {
        this.mode = mode;
        this.size = size;
        this.level = level;
    }

    public QRCodeSetting(int size, int level) {
        this.mode = -1;
        this.size = size;
        this.level = level;
    }
}
