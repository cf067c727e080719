/*
 * Holds the editing state of one image in a grid layout and round-trips it through Gson. The
 * source path stays fixed, and derived files (crop, filter, result, mask, preview, cutout, mosaic)
 * are layered on top of it. Each path setter first calls updateCurrentActivePath, so the most
 * recently set non-null path wins in getDisplayPath, while getBestPath and getOutputPath fall back
 * through fixed priorities. The filter choice is kept as ids inside filterData and resolved
 * through FilterGroupManager on every read. Fields marked @Transient, such as layoutItem and
 * mosaic, are skipped by Gson and come back null after fromJson.
 */
package com.bravonex.app.release

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.draft.cat.Filter
import com.bravonex.app.release.draft.cat.Mosaic
import com.bravonex.baselib.resources.ResourceLockUtils
import com.bravonex.imagelib.bitmap.ImageAdjustments
import com.bravonex.imagelib.filter.FilterUtils
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo
import com.bravonex.imagelib.focus.FocusAreaParams
import com.bravonex.imagelib.resources.filter.FilterGroupInfo
import com.bravonex.imagelib.resources.filter.FilterGroupManager

/**
 * 每张图片对应的item
 */
class EditImage(@JvmField @SerializedName("path")var path: String = "") {

    /**
     * Size of the grid cell this image occupies; copy carries it over, and none of the reset
     * methods touch it.
     */
    @SerializedName("gridWidth")
    @JvmField var gridWidth: Int = 0

    @SerializedName("gridHeight")
    @JvmField var gridHeight: Int = 0

    @SerializedName("magnetLeft")
    @JvmField var magnetLeft: Boolean = false

    @SerializedName("magnetTop")
    @JvmField var magnetTop: Boolean = false

    @SerializedName("magnetRight")
    @JvmField var magnetRight: Boolean = false

    @SerializedName("magnetBottom")
    @JvmField var magnetBottom: Boolean = false

    @SerializedName("magnetCenterX")
    @JvmField var magnetCenterX: Boolean = false

    @SerializedName("magnetCenterY")
    @JvmField var magnetCenterY: Boolean = false

    @JvmField var attachment: AttachmentInfo? = null


    @SerializedName("isCover")
    var isCover: Boolean = false

    @Transient
    @JvmField var property: ImageAdjustments.AdjustParams? = null
    /**
     * Reads and writes go through filterData, so the adjustments are serialized with the filter
     * data. The setter stores property.copy(), and a null argument fails at the non-null
     * assertion.
     */
    var imageProperty: ImageAdjustments.AdjustParams?
        get() = filterData.imageProperty
        set(property) {
            filterData.imageProperty = property!!.copy()
        }

    private var editedPath: String? = null
    @SerializedName("filterPath")
    private var filterPath: String? = null
    private var resultPath: String? = null
    private var maskPath: String? = null
    private var previewPath: String? = null
    @SerializedName("cutoutPath")
    private var cutoutPath: String? = null

    @Transient
    @JvmField
    var filterGroup: FilterGroupInfo? = null

    @Transient
    @JvmField
    var filterInfo: IFilterInfo? = null

    /**
     * Starts in the same no-filter state that setFilter(null, null) writes: no group id, filter id
     * -1, not premium, plus fresh adjustment params.
     */
    @SerializedName("filterData")
    private var filterData: Filter = Filter(null, -1, ImageAdjustments.AdjustParams(), false)

    @Transient
    private var layoutItem: GridShape? = null

    @SerializedName("batchWidth")
    private var batchWidth: Int = 0

    @SerializedName("batchHeight")
    private var batchHeight: Int = 0

    /**
     * Last non-null path handed to one of the path setters; getDisplayPath prefers it over every
     * other path.
     */
    @SerializedName("currentActivePath")
    private var currentActivePath: String? = null // 当前生效的path

    @SerializedName("videoSinglePath")
    var videoSinglePath: String? = null

    @SerializedName("isRemoveBackground")
    private var isRemoveBackground: Boolean = false

    @Transient
    private var mosaic: Mosaic? = null

    @SerializedName("videoImageTempPath")
    var videoImageTempPath: String? = null

    @SerializedName("cameraSinglePath")
    var cameraSinglePath: String? = null
        private set

    @SerializedName("videoSingleOrininalPosition")
    var videoSingleOriginalPosition: Int = 0

