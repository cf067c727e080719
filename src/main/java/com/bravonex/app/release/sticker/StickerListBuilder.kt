/*
 * Turns a list of sticker packages into pages of up to eight DecorationItem entries, kept in the
 * shared stickers list that buildStickerList rebuilds. Each page is a StickerInfo2 whose path
 * names its package and whose type is its page number within that package, or -1 for a single
 * placeholder page. Pages come from image files in the free-crop folder, from resource id arrays,
 * or from downloaded archive entries. The lookup and count methods read whatever that list holds,
 * which is empty until buildStickerList runs.
 */
package com.bravonex.app.release.sticker

import android.app.Activity
import android.text.TextUtils
import com.bravonex.app.release.DecorationItem
import com.bravonex.app.resources.ResourceRepository
import com.bravonex.app.resources.ResourceInfoHelper
import com.bravonex.app.resources.sticker.StickerInfo
import com.bravonex.app.resources.sticker.StickerList
import com.bravonex.app.resources.sticker.StickerUtils
import com.bravonex.imagelib.ImageLibConfig
import com.bravonex.imagelib.bitmap.BitmapUtils
import java.io.File

class StickerListBuilder {
    /**
     * Pages from the last build; buildStickerList returns this same list object, not a copy.
     */
    val stickers = mutableListOf<StickerInfo2>()
    /**
     * Number of free-crop pages from the last build, or 1 when a placeholder page stood in for
     * them.
     */
    private var itemCount = 1

    /**
     * Lets image Files and the add and delete DecorationItems share one list, so they are numbered
     * and paged together.
     */
    private data class FreeCropItem(val objects: Any)

    private class FileTimeComparator : Comparator<File> {
        fun compareByModified(file1: File, file2: File): Int =
            when {
                file1.lastModified() < file2.lastModified() -> -1
                file1.lastModified() > file2.lastModified() -> 1
                else -> 0
            }

        override fun compare(o1: File, o2: File): Int = compareByModified(o1, o2)
    }

    /**
     * Returns the index of the first page of the matching package, since type 0 marks a package's
     * first page; -1 when the list or name is empty or nothing matches.
     */
    fun indexOfSticker(name: String?): Int {
        var index = -1
        if (stickers.isEmpty() || TextUtils.isEmpty(name)) {
            return index
        }
        stickers.forEachIndexed { i, info ->
            if (info.path == name && info.type == 0) {
                return i
            }
        }
        return index
    }

    /**
     * Same search as indexOfSticker, keyed by package id.
     */
    fun indexOfPackage(pkgId: String): Int {
        var index = -1
        if (stickers.isEmpty() || TextUtils.isEmpty(pkgId)) {
            return index
        }
        stickers.forEachIndexed { i, info ->
            if (info.path == pkgId && info.type == 0) {
                return i
            }
        }
        return index
    }

    /**
     * True when packageName is empty or "giphy", false when index is out of range, otherwise true
     * only if the page at index belongs to another package.
     */
    fun isDifferentAt(packageName: String?, index: Int): Boolean {
        if (TextUtils.isEmpty(packageName)) {
            return true
        }

        if ("giphy" == packageName) {
            return true
        }

        val info = stickers.getOrNull(index)
        return info != null && packageName != info.path
    }

    /**
     * Counts pages, not stickers: a package with 10 icons has two pages, so the result is 2.
     */
    fun countById(id: String?): Int {
        if (TextUtils.isEmpty(id)) {
            return 0
        }

        return stickers.count { it.path == id }
    }

    fun removeGiphyStickers(
        activity: Activity?,
        stickerList: StickerList?
    ) {
        if (activity == null || stickerList == null) {
            return
        }

        // Drops the entry with id "10", the id that buildStickerList turns into the giphy page.
        stickerList.removeAll { it.id == "10" }
    }

    fun buildStickerList(stickerList: StickerList?): List<StickerInfo2>? {
        // An empty non-null list returns null and leaves the previous pages in place; a null list
        // clears them and returns the empty list.
        if (stickerList != null && stickerList.size == 0) {
            return null
        }

        stickers.clear()
        stickerList?.forEach { s ->
            if (s.archieveState == 3) {
                if ("1" == s.id) {
                    val body = loadLocalStickers(s)
                    if (body.isNotEmpty()) {
                        stickers.addAll(body)
                        // body.size counts pages, so 20 saved files plus the two buttons give 22
                        // items and 3 pages.
                        itemCount = body.size
                    } else {
                        stickers.add(createFreeCropItem())
                        itemCount = 1
                    }

                } else if ("10" == s.id) {
                    stickers.add(createGiphyItem())
                } else {
                    buildGroupedStickers(s.id, s, s.iconResGroup)?.let {
                        stickers.addAll(it)
                    }
                }

            } else {

                stickers.addAll(loadArchiveStickers(s))
            }
        }

        return stickers
    }

    val freeCropCount: Int
        get() {
            // Type -1 marks the placeholder page, which holds no items.
            val freeCropPages = stickers.filter { it.path == "freeCrop" && it.type != -1 }
            // Subtracts the add and delete buttons: one page holding 3 files has 5 items, giving
            // 3.
            return freeCropPages.map { it.items.size }.sum() - 2
        }

    val freeCropItemCount: Int
        get() = itemCount

