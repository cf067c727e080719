/*
 * In reloadThumbnails this listener is attached to loads of local video files. After the frame is
 * ready it writes that file's duration, read from MediaInfoCache and formatted by VideoLimits,
 * into the holder's time label. Returning false from both callbacks lets Glide set the image
 * itself; on failure the label is not touched.
 */
package com.bravonex.app.release.imageselector

import android.graphics.drawable.Drawable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bravonex.app.release.MediaViewHolder
import com.bravonex.app.release.MediaInfoCache
import com.bravonex.videolib.util.VideoLimits

internal class VideoTimeLabelLoadListener(
    private var uri: String,
    private var holder: RecyclerView.ViewHolder
) : RequestListener<Drawable> {

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        val p = MediaInfoCache.getInstance()
            .getVideoInfo(uri)
        val time = p.duration
        val timeString: String = VideoLimits.formatDuration(time.toLong())

        // A holder that is not a MediaViewHolder makes this cast throw ClassCastException.
        val item = holder as MediaViewHolder
        val textView: TextView = item.timeText
        textView.text = timeString
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        return false
    }
}
