/*
 * Lets the user pick photos and videos for the editor from MediaStore and from folders recorded in
 * FolderRecord, grouped by parent folder. loadMedia gathers (timestamp, item) pairs, sorts them
 * newest first and groups them into folders, and showFolder fills each tab fragment with its
 * subset. Picks are kept in picked, in tap order. refresh writes each pick's 1-based position into
 * selectedCount on every listed item with that path, and the grids show that number. onNext
 * returns the paths to a calling activity, sends a single video to the trim screen, or fills
 * ImageContainer and opens EditorActivity.
 */
package com.bravonex.app.release

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.bravonex.app.R
import com.bravonex.app.common.FolderRecord
import com.bravonex.app.release.model.GooglePhotoModel
import com.bravonex.app.release.imageselector.ImageSelectorCardFragment
import com.bravonex.app.release.imageselector.ImageSelectorPagerAdapter
import org.json.JSONArray
import org.json.JSONException
import java.io.File

/**
 * The photo picker: the media of MediaStore by folder, in tabs by type; tapped items are picked in
 * order (up to the editor's image count) and Next hands them to the editor through ImageContainer.
 */
open class ImageSelector : ImageSelectorBase(), ImageSelectorCardFragment.OnItemActionListener {

    /** The media of the folder shown, newest first; selectedCount is an item's pick order (0: not picked). */
    @JvmField
    var mediaItems: ArrayList<MediaViewHolder.MediaItem> = ArrayList()
    /**
     * Insertion order follows the newest-first list, so each folder sits at the position of its
     * newest item.
     */
    private val folders = LinkedHashMap<String, ArrayList<MediaViewHolder.MediaItem>>()
    /**
     * The picks in tap order; this order becomes the photos' order in the editor.
     */
    private val picked = ArrayList<MediaViewHolder.MediaItem>()
    /**
     * null means all folders.
     */
    private var folder: String? = null
    private var folderDialog: AlertDialog? = null
    protected lateinit var pagerAdapter: ImageSelectorPagerAdapter
    protected lateinit var pager: ViewPager

