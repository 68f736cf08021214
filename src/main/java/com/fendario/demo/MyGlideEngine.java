/*
 * Implements Matisse's image-loading callbacks with the app's Glide request API. Thumbnails are
 * decoded as bitmaps, scaled to a square of resize pixels and center-cropped, while full images
 * load at the requested size with high priority.
 */
package com.fendario.demo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.zhihu.matisse.engine.ImageEngine;

public class MyGlideEngine implements ImageEngine {
    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // asBitmap makes an animated source show one still frame; with resize 200 the image is
        // cropped to fill 200x200.
        GlideApp.with(context)
                .asBitmap()
                .load(uri)
                .override(resize, resize)
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {

    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // Without asBitmap the request uses the default Drawable type, so GIF sources decode to
        // animated drawables.
        GlideApp.with(context)
                .load(uri)
                .override(resizeX, resizeY)
                .priority(Priority.HIGH)
                .into(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {

    }

    @Override
    public boolean supportAnimatedGif() {
        return true;
    }
}
