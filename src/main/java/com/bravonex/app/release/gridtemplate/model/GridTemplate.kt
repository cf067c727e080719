/*
 * Translates one grid template record, held in templateInfo, into the parameter objects an editor
 * applies: layout type, aspect ratio code, background, border pattern, global and per-cell
 * filters, colour adjustments, per-cell image transforms, text items and stickers. Each getter
 * reads templateInfo at the moment it is called and caches nothing, so assigning a different
 * record changes every later result. The record stores numbers in its own ranges, and mapRange in
 * the companion object rescales them linearly and clamps them into the ranges the editor
 * parameters take.
 */
package com.bravonex.app.release.gridtemplate.model

import android.graphics.Color
import android.text.TextUtils
import com.google.gson.Gson
import com.bravonex.app.release.gridtemplate.config.CustomGridLayout
import com.bravonex.app.release.gridtemplate.config.GridTemplateData
import com.bravonex.app.release.gridtemplate.config.GridTemplateRepository
import com.bravonex.baselib.common.BgBorder
import com.bravonex.baselib.common.PatternRegistry
import com.bravonex.baselib.grid.AspectRatioType
import com.bravonex.baselib.grid.GridResources
import com.bravonex.baselib.grid.IosSticker
import com.bravonex.baselib.grid.LocalBackground
import com.bravonex.baselib.grid.TemplateType
import com.bravonex.cloudlib.template.TemplateTextItem
import com.bravonex.cloudlib.template.TextTemplate
import com.bravonex.imagelib.bitmap.ImageAdjustments
import com.bravonex.imagelib.filter.FilterCatalog
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo
import com.bravonex.imagelib.resources.filter.FilterGroupInfo
import java.io.File
import kotlin.math.max
import kotlin.math.min

class GridTemplate(private val filterManager: FilterCatalog? = null) {
    /**
     * Starts from the repository default and can be replaced by callers at any time; no getter
     * keeps a copy of it.
     */
    var templateInfo: GridTemplateData = GridTemplateRepository.getDefaultTemplate()

    /**
     * A missing frame makes the let receive null, which falls into the else branch, the same as an
     * unrecognised code.
     */
    fun getTemplateType(): TemplateType = templateInfo.frame?.getTemplateType().let {
        when (it) {
            1 -> TemplateType.TEMPLATE_TYPE_GRID
            2 -> TemplateType.TEMPLATE_TYPE_SCRAPBOOK
            3 -> TemplateType.TEMPLATE_TYPE_CUSTOM_LAYOUT
            else -> TemplateType.TEMPLATE_TYPE_SCRAPBOOK
        }
    }

    fun getBackgroundInfo(): CustomGridLayout? {
        return templateInfo.background
    }

    fun getFilterSelection(): Pair<Pair<FilterGroupInfo?, IFilterInfo?>, Int>? {
        // Only a flag equal to exactly 1 enables the global filter; null, 0 or any other value
        // yields no selection.
        if (templateInfo.frame?.hasGlobalFilter != 1) return null
        templateInfo.frame?.filterName?.let {
            // Preset names are looked up lowercased; this return leaves the whole function, so an
            // unknown name gives null rather than an empty pair.
            val matchItem = GridResources.filterPresets[it.lowercase()] ?: return null
            var matchFilterGroup: FilterGroupInfo? = null
            var matchFilter: IFilterInfo? = null
            // The loops never break, so if several groups or filters match, the last one wins;
            // either half of the pair stays null when nothing matches.
            templateInfo.filterGroups?.forEach { filterGroup ->
                if (filterGroup.id == matchItem.second.toString()) {
                    filterGroup.filterInfoList?.forEach { filter ->
                        if (matchItem.first == filter.getFilterId()) {
                            matchFilter = filter
                        }
                    }
                    matchFilterGroup = filterGroup
                }
            }
            val filterSelection = Pair(matchFilterGroup, matchFilter)
            // filterMix is truncated as stored, with 50 when it is absent, unlike per-cell mixes,
            // which are multiplied by 100.
            return Pair(filterSelection, templateInfo.frame?.filterMix?.toInt() ?: 50)
        }
        return null
    }

