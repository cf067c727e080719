/*
 * Subclasses back these calls with a real player: prepare a Uri, pause, stop, release, and report
 * whether it is playing or prepared.
 */
package com.bravonex.app.video

import android.content.Context
import android.net.Uri

/** The music preview player that the music lists drive. */
abstract class ShareInfo {
    abstract fun isPlaying(): Boolean
    abstract fun isPrepared(): Boolean
    abstract fun prepare(context: Context, uri: Uri)
    abstract fun pause()
    abstract fun stop()
    abstract fun release()
}
