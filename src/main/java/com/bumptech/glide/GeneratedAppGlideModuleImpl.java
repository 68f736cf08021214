/*
 * Stands in for the class Glide's annotation processor generates for CustomAppGlideModule. Glide
 * looks it up by this name through reflection and calls its no-argument constructor.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.fendario.demo.CustomAppGlideModule;

import java.util.Collections;
import java.util.Set;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final CustomAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl() {
        appGlideModule = new CustomAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
                                   @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    /**
     * CustomAppGlideModule excludes no manifest modules.
     */
    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    /**
     * Makes Glide.with return GlideRequests.
     */
    @NonNull
    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
