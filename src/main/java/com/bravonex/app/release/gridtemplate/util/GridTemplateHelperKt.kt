/*
 * Turns a parsed GridTemplate into editor state. It applies per-cell transforms to GridImageView
 * children and writes background settings into the ImageContainer singleton. It builds text and
 * sticker items paired with layer indices, pushes filters and colour adjustments onto the
 * container's images, and forwards ratio and display-name values to callbacks. Most entry points
 * are extensions on a nullable GridTemplate that return early, or return an empty result, when it
 * is null. The background and filter functions overwrite shared ImageContainer fields, so a later
 * call replaces what an earlier one set. Separately, it screens SnsTemplateInfo records with
 * isValidTemplate and reads launch info from JSON with Gson.
 */
package com.bravonex.app.release.gridtemplate.util

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Layout
import android.text.TextUtils
import android.widget.RelativeLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.app.release.BackgroundEditor
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.GridImageView
import com.bravonex.app.release.ImageContainer
import com.bravonex.app.release.StickerItem
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.gridtemplate.GridTemplateLaunchInfo
import com.bravonex.app.release.gridtemplate.model.FlipListener
import com.bravonex.app.release.gridtemplate.model.GridTemplate
import com.bravonex.app.release.gridtemplate.model.PathListener
import com.bravonex.baselib.common.BgBorder
import com.bravonex.baselib.common.PatternRegistry
import com.bravonex.baselib.grid.AspectRatioType
import com.bravonex.baselib.grid.GridResources
import com.bravonex.baselib.grid.IosSticker
import com.bravonex.baselib.grid.LocalBackground
import com.bravonex.baselib.grid.TemplateType
import com.bravonex.baselib.sns.data.SnsTemplateInfo
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.cloudlib.template.TextTemplate
import com.bravonex.imagelib.bitmap.ImageAdjustments
import com.bravonex.imagelib.filter.FilterEffectMapper
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo
import com.bravonex.imagelib.resources.filter.FilterGroupInfo
import java.io.File
import java.lang.reflect.Type

fun GridTemplate?.applyGridCellTransforms(rootGridViewParent: RelativeLayout) {
    val gridTemplate = this ?: return
    try {
        for (i in 0 until rootGridViewParent.childCount) {
            if (rootGridViewParent.getChildAt(i) is GridImageView) {
                val view = rootGridViewParent.getChildAt(i) as GridImageView
                // The child index i doubles as the template item index, so children must be in the
                // same order as the template's items; a child that is not a GridImageView still
                // uses up an index.
                val lp = gridTemplate.getItem(i)
                lp?.let {
                    if (it.vFlipped) view.flipVertical()
                    if (it.hFlipped) view.flipHorizontal()
                    val offset = it.centerPositionByPercent
                    val scale = it.scale
                    // radians to degrees, negative angles shifted by a full turn
                    var angle = if (it.angle >= 0) ((it.angle * 180 / Math.PI)).toFloat()
                    else ((it.angle * 180 / Math.PI)).toFloat() + 360
                    // With the angle conversion above, a stored angle of -π/2 gives -90 + 360 =
                    // 270 degrees.
                    view.multiplyBaseScale(scale)
                    offset?.let { o ->
                        view.setImageOffsetX(o.first + 0.5f)
                        view.setImageOffsetY(o.second + 0.5f)
                    }
                    // toInt truncates, so 270.9 degrees is applied as 270.
                    view.setGridRotationDegrees(angle.toInt().toFloat())
                }
            }
        }
    } catch (ignored: Throwable) {
    }
}

