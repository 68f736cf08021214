/*
 * Adds socket-specific operations to IConnection: the configured address, the number of connect
 * attempts, and flushing the output stream.
 */
package com.fendario.print.connection;

/**
 * @ClassName: ISocket
 * @Package: com.fendario.print.connection
 */
public interface ISocket extends IConnection {
    String getAddress();

    /**
     * 设置重连次数
     */
    void setReconnectCount(int count);

    /**
     * flush socket outputStream
     */
    void flush();
}
