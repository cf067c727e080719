/*
 * Shows the media list handed in by the host activity as a swipeable full-screen preview, with an
 * add/remove bar for the page on screen. setMediaList and setSource are expected before
 * onViewCreated, which builds ImagePagerAdapter over mediaList and moves to currentPosition. The
 * inner adapter inflates one page per item and loads its picture with Glide; video pages also get
 * a TextureVideoView whose cover image fades out once rendering starts. Pages register their views
 * in videoViews and imageViews by position, so onPageSelected can start the new page's video and
 * stop the old one. The bar's selected count is read back from the host selector through
 * getMediaType, and onDestroy reports how much the selection grew while the preview was open.
 */
package com.bravonex.app.release

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.app.common.BannerTracker
import com.bravonex.app.common.ErrorDialog
import com.bravonex.app.infoc.gridplus.PickPhotoReport
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.SimpleWebViewActivity
import com.bravonex.cloudlib.sns.videolist.widget.TextureVideoView

import java.io.File
import java.util.ArrayList
import java.util.HashMap

class NewImageSelectorImagePreview : CommonBaseFragment(), View.OnClickListener, ImageSelectorWithLayout.PreviewCallback {

    /**
     * Host activity, cast in onAttach; that cast throws if the activity is not an
     * ImageSelectorBase, so the fragment only works inside such a host.
     */
    private var selector: ImageSelectorBase? = null
    /**
     * Path of the page on screen. It is replaced on each page change, and onPathSelected
     * overwrites its path after the host finishes a selection.
     */
    private var currentMedia: EditImage? = null
    private var currentPosition = 0
    /**
     * Backing list for the pager. Page positions index it directly, so each position the pager
     * reports must be in range.
     */
    private var mediaList: ArrayList<MediaViewHolder.MediaItem>? = null
    private var tabType: String? = null

    private var previewView: View? = null
    private var viewPager: ViewPager? = null
    private var pagerAdapter: ImagePagerAdapter? = null
    private var defaultStatusView: LinearLayout? = null
    private var selectedStatusView: LinearLayout? = null
    private var countText: TextView? = null
    private var loadingView: View? = null
    private var loadingProgress: ViewStub? = null

    /**
     * Consumed by the first video page that binds: it is cleared just before that page starts
     * playing, so later video pages do not start on their own.
     */
    private var autoPlay: Boolean = false

    /**
     * Selected count at attach time; onDestroy subtracts it from the count at that point.
     */
    private var initialMediaCount: Int = 0

    /**
     * -1 means no page has been left yet, so onPageSelected has no previous video to stop.
     */
    private var lastPosition = -1

    override fun onAttach(activity: Activity) {
        // The cast runs before super and before mediaCount is read, because mediaCount goes
        // through selector and would give 0 while it is null.
        selector = activity as ImageSelectorBase
        super.onAttach(activity)
        initialMediaCount = mediaCount
    }

    fun setMediaList(imageListMedia: ArrayList<MediaViewHolder.MediaItem>, tabType: String) {
        this.mediaList = imageListMedia
        this.tabType = tabType
    }