fun GridTemplate?.applyBackground(): BackgroundSettings? {
    // Only a null template gives null; a template without a background source still returns
    // BackgroundSettings built from the defaults below.
    val gridTemplate = this ?: return null
    val bgBorder: BgBorder? = gridTemplate.getLayoutMode()
    var bgShapeId = bgBorder?.itemId ?: 0

    val localBackground = gridTemplate.getResourceSource()
    var bgColor = -20
    var bgIndex0 = 1
    var bgIndex1 = 0
    var bgImagePath = ""

    // The ImageContainer is written only when the template has a background source; otherwise its
    // current background state is left alone.
    if (localBackground != null) {
        if (localBackground is LocalBackground.ColorBackground) {
            bgColor = localBackground.color
        } else if (localBackground is LocalBackground.WallpaperBackground) {
            bgIndex0 = localBackground.resId
            // Wallpaper and dot backgrounds are handled the same way: the resource id goes to
            // index 0 and the matching pattern item id to index 1.
            bgIndex1 = PatternRegistry.findPatternItem(
                localBackground.resId,
                localBackground.childIndex
            ).itemId
        } else if (localBackground is LocalBackground.DotBackground) {
            bgIndex0 = localBackground.resId
            bgIndex1 = PatternRegistry.findPatternItem(
                localBackground.resId,
                localBackground.childIndex
            ).itemId
        } else if (localBackground is LocalBackground.CustomImageBackground) {
            // A custom image zeroes both pattern indices, and its path is reported only through
            // the returned settings; the container's bgPath is still set to null below.
            bgIndex0 = 0
            bgIndex1 = 0
            bgImagePath = localBackground.path
        }
        ImageContainer.getInstance().isCutOut = false
        ImageContainer.getInstance().bgPath = null
        ImageContainer.getInstance().isBgRepeat = false
        ImageContainer.getInstance().bgColor = bgColor
        ImageContainer.getInstance().bgPattenIndex0 = bgIndex0
        ImageContainer.getInstance().bgPattenIndex1 = bgIndex1
        // Only pattern index 2 or 3 picks a background id (5 or 6); any other value leaves the
        // container's background id as it was.
        if ( bgIndex0 == 2) {
            ImageContainer.getInstance().setBackgroundId( 5)
        } else if (bgIndex0 == 3) {
            ImageContainer.getInstance().setBackgroundId( 6)
        }
        // A zero shape id leaves the container's bgShapeIndex unchanged rather than clearing it.
        if (0 != bgShapeId) ImageContainer.getInstance().bgShapeIndex = bgShapeId
    }
    return BackgroundSettings(bgShapeId, bgColor, bgIndex0, bgIndex1, bgImagePath)
}

fun GridTemplate?.buildTextItemsFromTemplate(context: Context, canvasWidth: Int, canvasHeight: Int): ArrayList<kotlin.Pair<Int, BaseItem>>? {
    // A null template yields an empty list, but a template whose text list is null yields null.
    val gridTemplate = this ?: return ArrayList()
    return gridTemplate.getTextItems()?.let { buildTextItems(it, context, canvasWidth, canvasHeight) }
}

