// Stand-in for MaterialFilePicker's picker screen (com.nbsp.materialfilepicker): browses with angads25's FilePickerDialog.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity {
    public static final String ARG_FILTER = "arg_filter";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private FilePickerDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Pattern filter = (Pattern) getIntent().getSerializableExtra(ARG_FILTER);
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = Environment.getExternalStorageDirectory();
        // Every file is listed here; the filter is checked only when a file is picked, whereas
        // MaterialFilePicker hides files whose names its filter does not match.
        properties.extensions = null;
        dialog = new FilePickerDialog(this, properties);
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // A file the filter rejects leaves the result cancelled.
                if (files.length > 0 && (filter == null || filter.matcher(new File(files[0]).getName()).matches())) {
                    setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, files[0]));
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Posted, so a pick delivered after the dialog closes still sets the result first.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * The dialog asks for READ_EXTERNAL_STORAGE itself when it is missing and shows nothing; show it
     * again once granted, else give up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == FilePickerDialog.EXTERNAL_READ_PERMISSION_GRANT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialog.show();
            } else {
                finish();
            }
        }
    }
}
