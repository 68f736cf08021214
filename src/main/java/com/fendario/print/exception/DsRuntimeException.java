/*
 * An unchecked exception that carries a message, a cause, or both.
 */
package com.fendario.print.exception;

public class DsRuntimeException extends RuntimeException {
    public DsRuntimeException(String message) {
        super(message);
    }

    public DsRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DsRuntimeException(Throwable cause) {
        super(cause);
    }
}