    @SerializedName("hasThanksgivingElement")
    var hasThanksgivingElement: Boolean = false

    @SerializedName("focusedParameter")
    var focusedParameter: FocusAreaParams? = null

    fun setRemoveBackground(removeBackground: Boolean) {
        isRemoveBackground = removeBackground
    }

    fun isRemoveBackground() = isRemoveBackground


    // 编辑操作完成的备份路径
    @SerializedName("backUpPath")
    var backUpPath: String? = null

    /**
     * Rotation, both mirrors, the offsets, scale and zoom status make up the transform. The
     * identity values are 0 degrees, 1 for each mirror, zero offsets, scale 1 and zoom status 0,
     * which is what isTransformed tests and what the reset methods write back.
     */
    @SerializedName("degrees")
    @JvmField var degrees = 0
    @SerializedName("degreesFlag")
    var degreesFlag = 0
        private set
    // 左右镜像
    @SerializedName("mirror")
    @JvmField var mirror = 1
    // 上下镜像
    @SerializedName("vmirror")
    @JvmField var vmirror = 1
    @SerializedName("offsetX")
    @JvmField var offsetX = 0f
    @SerializedName("offsetY")
    @JvmField var offsetY = 0f
    @SerializedName("scale")
    @JvmField var scale = 1f
    @SerializedName("zoom_status")
    @JvmField var zoomStatus = 0
    @SerializedName("isCropBack")
    var isCropBack = false

    @SerializedName("videoSingleOnceSaved")
    var videoSingleOnceSaved: Boolean = false


    @SerializedName("isDouble")
    var isDouble = true

    @SerializedName("isFit")
    @JvmField var isFit = false

    // 是否是表情包
    @SerializedName("isMeme")
    var isMeme = false

    // 是否是gif图标识字段
    @SerializedName("isGif")
    var isGif = false

    @SerializedName("isFromTenor")
    var isFromTenor = false

    /**
     * Default slider values for the alpha filters and the three glitch filter kinds. clear writes
     * these same numbers back, so a changed default has to be changed in both places.
     */
    @SerializedName("filterAlphaProgress")
    @JvmField var filterAlphaProgress: Int = 80

    @SerializedName("filterGlitchOffsetProgress")
    @JvmField var filterGlitchOffsetProgress: Float = 87.5f

    @SerializedName("filterGlitch2OffsetProgress")
    @JvmField var filterGlitch2OffsetProgress: Float = 51.875f

    @SerializedName("filterGlitch3OffsetProgress")
    @JvmField var filterGlitch3OffsetProgress: Float = 77.77f


    fun setLayoutItem(layoutItem: GridShape?) {
        this.layoutItem = layoutItem
    }

    fun getLayoutItem(): GridShape? {
        return layoutItem
    }

    fun setMosaic(mosaic: Mosaic?) {
        this.mosaic = mosaic
    }

    /**
     * Builds a new image by field assignment. Fields not listed here, for example magnetCenterX,
     * backUpPath, degreesFlag and the filter progress values, keep their initial values in the
     * copy. layoutItem, attachment, focusedParameter and mosaic are assigned by reference, so the
     * copy shares those objects with this image.
     */
    fun copy(): EditImage {
        val image = EditImage()
        image.editedPath = editedPath
        image.path = path
        image.filterPath = filterPath
        image.maskPath = maskPath
        image.previewPath = previewPath
        image.resultPath = resultPath
        image.videoSinglePath = videoSinglePath
        image.degrees = degrees
        image.mirror = mirror
        image.vmirror = vmirror
        image.offsetX = offsetX
        image.offsetY = offsetY
        image.scale = scale
        image.isDouble = isDouble
        image.layoutItem = layoutItem
        image.zoomStatus = zoomStatus
        image.isCropBack = isCropBack
        image.isFit = isFit
        // The adjustments are rebuilt from their five components, and the imageProperty setter
        // then writes them into the copy's own filterData.
        if (imageProperty != null) {
            val lightness = imageProperty!!.lightness
            val contrast = imageProperty!!.contrast
            val saturation = imageProperty!!.saturation
            val hue = imageProperty!!.hue
            val imageSharpen = imageProperty!!.sharpness
            image.imageProperty = ImageAdjustments.AdjustParams(
                lightness,
                contrast,
                saturation,
                hue,
                imageSharpen
            )
        }
        // The filter is resolved from its ids and stored again. If FilterGroupManager no longer
        // knows the group, the copy ends up in the no-filter state.
        image.setFilter(getFilterGroup(), getFilterInfo())

        image.videoSingleOnceSaved = videoSingleOnceSaved
        image.gridWidth = gridWidth
        image.gridHeight = gridHeight
        image.magnetLeft = magnetLeft
        image.magnetTop = magnetTop
        image.magnetRight = magnetRight
        image.magnetBottom = magnetBottom
        image.currentActivePath = currentActivePath
        image.attachment = attachment
        image.focusedParameter = focusedParameter
        image.isRemoveBackground = isRemoveBackground
        image.cutoutPath = cutoutPath
        image.isCover = isCover
        image.batchWidth = batchWidth
        image.batchHeight = batchHeight
        image.mosaic = mosaic
        return image
    }

