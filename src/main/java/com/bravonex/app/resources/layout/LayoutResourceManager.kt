/*
 * Keeps the cached list of downloaded layouts in a lazily created singleton built on
 * ResourceCacheBase. On first use the list is read from the cache file as JSON with Gson, under a
 * lock on the manager, and only entries whose folder exists under the layout directory are kept.
 * Readiness recomputes each layout's archive state through StickerUtils.verifyArchive and stores
 * it on the info object. Add and delete pass through to the base class, and clearInstance lets the
 * next getSharedInstance call build and reload a fresh manager.
 */
package com.bravonex.app.resources.layout

import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.app.release.model.MaterialLayoutInfo
import com.bravonex.app.resources.ResourceInfoHelper
import com.bravonex.app.resources.sticker.StickerUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.resources.BaseResourcesInfo
import com.bravonex.baselib.resources.ResourceCacheBase
import com.bravonex.baselib.resources.ResourceFileUtils
import com.bravonex.baselib.util.AppLog
import java.io.File
import java.util.LinkedList

class LayoutResourceManager : ResourceCacheBase<MaterialLayoutInfo>(LayoutResourceConfig.getDownloadedListFileName()) {
    private val stickerDownloadedAction = "ACTION_STICKER_DOWNLOADED"
    private val stickerDeleteAction = "ACTION_STICKER_DELETE"
    private val procNameExtra = "EXTRA_PROC_NAME"
    private val layoutInfoFileName: String
    private val checkCycleKey: String
    private val unlockFileName: String
    private val layoutType: String
    init {
        // This runs before the four names below are assigned, so anything reached from loadList
        // during construction still sees them unset.
        if (items == null) {
            loadList(false)
        }
        layoutInfoFileName = "layout_info"
        checkCycleKey = "layout_check_cycle"
        unlockFileName = "layout_unlock_file"
        layoutType = "layout"
    }

    override fun isResourceReady(info: BaseResourcesInfo?, isForce: Boolean): Boolean {
        return isArchiveReady(info as MaterialLayoutInfo, isForce)
    }

    /**
     * Delegates to the base class deleteResource through deleteLayoutResource, so the override keeps
     * the base removal behaviour.
     */
    override fun deleteResource(info: BaseResourcesInfo?): Boolean {
        return deleteLayoutResource(info as MaterialLayoutInfo)
    }

    override fun getResourcePath(info: BaseResourcesInfo?): String {
        // The cast selects the protected MaterialLayoutInfo overload, so this call does not
        // recurse into this override.
        return getResourcePath(info as MaterialLayoutInfo)
    }

    fun clearInstance() {
        // The next getSharedInstance call then builds a new manager, and its init reloads the
        // list.
        instance = null
    }
    override fun resolveFile(lang: Int): File {
        return TheApplication.getApplication().getFileStreamPath(layoutInfoFileName + lang)
    }
    private fun loadList(forceLoad: Boolean): LinkedList<MaterialLayoutInfo>? {
        // With no cache file, or with empty text below, the result is null and items stays null,
        // so the next call reads the file again.
        if (getCacheFile() == null) return null
        if (items != null) return items

        synchronized(this) {
            // Checked again under the lock so that two threads entering together parse the file
            // only once.
            if (items != null) return items

            val jsonData = StoragePaths.readText(getCacheFile(), "UTF-8")
            if (TextUtils.isEmpty(jsonData)) return null

            var list: List<MaterialLayoutInfo>? = null
            try {
                list = Gson().fromJson<List<MaterialLayoutInfo>>(jsonData, object : TypeToken<List<MaterialLayoutInfo>>() {}.type)
            } catch (e: Exception) {
                Log.e("StickerResourceManager", "cannot parse download file from JSON!!! Try to re-construct the file...")
                // With forceLoad, loadDefaults calls loadList(false) again under the same
                // reentrant lock. That inner call fails the same way but does not recurse, and
                // both calls return null.
                if (forceLoad) loadDefaults()
            }

            if (list != null) {
                // A JSON array with no entries still sets items to an empty list, so later calls
                // return it without rereading the file.
                items = LinkedList()
                AppLog.verbose("" + list.size)
                for (info in list) {
                    if (isInfoValid(info, false)) {
                        items!!.add(info)
                    }
                }
            }
        }

        return items
    }
    override fun getResourceList(): LinkedList<MaterialLayoutInfo>? {
        return loadList(true)
    }
    override fun getCacheKey(): String {
        return checkCycleKey
    }
    override fun getAssetPath(): String {
        return layoutType
    }
    /**
     * Delegates to the base class addResource through addLayoutResource.
     */
    override fun addResource(info: BaseResourcesInfo?): Boolean {
        return addLayoutResource(info as MaterialLayoutInfo)
    }
    override fun loadDefaults() {
        loadList(false)
    }
    override fun getUrlFormat(): String? {
        return StickerUtils.apiUrl
    }
    fun addLayoutResource(info: MaterialLayoutInfo): Boolean {
        return super.addResource(info)
    }

