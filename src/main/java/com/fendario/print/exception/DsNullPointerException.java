/*
 * A NullPointerException subtype that is thrown and caught like any other, with an optional detail
 * message.
 */
package com.fendario.print.exception;

public class DsNullPointerException extends NullPointerException {
    public DsNullPointerException() {
        super();
    }
    public DsNullPointerException(String detailMessage) {
        super(detailMessage);
    }
}