    /**
     * Returns the transform to identity, clears the fit flag, resets any attachment and zeroes the
     * batch size. Paths, filter and adjustments stay as they are.
     */
    fun resetEdits() {
        degrees = 0
        mirror = 1
        vmirror = 1
        offsetX = 0f
        offsetY = 0f
        scale = 1f
        zoomStatus = 0
        isFit = false
        if (hasAttachment()) {
            attachment!!.reset()
        }
        batchWidth = 0
        batchHeight = 0
    }

    /**
     * Like resetEdits, but keeps both mirror values, the attachment and the batch size.
     */
    fun resetTransform() {
        degrees = 0
        offsetX = 0f
        offsetY = 0f
        scale = 1f
        zoomStatus = 0
        isFit = false
    }

    /**
     * Drops every derived path except cutoutPath and backUpPath, and removes the filter, mosaic
     * and focus. It restores the default adjustments and slider values, but leaves isFit, the
     * attachment and the remove-background flag unchanged.
     */
    fun clear() {
        degrees = 0
        mirror = 1
        vmirror = 1
        offsetX = 0f
        offsetY = 0f
        scale = 1f
        zoomStatus = 0
        editedPath = null
        filterPath = null
        resultPath = null
        maskPath = null
        previewPath = null
        currentActivePath = null
        videoSinglePath = null
        setFilter(null, null)

        filterAlphaProgress = 80
        filterGlitchOffsetProgress = 87.5f
        filterGlitch2OffsetProgress = 51.875f
        filterGlitch3OffsetProgress = 77.77f

        imageProperty = ImageAdjustments.AdjustParams()
        focusedParameter = null
        mosaic = null

    }

    /**
     * Resets only position, scale and zoom; rotation, mirrors and isFit stay.
     */
    fun resetOffsetScale() {
        offsetX = 0f
        offsetY = 0f
        scale = 1f
        zoomStatus = 0
    }


    /**
     * Order is the active path, then a non-empty filterPath, then getBestPath. Example: after
     * setFilterPath("f") and setResultPath("r") the active path is "r" and is returned. After a
     * following setResultPath(null) the active path is cleared and "f" is returned.
     */
    fun getDisplayPath(): String? {
        if (currentActivePath != null) return currentActivePath
        return if (!TextUtils.isEmpty(filterPath)) filterPath else getBestPath()
    }

    /**
     * 从EditImage里取得最适合的path
     * 此处的优先级为： resultPath > maskImagePath > editedPath > path
     */
    fun getBestPath(): String? {
        // Every branch returns a non-null string, ending with an empty string when even path is
        // empty. The second step reads the transient mosaic, so it is skipped after fromJson.
        if (!TextUtils.isEmpty(resultPath)) {
            return resultPath
        }
        val mosaicImagePath = mosaic?.mosaicImagePath
        if (mosaicImagePath != null && mosaicImagePath.isNotEmpty()) {
            return mosaicImagePath
        }
        if (!TextUtils.isEmpty(editedPath)) {
            return editedPath
        }
        return if (!TextUtils.isEmpty(path)) {
            path
        } else ""
    }

    /**
     * 从EditImage里取得最适合的截图path
     * 此处的优先级为： resultPath > editedPath > cutoutPath > path
     */
    fun getOutputPath(): String? {
        // Unlike getBestPath, this ignores the mosaic image and checks cutoutPath after
        // editedPath.
        if (!TextUtils.isEmpty(resultPath)) {
            return resultPath
        }
        if (!TextUtils.isEmpty(editedPath)) {
            return editedPath
        }
        if (!TextUtils.isEmpty(cutoutPath)) {
            return cutoutPath
        }
        return if (!TextUtils.isEmpty(path)) {
            path
        } else ""

    }