    fun getColorAdjustment(): ImageAdjustments.AdjustParams? {
        templateInfo.frame?.globalEnhanceValueDic?.let {
            // Brightness 0.1 maps to ((0.1 + 0.2) / 0.4) * 300 - 150 = 75; saturation 1 maps to 0,
            // and sharpness 0.5 maps to 50 on this 0 to 100 scale.
            return ImageAdjustments.AdjustParams(
                mapRange(-0.2, 0.2, it.brightness ?: 0f, -150, 150).toInt(),
                mapRange(0.5, 1.7, it.contrast ?: 1f, -100, 100).toInt(),
                mapRange(0, 2, it.saturation ?: 1f, -100, 100).toInt(),
                mapRange(-180, 180, it.hue ?: 0f, -180, 180).toInt(),
                mapRange(0, 1, it.sharpness ?: 0.5f, 0f, 100f).toFloat()
            )
        }
        return null
    }

    fun getFilterGroupsWithIntensity(): ArrayList<Pair<FilterGroupInfo, Int>> {
        val gson = Gson()
        val groupMixList = arrayListOf<Pair<FilterGroupInfo, Int>>()
        // A cell is skipped when it has no filter name, an unknown preset or no matching group in
        // filterGroupMap at its index, so positions in the result can differ from cell indexes.
        templateInfo.cells?.forEachIndexed { index, item ->
            item.filterName?.let {
                val matchItem = GridResources.filterPresets[it.lowercase()] ?: return@forEachIndexed

                var filterGroup: FilterGroupInfo? = null
                templateInfo.filterGroupMap?.get(index)?.forEach { group ->
                    if (group.id == matchItem.second.toString()) {
                        group.filterInfoList?.forEach { filter ->
                            matchItem.first == filter.getFilterId()
                        }
                        filterGroup = group
                    }
                }
                filterGroup?.let {
                    // The stored mix is scaled by 100 and truncated, so 0.755 becomes 75.
                    groupMixList.add(Pair(it, (item.filterMix * 100).toInt()))
                }
            }
        }
        return groupMixList
    }

    fun getColorAdjustmentList(): ArrayList<ImageAdjustments.AdjustParams?> {
        val colorAdjustList = arrayListOf<ImageAdjustments.AdjustParams?>()
        // One entry is added per cell, even a null one, so list positions line up with cell
        // indexes.
        templateInfo.cells?.forEach { item ->
            colorAdjustList.add(item?.enhanceValueDic?.let {
                // A dictionary whose five values are all null counts as no adjustment; if any one
                // is set, the others take neutral defaults.
                if (it.brightness == null
                    && it.contrast == null
                    && it.saturation == null
                    && it.hue == null
                    && it.sharpness == null
                ) {
                    return@let null
                }
                ImageAdjustments.AdjustParams(
                    mapRange(-0.2, 0.2, it.brightness ?: 0f, -150, 150).toInt(),
                    mapRange(0.5, 1.7, it.contrast ?: 1f, -100, 100).toInt(),
                    mapRange(0, 2, it.saturation ?: 1f, -100, 100).toInt(),
                    mapRange(-180, 180, it.hue ?: 0f, -180, 180).toInt(),
                    mapRange(0, 1, it.sharpness ?: 0.5f, 0f, 1f).toFloat()
                )
            })
        }
        return colorAdjustList
    }

    fun getItem(index: Int): GridImageLayerParam? {
        val result = ArrayList<GridImageLayerParam>()
        // A layer param is built for every cell, and then only the requested one is returned.
        templateInfo.cells?.forEach {
            val item = GridImageLayerParam().apply {
                vFlipped = it.vFlipped == 1
                hFlipped = it.hFlipped == 1
                scale = it.scale
                angle = it.angleValue
                centerPositionByPercent = it.center
            }

            result.add(item)
        }

        // Indexes at or past the cell count give null instead of throwing.
        return if (index < result.size) {
            result[index]
        } else {
            null
        }
    }

    fun getResourceSource(): LocalBackground? {
        var localBg: LocalBackground? = null
        templateInfo.layout?.getBackgroundHistory()?.let {
            // A custom image wins only when its flag is 1 and its path is non-empty; the relative
            // path is joined to outputPath with a slash.
            if (it.enableCustomBackground == 1 && !(it.customImagePath.isNullOrEmpty())) {
                val imagePath = "${templateInfo.outputPath}/${it.customImagePath}"
                localBg = LocalBackground.CustomImageBackground(imagePath)
            } else {
                if (it.type == GridResources.codeOne) {
                    localBg = LocalBackground.ColorBackground(it.color)
                } else if (it.type == GridResources.codeTwo) {
                    // Within the second background type, only two package ids are recognised; any
                    // other package, or any other type, leaves the result null.
                    if (it.packageId == GridResources.codeEleven.toLong()) {
                        localBg = LocalBackground.WallpaperBackground(it.itemID.toInt())
                    } else if (it.packageId == GridResources.codeThirteen.toLong()) {
                        localBg = LocalBackground.DotBackground(it.itemID.toInt())
                    }
                }
            }
        }
        return localBg
    }

