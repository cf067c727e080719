/*
 * Binds one MyMusicItem to a list row by filling in its title and artist, setting fixed icons and
 * the "use" label, and showing or hiding the status views according to item.state. Clicks are
 * forwarded as channel messages rather than handled here. A row click sends the bound position on
 * channel, and a button click sends ItemEvent.ItemSelection(item) on selectedChannel. Each send
 * runs in a new coroutine on the main dispatcher, so the receiving side decides what a click does.
 */
package com.bravonex.app.video

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.baselib.view.IconFontTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class MusicViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    // views
    private val rootView = v
    private val iconView = itemView.findViewById<ImageView>(R.id.icon)
    private val iconFontPlayStatus = itemView.findViewById<IconFontTextView>(R.id.icon_play_status)
    private val titleView = itemView.findViewById<TextView>(R.id.music_title)
    private val artistView = itemView.findViewById<TextView>(R.id.music_artist)
    private val callToActionIcon = itemView.findViewById<ImageView>(R.id.music_state)
    private val callToActionButton = itemView.findViewById<TextView>(R.id.music_state_get_btn)

    /**
     * Both listeners are set again on every bind, replacing the previous ones, so a recycled row
     * reports its current position and item.
     */
    fun bind(position: Int, item: MyMusicItem, channel: Channel<Int>, selectedChannel: Channel<ItemEvent>) {
        // click event
        rootView.setOnClickListener(
            View.OnClickListener {
                run {
                    // send may suspend, depending on the channel's capacity, so it runs inside a
                    // coroutine and the click callback itself returns at once.
                    CoroutineScope(Dispatchers.Main).launch {
                        // Sends the bound position, captured at bind time.
                        channel.send(position)
                    }
                }
            }
        )
        iconView?.setImageResource(R.drawable.icon_music_default)
        titleView?.text = item.title
        artistView?.text = item.artist
        callToActionIcon?.setImageResource(R.drawable.icon_music_play)
        callToActionButton?.text = rootView.context.resources.getText(R.string.use_word)
        callToActionButton.setOnClickListener(
            View.OnClickListener {
                run {
                    CoroutineScope(Dispatchers.Main).launch {
                        selectedChannel.send(ItemEvent.ItemSelection(item))
                    }
                }
            }
        )

        // show the play-status views matching the item state
        when (item.state) {
            // State 4 shows the play glyph, 3 shows the pause glyph, and 0 shows the idle layout;
            // any other value changes no visibility, so the row keeps whatever its previous
            // binding set.
            4 -> {
                showPlayingState()
            }
            3 -> {
                showPausedState()
            }
            0 -> {
                showIdleState()
            }
        }
    }

    /**
     * Idle: only the plain play icon is visible, and the status glyph and the use button are
     * hidden.
     */
    private fun showIdleState() {
        iconFontPlayStatus.visibility = View.GONE
        callToActionIcon.visibility = View.VISIBLE
        callToActionButton.visibility = View.GONE
    }

    /**
     * Playing: the status glyph takes the icon's place (INVISIBLE keeps the icon's layout space),
     * and the use button appears.
     */
    private fun showPlayingState() {
        iconFontPlayStatus.visibility = View.VISIBLE
        callToActionIcon.visibility = View.INVISIBLE
        callToActionButton.visibility = View.VISIBLE
        iconFontPlayStatus.setText(R.string.iconfont_vid_play)
        iconFontPlayStatus.visibility = View.VISIBLE
    }

    /**
     * Paused uses the same layout as playing but shows the pause glyph.
     */
    private fun showPausedState() {
        iconFontPlayStatus.visibility = View.VISIBLE
        callToActionIcon.visibility = View.INVISIBLE
        callToActionButton.visibility = View.VISIBLE
        iconFontPlayStatus.setText(R.string.iconfont_vid_pause)
        iconFontPlayStatus.visibility = View.VISIBLE
    }
}
