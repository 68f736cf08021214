/*
 * Follows a throwable's cause chain and returns the last one, the innermost cause.
 */
package com.fendario.demo.util;

public class ExceptionUtils {
    /**
     * 获取最根源的异常
     */
    public static Throwable getSuperCause(Throwable throwable) {
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        return throwable;
    }
}
