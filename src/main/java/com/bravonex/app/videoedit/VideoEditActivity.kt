/*
 * Builds a VideoEditPlayer on the clip named in the intent and keeps one VideoEditInfo holding
 * every edit; each panel callback writes its change there and then tells the player. The tool bar
 * sits in first_fragment, at most one panel sits in second_fragment under PANEL_TAG, and the
 * timeline sits in timeline_fragment. Trim, crop and music run as separate screens whose results
 * come back through onActivityResult. Items added, changed or removed on the item view reach the
 * player through the ItemListener callbacks. The companion accessors let helper runnables reach
 * private state.
 */
package com.bravonex.app.videoedit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.bravonex.app.R
import com.bravonex.app.cloud.share.newshare.CrossProcessVideoEditorStubActivity
import com.bravonex.app.cloud.share.newshare.NewShareInfoItem
import com.bravonex.app.databinding.AbstractVideoEditBinding
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.ItemHost
import com.bravonex.app.release.ItemType
import com.bravonex.app.release.TextEditListener
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.app.release.sticker.wipeout.WipeoutController
import com.bravonex.app.watermark.mode.Mode
import com.bravonex.app.watermark.ui.FragmentWatermark
import kotlin.coroutines.Continuation
import com.bravonex.app.release.ParentActivity
import com.bravonex.app.release.StickerViewFragment
import com.bravonex.app.release.VideoAdController
import com.bravonex.app.release.player.VideoEditPlayer
import com.bravonex.app.release.videobackground.VideoBackground
import com.bravonex.imagelib.filter.FilterEffectMapper
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo
import com.bravonex.imagelib.resources.filter.FilterGroupInfo
import com.bravonex.app.video.MyMusicActivity
import com.bravonex.app.widget.CommonProgressView
import com.bravonex.app.videoedit.util.ActionDebouncer
import com.bravonex.app.videoedit.util.TrialHelper
import kotlinx.coroutines.launch

/**
 * The video editor: plays the clip (trimmed range, speed, rotation, blur, crop, music) and saves it; the result page
 * opens in the main process through CrossProcessVideoEditorStubActivity.
 */
