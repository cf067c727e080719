/*
 * Implements every AnimationListener callback as an empty method, for places that need a listener
 * but no reaction.
 */
package com.bravonex.app.release

import android.view.animation.Animation

/**
 * No-op AnimationListener.
 */
internal class NoOpAnimationListener : Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationStart(animation: Animation) {}
}
