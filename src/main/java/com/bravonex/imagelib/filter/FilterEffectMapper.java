package com.bravonex.imagelib.filter;

/**
 * Helper methods for all special Effect related effects
 *
 */

public class FilterEffectMapper {


    /**
     * Special effects alpha blend method type
     */
    public enum EffectType {
        UNKNOWN,
        ALPHA_BLEND,
        GLITCH_OFFSET,
        GLITCH2_OFFSET,
        GLITCH3_OFFSET
    }

    public enum AnimalType {
        NONE,
        BEE,
        BIRD,
        CAT,
        CHAMELEON,
        DRAGONFLY,
        FISH,
        SNAKE
    }

    /**
     * Map filter type value to effect type enum value
     *
     * @param filterType filter type value
     * @return effect type value
     */
    public static EffectType toEffectType(int filterType) {
        // Any type other than 139, 143 or 145 falls back to alpha blend, including unknown values;
        // UNKNOWN is never returned.
        switch (filterType) {
            case FilterManager.TYPE_GLITCH:
                return EffectType.GLITCH_OFFSET;
            case FilterManager.TYPE_GLITCH2:
                return EffectType.GLITCH2_OFFSET;
            case FilterManager.TYPE_GLITCH3:
                return EffectType.GLITCH3_OFFSET;
            default:
                return EffectType.ALPHA_BLEND;
        }
    }
}
