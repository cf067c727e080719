/*
 * Holds the picker palettes as public int arrays in ARGB, where the top byte is alpha: 0xFF is
 * opaque and 0x00 is fully transparent. The arrays are mutable and shared, so a write into one
 * changes it for every picker that reads it.
 */
package com.bravonex.baselib.common;

/** Colour palettes of the background, text highlight and video background pickers (ARGB). */
public class BgResources {

    public static final int[] colors = {
            0xFFFFFFFF, 0xFF000000, 0xFF9E9E9E, 0xFF607D8B, 0xFFF44336, 0xFFE91E63,
            0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4,
            0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107,
            0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFFFFCDD2, 0xFFBBDEFB, 0xFFC8E6C9
    };

    /**
     * This is the same array object as colors, not a copy, so both names see the same 24 entries.
     */
    public static final int[] COLORS = colors;

    /** Text highlight colours; the first one, transparent, means no highlight. */
    public static final int[] defaultColors = {
            0x00000000, 0xFFFFFFFF, 0xFF000000, 0xFFFFEB3B, 0xFFFF9800, 0xFFF44336,
            0xFFE91E63, 0xFF9C27B0, 0xFF2196F3, 0xFF00BCD4, 0xFF4CAF50, 0xFF8BC34A
    };

    /** Pastel shades for the first two background modes. */
    public static final int[] shifting01Colors = {
            0xFFFFEBEE, 0xFFFCE4EC, 0xFFF3E5F5, 0xFFEDE7F6, 0xFFE8EAF6, 0xFFE3F2FD,
            0xFFE0F7FA, 0xFFE0F2F1, 0xFFE8F5E9, 0xFFF9FBE7, 0xFFFFFDE7, 0xFFFFF3E0
    };

    /** Deep shades for background modes two to four. */
    public static final int[] shifting23Colors = {
            0xFFB71C1C, 0xFF880E4F, 0xFF4A148C, 0xFF311B92, 0xFF1A237E, 0xFF0D47A1,
            0xFF006064, 0xFF004D40, 0xFF1B5E20, 0xFF827717, 0xFFF57F17, 0xFFE65100
    };
}
