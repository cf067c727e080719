/*
 * Keeps the cached list of downloaded fonts in a lazily created singleton built on
 * ResourceCacheBase. It stores its info file per language and supplies its own check-cycle key and
 * asset path. Readiness comes from the archive state already stored on each FontResourceInfo, and
 * resource paths are built from the download path plus the package name.
 */
package com.bravonex.app.resources.font

import com.bravonex.app.resources.ResourceInfoHelper
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.resources.BaseResourcesInfo
import com.bravonex.baselib.resources.ResourceCacheBase
import com.bravonex.baselib.resources.ResourceFileUtils
import java.io.File
import java.util.LinkedList

class FontResourceManager : ResourceCacheBase<FontResourceInfo>("font_downloaded_list_file") {
    private val fontInfoKey = "font_info"
    private val fontCheckCycleKey = "font_check_cycle"
    private val fontType = "font"

    companion object {
        private var instance: FontResourceManager? = null
        private val fontDirectory: String = ResourceFileUtils.defaultDirectory + "/" + ".Fonts/"

        fun setInstance(manager: FontResourceManager?) {
            instance = manager
        }

        fun getInstance(): FontResourceManager? {
            return instance
        }

        fun getSharedInstance(): FontResourceManager {

            // The second check inside the class lock means two threads racing on the first call
            // still end up sharing one instance.
            if (getInstance() == null) {
                synchronized(FontResourceManager::class.java) {
                    if (getInstance() == null) {
                        setInstance(FontResourceManager())
                    }
                }
            }

            return getInstance()!!
        }

    }

    override fun loadDefaults() {
    }

    override fun isResourceReady(info: BaseResourcesInfo?, isForce: Boolean): Boolean {
        return isArchiveReady(info as FontResourceInfo, isForce)
    }

    override fun getResourcePath(info: BaseResourcesInfo?): String {
        return getFontDirectoryFor(info as FontResourceInfo)
    }

    override fun getUrlFormat(): String? {
        return null
    }

    public override fun getResourceList(): LinkedList<FontResourceInfo>? {
        return items
    }

    override fun resolveFile(lang: Int): File {
        // For lang 3 this resolves the app-private file named font_info3.
        return TheApplication.getApplication().getFileStreamPath(fontInfoKey + lang)
    }

    override fun getCacheKey(): String {
        return fontCheckCycleKey
    }

    override fun getAssetPath(): String {
        return fontType
    }

    protected fun getFontDirectoryFor(info: FontResourceInfo): String {
        return ResourceInfoHelper.getDownloadPath(info) + info.packageName + File.separator
    }

    /**
     * Reads archieveState as already set on info and does not recompute it, so the answer is only
     * as current as the last check that stored it.
     */
    protected fun isArchiveReady(info: FontResourceInfo, isForce: Boolean): Boolean {
        // 2: every archive entry is present
        return info.archieveState == 2
    }
}
