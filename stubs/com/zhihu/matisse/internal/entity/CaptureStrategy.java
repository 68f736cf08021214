// Stand-in for Matisse's CaptureStrategy (com.zhihu.matisse): where camera captures would be stored.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {
    public final boolean isPublic;
    /**
     * FileProvider authority used to share the captured file.
     */
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
