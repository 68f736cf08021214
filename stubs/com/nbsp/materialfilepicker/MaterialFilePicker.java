// Stand-in for MaterialFilePicker (com.nbsp.materialfilepicker): starts FilePickerActivity for a result.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.regex.Pattern;

public class MaterialFilePicker {
    private Activity activity;
    private int requestCode;
    private Pattern filter;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /**
     * @param filter only a file whose name matches it is returned
     */
    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    /**
     * Opens the picker; the chosen path comes back under FilePickerActivity.RESULT_FILE_PATH.
     */
    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.ARG_FILTER, filter);
        activity.startActivityForResult(intent, requestCode);
    }
}