class VideoEditActivity : ParentActivity(), FragmentMainToolBar.Listener, FragmentPreviewTimeLine.TimeLineListener,
    FragmentVideoEditBlur.BlurListener, FragmentVideoEditRotate.RotateListener, FragmentVideoEditSpeed.SpeedListener,
    TrialHelper.TrialCallback, FragmentVideoEditProportion.ProportionCallback, FragmentVideoEditBg.BgListener,
    FragmentVideoEditFilter.FilterListener, VideoAdController, TextEditListener, FragmentWatermark.Callback, ItemListener {

    /**
     * Each value either shows the tool bar (MAIN), opens a panel, starts another screen (TRIM,
     * CROP, MUSIC) or toggles the clip's sound at once (VIDEO_SOUND), as showFragment decides.
     */
    enum class FragmentType { MAIN, TRIM, RATIO, MUSIC, BACKGROUND, BLUR, FILTER, TEXT_INPUT, STICKER, SPEED, ROTATE, CROP, WATERMARK, VIDEO_SOUND }

    interface EditorDelegate {
        fun onPlaybackCompleted()
    }

    /**
     * Null when the intent's file is missing, because onCreate then returns before building it;
     * every use goes through a null check.
     */
    var videoPlayer: VideoEditPlayer? = null
    /**
     * The same object is handed to the player at construction; trim, speed, rotation, ratio, blur,
     * crop, mute and music all write to it.
     */
    var videoInfo = VideoEditInfo()
    val actionDebouncer = ActionDebouncer()
    var isPlayCompleted = false
    var currentFragmentType = FragmentType.MAIN
    var currentToolBarFragment: Fragment? = null
    var saveStartTime = 0L
    var videoDuration = 0L
    /**
     * Created in onCreate already showing the loading spinner; dismissSaveDialogFrom hides it for
     * the save.
     */
    var progressController: ProgressController? = null
    private lateinit var binding: AbstractVideoEditBinding
    /**
     * Shared by the player and by the playback toggle in onPlayerViewPrepared.
     */
    private val playbackListener = PlaybackListener(this, false)
    /**
     * Reached from outside only through getActionQueue.
     */
    private val actionQueue = ArrayList<Runnable>()
    private var videoPath: String? = null
    private var entry: String? = null
    /**
     * Set through setSeekPending and cleared when the timeline stops scrolling.
     */
    private var seekPending = false
    private var totalPlayTime = 0L
    private var musicDuration = 0L
    private var adEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoPath = intent.getStringExtra(EXTRA_PATH)
        entry = intent.getStringExtra("entry")
        // Without these extras the whole clip is used, from 0 to Long.MAX_VALUE, as when launch
        // left out a range longer than its limit.
        videoInfo.startTimeUs = intent.getLongExtra("key_video_start_time_us", 0L)
        videoInfo.endTimeUs = intent.getLongExtra("key_video_end_time_us", Long.MAX_VALUE)
        binding = DataBindingUtil.setContentView(this, R.layout.video_edit_activity)
        progressController = ProgressController(binding.progress).apply {
            showProgressFor(CommonProgressView.ProgressType.LOADING, ProgressController.Reason.INIT)
        }
        binding.titleBackBtn.setOnClickListener { returnToImageSelector() }
        binding.titleSaveBtn.setOnClickListener { save() }
        val path = videoPath
        // The title buttons are wired first, so back still works after the error dialog; save does
        // nothing because no player exists.
        if (path == null || !java.io.File(path).exists()) {
            showErrorDialog(this)
            return
        }
        // The item view is passed as the editor controller, and hasAudio decides from the file's
        // metadata whether there is sound.
        val player = VideoEditPlayer(this, path, hasAudio(path), VideoEditPlayer.ScaleType.SCALE_TYPE_FIT_CENTER, videoInfo, getEditorController())
        player.setListener(playbackListener)
        videoPlayer = player
        // After the layout pass: the sizes the player gives the preview and the item view are laid out only when asked outside it.
        binding.glPreview.listener = { w, h, oldw, oldh -> binding.glPreview.post { player.onLayoutChanged(w, h, oldw, oldh) } }
        player.attachToContainer(binding.glPreview)
        showToolBar(FragmentType.MAIN)
        // The timeline takes milliseconds as an Int: the default end of Long.MAX_VALUE
        // microseconds is about 9.2e15 ms, so it is capped at Int.MAX_VALUE, and a negative end
        // becomes 0.
        supportFragmentManager.beginTransaction().replace(R.id.timeline_fragment,
            FragmentPreviewTimeLine.newInstance(path, videoInfo.speed, (videoInfo.startTimeUs / 1000).toInt(),
                minOf(videoInfo.endTimeUs / 1000, Int.MAX_VALUE.toLong()).toInt().coerceAtLeast(0)), "timeline_fragment").commitAllowingStateLoss()
        // Posted so the coroutine starts after the preview has been laid out.
        binding.glPreview.post { launch { onViewPrepared(this@VideoEditActivity) } }
        TrialHelper.checkTrial(this)
    }

    override fun onDestroy() {
        // Pending debounced actions are shut down and the player is stopped before the activity's
        // own teardown.
        actionDebouncer.shutdownActions()
        videoPlayer?.stop()
        super.onDestroy()
    }

    /**
     * True only when the metadata's has-audio key reads "yes"; an unreadable file or any other
     * exception counts as silent.
     */
    private fun hasAudio(path: String): Boolean = try {
        MediaMetadataRetriever().run {
            setDataSource(path)
            val r = extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
            release()
            r == "yes"
        }
    } catch (e: Exception) {
        false
    }

    override fun getEditorController(): ItemHost = binding.videoItemView

    override fun findFragment(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

    /**
     * Timeline setup runs before the playback toggle, which uses the same listener as the player.
     */
    fun onPlayerViewPrepared() {
        TimelineSetupRunnable(this).run()
        PlaybackToggleRunnable(this, playbackListener, false).run()
    }

    fun addFreeCropItem() {
        binding.videoItemView.invalidate()
    }

    fun updatePreviewView() {
        binding.videoItemView.invalidate()
    }

    /**
     * timeUs is in microseconds; when play is set, playStart runs in a coroutine alongside the
     * player's play.
     */
    fun seekTo(timeUs: Long, play: Boolean) {
        val player = videoPlayer ?: return
        player.seekTo(timeUs)
        if (play) {
            launch { playStart(this@VideoEditActivity) }
            player.play()
        }
    }

    fun showToolBar(type: FragmentType) {
        // Going back to the tool bar also removes the open panel and hides the text tabs.
        currentFragmentType = type
        // The Sound button shows the clip's sound state as TimelineSetupRunnable gives the first bar: toggled when muted, hidden when the clip plays no sound.
        val toolBar = FragmentMainToolBar.newInstance(true, 0, when {
            videoInfo.muted -> FragmentMainToolBar.SoundItemState.VIDEO_SOUND_ITEM_STATE_TOGGLED
            // True when the player is null or says its audio should be muted, so before the player
            // exists the Sound button is disabled.
            videoPlayer?.shouldMuteAudio() != false -> FragmentMainToolBar.SoundItemState.VIDEO_SOUND_ITEM_STATE_DISABLED
            else -> FragmentMainToolBar.SoundItemState.VIDEO_SOUND_ITEM_STATE_NOT_TOGGLED
        })
        currentToolBarFragment = toolBar
        supportFragmentManager.beginTransaction().replace(R.id.first_fragment, toolBar, "first_level").commitAllowingStateLoss()
        findFragment(PANEL_TAG)?.let { supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
        findViewById<View>(R.id.video_text_tabs).visibility = View.GONE
    }

    /** MAIN brings the tool bar back; other types open their panel or screen. */
    fun showFragment(type: FragmentType) {
        if (type == FragmentType.MAIN) {
            showToolBar(type)
            return
        }
        // Without a clip path nothing opens.
        val path = videoPath ?: return
        val panel: Fragment = when (type) {
            FragmentType.TRIM -> {
                // The current range goes to the trim screen so it opens on that range; the new
                // range arrives under REQUEST_TRIM.
                startActivityForResult(Intent(this, VideoEditTrimActivity::class.java).putExtra("image_path", path)
                    .putExtra("entry", "VideoEditActivity")
                    .putExtra("key_preliminary_video_start_time_us", videoInfo.startTimeUs)
                    .putExtra("key_preliminary_video_end_time_us", videoInfo.endTimeUs), REQUEST_TRIM)
                return
            }
            FragmentType.CROP -> {
                startActivityForResult(Intent(this, VideoEditCropActivity::class.java).putExtra("extra_path", path), REQUEST_CROP)
                return
            }
            FragmentType.MUSIC -> {
                startActivityForResult(Intent(this, MyMusicActivity::class.java), REQUEST_MUSIC)
                return
            }
            FragmentType.VIDEO_SOUND -> {
                // Toggled in place with no panel; the tool bar's Sound state is recomputed on the
                // next showToolBar.
                videoInfo.muted = !videoInfo.muted
                videoPlayer?.setMuted(videoInfo.muted)
                return
            }
            FragmentType.SPEED -> FragmentVideoEditSpeed.newInstance(2f)
            FragmentType.BLUR -> FragmentVideoEditBlur.newInstance()
            FragmentType.ROTATE -> FragmentVideoEditRotate.newInstance()
            FragmentType.RATIO -> FragmentVideoEditProportion.newInstance(videoInfo.fillMode)
            FragmentType.BACKGROUND -> FragmentVideoEditBg.newInstance()
            FragmentType.FILTER -> FragmentVideoEditFilter.newInstance(null, null)
            FragmentType.STICKER -> StickerViewFragment()
            FragmentType.TEXT_INPUT -> {
                addTextItem()
                showTextTabs()
                FragmentVideoEditTextFont.newInstance()
            }
            FragmentType.WATERMARK -> FragmentWatermark.newInstance(REQUEST_WATERMARK_PURCHASE)
            else -> return
        }
        // Set only for panels; the screens and the sound toggle leave the current type as it was.
        currentFragmentType = type
        // Replacing under PANEL_TAG keeps one panel open at a time and lets getTitle,
        // onBackPressed and showToolBar find it.
        supportFragmentManager.beginTransaction().replace(R.id.second_fragment, panel, PANEL_TAG).commitAllowingStateLoss()
    }

    /** A new text item in the middle of the clip's item view, selected for the text panels. */
    private fun addTextItem() {
        val items = binding.videoItemView
        val item = TextItem(this, getString(R.string.text_text))
        // The item gets the view's size as its canvas before laying itself out, then is centred,
        // added and selected.
        item.canvasWidth = items.width
        item.canvasHeight = items.height
        item.refreshLayout()
        item.moveTo(items.width / 2f, items.height / 2f)
        items.addItem(item)
        items.bringItemToSelect(item)
        items.invalidate()
    }

    /** The text panels' tabs (font, colour, background, alignment, frame), each opening its panel over them. */
    private fun showTextTabs() {
        val tabs = findViewById<ViewGroup>(R.id.video_text_tabs)
        tabs.visibility = View.VISIBLE
        val panels = listOf({ FragmentVideoEditTextFont.newInstance() }, { FragmentVideoEditTextColor.newInstance() },
            { FragmentVideoEditTextBg.newInstance() }, { FragmentVideoEditTextAlign.newInstance() }, { FragmentVideoEditTextFrame.newInstance() })
        // Child i opens panel i, so the first five children must be the tabs in this order; each
        // click builds a fresh panel.
        for (i in panels.indices) tabs.getChildAt(i).setOnClickListener {
            supportFragmentManager.beginTransaction().replace(R.id.second_fragment, panels[i](), PANEL_TAG).commitAllowingStateLoss()
        }
    }

    override fun onToolSelected(type: FragmentType) = showFragment(type)

    override fun onToolSelectedWithState(type: FragmentType, enable: Boolean) = showFragment(type)

    override fun onScrolled(scrollX: Int) {}

    /**
     * The timeline reports milliseconds; the player is paused and seeks in microseconds without
     * resuming.
     */
    override fun onSeek(progressMs: Long) {
        videoPlayer?.pause()
        seekTo(progressMs * 1000, false)
    }

    override fun onScrollStop() {
        if (seekPending) seekPending = false
    }

    override fun onBlurProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The stored radius is progress x 5/100, so 100 gives 5.0 and 40 gives 2.0; the player
        // gets the raw progress.
        videoInfo.blurRadius = progress * 5 / 100f
        videoPlayer?.setBlurBackground(progress)
        updatePreviewView()
    }

    override fun onConfirmed() = showFragment(FragmentType.MAIN)

    override fun applyRatio(proportion: Int, width: Int, height: Int) {
        videoInfo.ratioType = proportion
        videoPlayer?.setDisplayMode(proportion)
    }

    override fun resetRatio(proportion: Int) = applyRatio(2, -1, -1)

    override fun setPlaying(isPlay: Boolean) {
        if (isPlay) videoPlayer?.play() else videoPlayer?.pause()
    }

    override fun isPlaying(): Boolean = videoPlayer?.isPlaying ?: false

    override fun hasTitleBar() = true

    override fun hasControlPanel() = true

    override fun rotate() {
        // Steps through 0, 90, 180 and 270, then back to 0.
        videoInfo.rotation = (videoInfo.rotation + 90) % 360
        videoPlayer?.setRotationDegrees(videoInfo.rotation)
        updatePreviewView()
    }

    override fun mirror() {
        videoPlayer?.flipHorizontal()
        updatePreviewView()
    }

    override fun flip() {
        videoPlayer?.flipVertical()
        updatePreviewView()
    }

    override fun onSpeedChanged(speed: Float) {
        videoInfo.speed = speed
        videoPlayer?.setSpeed(speed)
    }

    override fun onEditFinished() = showFragment(FragmentType.MAIN)

    /**
     * Each of the background panel's three choices gives the player a different background source.
     */
    override fun onFileSelected(sourceType: Int, path: String?) { videoPlayer?.setFileBackground(sourceType, path) }

    override fun onPatternSelected(mainType: Int, subType: Int) { videoPlayer?.setPatternBackground(mainType, subType) }

    override fun onColorSelected(color: Int) { videoPlayer?.setColorBackground(color) }

    /**
     * Cancelling the background panel returns to the blurred-content background.
     */
    override fun onCancelled() { videoPlayer?.setBackgroundType(VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_BLUR_CONTENT) }

    override fun onFilterSelected(type: FilterEffectMapper.EffectType, progress: Int) {
        videoPlayer?.applyFilterWithStrength(type, progress.toFloat())
    }

    override fun onFilterGroupSelected(groupInfo: FilterGroupInfo, item: IFilterInfo, progress: Int) {
        videoPlayer?.applyFilter(item)
        // The item is applied first, then the strength for the effect type mapped from the group's
        // id.
        onFilterSelected(FilterEffectMapper.toEffectType(groupInfo.getId().toInt()), progress)
    }

    override fun setAdEnabled(enabled: Boolean) { adEnabled = enabled }

    /**
     * Ready only with ads enabled and a handle the loader can peek at; showAd draws a handle
     * instead of peeking.
     */
    override fun isAdReady() = adEnabled && getRewardedAdLoader(AD_PLACEMENT)?.peekHandle() != null

    override fun showAd(isHalf: Boolean, canSkip: Boolean): Boolean {
        // Returns false and shows nothing when ads are off or the loader has no handle.
        val ad = (if (adEnabled) getRewardedAdLoader(AD_PLACEMENT) else null)?.drawHandle() ?: return false
        ad.showAd(this)
        return true
    }

    override fun handleEvent(type: Int, id: Int, value: Byte, largeSize: Boolean) {}

    override fun getAppContext(): Context = applicationContext

    override fun getHostActivity(): Activity = this

    override fun refresh(reload: Boolean, animate: Boolean) = updatePreviewView()

    override fun onTrialChoice(useTrial: Boolean) {}

    //region EditorCallback: the clip's item view (stickers, text, watermarks) is the canvas the panels edit
    override fun onTextItemUpdated(textItem: TextItem) = updatePreviewView()

    override fun onEditCleared() = showFragment(FragmentType.MAIN)

    override fun resetState() = updatePreviewView()

    override fun dismiss() = showFragment(FragmentType.MAIN)

    override fun getWipeOutSticker(): WipeoutController? = null

    override fun canExit() = videoPlayer?.isSaving ?: false

    override fun hasPermission(permission: Int) = videoPlayer?.isSaving ?: false

    /**
     * Counts as visible only while the activity is resumed.
     */
    override fun isVisibleToUser() = lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)

    override fun setFullScreen(fullScreen: Boolean) {}

    override fun isLoading() = videoPlayer?.isSaving ?: false

    override fun removeFragment(tag: String) {
        findFragment(tag)?.let { supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
    }

    override fun isSupported(type: String) = !isFinishing

    /** A watermark's text handed over for editing: the input panel edits it and resumes the waiting watermark panel. */
    @Suppress("UNCHECKED_CAST")
    override fun loadItem(item: EditableTextItem, image: Any?, isFree: Boolean, itemType: ItemType) {
        // Added rather than replaced over the full frame, so the panel below stays; image reaches
        // the input only when it is a Continuation, and null otherwise.
        supportFragmentManager.beginTransaction().add(R.id.full_frame_fragment,
            FragmentVideoEditWatermarkInput.newInstance(this, item, image as? Continuation<Mode>), "watermark_input").commitAllowingStateLoss()
    }

    /** The tag of the panel open over the tool bar, "" with none; the sticker panel's is the photo editor's "StickerView", under which PhotoView lets items be touched. */
    override fun getTitle(needUpdate: Boolean): String =
        findFragment(PANEL_TAG)?.let { if (it is StickerViewFragment) "StickerView" else it.javaClass.simpleName } ?: ""

    /** PhotoView's events: 1 a text's EDIT handle, which opens the text input on it; the rest redraw the items. */
    override fun notifyEvent(eventType: Int, vararg data: Any?) {
        // data[0] must be an EditableTextItem; the cast throws on anything else.
        if (eventType == 1 && data.isNotEmpty()) loadItem(data[0] as EditableTextItem, null, false, ItemType.ItemTypes) else updatePreviewView()
    }

    override fun refreshView() = updatePreviewView()

    override fun hasPendingWork() = videoPlayer?.isSaving ?: false

    override fun onStickerTouchDown() {}

    override fun onStickerClicked() {
        // A sticker tap opens the sticker panel only when no panel is open.
        if (findFragment(PANEL_TAG) == null) showFragment(FragmentType.STICKER)
    }

    /** The picture picked for the watermark panel's empty logo slot, copied to a file that the panel loads. */
    private val logoPicker = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.GetContent()) { uri ->
        val panel = findFragment(PANEL_TAG) as? FragmentWatermark
        // A cancelled pick, or a watermark panel closed in the meantime, is ignored.
        if (uri == null || panel == null) return@registerForActivityResult
        // A timestamped name gives each pick its own file in the cache folder.
        val logo = java.io.File(cacheDir, "watermark_logo_" + System.currentTimeMillis())
        val copied = try {
            // A null stream or an IOException counts as a failed copy, which shows an error toast
            // instead of selecting the logo.
            contentResolver.openInputStream(uri)?.use { com.base.cube.net.JsonFileUtils.copyStreamToFile(it, logo) } == true
        } catch (e: java.io.IOException) {
            false
        }
        if (copied) panel.selectLogoWatermark(logo.path)
        else android.widget.Toast.makeText(this, R.string.editor_error_message, android.widget.Toast.LENGTH_SHORT).show()
    }

    override fun requestLogoImage() = logoPicker.launch("image/*")

    override fun onRefresh() = updatePreviewView()

    override fun onInfoChanged(info: com.bravonex.baselib.watermark.WatermarkInfo) = updatePreviewView()

    override fun onLogoAlphaFinished() = updatePreviewView()

    /** The watermark panel's close and confirm. */
    override fun onDone() {
        // The item selection is cleared before the tool bar returns.
        binding.videoItemView.clearSelectedStatus()
        showFragment(FragmentType.MAIN)
    }
    //endregion

    //region ItemListener: the item view's added, changed and removed items go to the player, which draws them into the save
    override fun onItemAdded(item: BaseItem) { videoPlayer?.addItem(item) }

    override fun onItemChanged(changeId: Int, item: BaseItem) { videoPlayer?.updateItem(item) }

    override fun onItemRemoved(item: BaseItem) { videoPlayer?.removeItem(item) }
    //endregion

    override fun onTrialCancelled() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled screens, or results without data, change nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_TRIM -> {
                // Missing extras keep the current range.
                videoInfo.startTimeUs = data.getLongExtra("key_video_start_time_us", videoInfo.startTimeUs)
                videoInfo.endTimeUs = data.getLongExtra("key_video_end_time_us", videoInfo.endTimeUs)
                videoPlayer?.updateTime(videoInfo.startTimeUs, videoInfo.endTimeUs)
            }
            REQUEST_CROP -> data.getParcelableExtra<Rect>("result_crop")?.let {
                videoInfo.cropRect = it
                RectApplier(this, it).run()
            }
            // The music file is the result URI's path; a missing track name becomes "".
            REQUEST_MUSIC -> data.data?.path?.let {
                val name = data.getStringExtra("key_track_name") ?: ""
                videoInfo.music = MusicData(it, name)
                videoPlayer?.setMusic(videoInfo.music, BgmCallback(it, name, this, data))
            }
        }
    }

    /** Back closes the text input open over a panel, else the panel open over the tool bar (unless its own Back handles it); with none open it leaves the editor. */
    override fun onBackPressed() {
        if ((findFragment("watermark_input") as? FragmentVideoEditWatermarkInput)?.onBackPressed() == true) return
        val panel = findFragment(PANEL_TAG) ?: return super.onBackPressed()
        // A panel that is not a CommonBaseFragment, or whose own back handling returns false, is
        // closed by going back to the tool bar.
        if ((panel as? com.bravonex.baselib.common.CommonBaseFragment)?.onBackPressed() != true) showFragment(FragmentType.MAIN)
    }

    /** Starts saving through the player; progress and the result page follow from its callbacks. */
    fun save() {
        val player = videoPlayer ?: return
        // Without a player, or while a save is running, a second tap does nothing;
        // SaveStartRunnable runs before the player starts saving.
        if (player.isSaving) return
        SaveStartRunnable(this).run()
        player.startSaving()
    }

    fun showResultPageFor(path: String) {
        startActivity(Intent(this, CrossProcessVideoEditorStubActivity::class.java)
            .putExtra("share_info", NewShareInfoItem(path, 3)))
    }

    fun returnToImageSelector() {
        // Reopens the image selector unless this editor was opened with entry "VideoEditActivity";
        // either way the editor finishes.
        if (entry != "VideoEditActivity") {
            startActivity(Intent().setClassName(this, "com.bravonex.app.release.ImageSelector").putExtra("extra_video_edit", true))
        }
        finish()
    }

    companion object {
        /**
         * The same key carries the path to the trim screen.
         */
        const val EXTRA_PATH = "image_path"
        /**
         * The tag under which the panel in second_fragment is committed.
         */
        private const val PANEL_TAG = "second_level"
        /**
         * Distinct codes let onActivityResult tell the screens apart; REQUEST_WATERMARK_PURCHASE
         * is handed to the watermark panel.
         */
        private const val REQUEST_TRIM = 3001
        private const val REQUEST_CROP = 3002
        private const val REQUEST_MUSIC = 3003
        private const val REQUEST_WATERMARK_PURCHASE = 3004
        private const val AD_PLACEMENT = "YOUR_TOPON_PLACEMENT_ID"

        /** Opens the editor on the trimmed range (ms) of a clip; the range is kept only when it is within limit. */
        @JvmStatic
        fun launch(activity: Activity, path: String, startMs: Long, endMs: Long, limit: Long, useHardwareAcceleration: Boolean,
                   enteredFromVideoSelection: Boolean, finishCaller: Boolean, sourceFrom: Byte, gridEditInfo: Parcelable?) {
            val intent = Intent(activity, VideoEditActivity::class.java).putExtra(EXTRA_PATH, path)
                .putExtra("key_use_hardware_acceleration", useHardwareAcceleration)
                .putExtra("is_entered_from_video_selection_mode", enteredFromVideoSelection)
                .putExtra("source_from", sourceFrom)
                .putExtra("grid_edit_android", gridEditInfo)
            // Milliseconds become microseconds. With 2000 to 12000 and limit 15000, the span of
            // 10000 fits and is kept as 2,000,000 to 12,000,000. With limit 5000 no range is sent
            // and the editor uses the whole clip.
            if (endMs - startMs <= limit) {
                intent.putExtra("key_video_start_time_us", startMs * 1000L).putExtra("key_video_end_time_us", endMs * 1000L)
            }
            activity.startActivity(intent)
            // The caller finishes only after the editor has been started.
            if (finishCaller) activity.finish()
        }

        /**
         * These static accessors let helper classes outside the activity reach its private state.
         */
        @JvmStatic fun getDelegate(a: VideoEditActivity): VideoEditPlayer? = a.videoPlayer
        @JvmStatic fun getActionQueue(a: VideoEditActivity): MutableList<Runnable> = a.actionQueue
        @JvmStatic fun getFragmentByTag(a: VideoEditActivity, tag: String): Fragment? = a.findFragment(tag)
        @JvmStatic fun getBinding(a: VideoEditActivity): AbstractVideoEditBinding = a.binding
        @JvmStatic fun getTimelineFragment(a: VideoEditActivity): Fragment? = a.findFragment("timeline_fragment")
        @JvmStatic fun setSeekPending(a: VideoEditActivity, pending: Boolean) { a.seekPending = pending }
        @JvmStatic fun applyMusicDuration(a: VideoEditActivity, duration: Long) { a.musicDuration = duration }

        @JvmStatic
        fun setTotalPlayTime(a: VideoEditActivity, duration: Long) {
            // The duration also goes to the timeline fragment when it is present.
            a.totalPlayTime = duration
            (a.findFragment("timeline_fragment") as? FragmentPreviewTimeLine)?.updateDuration(duration)
        }

        @JvmStatic
        fun applySpeed(a: VideoEditActivity, speed: Float) {
            // Zero or negative speeds are ignored.
            if (speed > 0f) a.videoInfo.speed = speed
        }

        @JvmStatic
        fun setVideoItemSize(a: VideoEditActivity, width: Int, height: Int) {
            // Posted to the UI thread so that callers on other threads can resize the item view;
            // reassigning the params makes the view lay out again.
            a.runOnUiThread {
                a.binding.videoItemView.layoutParams = a.binding.videoItemView.layoutParams.apply {
                    this.width = width
                    this.height = height
                }
            }
        }

        @JvmStatic
        fun showSaveProgressFrom(a: VideoEditActivity, video: Long, audio: Long, music: Long, duration: Long) {
            // Nothing is shown unless the duration is positive.
            if (duration > 0) SaveProgressRunnable(a, duration, video, audio, music).run()
        }

        @JvmStatic
        fun dismissSaveDialogFrom(a: VideoEditActivity) {
            // Hidden on the UI thread, so this may be called from any thread.
            a.runOnUiThread { a.progressController?.hideProgressFor(ProgressController.Reason.SAVE) }
        }
    }
}