    private fun loadLocalStickers(s: StickerInfo): List<StickerInfo2> {
        val noStickers = mutableListOf<StickerInfo2>()
        val dir = BitmapUtils.getAppDirectory() + ImageLibConfig.getFreeCropFolder()
        val imagePath = File(dir)
        if (!imagePath.exists()) {
            return noStickers
        }
        if (!imagePath.isDirectory) {
            return noStickers
        }

        val listFiles = imagePath.listFiles()

        val files = listFiles?.toMutableList() ?: mutableListOf()

        // Oldest first, so the newest files sit at the end of the list.
        files.sortWith(FileTimeComparator())

        // Only the newest 100 files are kept
        if (files.size > 100) {
            // With 130 files, regular files at indices 0 to 29 are deleted from disk; the list
            // itself is not shortened, so the subList below skips them.
            files.withIndex().filter { it.index < files.size - 100 }.filter { it.value.isFile }.forEach {
                it.value.delete()
            }
        }

        if (files.size > 0) {
            // Starts 100 from the end when over the limit, so 130 files keep indices 30 to 129.
            val temp = files.subList(if (files.size > 100) files.size - 100 else 0, files.size)

            val pathList =
                temp.map { FreeCropItem(it) }.toMutableList()
            // The add button goes first and the delete button last, so they land on the first and
            // last pages.
            pathList.add(0, FreeCropItem(createAddButton()))
            pathList.add(FreeCropItem(createDeleteButton()))

            // Eight items per page
            return pathList.distinct().withIndex().groupBy { it.index / 8 }.map { x ->
                StickerInfo2().also {
                    it.path = s.packageName
                    it.type = x.key
                    x.value.forEach { info ->
                        val value = info.value.objects
                        if (value is DecorationItem) {
                            it.items.add(value)
                        } else if (value is File) {
                            it.items.add(
                                DecorationItem().also { item ->
                                    item.path = value.absolutePath
                                    // resId holds the position in the combined list, so the first
                                    // file gets 1 because the add button takes 0.
                                    item.resId = info.index
                                    item.stickerInfo = s
                                    item.type = 2
                                    item.isLocal = true
                                }
                            )
                        }
                    }
                }
            }
        }
        // Reached for an empty folder; the caller then adds a single placeholder page.
        return emptyList()
    }

    private fun createAddButton() = DecorationItem().also {
        it.path = "add_freecrop.png"
        it.type = 2
        it.isLocal = true
    }

    private fun createDeleteButton() = DecorationItem().also {
        it.path = "delete_freecrop.png"
        it.type = 2
        it.isLocal = true
    }

    private fun createFreeCropItem() = StickerInfo2().also {
        it.path = "freeCrop"
        it.type = -1
    }

    private fun createGiphyItem() = StickerInfo2().also {
        it.path = "giphy"
        it.type = -1
    }

    private fun buildGroupedStickers(
        packageName: String?,
        s: StickerInfo,
        iconResGroup: IntArray?
    ): List<StickerInfo2> {
        // Returns no pages when the name is empty, differs from the package id or there are no
        // icons; buildStickerList passes s.id itself, so there only the icon array decides.
        if (TextUtils.isEmpty(packageName) || s.id != packageName || iconResGroup == null) {
            return mutableListOf()
        }

        // Ten icons give page 0 with eight items and page 1 with two; index keeps the position in
        // the whole array, so the last two get 8 and 9.
        return iconResGroup.withIndex().groupBy { it.index / 8 }.map { x ->
            StickerInfo2().also {
                it.path = s.packageName
                it.type = x.key
                it.items.addAll(x.value.map { decoItem ->
                    DecorationItem().also { item ->
                        item.resId = decoItem.value
                        item.index = decoItem.index
                        item.type = 0
                        item.stickerInfo = s
                    }
                })
            }
        }.toList()
    }

    private fun loadArchiveStickers(s: StickerInfo): List<StickerInfo2> {
        // Each of the three checks below yields no pages: archive not ready, not downloaded, or no
        // entries.
        if (!StickerUtils.isArchiveReady(s, false)) {
            return mutableListOf()
        }

        // The cast assumes every StickerInfo here is also a ResourceRepository and throws otherwise.
        val info = s as ResourceRepository
        if (!ResourceInfoHelper.isDownloadedToLocal(info)) {
            return mutableListOf()
        }

        val archivesContent = s.archivesContent ?: return mutableListOf()
        if (archivesContent.size == 0) {
            return mutableListOf()
        }

        val downloadLocalArchivePath = ResourceInfoHelper.getDownloadPath(info)

        return archivesContent.withIndex().groupBy { it.index / 8 }.map { x ->
            StickerInfo2().also {
                it.path = s.packageName
                it.type = x.key
                it.items.addAll(x.value.map { decoItem ->
                    DecorationItem().also { item ->
                        item.packageName = s.packageName
                        // Each archive entry is appended to the download folder path to form the
                        // image path.
                        item.path = downloadLocalArchivePath + decoItem.value
                        item.stickerInfo = s
                        item.index = decoItem.index
                        item.fromPackage = true
                        item.fromPreview = true
                        item.type = 3
                    }
                })
            }
        }.toList()
    }

    companion object Companion {
        @JvmStatic
        fun isBuiltIn(deco: DecorationItem): Boolean {
            return deco.isLocal && (deco.path == "add_freecrop.png" || deco.path == "delete_freecrop.png")
        }
    }
}