    fun setSource(url: String, position: Int, shouldAutoPlay: Boolean) {
        currentMedia = EditImage(url)
        currentPosition = position
        autoPlay = shouldAutoPlay
    }


    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflation is retried once after asking for garbage collection. If the second attempt
        // also fails, an error dialog is shown and a blank TextView is returned instead of the
        // layout.
        val rootView: View = try {
            inflater.inflate(R.layout.fragment_new_preview_layout, viewGroup, false)
        } catch (e: InflateException) {
            System.gc()
            System.gc()
            try {
                inflater.inflate(R.layout.fragment_new_preview_layout, viewGroup, false)
            } catch (e1: InflateException) {
                e1.printStackTrace()
                ErrorDialog(selector as Context).show()
                return TextView(selector as Context).apply { text = " " }
            }
        }
        rootView.setOnClickListener(this)
        bindViews(rootView)
        // Status bar height is measured once from the visible window frame
        if (AppConfig.statusBarHeight == 0) {
            val rect = Rect()
            val decorView = activity!!.window.decorView
            decorView.getWindowVisibleDisplayFrame(rect)
            // Only a positive top is stored, so a zero result leaves the height at 0 and the
            // measurement runs again the next time a view is created.
            if (rect.top > 0) {
                AppConfig.statusBarHeight = rect.top
            }
        }
        showNewbieDialog()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewPager!!.apply {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    // The old position is saved before currentPosition is overwritten; this is
                    // what lets the code below find the page being left.
                    lastPosition = currentPosition
                    currentPosition = position
                    currentMedia = EditImage(mediaList!![position].path)
                    // Only video pages register in both maps, and pages the adapter has destroyed
                    // are removed from them. For image pages or recycled pages both lookups are
                    // null, and the play and stop steps are skipped.
                    val currentVideoView = videoViews[position]
                    val currentImageView = imageViews[position]
                    if (currentVideoView != null && currentImageView != null) {
                        currentVideoView.play()
                    }
                    if (lastPosition != -1) {
                        val lastVideoView = videoViews[lastPosition]
                        val lastImageView = imageViews[lastPosition]
                        if (lastVideoView != null && lastImageView != null) {
                            // This undoes the fade-out done in onInfo, so the page being left
                            // shows its cover image again if the user comes back to it.
                            lastImageView.visibility = View.VISIBLE
                            lastImageView.alpha = 1.0f
                            lastVideoView.stop()
                        }

                    }
                    updateSelectionStatus(position)
                }
            })
            pagerAdapter = ImagePagerAdapter()
            adapter = pagerAdapter
            // The jump has no animation and goes to the position given to setSource.
            setCurrentItem(currentPosition, false)
        }
    }

    /**
     * Called back by the host once a selection finishes. It refreshes the bar, stores the path the
     * host hands back, and hides the loading overlay that confirmSelection shows for tab_unsplash
     * URLs.
     */
    override fun onPathSelected(path: String) {
        viewPager?.apply {
            updateSelectionStatus(currentItem)
        }
        currentMedia?.path = path
        loadingView?.visibility = View.GONE

    }

    /**
     * Lets the host clear the loading overlay without giving a path.
     */
    override fun hideLoading() {
        loadingView?.visibility = View.GONE
    }

    /**
     * Shows a tutorial dialog only while the preference flag is unset. The flag is written before
     * the layout is set, so if inflating the dialog fails it is not tried again.
     */
    private fun showNewbieDialog() {

        if (!isAdded) {
            return
        }
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)
        val key = "ImageSelectorFragmentImagePreview"

        if (pref.getBoolean(key, false)) {
            return
        }
        pref.edit().putBoolean(key, true).apply()

        val dialog = Dialog(activity!!, R.style.Translucent_NoTitle)
        try {
            dialog.setContentView(R.layout.newbie_image_selector_large_img_preview)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        dialog.findViewById<View>(R.id.confirmBtn).setOnClickListener { dialog.dismiss() }


        dialog.show()
    }

    /**
     * Looks up the bar and overlay views and routes their clicks to onClick. The loading view gets
     * this listener so taps on it are consumed; onClick has no branch for its id.
     */
    private fun bindViews(v: View) {
        previewView = v.findViewById(R.id.preview_layout)
        defaultStatusView = v.findViewById(R.id.default_status_view)
        defaultStatusView?.setOnClickListener(this)
        selectedStatusView = v.findViewById(R.id.selected_status_view)
        countText = v.findViewById(R.id.count_text)
        loadingView = v.findViewById(R.id.loading_view)
        loadingView?.setOnClickListener(this)
        loadingProgress = v.findViewById(R.id.loading_progress)
        v.findViewById<View>(R.id.add_icon_2).setOnClickListener(this)
        v.findViewById<View>(R.id.remove_icon_2).setOnClickListener(this)
        v.findViewById<View>(com.bravonex.cloudlib.R.id.back_btn).setOnClickListener(this)

        // The pager is looked up only when a selector is attached; otherwise viewPager stays null.
        if (selector == null) {
            return
        } else {
            viewPager = v.findViewById(R.id.preview_viewpager)
        }

    }


    /**
     * Hands currentMedia to the host, then refreshes the bar for the page on screen. A null
     * tabType is passed as an empty string.
     */
    private fun confirmSelection() {
        if (selector != null) {
            viewPager!!.apply {
                val position = currentItem
                // In single mode the plain ImageSelectorBase call is always used. Otherwise
                // ImageSelectorWithLayout is checked first, so a host that is both types takes the
                // layout branch.
                if (AppConfig.isSingleMode()) {
                    if (selector is ImageSelectorBase) {
                        (selector as ImageSelectorBase).onMediaSelected(currentMedia!!, tabType ?: "")
                    }
                } else {
                    if (selector is ImageSelectorWithLayout) {
                        // For tab_unsplash items whose path is a valid URL, the loading overlay is
                        // shown before the host is called. onPathSelected or hideLoading hides it
                        // again.
                        if ("tab_unsplash" == tabType) {
                            if (URLUtil.isValidUrl(currentMedia?.path)) {
                                // A ViewStub removes itself from its parent when inflated, so a
                                // non-null parent means the progress stub has not been inflated
                                // yet and it is inflated only once.
                                if (loadingProgress?.parent != null) {
                                    loadingProgress?.inflate()
                                }
                                loadingView?.visibility = View.VISIBLE
                            }
                        }
                        (selector as ImageSelectorWithLayout).onMediaSelected(currentMedia!!, tabType ?: "")
                    } else if (selector is ImageSelectorBase) {
                        (selector as ImageSelectorBase).onMediaSelected(currentMedia!!, tabType ?: "")
                    }
                }
                updateSelectionStatus(position)
            }
        }
    }

    /**
     * Does nothing without a current path. For an ImageSelectorWithLayout host it passes the path
     * to selectPath; for other hosts only the bar is refreshed.
     */
    private fun removeSelection() {
        if (currentMedia == null || currentMedia?.path == null) {
            return
        } else {
            if (selector != null && selector is ImageSelectorWithLayout) {
                (selector as ImageSelectorWithLayout).selectPath(currentMedia!!.path)
            }
        }
        viewPager!!.apply {
            updateSelectionStatus(currentItem)
        }

    }

    /**
     * The count comes from getMediaType. A positive count, for example 2, shows the selected view
     * with the text "2"; zero or a negative count shows the default add view.
     */
    private fun updateSelectionStatus(position: Int) {
        val mediaType = getMediaType(position)
        if (mediaType > 0) {
            defaultStatusView?.visibility = View.GONE
            selectedStatusView?.visibility = View.VISIBLE
            countText?.text = mediaType.toString()
        } else {
            defaultStatusView?.visibility = View.VISIBLE
            selectedStatusView?.visibility = View.GONE
        }
    }

    override fun onResume() {
        BannerTracker.log("NewImageSelectorImagePreview/onResume")
        super.onResume()
    }

    override fun onDestroy() {
        BannerTracker.log("NewImageSelectorImagePreview/onDestroy")
        // For example, 3 items selected at attach and 5 now gives a diff of 2. toByte keeps only
        // the low 8 bits, so values outside -128..127 wrap around.
        val diff = mediaCount - initialMediaCount
        val list = selectorMediaList ?: ArrayList()
        PickPhotoReport(39.toByte(), list, diff.toByte()).report()
        super.onDestroy()
    }

    /**
     * Detaches the adapter from the pager before the selector closes, then drops the fragment's
     * reference to it.
     */
    private fun releaseAdapter() {
        BannerTracker.log("NewImageSelectorImagePreview/onDestroyByUser")
        viewPager!!.adapter = null
        pagerAdapter = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Clicks on the page views (image, video, loading overlay) reach here too but match no branch,
     * so they do nothing.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {
            R.id.preview_topbar, R.id.preview_root -> {
            }
            R.id.default_status_view -> confirmSelection()
            R.id.add_icon_2 -> confirmSelection()
            R.id.remove_icon_2 -> removeSelection()
            com.bravonex.cloudlib.R.id.back_btn -> {
                releaseAdapter()
                closeSelector()
            }
        }
    }

    /**
     * Returns null only when mediaList is null; an out-of-range position throws instead.
     */
    private fun getMediaItem(position: Int): MediaViewHolder.MediaItem? {
        return mediaList?.get(position)
    }

    /**
     * Finds the selected count for a page in this order: the ImageSelector's mediaItems by
     * position, then, for ImageSelectorWithLayout, getAllMedia by position on tab_unsplash, then
     * the video media list. Anything not found gives 0.
     */
    private fun getMediaType(position: Int): Int {
        if (selector is ImageSelector && (selector as ImageSelector).mediaItems != null) {
            if (position < (selector as ImageSelector).mediaItems.size) {
                return (selector as ImageSelector).mediaItems[position].selectedCount
            }
        }
        if (selector is ImageSelectorWithLayout) {
            if ("tab_unsplash" == tabType && position < (selector as ImageSelectorWithLayout).getAllMedia()?.size ?: 0) {
                val media = (selector as ImageSelectorWithLayout).getAllMedia()
                return media?.get(position)?.selectedCount ?: 0
            }
            (selector as ImageSelectorWithLayout).getVideoMedia()?.apply {
                if (position < size) {
                    // On tab_video the count comes from the entry whose path matches currentMedia,
                    // not from the position given. The position only has to be within the list
                    // size.
                    if ("tab_video" == tabType) {
                        for (c in this) {
                            if (c != null && c.path == currentMedia?.path) {
                                return c.selectedCount
                            }
                        }
                    } else {
                        return (selector as ImageSelectorWithLayout).getVideoMedia()!![position].selectedCount
                    }
                }
            }
        }
        return 0
    }


    /**
     * Goes through activity rather than selector and does nothing when the activity is not an
     * ImageSelectorBase.
     */
    private fun closeSelector() {
        if (activity is ImageSelectorBase) {
            (activity as ImageSelectorBase).onToggleState(false)
        }
    }

    /**
     * Gives 0 when no selector is attached or it returns no list.
     */
    private val mediaCount: Int
        get() = selector?.getSelectedItems()?.size ?: 0

    private val selectorMediaList: List<EditImage>
        get() = selector?.getSelectedItems()?.map { EditImage(it.path) } ?: ArrayList()


    /**
     * Views keyed by page position, added in bindItem and removed in destroyItem, so they hold
     * only pages the pager still keeps. imageViews is filled only for video pages.
     */
    private val videoViews = HashMap<Int, TextureVideoView>()
    private val imageViews = HashMap<Int, ImageView>()

    inner class ImagePagerAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun getCount(): Int {
            return mediaList?.size ?: 0
        }

        // The page is inflated without a parent and added to the container by hand. Its own back
        // button is hidden because the fragment's bar already has one.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val v = LayoutInflater.from(selector as Context).inflate(R.layout.fragment_image_simple_preview, null)
            val backBtn = v.findViewById<View>(com.bravonex.cloudlib.R.id.back_btn)
            backBtn.visibility = View.GONE
            val imageItem = getMediaItem(position)
            bindItem(v, imageItem, position)
            container.addView(v)
            return v
        }

        // Removing the map entries here keeps onPageSelected from playing or stopping a video on a
        // page that no longer exists.
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
            videoViews.remove(position)
            imageViews.remove(position)
        }

        // The title falls back to the path when it is empty, and it is used as the media location.
        // A null item or an empty title closes the selector and leaves the page unbound.
        private fun bindItem(v: View, item: MediaViewHolder.MediaItem?, position: Int) {
            val title: String?
            if (item == null) {
                closeSelector()
                return
            }
            title = if (!item.title.isNullOrEmpty()) {
                item.title
            } else {
                item.path
            }
            val author = item.info
            val link = item.extraInfo
            val user = item.description
            if (TextUtils.isEmpty(title)) {
                closeSelector()
                return
            }
            // The link text is set whenever an author exists, but the container is shown only when
            // author, user and link are all non-empty. In that case the link text becomes "@" plus
            // the user, for example "abc" shows as "@abc".
            if (!TextUtils.isEmpty(author)) {
                v.findViewById<TextView>(R.id.unsplash_author_link).text = author
                v.findViewById<View>(R.id.unsplash_author_link).visibility = View.VISIBLE
            }
            if (TextUtils.isEmpty(author) || TextUtils.isEmpty(user) || TextUtils.isEmpty(link)) {
                v.findViewById<View>(R.id.unsplash_author_container).visibility = View.GONE
            } else {
                v.findViewById<View>(R.id.unsplash_author_container).visibility = View.VISIBLE
                v.findViewById<TextView>(R.id.unsplash_author_name).text = author
                v.findViewById<TextView>(R.id.unsplash_author_link).text = "@$user"
                v.findViewById<View>(R.id.unsplash_author_link).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The tap is ignored while the fragment reports itself unavailable;
                        // otherwise the link opens in SimpleWebViewActivity, which gets the link
                        // as both of its string arguments.
                        if (isUnavailable()) {
                            return
                        }
                        val activity = activity as Context?
                        SimpleWebViewActivity.start(activity, link, link)
                    }
                })
            }
            // Video pages show a cover image from the same file under the video view until
            // rendering starts.
            if (BitmapPool.isVideoPath(title)) {
                val progressBar = v.findViewById<View>(R.id.preview_progress_bar)
                progressBar.visibility = View.VISIBLE
                val previewImage = v.findViewById<ImageView>(R.id.preview_image)
                previewImage.scaleType = ImageView.ScaleType.FIT_CENTER
                imageViews[position] = previewImage
                val textureVideoView = v.findViewById<View>(R.id.preview_video) as TextureVideoView
                textureVideoView.setScaleType(TextureVideoView.ScaleType.FIT_CENTER)
                textureVideoView.setVideoPath(title)
                textureVideoView.setOnClickListener(this@NewImageSelectorImagePreview)
                textureVideoView.setMediaPlayerCallback(object : TextureVideoView.MediaPlayerCallback {
                    override fun onCompletion(mp: MediaPlayer) {}

                    override fun onBufferingUpdate(mp: MediaPlayer, state: Int) {}

                    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                        // Video rendering started: fade out the cover image
                        if (3 == what) {
                            // Any fade already running is cancelled first, so a repeated event
                            // starts a fresh fade instead of stacking a second listener.
                            ViewCompat.animate(previewImage).cancel()
                            ViewCompat.animate(previewImage)
                                    .setStartDelay(0)
                                    .setListener(object : ViewPropertyAnimatorListener {
                                        override fun onAnimationStart(view: View) {
                                            progressBar?.visibility = View.GONE
                                        }

                                        // After the fade the cover is hidden, and the video is
                                        // paused if the view reports it should be. Exceptions from
                                        // that check are swallowed.
                                        override fun onAnimationEnd(view: View) {
                                            view.visibility = View.GONE
                                            try {
                                                if (textureVideoView.shouldPause()) {
                                                    textureVideoView.pause()
                                                }
                                            } catch (ignore: Exception) {
                                            }
                                        }

                                        override fun onAnimationCancel(view: View) {}
                                    })
                                    .alpha(0f)
                        }
                        return false
                    }

                    override fun onVideoSizeChanged(mp: MediaPlayer, what: Int, extra: Int) {}

                    override fun onPrepared(mp: MediaPlayer) {}

                    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean = false

                })
                // Only the first video page bound after setSource plays on its own; paging later
                // starts videos through onPageSelected.
                if (autoPlay) {
                    autoPlay = false
                    textureVideoView.play()
                }
                videoViews[position] = textureVideoView
                // The cover is loaded from the local file with the disk cache disabled. When it is
                // ready, the page root is tagged with its position and the spinner is hidden.
                Glide.with(this@NewImageSelectorImagePreview)
                        .load(File(title))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                (previewImage.parent as ViewGroup).tag = position
                                progressBar.visibility = View.GONE
                                // Returning false lets Glide still place the drawable into
                                // previewImage itself.
                                return false
                            }

                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                return false
                            }

                        })
                        .placeholder(R.color.pg_black)
                        .fitCenter()
                        .into(previewImage)
            } else {
                val previewImage = v.findViewById<ImageView>(R.id.preview_image)
                val progressBar = v.findViewById<View>(R.id.preview_progress_bar)
                previewImage.scaleType = ImageView.ScaleType.FIT_CENTER
                // Image pages keep their title on the view as a tag, and their clicks go to
                // onClick.
                previewImage.setTag(title)
                previewImage.setOnClickListener(this@NewImageSelectorImagePreview)
                progressBar.visibility = View.VISIBLE
                // A valid URL is loaded as a string and anything else as a local File; both use
                // the same options and listener.
                if (URLUtil.isValidUrl(title)) {
                    Glide.with(this@NewImageSelectorImagePreview)
                            .load(title)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .listener(object : RequestListener<Drawable> {

                                // Failures return false so Glide handles them itself. Only
                                // onResourceReady hides the spinner, so it stays visible on a
                                // failed load.
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean = false

                                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                    (previewImage.parent as ViewGroup).tag = position
                                    progressBar.visibility = View.GONE
                                    return false
                                }
                            }).placeholder(R.color.pg_black)
                            .fitCenter()
                            .into(previewImage)
                } else {
                    Glide.with(this@NewImageSelectorImagePreview)
                        .load(File(title))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .listener(object : RequestListener<Drawable> {

                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean = false

                            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                (previewImage.parent as ViewGroup).tag = position
                                progressBar.visibility = View.GONE
                                return false
                            }

                        })
                        .placeholder(R.color.pg_black)
                        .fitCenter()
                        .into(previewImage)
                }
            }
        }
    }

    companion object
}
