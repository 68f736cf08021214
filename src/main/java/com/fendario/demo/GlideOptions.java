/*
 * Stands in for the GlideOptions that Glide's annotation processor generates: the app's own
 * RequestOptions type, which GlideRequests keeps as its default options.
 */
package com.fendario.demo;

import com.bumptech.glide.request.RequestOptions;

public final class GlideOptions extends RequestOptions {
}
