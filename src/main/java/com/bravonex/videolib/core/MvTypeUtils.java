/*
 * Answers per-style questions for MvType from two facts. The first is whether the style is one of
 * the library themes (ONE_LOVE, CHRISTMAS), which also brings a cap of 10 images. The second is
 * whether its ordinal lies strictly between OFF and Count.
 */
package com.bravonex.videolib.core;

import com.bravonex.videolib.model.MvType;

public final class MvTypeUtils {
    private static final int THEME_MAX_IMAGES = 10;

    private MvTypeUtils() {}

    /** The themes are drawn by the downloadable MV library. */
    public static boolean requiresLibrary(MvType type) {
        return type == MvType.ONE_LOVE || type == MvType.CHRISTMAS;
    }

    public static boolean isAvailableFor(MvType type) {
        return requiresLibrary(type);
    }

    public static boolean hasImageLimit(MvType type) {
        return requiresLibrary(type);
    }

    public static int getMaxImageCount(MvType type) {
        // Integer.MAX_VALUE stands for no cap.
        return hasImageLimit(type) ? THEME_MAX_IMAGES : Integer.MAX_VALUE;
    }

    public static boolean isTransitionType(MvType type) {
        // This relies on enum order: only SHUFFLE through FLICK pass, while null, OFF, Count and
        // the later styles do not.
        return type != null && type.ordinal() > MvType.OFF.ordinal() && type.ordinal() < MvType.Count.ordinal();
    }
}
