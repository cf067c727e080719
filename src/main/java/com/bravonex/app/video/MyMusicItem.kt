/*
 * Holds one audio entry's metadata plus a playback state kept outside the constructor, so equals
 * and hashCode ignore it.
 */
package com.bravonex.app.video

import android.net.Uri

data class MyMusicItem(
    private val id: String,
    private var contentUri: Uri,
    val artist: String,
    val title:String,
    val name:String,
    val dateModified:String,
    val mimeType:String,
    val path:String
){

    var state = STATE_STARTED


    companion object{

        const val STATE_STARTED = 0

        const val STATE_PLAYING = 3

        const val STATE_PAUSED = 4

    }
}