    fun getLayoutMode(): BgBorder? {
        // Null when there is no layout or no lace index; otherwise the border comes from the
        // shared registry.
        templateInfo.layout?.laceIndex?.let {
            return PatternRegistry.getBorder(it)
        }

        return null
    }

    fun getDisplayName(): String {
        val name = GridResources.resourcePaths[templateInfo.layout?.name]
        return name ?: ""
    }

    fun getTextItems(): List<TextTemplate> = getTemplateItems().map { it.toTextTemplate() }

    /**
     * Builds one text item per border, converting record units into the editor's units: radians to
     * degrees, fractions to percentages and shadow offsets onto a wider range.
     */
    fun getTemplateItems(): ArrayList<TemplateTextItem> {
        val templates = ArrayList<TemplateTextItem>()
        templateInfo.borders?.forEach {
            val item = TemplateTextItem()
            item.tag = ""
            item.content = it.contentString
            item.styleIndex = 0
            item.fontName = it.fontName
            item.displayName = it.getDisplayName()
            item.typeface = it.getTypeface()

            val color = it.color ?: 0xffffffFF.toInt()
            // Colour is split so textColor is always opaque and the alpha goes to textAlpha;
            // 0x80FF0000 gives opaque red with textAlpha 128, and an alpha of 0 is treated as 255.
            item.textColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color))
            item.textAlpha = if (Color.alpha(color) == 0) {
                255
            } else {
                Color.alpha(color)
            }
            item.borderColor = it.borderColor
            // The width is divided by scale, so it is set only for a positive scale; width 2 at
            // scale 0.5 gives 0.4, which maps to 2.0.
            if (it.scale > 0) {
                item.borderWidth = mapRange(0f, 1f, it.borderWidth / it.scale / 10f, 0f, 5f).toFloat()
            }
            item.textSize = 37
            item.rotation = (it.angle * 180f / Math.PI).toFloat()
            item.alignment = it.alignment + 1
            // Centres are fractions turned into percentages and clamped, so 0.25 becomes 25 and
            // 2.0 becomes 150.
            item.centerX = (it.center?.first ?: 0f) * 100
            item.centerY = (it.center?.second ?: 0f) * 100
            item.centerX = max(-150f, min(item.centerX, 150f))
            item.centerY = max(-150f, min(item.centerY, 150f))
            val label = templateInfo.label
            // With no label the displayed scale is enlarged by half, while rawScale below always
            // keeps the plain percentage.
            if (TextUtils.isEmpty(label)) {
                item.scale = it.scale * 100 * 1.5f
            } else {
                item.scale = it.scale * 100
            }
            item.rawScale = it.scale * 100
            item.backgroundColor = it.backgroundColor ?: 0
            // Any background colour that is not fully opaque, including the default 0 for a
            // missing colour, is replaced by the same fixed value.
            if (Color.alpha(item.backgroundColor) != 255) {
                item.backgroundColor = 2
            }
            item.hasShadow = it.hasShadow()
            if (it.shadowBlur > 0) {
                item.shadowBlur = 3.5f
            } else {
                item.shadowBlur = 0.1f
            }
            // Offsets map from -5..5 onto -10..10, so an offset of 2 becomes 4.
            item.shadowDx = mapRange(-5, 5, it.shadowSize.first, -10f, 10f).toFloat()
            item.shadowDy = mapRange(-5, 5, it.shadowSize.second, -10f, 10f).toFloat()
            item.shadowColor = it.shadowColor
            // Zero offsets on both axes switch the shadow off completely, whatever hasShadow and
            // shadowBlur were set to above.
            if (item.shadowDx == 0f && item.shadowDy == 0f) {
                item.hasShadow = false
                item.shadowColor = Color.TRANSPARENT
                item.shadowBlur = 0f
            }
            item.selectionRanges = it.selectionRanges
            item.viewIndex = it.viewIndex
            templates.add(item)
        }
        return templates
    }

    /**
     * A null or unrecognised ratio falls back to the same code as the original ratio.
     */
    fun getRatioType() = templateInfo.layout?.ratio.let {
        when (it) {
            AspectRatioType.TYPE_ORIGINAL.value -> 2
            AspectRatioType.TYPE_1TO1.value -> 3
            AspectRatioType.TYPE_3TO4.value -> 6
            AspectRatioType.TYPE_4TO3.value -> 8
            AspectRatioType.TYPE_5TO7.value -> 11
            AspectRatioType.TYPE_7TO5.value -> 12
            AspectRatioType.TYPE_2TO3.value -> 16
            AspectRatioType.TYPE_3TO2.value -> 17
            AspectRatioType.TYPE_3TO5.value -> 14
            AspectRatioType.TYPE_5TO3.value -> 15
            AspectRatioType.TYPE_9TO16.value -> 5
            AspectRatioType.TYPE_16TO9.value -> 7
            AspectRatioType.TYPE_4TO5.value -> 4
            else -> 2
        }
    }

    fun getStickerList(): ArrayList<IosSticker> {
        val stickers = templateInfo.slots
        val stickersResult = ArrayList<IosSticker>()
        stickers?.forEach {
            // No separator is inserted between outputPath and the stickerImage folder, unlike the
            // custom background path.
            val source = "${templateInfo.outputPath}stickerImage${File.separator}${it.identifier}"
            // A missing centre or identifier is passed as an empty string.
            val sticker = IosSticker(it.viewIndex, it.center ?: "", it.getScaleV2(), it.angle, it.getAlpha(), source, it.isFlip, it.identifier ?: "")
            stickersResult.add(sticker)
        }
        return stickersResult
    }

    companion object {
        private fun <T: Number> T.asDouble() = this.toDouble()
        private fun <T: Number> T.asFloat() = this.toFloat()
        private fun <T: Number> T.asInt() = this.toInt()
        private fun <T: Number> T.asLong() = this.toLong()
        /**
         * Dispatches on the receiver's runtime type and casts other to that same type, so both
         * arguments must share one boxed type; any other Number subtype throws
         * NumberFormatException.
         */
        private fun <T: Number> T.minOf(other: T): T = when (this) {
            is Float -> min(this, other as Float)
            is Int -> min(this, other as Int)
            is Long -> min(this, other as Long)
            is Double -> min(this, other as Double)
            else -> throw NumberFormatException("unsupport")
        } as T

        private fun <T: Number> T.maxOf(other: T): T = when (this) {
            is Float -> max(this, other as Float)
            is Int -> max(this, other as Int)
            is Long -> max(this, other as Long)
            is Double -> max(this, other as Double)
            else -> throw NumberFormatException("unsupport")
        } as T

        // Linearly maps value from [start, end] onto [toStart, toEnd], clamped to the target range
        // and returned in the number type of toStart.
        fun <T: Number, R: Number> mapRange(start: T, end: T, value: T, toStart: R, toEnd: R): R {
            // The fraction of the source range covered by value, computed in Double whatever the
            // input types; a value outside the source range gives a fraction below 0 or above 1.
            val factor = (value.asDouble() - start.asDouble()) / (end.asDouble() - start.asDouble())
            // The span is computed in the type of toStart, so toEnd is converted to that type
            // first.
            val range = when (toStart) {
                is Double -> toEnd.asDouble() - toStart.asDouble()
                is Float -> toEnd.asFloat() - toStart.asFloat()
                is Int -> toEnd.asInt() - toStart.asInt()
                is Long -> toEnd.asLong() - toStart.asLong()
                else -> throw NumberFormatException("unsupport")
            }

            // Each branch multiplies in Double and converts back; for Int and Long targets the
            // conversion truncates toward zero, so -16.7 becomes -16.
            val number = when (toStart) {
                is Double -> factor.asDouble() * range.asDouble() + toStart.asDouble()
                is Float -> (factor.asDouble() * range.asFloat() + toStart.asFloat()).toFloat()
                is Int -> (factor.asDouble() * range.asInt() + toStart.asInt()).toInt()
                is Long -> (factor.asDouble() * range.asLong() + toStart.asLong()).toLong()
                else -> throw NumberFormatException("unsupport")
            }
            // Clamping takes the minimum with toEnd and then the maximum with toStart, which
            // requires toStart to be no greater than toEnd, as in every call in this class.
            return number.minOf(toEnd).maxOf(toStart) as R
        }
    }
}
