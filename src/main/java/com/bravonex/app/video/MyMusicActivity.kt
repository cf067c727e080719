/*
 * Shows the user's saved music list and lets them preview a track, pick it, or add one through the
 * system audio picker, returning the choice to the caller as the activity result. A MusicViewModel
 * LiveData feeds MyMusicAdapter. The adapter and MediaPlayerService both post ItemEvents into one
 * shared channel, and a single main-thread loop consumes them. Update events drive playback, and
 * selection events return the track only once the player has prepared something. Error events
 * clear the selection, show a toast and reload the list. onDestroy releases the player and cancels
 * the channel, which ends that loop.
 */
package com.bravonex.app.video

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.release.ImageContainer
import com.bravonex.app.release.ParentActivity
import com.bravonex.app.video.onlinemusic.MusicReportContent
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.io.File

@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class MyMusicActivity : ParentActivity() {

    private val viewModel by lazy {
        ViewModelProvider(this)[MusicViewModel::class.java]
    }

    /**
     * Rendezvous channel with no buffer, so every send waits until the loop in setupViews receives
     * it.
     */
    private val channel by lazy {
        Channel<ItemEvent>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_music_activity)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)

        setupViews()
    }

    private var musicAdapter: MyMusicAdapter? = null

    fun setupViews() {
        findViewById<TextView>(R.id.back_btn).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.music_add_button).setOnClickListener {
            openAudioPicker()
        }

        // The first emission creates the adapter and attaches it. Later emissions only swap its
        // list and redraw all rows.
        viewModel.getMusicList().observe(this) {
            updateEmptyState(it.size)

            musicAdapter?.run {
                myMusicList = it
                notifyDataSetChanged()
            } ?: run {
                musicAdapter = MyMusicAdapter(it, channel)
                findViewById<RecyclerView>(R.id.recycler_view).adapter = musicAdapter
            }
        }

        launch(Dispatchers.Main) {
            // This loop runs until onDestroy cancels the channel.
            for (itemEvent in channel) {
                when (itemEvent) {
                    is ItemEvent.ItemUpdate -> playItem(itemEvent.item)
                    is ItemEvent.ItemSelection -> {
                        when {
                            // Selections are ignored until a track has finished preparing. After a
                            // stop, the player still counts as prepared until a new prepare
                            // begins.
                            player.isPrepared() -> returnSelectedItem(itemEvent.item)
                        }
                    }
                    is ItemEvent.ItemError -> {
                        musicAdapter?.clearSelection()

                        // A null message skips both the toast and the refresh. "File missing"
                        // comes from playItem, while the player's "File broken" falls through to
                        // the generic toast.
                        itemEvent.exception.message?.run {
                            val content = when {
                                contains("File missing", ignoreCase = true) ->
                                    getString(R.string.music_missing_toast)
                                else -> getString(R.string.music_error_toast)
                            }
                            showErrorToast(content)

                            launch(Dispatchers.Default) {
                                viewModel.refreshMusic()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showErrorToast(text: String) {
        val layout: View = layoutInflater.inflate(R.layout.music_error_toast, null)
        val textView = layout.findViewById<TextView>(R.id.toast_text)
        textView.text = text

        // Places the toast 90dp above the bottom edge, converted to pixels for the current screen
        // density.
        val yOffSet = DensityUtils.dpToPx(this, 90f)

        val toast = Toast(this).apply {
            setGravity(Gravity.BOTTOM, 0, yOffSet)
            duration = Toast.LENGTH_SHORT
            view = layout
        }
        toast.show()
    }

    /**
     * Created lazily with the activity as its coroutine scope, so error sends run in this
     * activity's scope.
     */
    private val player: ShareInfo by lazy {
        MediaPlayerService(this, channel)
    }

    private fun playItem(myMusicItem: MyMusicItem) {
        // The adapter's item state picks the action: 4 pauses, 0 stops, 3 starts the track, and
        // any other value does nothing.
        when (myMusicItem.state) {
            4 -> player.pause()
            0 -> player.stop()
            3 -> {
                if (player.isPlaying()) player.stop()
                if (File(myMusicItem.path).exists()) {
                    player.prepare(this, Uri.fromFile(File(myMusicItem.path)))
                } else {
                    // The error is sent from a separate coroutine, because playItem runs inside
                    // the receiving loop. A send made directly from that loop would wait for a
                    // receive that could never happen.
                    launch(Dispatchers.Default) {
                        channel.send(ItemEvent.ItemError(Exception("File missing")))
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Stops any preview, then returns the file URI typed as audio along with the track name, and
     * stores the name in ImageContainer. If anything throws, the error is logged and the activity
     * stays open.
     */
    private fun returnSelectedItem(myMusicItem: MyMusicItem) {
        try {
            if (player.isPlaying()) {
                player.stop()
            }
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                setDataAndType(Uri.fromFile(File(myMusicItem.path)), "audio/*")
                putExtra("key_track_name", myMusicItem.name)
            }
            ImageContainer.getInstance().setVideoMusicInfo(myMusicItem.name)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            CrashlyticsUtils.logException(e)
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the list each time the screen returns, so files added or removed meanwhile show
        // up.
        launch(Dispatchers.Default) {
            viewModel.refreshMusic()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        player.release()
        channel.cancel()
    }

    /**
     * Playback stops when the screen is hidden, and the selection is cleared so no row stays
     * marked as playing.
     */
    override fun onStop() {
        super.onStop()
        if (player.isPlaying()) {
            player.stop()
            musicAdapter?.clearSelection()
        }
    }

    private fun openAudioPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "audio/*"
        try {
            // This request code must match the check in onActivityResult. If no picker app exists,
            // the click does nothing.
            startActivityForResult(intent, 43524)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            AppLog.error("[TrackSelector] failed to open audio file.")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick with no data leaves this screen open. Otherwise the picked URI is
        // forwarded with the picker's result code, flagged as local and carrying report content.
        if (requestCode == 43524
                && data != null
                && data.data != null) {
            data.putExtra("IS_LOCAL", true)
            data.putExtra("key_track_report_content",
                    MusicReportContent(2, 0, -3))
            setResult(resultCode, data)
            finish()
        }
    }

    private fun updateEmptyState(count: Int) {
        // An empty list hides the RecyclerView and shows the add icon and empty text instead.
        if (count == 0) {
            findViewById<ImageView>(R.id.music_add_icon).visibility = View.VISIBLE
            findViewById<TextView>(R.id.music_empty_text).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.music_add_icon).visibility = View.GONE
            findViewById<TextView>(R.id.music_empty_text).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }
}