    /**
     * 设置预览图
     */
    fun setPreviewPath(path: String?) {
        // Null or empty input is ignored, so the preview can be cleared only by clear or
        // clearPaths.
        if (!TextUtils.isEmpty(path)) {
            previewPath = path
        }
    }

    fun getPreviewPath(): String? {
        if (!TextUtils.isEmpty(previewPath)) {
            return previewPath
        }
        // Falls back to the source path when no preview was recorded.
        return if (!TextUtils.isEmpty(path)) {
            path
        } else ""
    }

    /**
     * 设置裁剪图
     * @param absolutePath
     */
    fun setEditedPath(absolutePath: String?) {
        // Once a result exists, a new crop replaces resultPath, editedPath stays untouched and the
        // preview is not updated. Example: with resultPath "r", setEditedPath("c") makes
        // resultPath "c". With no result, it sets editedPath and, if non-empty, the preview.
        updateCurrentActivePath(editedPath, absolutePath)
        if (!TextUtils.isEmpty(resultPath)) {
            resultPath = absolutePath
        } else {
            editedPath = absolutePath
            setPreviewPath(absolutePath)
        }
    }

    /**
     *应用编辑界修改的地址
     * @param absolutePath
     */
    fun applyResultPath(absolutePath: String?) {
        setResultPath(absolutePath)
    }

    /**
     * Clears the same derived paths as clear but leaves currentActivePath and cutoutPath set, so
     * getDisplayPath can still return the last active path afterwards.
     */
    fun clearPaths() {
        filterPath = null
        editedPath = null
        resultPath = null
        maskPath = null
        previewPath = null
        mosaic = null
    }

    fun hasAnyPath(): Boolean {
        // cutoutPath and currentActivePath are not considered, and a mosaic counts even when its
        // image path is empty.
        return mosaic != null || !TextUtils.isEmpty(filterPath) || !TextUtils.isEmpty(editedPath)
                || !TextUtils.isEmpty(resultPath) || !TextUtils.isEmpty(maskPath)
    }

    fun hasFilterPath(): Boolean {
        return !TextUtils.isEmpty(filterPath)
    }

    fun getMaskPathsFor(absolutePath: String?): List<DoodleItem>? {
        val maskPathList = mosaic?.maskPathList
        // The doodle items in maskPathList.second are returned only when maskPathList.first equals
        // the argument; otherwise, and with no mosaic, the result is null.
        return if (maskPathList?.first == absolutePath) {
            mosaic?.maskPathList?.second
        } else {
            null
        }
    }

    fun getFilterPath(): String? {
        return filterPath
    }

    fun setFilterPath(filterPath: String?) {
        updateCurrentActivePath(this.filterPath, filterPath)
        this.filterPath = filterPath
    }

    fun getResultPath(): String? {
        return resultPath
    }

    fun setResultPath(resultPath: String?) {
        updateCurrentActivePath(this.resultPath, resultPath)
        this.resultPath = resultPath
        setPreviewPath(resultPath)
    }

    /**
     * Makes the cutout the current image on every chain: it also becomes resultPath and
     * editedPath, so for a non-null path getBestPath, getOutputPath and getDisplayPath all return
     * it.
     */
    fun setCutoutPath(path: String?) {
        updateCurrentActivePath(this.cutoutPath, path)
        this.cutoutPath = path
        resultPath = path
        editedPath = path
        setPreviewPath(path)
    }

    fun getCutoutPath(): String? {
        return cutoutPath
    }

    fun getMosaicImagePath(): String? {
        return if (mosaic != null) mosaic!!.mosaicImagePath else null
    }

    fun getMaskPath(): String? {
        return maskPath
    }

    fun setMaskPath(maskPath: String?) {
        updateCurrentActivePath(this.maskPath, maskPath)
        this.maskPath = maskPath
    }

