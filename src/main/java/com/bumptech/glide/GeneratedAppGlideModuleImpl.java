/*
 * Glide loads this class by name with a Context constructor and calls it to set up its options and
 * registry. Every call is forwarded to the app's PGGlideModule, so that module's settings are the
 * ones Glide uses.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bravonex.app.common.PGGlideModule;

import java.util.Collections;
import java.util.Set;

/** Hand-written stand-in for what Glide's annotation processor generates for the app's @GlideModule. */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final PGGlideModule appGlideModule = new PGGlideModule();

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set excludes no library modules.
        return Collections.emptySet();
    }
}
