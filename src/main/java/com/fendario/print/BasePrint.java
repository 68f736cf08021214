/*
 * Sends print data to a printer over a shared IConnection and holds protected settings: the text
 * charset, a black/white threshold for images, and the paper line width in bytes. Every send takes
 * the connection's lock and reports success only when the whole buffer was written. The switchTo
 * methods send a three-byte command that selects the printer's parsing mode.
 */
package com.fendario.print;

import com.fendario.print.connection.IConnection;
import com.fendario.print.wrapper.WrapperConstant;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class BasePrint {
    protected Charset charset = StandardCharsets.UTF_8; // 文本字符集
    protected int mGray = 195; // 图片转黑白二值标准值
    /** 每行容纳字节数 */
    protected volatile int dotByteCount = 72; // 打印纸宽度大小（字节数），三英寸为72字节
    protected IConnection connection;

    public BasePrint(IConnection connection) {
        this.connection = connection;
    }

    public IConnection getConnection() {
        return connection;
    }

    /**
     * 读数据
     */
    public int read(byte[] buffer, int count) {
        return connection.read(buffer, 0, count);
    }

    /**
     * 设置打印纸宽度
     */
    public void setPaperWidthInInch(int widthInInch) {
        // Widths 4, 5 and 8 all map to 216 bytes; any other value leaves the current width
        // unchanged.
        switch (widthInInch) {
            case 3: {
                dotByteCount = 72;
                break;
            }
            case 4:
            case 5:
            case 8: {
                dotByteCount = 72 * 3;
                break;
            }
        }
    }

    /**
     * 修改字符集
     */
    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    /**
     * 设置黑白二值化阈值
     */
    public void setBitmapGrayThreshold(int threshold) {
        this.mGray = threshold;
    }

    /**
     * 发送数据并验证完整性
     */
    public boolean sendEqual(byte[] bytes, int count) {
        // Holding the connection's lock stops other senders that lock it from interleaving their
        // bytes; the result is true only when the reported sent count equals count.
        synchronized (connection.getLock()) {
            return connection.send(bytes, 0, count) == count;
        }
    }

    /**
     * 发送数据并验证完整性
     */
    public boolean sendEqual(byte[] bytes) {
        synchronized (connection.getLock()) {
            return connection.send(bytes, 0, bytes.length) == bytes.length;
        }
    }

    /**
     * 发送编码字符串，使用当前设置的字符集
     */
    public boolean sendEqual(String s) {
        // Encodes with the current charset, so setCharset affects only strings sent after it.
        return sendEqual(s.getBytes(this.charset));
    }

    /**
     * 通用打印函数
     */
    public boolean printData(byte[] bytes, int count) {
        return sendEqual(bytes, count);
    }

    /**
     * 切换解析模式：ESC/POS
     */
    public boolean switchToESCPOS() {
        // Each mode switch is 0x1F 0x1B followed by the mode constant.
        return sendEqual(new byte[]{0x1F, 0x1B, WrapperConstant.SIMULATION_ESCPOS}, 3);
    }

    /**
     * 切换解析模式：ZPL
     */
    public boolean switchToZPL() {
        return sendEqual(new byte[]{0x1F, 0x1B, WrapperConstant.SIMULATION_ZPL}, 3);
    }

    /**
     * 切换解析模式：PDF
     */
    public boolean switchToPDF() {
        return sendEqual(new byte[]{0x1F, 0x1B, WrapperConstant.SIMULATION_PDF}, 3);
    }

    /**
     * 切换解析模式：IMG
     */
    public boolean switchToIMG() {
        return sendEqual(new byte[]{0x1F, 0x1B, WrapperConstant.SIMULATION_IMG}, 3);
    }
}