    /**
     * A non-null newPath always becomes active. A null newPath clears the active path only when it
     * was lastPath, so clearing an older path leaves a newer one active. Example: with active "r"
     * and maskPath "m", setMaskPath(null) keeps "r".
     */
    private fun updateCurrentActivePath(lastPath: String?, newPath: String?) {
        if (newPath == null) {
            if (!TextUtils.isEmpty(currentActivePath) && currentActivePath == lastPath) {
                currentActivePath = null
            }
        } else {
            currentActivePath = newPath
        }
    }

    /**
     * isFit is not part of this test, so a fitted image with identity values counts as
     * untransformed.
     */
    val isTransformed: Boolean
        get() = (degrees != 0 || offsetX != 0f || offsetY != 0f
                || scale != 1f || mirror != 1 || vmirror != 1
                || zoomStatus != 0)

    fun hasAttachment(): Boolean {
        return attachment != null
    }


    /**
     * Identity is the source path only, so copies, and images holding different edits of the same
     * file, are equal in sets, maps and list lookups.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EditImage) return false
        return path == other.path
    }

    override fun hashCode(): Int {
        return path?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "Image{" +
                "mirror=" + mirror +
                ", vmirror=" + vmirror +
                ", offsetX=" + offsetX +
                ", offsetY=" + offsetY +
                ", scale=" + scale +
                ", zoom_status=" + zoomStatus +
                ", isfit=" + isFit +
                '}'
    }

    /**
     * Does nothing unless the transient filterGroup field was assigned, which getFilterGroup does
     * not do. The type picks the field that stores the value. The 160 range and every other
     * non-glitch type truncate to Int (55.9 becomes 55), while the glitch types keep the float.
     */
    fun setFilterProgress(progress: Float) {
        if (filterGroup == null) return
        val type = filterGroup!!.type
        if (FilterUtils.isType160Range(type)) {
            filterAlphaProgress = progress.toInt()
        } else if (FilterUtils.isGlitchType(type)) {
            filterGlitchOffsetProgress = progress
        } else if (FilterUtils.isGlitch2Type(type)) {
            filterGlitch2OffsetProgress = progress
        } else if (FilterUtils.isGlitch3Type(type)) {
            filterGlitch3OffsetProgress = progress
        } else {
            filterAlphaProgress = progress.toInt()
        }
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    fun getBatchWidth(): Int {
        return batchWidth
    }

    fun setBatchWidth(batchWidth: Int) {
        this.batchWidth = batchWidth
    }

    fun getBatchHeight(): Int {
        return batchHeight
    }

    fun setBatchHeight(batchHeight: Int) {
        this.batchHeight = batchHeight
    }

    /**
     * A null in either argument removes the filter. The premium flag is decided for the group, not
     * for the single filter.
     */
    fun setFilter(group: FilterGroupInfo?, info: IFilterInfo?) {
        if (group == null || info == null) {
            filterData.groupId = null
            filterData.filterId = -1
            filterData.needPremium = false
        } else {
            filterData.groupId = group.id
            filterData.filterId = info.getFilterId()
            filterData.needPremium = ResourceLockUtils.isSubscriptionResource(group)
        }
    }

    fun getFilterData(): Filter {
        return filterData
    }

    /**
     * Looked up by id on every call, separately from the transient filterGroup field.
     */
    fun getFilterGroup(): FilterGroupInfo? {
        return FilterGroupManager.getInstance().findGroup(filterData.groupId)
    }

    /**
     * Null when the group is not found; otherwise the lookup of filterId, which is -1 when no
     * filter is set.
     */
    fun getFilterInfo(): IFilterInfo? {
        val group: FilterGroupInfo? = getFilterGroup()
        return group?.getFilterInfoById(filterData.filterId)
    }

    /**
     * 0 when there is no mosaic, which is also the case after fromJson because mosaic is
     * transient.
     */
    fun getMaskViewWidth(): Int {
        return if (mosaic != null) {
            mosaic!!.maskViewWidth
        } else 0
    }

    /**
     * Transient fields are left out of the output, so layoutItem, mosaic, filterGroup, filterInfo
     * and property are not restored by fromJson.
     */
    fun toJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }


    companion object {

        /**
         * Every constructor parameter has a default, so Kotlin provides a no-argument constructor,
         * and fields missing from the JSON keep their initial values. Malformed JSON makes Gson
         * throw.
         */
        fun fromJson(jsonStr: String): EditImage {
            val gson = Gson()
            return gson.fromJson(jsonStr, EditImage::class.java)
        }
    }

}