    /**
     * Sent to every tab fragment; subclasses override it.
     */
    protected open val layoutStyle = "ImageSelector"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_selector)
        // Grid cells size their thumbnails from the screen, measured here once.
        MediaInfoCache.getInstance().getScreenSize(this)
        (intent.getSerializableExtra("item_selection_mode") as? SelectionMode)?.let { selectionMode = it }
        pager = findViewById(R.id.selector_pager)
        pagerAdapter = ImageSelectorPagerAdapter(this, supportFragmentManager)
        // Image-only and video-only modes get one tab each; every other mode gets all, image and
        // video.
        val tabs = when (selectionMode) {
            SelectionMode.SELECT_FOR_IMAGE_ITEMS -> listOf("tab_image")
            SelectionMode.SELECT_FOR_VIDEO_ITEMS -> listOf("tab_video")
            else -> listOf("tab_all", "tab_image", "tab_video")
        }
        for (tab in tabs) {
            val fragment = ImageSelectorCardFragment()
            fragment.arguments = Bundle().apply {
                putString(ImageSelectorCardFragment.layoutStyleArgKey, layoutStyle)
                putBoolean("extra_hide_camera", true)
            }
            fragment.setTab(tab)
            fragment.setItemListener(this)
            pagerAdapter.addFragment(fragment)
        }
        pager.adapter = pagerAdapter
        findViewById<TextView>(R.id.selector_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.selector_title).setOnClickListener { chooseFolder() }
        findViewById<TextView>(R.id.selector_next).setOnClickListener { onNext() }
        findViewById<TextView>(R.id.selector_google).setOnClickListener {
            // Asks for images unless the mode is video-only and for videos unless it is
            // image-only; when the picker cannot be launched, a hint is shown instead.
            if (!launchGooglePhotosPicker(maxCount, selectionMode != SelectionMode.SELECT_FOR_VIDEO_ITEMS,
                    selectionMode != SelectionMode.SELECT_FOR_IMAGE_ITEMS)) showGooglePhotosHint()
        }
        // Every returned path goes through selectPath, so a path that is already picked gets
        // unpicked.
        googlePhotos.resultLiveData.observe(this) { result -> result.result.forEach { selectPath(it) } }
        loadMedia()
    }

    /** Reads the device's photos and videos (as the selection mode allows) from MediaStore, by folder. */
    override fun loadMedia() {
        val all = ArrayList<Pair<Long, MediaViewHolder.MediaItem>>()
        if (selectionMode != SelectionMode.SELECT_FOR_VIDEO_ITEMS) query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, all)
        if (selectionMode != SelectionMode.SELECT_FOR_IMAGE_ITEMS) query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, all)
        addRecordedFolders(all)
        // Both sources are in seconds: MediaStore's DATE_MODIFIED, and lastModified divided by
        // 1000 in addRecordedFolders.
        all.sortByDescending { it.first }
        folders.clear()
        for ((_, item) in all) {
            // A path with no parent is grouped under the key "".
            folders.getOrPut(File(item.path).parent ?: "") { ArrayList() }.add(item)
        }
        // A folder that no longer has any media falls back to all folders.
        if (folder != null && !folders.containsKey(folder)) folder = null
        showFolder(folder)
    }

    private fun query(uri: Uri, out: MutableList<Pair<Long, MediaViewHolder.MediaItem>>) {
        val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED)
        contentResolver.query(uri, projection, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Rows with no path, or whose file no longer exists, are skipped.
                val path = c.getString(0) ?: continue
                val file = File(path)
                if (!file.isFile) continue
                out.add(Pair(c.getLong(1), MediaViewHolder.MediaItem(path)))
            }
        }
    }

    /** Folders the user added to the list (FolderRecord) are read from disk, past MediaStore. */
    private fun addRecordedFolders(out: MutableList<Pair<Long, MediaViewHolder.MediaItem>>) {
        // The set holds every path already listed, so a file appears once even when MediaStore and
        // several recorded folders all hold it.
        val known = out.map { it.second.path }.toHashSet()
        // A record that cannot be read counts as empty.
        val record = try { FolderRecord.getRecord(this) } catch (e: JSONException) { JSONArray() }
        for (i in 0 until record.length()) {
            val dir = File(record.optJSONObject(i)?.optString("folder") ?: continue)
            // A folder that cannot be listed is skipped.
            for (file in dir.listFiles() ?: continue) {
                val video = BitmapPool.isVideo(file.path)
                val wanted = if (video) selectionMode != SelectionMode.SELECT_FOR_IMAGE_ITEMS
                    else selectionMode != SelectionMode.SELECT_FOR_VIDEO_ITEMS && file.name.lowercase().matches(Regex(".*\\.(jpe?g|png|webp|gif|bmp)"))
                if (file.isFile && wanted && known.add(file.path)) {
                    // The file's date is in seconds, to sort together with MediaStore's dates.
                    out.add(Pair(file.lastModified() / 1000, MediaViewHolder.MediaItem(file.path)))
                }
            }
        }
    }

    private fun showFolder(name: String?) {
        folder = name
        // All folders joins the folder lists in map order, so that view is grouped by folder, each
        // folder newest first.
        mediaItems = ArrayList(if (name == null) folders.values.flatten() else folders[name] ?: emptyList())
        findViewById<TextView>(R.id.selector_title).text = name?.let { File(it).name } ?: getString(R.string.image_selector_all_folders)
        for (fragment in pagerAdapter.fragments) {
            // A tab_unsplash fragment keeps its own items and is not filled from the device.
            if (fragment.getTab() == "tab_unsplash") continue
            // Each fragment gets its own list copy.
            fragment.setItems(ArrayList(when (fragment.getTab()) {
                "tab_image" -> mediaItems.filter { !BitmapPool.isVideo(it.path) }
                "tab_video" -> mediaItems.filter { BitmapPool.isVideo(it.path) }
                else -> mediaItems
            }))
        }
        refresh()
    }

    /** The folder list; FolderAdapter shows its entries last first, so the newest folder is passed last. */
    private fun chooseFolder() {
        val entries = folders.entries.reversed()
        val list = ListView(this)
        list.adapter = FolderAdapter(this, entries.map { it.key }.toTypedArray(), entries.map { it.value.size }.toTypedArray(),
            entries.map { it.value[0].path }.toTypedArray(), list, HashMap())
        folderDialog = AlertDialog.Builder(this).setView(list)
            .setPositiveButton(R.string.image_selector_all_folders) { _, _ -> onPathSelected("") }
            .show()
    }

    /** Shows one folder's media; an empty path shows every folder. */
    override fun onPathSelected(path: String) {
        folderDialog?.dismiss()
        folderDialog = null
        showFolder(path.ifEmpty { null })
    }

    /**
     * One entry per folder, built from the folder's newest item.
     */
    override fun getMediaFolders(): List<EditImage?> = folders.values.map { EditImage(it[0].path) }

    override fun getSourceTag(): String =
        pagerAdapter.fragments.getOrNull(pager.currentItem)?.getTab() ?: ""

    override fun getSelectedItems(): List<MediaViewHolder.MediaItem> = picked

    private val maxCount: Int
        get() = ImageContainer.getInstance().imageCount.let { if (it > 0) it else 9 }

    override fun onItemSelected(item: MediaViewHolder.MediaItem, tab: String) {
        // A tapped item that is already picked is unpicked; any other is picked.
        if (item.selectedCount > 0) removeSelection(item.path) else pick(item)
    }

    override fun onCameraClicked() {
    }

    /** Adds a pick; with room for one photo the pick goes straight to the editor. */
    protected fun pick(item: MediaViewHolder.MediaItem) {
        // With room for one, a tap replaces the pick and goes straight on.
        if (maxCount == 1) {
            picked.clear()
            picked.add(item)
            refresh()
            onNext()
            return
        }
        // A full selection shows the limit and ignores the tap.
        if (picked.size >= maxCount) {
            Toast.makeText(this, getString(R.string.image_selector_max, maxCount), Toast.LENGTH_SHORT).show()
            return
        }
        picked.add(item)
        refresh()
    }

    open fun removeSelection(path: String) {
        // Removes every pick with this path; refresh then renumbers the rest, so picks 1, 2, 3
        // become 1, 2 after pick 2 is removed.
        picked.removeAll { it.path == path }
        refresh()
    }

    /** Picks the path when it is not picked yet, else drops it. */
    fun selectPath(path: String) {
        if (picked.any { it.path == path }) removeSelection(path)
        else pick(folders.values.flatten().firstOrNull { it.path == path } ?: MediaViewHolder.MediaItem(path))
    }

    /** Renumbers the picks on every item of the same path and redraws the grids and the count. */
    protected fun refresh() {
        for (list in folders.values) for (item in list) {
            // A path that is not picked gets -1 + 1 = 0; the third pick gets 3.
            item.selectedCount = picked.indexOfFirst { it.path == item.path } + 1
        }
        for (fragment in pagerAdapter.fragments) fragment.adapter?.notifyDataSetChanged()
        findViewById<TextView>(R.id.selector_count).text = getString(R.string.image_selector_count, picked.size, maxCount)
    }

    /** The preview button of a cell shows that picture full screen. */
    override fun onSelectionReady(path: String, type: Int, items: List<MediaViewHolder.MediaItem>, isCustomFolder: Boolean, tabStr: String) {
        val preview = ImagePreviewDialogFragment()
        preview.setImagePath(path)
        preview.show(supportFragmentManager, "ImagePreviewDialogFragment")
    }

    override fun onToggleState(state: Boolean): Boolean {
        // Answers the opposite of the state passed in, and refreshes the grids only when the state
        // is false.
        if (!state) refresh()
        return !state
    }

    override fun onMediaSelected(editImage: EditImage, tabStr: String) {
        // Only adds: a path that is already picked stays picked.
        if (picked.none { it.path == editImage.path }) selectPath(editImage.path)
    }

    private val googlePhotos by lazy { ViewModelProvider(this).get(GooglePhotoModel::class.java) }

    /** Photos picked in Google Photos are copied in (when they have no local file) and picked here. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result with data for request code 1020 is used.
        if (requestCode != 1020 || resultCode != RESULT_OK || data == null) return
        val uris = ArrayList<Uri>()
        data.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
        // Several picks come in clipData; a single pick may come only in data.
        if (uris.isEmpty()) data.data?.let { uris.add(it) }
        googlePhotos.checkAndDownloadGooglePhoto(System.currentTimeMillis().toString(), uris, this)
    }

    /** Hands the picks, in order, to the editor; a video goes as its cell's attachment, which the grid's player reads. */
    protected open fun onNext() {
        // Next does nothing while no item is picked.
        if (picked.isEmpty()) return
        if (callingActivity != null) {
            // Opened for a result (the editor's add-photo panel): the picks go back to the editor.
            setResult(RESULT_OK, Intent().putExtra(EXTRA_PATHS, picked.map { it.path }.toTypedArray()))
            finish()
            return
        }
        // Non-null only when exactly one item is picked.
        val clip = picked.singleOrNull()?.path
        if (ImageContainer.getInstance().isChooseVideoOnSingleEdit && clip != null && BitmapPool.isVideo(clip)) {
            // The edit card's one clip goes to the video editor through its trim screen.
            startActivity(Intent(this, com.bravonex.app.videoedit.VideoEditTrimActivity::class.java)
                .putExtra("image_path", clip).putExtra("entry", "ImageSelector"))
            return
        }
        // The editor's images follow the pick order, and each video gets a clip attachment.
        ImageContainer.getInstance().setImages(picked.map { item ->
            EditImage(item.path).also { if (BitmapPool.isVideo(item.path)) it.attachment = AttachmentInfo.ofClip(item.path) }
        }.toTypedArray())
        val next = Intent(this, EditorActivity::class.java)
        // This screen's own extras are forwarded to the editor.
        intent.extras?.let { next.putExtras(it) }
        startActivity(next)
    }

    companion object {
        /** The picked paths (String[]) in the result of a picker opened for one. */
        const val EXTRA_PATHS = "paths"
    }
}
