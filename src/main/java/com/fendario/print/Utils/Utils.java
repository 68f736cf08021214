/*
 * Provides a static null check that throws DsNullPointerException carrying the caller's message.
 */
package com.fendario.print.Utils;

import com.fendario.print.exception.DsNullPointerException;

/**
 * @ClassName: Utils
 * @Package: com.fendario.print.Utils
 */
public class Utils {
    private static final String TAG = "Utils_tag";

    public static void checkNotNull(Object o, String msg) {
        if (o == null) {
            throw new DsNullPointerException(msg);
        }
    }
}
