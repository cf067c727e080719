/*
 * Answers the premium question for a border shape with a constant false, whatever shape number is
 * passed.
 */
package com.bravonex.app.release

/**
 * Whether a background (border) shape needs premium, for reopening a draft. The shapes are
 * PatternRegistry's border list, which marks none of them premium, and BackgroundEditor.setShape
 * applies any of them without a premium check: a shape alone never makes a draft premium.
 */
object ShapeChecker {
    @JvmStatic
    fun isPremiumShape(shape: Int): Boolean = false
}
