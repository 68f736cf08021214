/*
 * Transport used by the print classes: connect before sending or reading, and disconnect when
 * done. getLock returns the object that callers synchronize on around a sequence of sends and
 * reads. The implementations here return the number of bytes moved, or -1 on failure.
 */
package com.fendario.print.connection;

public interface IConnection {
    boolean connect();

    void disconnect();

    boolean isConnected();

    Object getLock();

    /**
     * @param data   byte[] 数组
     * @param offset 要发送的起始位置
     * @param length 要发送的个数
     */
    int send(byte[] data, int offset, int length);

    /**
     * @param buffer     the buffer to read the bytes into
     * @param offset     the offset into the buffer where the data should be placed
     * @param numBytes   length of data to read
     * @return 读取到的长度，或者 -1（出错）
     */
    int read(byte[] buffer, int offset, int numBytes);
}
