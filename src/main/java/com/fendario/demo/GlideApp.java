/*
 * Stands in for the GlideApp that Glide's annotation processor generates from CustomAppGlideModule:
 * the entry point whose requests are GlideRequests.
 */
package com.fendario.demo;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

public final class GlideApp {
    private GlideApp() {
    }

    /**
     * Glide builds its managers with GeneratedRequestManagerFactory, so the cast always holds.
     */
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