    fun deleteLayoutResource(info: MaterialLayoutInfo): Boolean {
        return super.deleteResource(info)
    }
    protected fun getResourcePath(info: MaterialLayoutInfo): String {
        return ResourceInfoHelper.getDownloadPath(info) + info.packageName + File.separator
    }

    protected fun isArchiveReady(info: MaterialLayoutInfo, isForce: Boolean): Boolean {
        // Stores the fresh state on info as a side effect, so later readers of archieveState see
        // this result.
        info.archieveState = StickerUtils.verifyArchive(info.versionCode, getResourcePath(info), info.archivesContent)
        // 2: every archive entry is present
        return info.archieveState == 2
    }
    /**
     * Builds the same path as getResourcePath, but is public.
     */
    fun getLayoutDirectoryFor(info: MaterialLayoutInfo): String {
        return ResourceInfoHelper.getDownloadPath(info) + info.packageName + File.separator
    }
    fun isIdDownloaded(id: Int): Boolean {
        synchronized(this) {
            // Refreshes items through getResourceList, which returns the cached list once it is
            // loaded.
            items = getResourceList()
            if (items == null) {
                return false
            }
            val list = items
            for (info in list!!) {
                // Ids are compared as strings, so id 42 matches "42" but not "042".
                if ("" + id == info.id) {
                    return true
                }
            }
        }

        return false
    }
    fun isInfoValid(info: MaterialLayoutInfo?, invalidate: Boolean): Boolean {
        if (info == null) {
            return false
        }

        // Only the existence of the layout's folder under the layout directory is checked, not its
        // contents.
        if (!StoragePaths.fileExists(layoutDirectory + info.packageName + File.separator, true)) {
            return false
        }

        // A present folder counts as valid only when invalidate is false, and loadList passes
        // false.
        return !invalidate
    }
    companion object Companion {
        private var instance: LayoutResourceManager? = null
        private val layoutDirectory: String = ResourceFileUtils.defaultDirectory + "/" + ".layout/"
        fun setInstance(manager: LayoutResourceManager?) {
            instance = manager
        }

        fun getLayoutDirectory(): String {
            return layoutDirectory
        }

        fun getLayoutDirectoryPath(): String {
            return Companion.getLayoutDirectory()
        }

        fun getInstance(): LayoutResourceManager? {
            return instance
        }
        fun getSharedInstance(): LayoutResourceManager {
            return getOrCreateInstance()
        }
        fun getOrCreateInstance(): LayoutResourceManager {
            // Double-checked creation under the class lock. The first construction may read and
            // parse the cache file in init.
            if (getInstance() == null) {
                synchronized(LayoutResourceManager::class.java) {
                    if (getInstance() == null) {
                        setInstance(LayoutResourceManager())
                    }
                }
            }

            return getInstance()!!
        }
    }
}
