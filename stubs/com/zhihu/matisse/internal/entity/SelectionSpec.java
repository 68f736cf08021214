// Stand-in for Matisse's selection settings (com.zhihu.matisse): shared by the builder and MatisseActivity.
package com.zhihu.matisse.internal.entity;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;

import java.util.Set;

public final class SelectionSpec {
    /**
     * Static because the engine is not Parcelable and so cannot travel in the Intent.
     */
    private static SelectionSpec instance = new SelectionSpec();

    public Set<MimeType> mimeTypes;
    public ImageEngine imageEngine;

    private SelectionSpec() {
    }

    public static SelectionSpec getInstance() {
        return instance;
    }

    /**
     * Starts a new selection with default settings.
     */
    public static SelectionSpec getCleanInstance() {
        instance = new SelectionSpec();
        return instance;
    }
}
