// Stand-in for Matisse's picker screen (com.zhihu.matisse): a grid of the pictures in the shared Pictures folder.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class MatisseActivity extends Activity {
    private static final int SPAN_COUNT = 3;

    private final List<File> pictures = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SelectionSpec spec = SelectionSpec.getInstance();
        // Only the shared Pictures folder and its subfolders are scanned, and a file's type is
        // judged by its name's extension; Matisse lists the media store's images from every album.
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), spec.mimeTypes);
        // Newest first
        Collections.sort(pictures, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        final int size = getResources().getDisplayMetrics().widthPixels / SPAN_COUNT;
        final ColorDrawable placeholder = new ColorDrawable(Color.LTGRAY);
        GridView grid = new GridView(this);
        grid.setNumColumns(SPAN_COUNT);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return pictures.size();
            }

            @Override
            public Object getItem(int position) {
                return pictures.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(MatisseActivity.this);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // GIF files also go through loadThumbnail here, while Matisse's grid sends GIFs to
                // loadGifThumbnail.
                spec.imageEngine.loadThumbnail(MatisseActivity.this, size, placeholder, imageView,
                        Uri.fromFile(pictures.get(position)));
                return imageView;
            }
        });
        // Only one picture can be chosen (maxSelectable 1): a tap returns it at once.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> paths = new ArrayList<>();
                paths.add(pictures.get(position).getAbsolutePath());
                Intent data = new Intent();
                data.putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(grid);
    }

    /**
     * Adds the files of the chosen types under {@code dir}, subfolders included.
     */
    private void collect(File dir, Set<MimeType> mimeTypes) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, mimeTypes);
            } else {
                for (MimeType type : mimeTypes) {
                    if (type.matches(file.getName())) {
                        pictures.add(file);
                        break;
                    }
                }
            }
        }
    }
}