fun buildTextItems(textItems: List<TextTemplate>?, context: Context, thumbWidth: Int, thumbHeight: Int): ArrayList<kotlin.Pair<Int, BaseItem>> {
    val textList = ArrayList<kotlin.Pair<Int, BaseItem>>()
    if (textItems != null) {
        for (tm in textItems) {
            // Templates with null text are skipped, so the result can be shorter than the input.
            tm.text?.let { text ->
                val item = TextItem(context, text, true)
                item.setStyle(tm.style)
                item.setCanvasWidth(thumbWidth)
                item.setCanvasHeight(thumbHeight)
                item.setFromTemplate(true)
                item.textColor = tm.textColor
                item.backgroundColor = tm.backgroundColor
                item.borderColor = tm.borderColor
                item.flipX = tm.flipX
                item.letterSpacing = tm.letterSpacing
                // A single-line template gets layout mode 3 and maxLines 1; any other maxLines
                // gives layout mode 2 with maxLines copied. In both cases lineCount ends as 1.
                item.layoutMode = 3
                item.lineCount = tm.maxLines
                if (tm.maxLines != 1) {
                    item.maxLines = tm.maxLines
                    item.lineCount = 1
                    item.layoutMode = 2
                } else {
                    item.maxLines = 1
                }
                item.shadowEnabled = tm.shadowEnabled
                // With shadows disabled only the radius is zeroed; offsets and colour are still
                // copied from the template.
                if (item.shadowEnabled) {
                    item.shadowRadius = tm.shadowRadius
                    item.shadowDx = tm.shadowDx
                    item.shadowDy = tm.shadowDy
                    item.shadowColor = tm.shadowColor
                } else {
                    item.shadowRadius = 0f
                    item.shadowDx = tm.shadowDx
                    item.shadowDy = tm.shadowDy
                    item.shadowColor = tm.shadowColor
                }
                // Alignment codes other than 1, 2 or 3 leave the item's default alignment.
                if (tm.alignment == 1) {
                    item.alignment = Layout.Alignment.ALIGN_NORMAL
                } else if (tm.alignment == 2) {
                    item.alignment = Layout.Alignment.ALIGN_CENTER
                } else if (tm.alignment == 3) {
                    item.alignment = Layout.Alignment.ALIGN_OPPOSITE
                }
                item.styleFlags = tm.styleFlags
                item.setLocked(tm.locked)
                item.fontName = tm.fontName
                item.templateFontName = tm.fontName
                item.fontDir = tm.fontDir
                item.setLineSpacingExtra(0f, false)
                item.setLineSpacingMultiplier(1.0f, false)
                // Typeface sources are tried in order: a typeface already on the template, then a
                // font file at fontPath, then fontDir/fontName when fontIndex is negative.
                // Whichever succeeds sets fontIndex on the template to 0.
                var tf: Typeface? = null
                if (tm.typeface != null) {
                    tf = tm.typeface
                    item.typeface = tf
                    tm.fontIndex = 0
                } else if (!tm.fontPath.isNullOrEmpty() && File(tm.fontPath).exists()) {
                    try {
                        tf = Typeface.createFromFile(File(tm.fontPath))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (tf != null) {
                        item.typeface = tf
                        tm.fontIndex = 0
                    }
                } else if (tm.fontIndex < 0 && !TextUtils.isEmpty(item.fontName) && !TextUtils.isEmpty(item.fontDir)) {
                    val file = File(item.fontDir.toString() + "/" + item.fontName)
                    if (file.exists()) {
                        // This load is not wrapped in try, so an exception here ends the whole
                        // buildTextItems call.
                        tf = Typeface.createFromFile(file)
                        if (tf != null) {
                            item.typeface = tf
                            tm.fontIndex = 0
                        }
                    }
                }
                // Text size is fixed at 30 here instead of being taken from the template, and
                // layout has to be built before the centring below reads item width and height.
                item.textSize = 30f
                item.initSize(thumbWidth, thumbHeight)
                item.buildLayout()
                item.updateBounds()
                // Converts the percentage centre to a top-left corner: width 1000, xPercent 25 and
                // item width 200 give 250 - 100 = 150.
                val x = thumbWidth * tm.xPercent / 100.0f - item.getItemWidth() / 2f
                val y = thumbHeight * tm.yPercent / 100.0f - item.getItemHeight() / 2f
                // Resetting to the origin makes the translate below start from (0, 0).
                item.setPosition(0f, 0f)
                item.setAngle(tm.angle)
                // A negative sizePercent keeps the size chosen by initSize.
                if (tm.sizePercent >= 0) {
                    item.setSizeRatio(tm.sizePercent / 100.0f)
                }
                if (tm.centerAnchored) {
                    item.translateAnchored(x, y)
                } else {
                    item.translate(x, y)
                }
                // The list is in template order; the paired layerIndex lets the caller reorder it.
                textList.add(Pair(tm.layerIndex, item))
            }
        }
    }
    return textList
}

fun GridTemplate?.buildStickerItems(context: Context, canvasWidth: Int, canvasHeight: Int): ArrayList<kotlin.Pair<Int, BaseItem>> {
    // Both a null template and a null sticker list give an empty list.
    val gridTemplate = this ?: return ArrayList()
    val stickerList = ArrayList<kotlin.Pair<Int, BaseItem>>()
    val stickerItems: ArrayList<IosSticker>? = gridTemplate.getStickerList()
    if (stickerItems != null) {
        for (s in stickerItems) {
            val stickerId = s.viewIndex
            val position = s.center
            val sc = s.scale
            val ag = s.angle
            val alpha = s.alpha
            val stickerPath = s.stickerPath
            val isFlip = s.flip
            val item = StickerItem(context)
            item.layerIndex = stickerId
            item.styleType = 2
            item.filePath = stickerPath
            item.setCanvasWidth(canvasWidth)
            item.setCanvasHeight(canvasHeight)
            // Converts a 0..1 alpha to 0..255, truncating: 0.5 becomes 127.
            val alp = (alpha * 255).toInt()
            // A null or empty center skips placement, but the sticker is still added with
            // default transforms.
            if (!position.isNullOrEmpty()) {
                // center is stored as "{x,y}"
                val arrays =
                    position.replace("{", "").replace("}", "").split(",".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                // A part that will not parse as a float becomes 0, so "{120.5,80}" gives (120.5,
                // 80) and "{a,80}" gives (0, 80). A string with fewer than two parts throws
                // instead of defaulting.
                val x: Float = arrays[0].toFloatOrNull() ?: 0f
                val y: Float = arrays[1].toFloatOrNull() ?: 0f
                item.anchorX = x
                item.anchorY = y
                item.setLocked(false)
                val degree =
                    if (ag >= 0) ((ag * 180 / Math.PI)).toFloat() else ((ag * 180 / Math.PI)).toFloat() + 360
                item.setRotation(degree)
                item.setScale(sc)
                // A flip of 0 keeps scale sign 1; any other value mirrors with -1.
                item.flipScale = if (isFlip == 0) {
                    1
                } else {
                    -1
                }
                item.setAlpha(alp)
            }
            // viewIndex serves both as the item's layerIndex and as the pair key.
            stickerList.add(Pair(stickerId, item))
        }
    }
    return stickerList
}

fun GridTemplate?.loadTemplatePhotos(context: Context, photoLoader: BackgroundEditor) {
    val gridTemplate = this ?: return
    // Only the template's ratio type reaches the editor here.
    photoLoader.updateRatio(context, gridTemplate.getRatioType())
}

fun GridTemplate?.applyPath(setter: PathListener) {
    val gridTemplate = this ?: return
    // Hands the template's display name to the listener.
    setter.onPathSelected(gridTemplate.getDisplayName())
}

fun GridTemplate?.applyFilterInfo(flipListener: FlipListener?) {
    val gridTemplate = this ?: return
    // The pair holds ((filter group, filter), alpha progress); when it is null nothing is applied,
    // even if colour adjustments exist.
    val filterGroupInfoWithAlphaProgress: Pair<Pair<FilterGroupInfo?, IFilterInfo?>, Int>? =
        gridTemplate.getFilterSelection()
    val adjustParams = gridTemplate.getColorAdjustment()
    filterGroupInfoWithAlphaProgress?.let {
        val offsetBundle = Bundle()
        // Only the alpha blend is put in the bundle, so the glitch offsets read later fall back to
        // 100.
        offsetBundle.putInt(
            FilterEffectMapper.EffectType.ALPHA_BLEND.name,
            filterGroupInfoWithAlphaProgress.second
        )
        applyFilterToImages(
            filterGroupInfoWithAlphaProgress.first.first,
            filterGroupInfoWithAlphaProgress.first.second, adjustParams, offsetBundle, flipListener
        )
    }
}

private fun applyFilterToImages(
    filterGroupInfo: FilterGroupInfo?,
    filterInfo: IFilterInfo?,
    mImageAdjustParam: ImageAdjustments.AdjustParams?,
    offsetBundle: Bundle,
    flipListener: FlipListener?
) {
    val imagesCount = ImageContainer.getInstance().imagesCount
    // With no images the function returns before any listener callback fires.
    if (imagesCount == 0) {
        return
    }
    // The flip lock is released before the images change.
    flipListener?.onFlipLockChanged(false)
    val images = ImageContainer.getInstance().images
    for (i in 0 until imagesCount) {
        // The filter path is cleared before the new filter is set, for every image in the
        // container.
        images[i].setFilterPath(null)
        images[i].setFilter(filterGroupInfo, filterInfo)
        val alpha =
            offsetBundle.getInt(FilterEffectMapper.EffectType.ALPHA_BLEND.name, 100)
        val glitchOffset = offsetBundle.getFloat(
            FilterEffectMapper.EffectType.GLITCH_OFFSET.name,
            100f
        )
        val glitch2Offset = offsetBundle.getFloat(
            FilterEffectMapper.EffectType.GLITCH2_OFFSET.name,
            100f
        )
        val glitch3Offset = offsetBundle.getFloat(
            FilterEffectMapper.EffectType.GLITCH3_OFFSET.name,
            100f
        )
        images[i].filterAlphaProgress = alpha
        images[i].filterGlitchOffsetProgress = glitchOffset
        images[i].filterGlitch2OffsetProgress = glitch2Offset
        images[i].filterGlitch3OffsetProgress = glitch3Offset
        // A null adjustment object leaves each image's imageProperty as it was.
        mImageAdjustParam?.run {
            images[i].imageProperty = clone() as ImageAdjustments.AdjustParams
        }
    }
    // onHFlipChanged(true) fires whenever a filter group is present, and onVFlipChanged(true)
    // fires only when the adjustments actually change something.
    filterGroupInfo?.run {
        flipListener?.onHFlipChanged(true)
    }
    if (mImageAdjustParam != null && mImageAdjustParam.hasAdjustments()) {
        flipListener?.onVFlipChanged(true)
    }
}

fun GridTemplate?.applyImageStyles() {
    val gridTemplate = this ?: return
    // Entry i of each template list goes to image i, so images past a list's length keep their
    // current filter or property, and extra list entries are ignored.
    val list = gridTemplate.getFilterGroupsWithIntensity()
    val adjustList = gridTemplate.getColorAdjustmentList()
    if (ImageContainer.getInstance().images != null) {
        val images = ImageContainer.getInstance().images.clone()
        for (i in images.indices) {
            if (i < list.size) {
                images[i].filterGroup = list[i].first
                // The integer intensity becomes the filter progress as a float.
                images[i].setFilterProgress(list[i].second.toFloat())
            }
            if (i < adjustList.size) {
                images[i].property = adjustList[i]
            }
        }
    }
}

private fun setupTextItem(
    template: TextTemplate,
    context: Context,
    s: String,
    thumbWidth: Int,
    thumbHeight: Int,
    order: Int,
    isWorkerThread: Boolean
): Triple<TextItem, Float, Float> {
    // Returns the item together with its left edge and right edge, which buildTextLayers uses to
    // line up other layers.
    val item = TextItem(context, s, isWorkerThread)
    item.setStyle(template.style)
    item.setCanvasWidth(thumbWidth)
    item.setCanvasHeight(thumbHeight)
    item.setFromTemplate(true)
    item.textColor = template.textColor
    item.backgroundColor = template.backgroundColor
    item.borderColor = template.borderColor
    item.flipX = template.flipX
    item.letterSpacing = template.letterSpacing
    item.layoutMode = 3
    item.lineCount = template.maxLines
    if (template.maxLines != 1) {
        item.maxLines = template.maxLines
        item.lineCount = 1
        item.layoutMode = 2
    } else {
        item.maxLines = 1
    }
    item.shadowEnabled = template.shadowEnabled
    if (item.shadowEnabled) {
        item.shadowRadius = template.shadowRadius
        item.shadowDx = template.shadowDx
        item.shadowDy = template.shadowDy
        item.shadowColor = template.shadowColor
    } else {
        item.shadowRadius = 0f
        item.shadowDx = template.shadowDx
        item.shadowDy = template.shadowDy
        item.shadowColor = template.shadowColor
    }
    if (template.alignment == 1) {
        item.alignment = Layout.Alignment.ALIGN_NORMAL
    } else if (template.alignment == 2) {
        item.alignment = Layout.Alignment.ALIGN_CENTER
    } else if (template.alignment == 3) {
        item.alignment = Layout.Alignment.ALIGN_OPPOSITE
    }
    item.styleFlags = template.styleFlags
    item.setLocked(template.locked)
    var typeface: Typeface? = null
    if (template.fontIndex >= 0) {
    }
    item.fontName = template.fontName
    item.templateFontName = template.fontName
    item.fontDir = template.fontDir
    if (!TextUtils.isEmpty(item.fontName) && !TextUtils.isEmpty(item.fontDir)) {
        // A .ttf file is tried first and .otf second; if neither exists the item keeps its default
        // typeface.
        var file = File(item.fontDir.toString() + "/" + item.fontName + ".ttf")
        if (!file.exists()) {
            file = File(item.fontDir.toString() + "/" + item.fontName + ".otf")
        }
        if (file.exists()) {
            try {
                typeface = Typeface.createFromFile(file)
            } catch (e: Exception) {
                // A file that exists but fails to load is reported to Crashlytics, and fontIndex
                // stays as it was.
                CrashlyticsUtils.logException(e)
            }
            if (typeface != null) {
                item.typeface = typeface
                template.fontIndex = 0
            }
        }
    }
    item.setLineSpacingExtra(0f, false)
    item.setLineSpacingMultiplier(1.0f, false)
    // Unlike buildTextItems, the template's own text size is used here.
    item.textSize = template.textSize
    item.initSize(thumbWidth, thumbHeight)
    item.buildLayout()
    item.updateBounds()
    // Zoom is applied after layout but before the item is positioned.
    item.setZoom(template.zoom)
    var x = thumbWidth * template.xPercent / 100.0f - item.getItemWidth() / 2f
    var y = thumbHeight * template.xPercent / 100.0f - item.getItemWidth() / 2f
    var y2 = thumbHeight * template.yPercent / 100.0f - item.getItemHeight() / 2f

    // For editorAlign 0 or 2 the horizontal start is forced to 0, since buildTextLayers sets the
    // final x itself.
    if (template.editorAlign == 0 || template.editorAlign == 2) {
        x = 0f
    }
    item.setPosition(0f, 0f)
    item.setAngle(template.angle)
    if (template.sizePercent >= 0) {
        item.setSizeRatio(template.sizePercent / 100.0f)
    }
    // The vertical position comes from y2, which is derived from yPercent and the item height.
    if (template.centerAnchored) {
        item.translateAnchored(x, y2)
    } else {
        item.translate(x, y2)
    }
    // These defaults record the item's state as placed from the template, after rotation, size
    // ratio and translation.
    item.defaultTextColor = item.textColor
    item.defaultRotation = item.getRotationDegrees()
    item.defaultBorderColor = item.borderColor
    item.defaultShadowRadius = item.shadowRadius
    item.defaultShadowDx = item.shadowDx
    item.defaultMaxLines = item.maxLines
    item.defaultCenterY = item.centerY
    item.defaultScale = item.scale
    val item_x = item.getItemX()
    // An item at x 100 with width 300 returns (item, 100, 400).
    return Triple(item, item_x, item.getItemX() + item.getItemWidth())
}

fun buildTextLayers(textItems: List<TextTemplate>?, context: Context, canvasWidth: Int, canvasHeight: Int): java.util.ArrayList<BaseItem> {
    val textList = ArrayList<BaseItem>()
    if (textItems != null) {
        val layerCount = textList.size
        var maxX = 0f
        var maxR = 0f
        for (template in textItems) {
            template.text?.let { text ->
                if (template.editorAlign == 0) {
                    template.xPercent = 0f
                } else if (template.editorAlign == 2) template.xPercent = 0f
                val result = setupTextItem(
                    template,
                    context,
                    text,
                    canvasWidth,
                    canvasHeight,
                    layerCount,
                    false
                )
                val item = result.first
                // The layer with index 0 records its left and right edges, and later aligned
                // layers snap to them. A layer handled before it sees 0 for both.
                if (template.layerIndex == 0) {
                    item.getItemWidth()
                    maxX = result.second
                    maxR = result.third
                }
                if (template.editorAlign == 0) {
                    // The first translate moves the item's left edge to 0; the second puts it at
                    // layer 0's left edge (align 0) or right edge (align 2).
                    item.translate(-item.getItemX(), 0f)
                    item.translate(maxX, canvasHeight * 0.2f)
                } else if (template.editorAlign == 2) {
                    item.translate(-item.getItemX(), 0f)
                    item.translate(maxR, canvasHeight * 0.2f)
                } else {
                    // Every layer drops by a fifth of the canvas height: on a 1000-pixel canvas
                    // that is 200.
                    item.translate(0f, canvasHeight * 0.2f)
                }
                // Items are inserted at their layerIndex while it is in range, otherwise appended.
                // Indices arriving as 2, 0, 1 build [2], then [0, 2], then [0, 1, 2].
                if (template.layerIndex < textList.size) {
                    textList.add(template.layerIndex, item)
                } else {
                    textList.add(item)
                }
            }
        }
    }
    return textList
}

fun isValidTemplate(gridTemplateInfo: SnsTemplateInfo): Boolean {

    // A template is rejected if any check fails: version above 3, more than two layouts, a missing
    // layout id (except for custom layouts), restricted, hidden or beta flags set to 1, and the
    // conditions below.
    if (3 < gridTemplateInfo.version) {
        return false
    }
    if (2 < gridTemplateInfo.layoutCount) {
        return false
    }
    if (TextUtils.isEmpty(gridTemplateInfo.layoutId) && gridTemplateInfo.templateType != TemplateType.TEMPLATE_TYPE_CUSTOM_LAYOUT.value) {
        return false
    }
    // Only grid and scrapbook templates need their layout id to have an entry in the resource path
    // map.
    if (TextUtils.isEmpty(mapIosLayoutId(gridTemplateInfo.layoutId ?: "")) && (gridTemplateInfo.templateType == TemplateType.TEMPLATE_TYPE_GRID.value
                || gridTemplateInfo.templateType == TemplateType.TEMPLATE_TYPE_SCRAPBOOK.value )
    ) {
        return false
    }
    // Templates whose resourceId equals GridResources.codeTwelve are not accepted.
    if (gridTemplateInfo.resourceId == GridResources.codeTwelve ) {
        return false
    }
    if (ratioTypeToAspect(gridTemplateInfo.ratioType) == -1) {
        return false
    }
    if (gridTemplateInfo.restricted == 1) {
        return false
    }
    if (gridTemplateInfo.hidden == 1) {
        return false
    }
    return gridTemplateInfo.beta != 1
}

// Maps an aspect ratio type to the layout ratio id
fun ratioTypeToAspect(type: Int?): Int {
    val ratio: Int
    // Null and unknown types fall back to 2, the same as original; for example TYPE_4TO5 maps to
    // 4.
    ratio = when (type) {
        AspectRatioType.TYPE_1TO1.value -> 3
        AspectRatioType.TYPE_4TO5.value -> 4
        AspectRatioType.TYPE_3TO4.value -> 6
        AspectRatioType.TYPE_5TO7.value -> 11
        AspectRatioType.TYPE_4TO3.value -> 8
        AspectRatioType.TYPE_7TO5.value -> 12
        AspectRatioType.TYPE_2TO3.value -> 16
        AspectRatioType.TYPE_9TO16.value -> 5
        AspectRatioType.TYPE_16TO9.value -> 7
        AspectRatioType.TYPE_3TO2.value -> 17
        AspectRatioType.TYPE_3TO5.value -> 14
        AspectRatioType.TYPE_5TO3.value -> 15
        AspectRatioType.TYPE_ORIGINAL.value -> 2
        else -> 2
    }
    return ratio
}

fun mapIosLayoutId(iosLayoutId: String): String? {
    // Returns null when the id has no entry in the map.
    return GridResources.resourcePaths[iosLayoutId]
}

fun String?.parseLaunchInfo(): com.bravonex.app.release.gridtemplate.GridTemplateLaunchInfo? {
    // A null string gives null; malformed JSON makes Gson throw a JsonSyntaxException to the
    // caller.
    if (this != null) {
        val listType: Type =
            object : TypeToken<GridTemplateLaunchInfo?>() {}.type
        return Gson().fromJson(this, listType)
    }
    return null
}
