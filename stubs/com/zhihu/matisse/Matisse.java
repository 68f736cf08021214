// Stand-in for Matisse (com.zhihu.matisse), the image picker: starts a selection and reads its result.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.Set;

public final class Matisse {
    static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    /**
     * The picker is started from this activity, which gets the result in onActivityResult.
     */
    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /**
     * @param mimeTypes the picture types listed
     */
    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(activity, mimeTypes);
    }

    /**
     * @return the paths of the chosen pictures
     */
    public static List<String> obtainPathResult(Intent data) {
        return data.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH);
    }
}
