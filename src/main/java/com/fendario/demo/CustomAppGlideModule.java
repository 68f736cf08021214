/*
 * Empty module whose annotation lets Glide generate its app-level API.
 */
package com.fendario.demo;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class CustomAppGlideModule extends AppGlideModule {
}
