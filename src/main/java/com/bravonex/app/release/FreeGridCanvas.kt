/*
 * Builds a free-form photo canvas: it sizes a container to the screen and to a snapped aspect
 * ratio, restores or creates the overlay items, creates one masked grid cell per photo, decodes
 * the photos off the main thread, and then binds bitmaps and masks into the cells once the views
 * are attached. A refresh runs a fixed pipeline from onRefresh: layoutCanvas, initFreeBackground,
 * restoreItems, createCustomGridItems, then loadPicBitmaps, which posts MSG_CANVAS_READY when it
 * finishes. attachListeners later puts the views in place and binds the decoded bitmaps,
 * onLayoutReady recycles them, and onReleaseResources stores items and doodles back into the
 * ImageContainer singleton for the next build. freeBitmaps must stay index-aligned with
 * photoView.customGridItems, because both binding methods walk the two lists with one shared
 * counter.
 */
package com.bravonex.app.release

import android.app.Activity
import android.graphics.PixelFormat
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.bravonex.app.R
import com.bravonex.app.common.AlertHelper
import com.bravonex.app.common.AppConfig
import com.bravonex.app.common.GridItemRepository
import com.bravonex.app.common.LayoutPresets
import com.bravonex.app.filter.FilterHelper
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.release.gl.GLBackgroundView
import com.bravonex.app.release.gridtemplate.config.CustomGridLayout
import com.bravonex.app.release.gridtemplate.model.PathListener
import com.bravonex.app.release.gridtemplate.util.BackgroundSettings
import com.bravonex.app.release.gridtemplate.util.applyBackground
import com.bravonex.app.release.gridtemplate.util.buildStickerItems
import com.bravonex.app.release.gridtemplate.util.buildTextItemsFromTemplate
import com.bravonex.app.release.gridtemplate.util.loadTemplatePhotos
import com.bravonex.app.resources.layout.LayoutResourceManager
import com.bravonex.app.utils.CustomGridLayoutLoader
import com.bravonex.app.utils.svg.BitmapLoader
import com.bravonex.baselib.util.AppLog
import com.bravonex.imagelib.bitmap.BitmapUtils
import java.io.File
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements PathListener so that a layout id picked elsewhere is stored both in the
 * ImageContainer singleton and in layoutPackage, which the next createCustomGridItems and
 * loadPicBitmaps read.
 */
class FreeGridCanvas(activity: Activity) : BackgroundEditor(activity), PathListener {
    /**
     * One holder per custom grid cell, appended in the order of photoView.customGridItems when
     * createCustomGridItems runs. It is emptied only by recycleBitmaps.
     */
    private val freeBitmaps = ArrayList<PicBitmapHolder>()

    /**
     * The lazy delegate's default mode is synchronized, so the background coroutine and the main
     * thread get the same instance whichever touches it first.
     */
    private val imageLoader by lazy { BitmapLoader(activity) }

    /**
     * Replaced as a whole map on the background coroutine and read on the main thread by the bind
     * methods, so the reference is volatile. Keys come from imageLoader.getKey(svg path).
     */
    @Volatile
    private var bitmapInfos = HashMap<String, BitmapLoader.CellBitmapInfo>()

    /**
     * Draft images replace the passed selection, free-full mode resets the shared container and
     * computes its scale, and the draft is restored before the container's items, colours,
     * patterns and doodles are copied into fields. selectPresetByCount runs last because it
     * depends on the final items array.
     */
    constructor(freeFull: Boolean, context: Activity, selectedPics: Array<EditImage>, photoHandler: PhotoHandler, photoView: PhotoView, doodleView: DoodleView, params: EditorActivity.EditorLaunchParams?) : this(context) {
        cutOutMode = freeFull
        activity = context
        var pics = selectedPics

        val draftImages = params?.draft?.images
        if (draftImages != null) {
            pics = draftImages
        }

        this.items = pics
        messenger = photoHandler
        this.photoView = photoView
        editorView = doodleView

        // The canvas window is switched to an opaque pixel format.
        context.window.setFormat(PixelFormat.OPAQUE)
        val container = ImageContainer.getInstance()

        // In free-full mode the container scale is first set to 1.0 and then overwritten by
        // computeScale.
        if (freeFull) {
            container.setFreeFull(true)
            container.setProportion(3)
            container.setScale(1.0f)
            container.setReset(false)
            container.setProportionMode(false)
            computeScale()
        }

        // restoreDraft runs before the container's items and background values are read below.
        if (params != null) {
            draftData = params
            restoreDraft(params)
        }

        // A null item list from the container leaves any existing baseItems in place.
        val items = container.items
        if (items != null) {
            baseItems = items
        }

        bgColor = container.bgColor
        pattenIndex0 = container.bgPattenIndex0
        pattenIndex1 = container.bgPattenIndex1
        doodles = container.doodleList

        selectPresetByCount()
    }

    /**
     * Screen dimensions are normalised to portrait by swapping. The usable height is the screen
     * height minus the title bar and AppConfig.reservedHeight, and the resulting width-to-height
     * ratio is snapped before it is stored as the container scale.
     */
    private fun computeScale() {
        screenHeight = activity.resources.displayMetrics.heightPixels
        screenWidth = activity.resources.displayMetrics.widthPixels
        if (screenHeight < screenWidth) {
            val height = screenHeight
            screenHeight = screenWidth
            screenWidth = height
        }
        val title = activity.resources.getDimension(R.dimen.image_merger_title_height)
        val available = screenHeight - title - AppConfig.reservedHeight
        // Example: width 1080 over a usable height of 1600 gives 0.675, which lies in (0.6666667,
        // 0.71428573], so the scale becomes 0.71428573. A ratio above 1.0 falls through to the
        // else branch and becomes 1.0.
        val ratio = screenWidth / available
        // snap the screen ratio to the nearest supported canvas ratio
        val newScale = when {
            0.75f < ratio && ratio <= 1.0f -> 1.0f
            0.71428573f < ratio && ratio <= 0.75f -> 0.75f
            0.6666667f < ratio && ratio <= 0.71428573f -> 0.71428573f
            0.6f < ratio && ratio <= 0.6666667f -> 0.6666667f
            0.5625f < ratio && ratio <= 0.6f -> 0.6f
            ratio <= 0.5625f -> 0.5625f
            else -> 1.0f
        }
        ImageContainer.getInstance().setScale(newScale)
    }

    /**
     * Only photo counts from 1 to 16 choose a preset. Any other count leaves sizes as it was, and
     * createCustomGridItems later reads sizes[0].
     */
    private fun selectPresetByCount() {
        layoutPackage = ImageContainer.getInstance().layoutPackageIndex
        when (items.size) {
            1 -> sizes = LayoutPresets.getInstance().onePhoto
            2 -> sizes = LayoutPresets.getInstance().twoPhotos
            3 -> sizes = LayoutPresets.getInstance().threePhotos
            4 -> sizes = LayoutPresets.getInstance().fourPhotos
            5 -> sizes = LayoutPresets.getInstance().fivePhotos
            6 -> sizes = LayoutPresets.getInstance().sixPhotos
            7 -> sizes = LayoutPresets.getInstance().sevenPhotos
            8 -> sizes = LayoutPresets.getInstance().eightPhotos
            9 -> sizes = LayoutPresets.getInstance().ninePhotos
            10 -> sizes = LayoutPresets.getInstance().tenPhotos
            11 -> sizes = LayoutPresets.getInstance().elevenPhotos
            12 -> sizes = LayoutPresets.getInstance().twelvePhotos
            13 -> sizes = LayoutPresets.getInstance().thirteenPhotos
            14 -> sizes = LayoutPresets.getInstance().fourteenPhotos
            15 -> sizes = LayoutPresets.getInstance().fifteenPhotos
            16 -> sizes = LayoutPresets.getInstance().sixteenPhotos
        }
    }

    override fun onPathSelected(layoutId: String) {
        val container = ImageContainer.getInstance()
        container.setLayoutPackageIndex(layoutId)
        layoutPackage = layoutId
    }

    /**
     * Computes the canvas size in pixels, inflates a fresh canvas container, and gives the same
     * width and height to the root layout, photoView, editorView and the wipeout helper. It must
     * run before any step that reads container.layoutParams.
     */
    private fun layoutCanvas() {
        val scale = ImageContainer.getInstance().scale

        screenHeight = activity.resources.displayMetrics.heightPixels
        screenWidth = activity.resources.displayMetrics.widthPixels
        if (screenHeight < screenWidth) {
            val height = screenHeight
            screenHeight = screenWidth
            screenWidth = height
        }
        val title = activity.resources.getDimension(R.dimen.image_merger_title_height)
        val margin = activity.resources.getDimension(R.dimen.ad_margin_top)
        var logoHeight = activity.resources.getDimension(R.dimen.ad_layout_height)
        val containerMargin = activity.resources.getDimension(R.dimen.cloudlib_dp74)
        // This height is used only in free-full mode; the other branch recomputes it after
        // subtracting the ad margin and the logo height.
        var targetHeight = (screenHeight - title - AppConfig.reservedHeight - containerMargin).toInt()
        val adLayout = activity.findViewById<View>(R.id.logo_layout)
        val widthPx: Int

        // In free-full mode the logo bar is hidden, the width is the full screen width, and the
        // height is not fitted to the scale ratio.
        if (ImageContainer.getInstance().isFreeFull) {
            adLayout?.visibility = View.GONE
            widthPx = screenWidth
        } else {
            if (adLayout != null) {
                // For non-premium users the logo bar is shown, and the host's logo is refreshed
                // once, because the needsLogoRefresh flag is cleared before refreshLogo is called.
                if (!IabUtils.isPremiumUser()) {
                    adLayout.visibility = View.VISIBLE
                    val host = adLayout.context
                    if (host is EditorActivity) {
                        if (host.needsLogoRefresh) {
                            host.needsLogoRefresh = false
                            host.refreshLogo()
                        }
                    }
                } else {
                    adLayout.visibility = View.GONE
                }
            }
            // A visible logo bar with a positive height reserves the default padding plus that
            // height. A visible bar with a non-positive height keeps the dimension default, and a
            // hidden bar reserves nothing.
            if (adLayout != null) {
                if (adLayout.visibility == View.VISIBLE) {
                    val logoLo = adLayout.findViewById<View>(R.id.logo_lo)
                    val h = logoLo.layoutParams.height
                    if (h > 0) {
                        logoHeight = (getDefaultPadding() + h).toFloat()
                    }
                } else {
                    logoHeight = 0f
                }
            }

            targetHeight = (screenHeight - title - margin - logoHeight - containerMargin - AppConfig.reservedHeight).toInt()
            val widthSmall = screenWidth.toFloat()
            val heightSmall = targetHeight.toFloat()

            // Fits the scale ratio (width over height) inside the available box. Example: 1080 by
            // 1500 gives 0.72. A scale of 0.6667 is below that, so the width becomes 1500 × 0.6667
            // ≈ 1000 at height 1500. A scale of 0.75 is not below it, so the width stays 1080 and
            // the height becomes 1440.
            if (scale < widthSmall / heightSmall) {
                widthPx = (heightSmall * scale).toInt()
            } else {
                widthPx = screenWidth
                targetHeight = (widthPx / scale).toInt()
            }
        }
        val heightPx = targetHeight

        // Each call inflates a new container, and rootLayout and layout_bgshape below are looked
        // up again inside it, so earlier references are dropped.
        val view = LayoutInflater.from(activity).inflate(R.layout.canvas_free, null)
        container = view as ViewGroup

        val rootLp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        rootLp.width = widthPx
        rootLp.height = heightPx
        container.layoutParams = rootLp

        // photoView and editorView receive this same LayoutParams instance, so both always report
        // the same canvas size.
        val photoLp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        photoLp.width = widthPx
        photoLp.height = heightPx
        photoView?.layoutParams = photoLp

        editorView?.let {
            it.layoutParams = photoLp
            it.setViewWidth(photoLp.width)
            it.setViewHeight(photoLp.height)
        }
        wipeoutHelper?.setLayoutParams(photoLp)

        rootLayout = container.findViewById<View>(R.id.merger_lo) as RelativeLayout
        val finalTopLp = rootLayout.layoutParams
        finalTopLp.width = widthPx
        finalTopLp.height = heightPx
        // The canvas size is published globally in AppConfig as well as in the layout params.
        AppConfig.canvasHeight = finalTopLp.height
        AppConfig.canvasWidth = finalTopLp.width
        rootLayout.layoutParams = finalTopLp
        rootLayout.removeAllViews()

        layout_bgshape = container.findViewById<View>(R.id.background_changer) as LinearLayout
        layout_bgshape.removeAllViews()
    }

    private fun saveLayoutIndex() {
        GridItemRepository.getLayout(layoutPackage)
    }

    /**
     * Order matters: layoutCanvas creates the container whose size initFreeBackground,
     * restoreItems and createCustomGridItems read, and loadPicBitmaps needs the cells that
     * createCustomGridItems built. Progress goes 10, 12, 20, 30 and 35, and restoreItems reports
     * its own values in between.
     */
    override fun onRefresh() {
        try {
            messenger.updateProgress(10, 0)

            // With a grid template its photos are loaded. Otherwise the ratio is updated from the
            // container proportion before layoutCanvas reads the container scale.
            if (gridTemplate != null) {
                gridTemplate.loadTemplatePhotos(activity, this)
            } else {
                val c = ImageContainer.getInstance()
                updateRatio(activity, c.proportion)
            }

            // loadPicBitmaps only launches a coroutine, so failures inside it are not caught here;
            // it handles them in its own catch block.
            layoutCanvas()
            saveLayoutIndex()

            messenger.updateProgress(12, 0)
            initFreeBackground()

            messenger.updateProgress(20, 0)
            restoreItems()

            messenger.updateProgress(30, 0)
            createCustomGridItems()

            messenger.updateProgress(35, 0)
            loadPicBitmaps()
        } catch (e1: OutOfMemoryError) {
            // Out-of-memory errors and other exceptions both post error code 142. Only ordinary
            // exceptions are also reported through AlertHelper.
            e1.printStackTrace()
            postErrorCode(142)
        } catch (e2: Exception) {
            e2.printStackTrace()
            postErrorCode(142)
            AlertHelper.reportException(activity, uiHandler, e2, "FreeActivity/2")
        }
    }

    /**
     * Re-adds items saved in the ImageContainer, restores doodles, adds template stickers and
     * text, then rescales every overlay item's position from the canvas size it was saved with to
     * the current container size.
     */
    fun restoreItems() {
        val items = gridTemplate.buildTextItemsFromTemplate(activity, canvasWidth, canvasHeight)

        // A null baseItems skips both the saved-item restore and the draft apply.
        if (baseItems != null) {
            if (baseItems.size > 0) {
                // Saved items are added only to an empty photoView, so a repeated refresh does not
                // duplicate them. The list is then cleared either way.
                if (photoView.itemsSize == 0) {
                    for (bi in baseItems) {
                        if (bi !is TextItem) {
                            bi.setSelected(false)
                        }
                        photoView.addItem(bi)
                    }
                    val host = activity
                    if (host is EditorActivity) {
                        host.onItemsLoaded()
                    }
                }
                baseItems.clear()
            } else {
                // An empty saved list still signals that loading has finished, and it starts the
                // empty-canvas flow only when no draft is open.
                val host = activity
                if (host is EditorActivity) {
                    host.onItemsLoaded()
                    if (draftData == null) {
                        host.onEmptyStart()
                    }
                }
            }

            if (draftData != null && activity is EditorActivity) {
                (activity as EditorActivity).applyDraft(draftData)
            }
        }

        // Doodles are copied into the editor only when its own list is empty. The saved list is
        // cleared afterwards in either case.
        if (doodles != null && doodles.size > 0) {
            editorView?.let {
                if (it.doodleList.size == 0) {
                    it.doodleList.addAll(doodles)
                }
            }
            doodles.clear()
        }

        // Sticker items come only from a grid template. Template text items from the start of this
        // method are merged in before sorting.
        var baseItemsList = ArrayList<Pair<Int, BaseItem>>()
        if (hasGridTemplate()) {
            baseItemsList = gridTemplate.buildStickerItems(activity, photoView.layoutParams.width, photoView.layoutParams.height)
        }
        items?.let { baseItemsList.addAll(it) }

        // higher layer index first
        Collections.sort(baseItemsList) { first, second -> if (first.first < second.first) 1 else -1 }

        for (bi in baseItemsList) {
            val se = bi.second
            se.setSelected(false)
            photoView.addItem(se)
        }

        // Every item in photoView is visited, including grid cells, which match none of the
        // branches below. The progress value rises by one per item, starting at 21.
        val count = photoView.itemCount
        var loadCounter = 0

        for (i in 0 until count) {
            val item = photoView.getItem(i)

            when {
                // Text items are moved back to the origin and then re-placed with scale and
                // translation multiplied per axis. Example: x = 100 on a stored canvas 500 wide,
                // shown in a container 1000 wide, gives scaleX = 2 and a new x of 200.
                item is TextItem -> {
                    val posX = item.getTranslateX()
                    val posY = item.getTranslateY()

                    val scaleX = container.layoutParams.width.toFloat() / item.getCanvasWidth()
                    val scaleY = container.layoutParams.height.toFloat() / item.getCanvasHeight()

                    val newX = posX * scaleX
                    val newY = posY * scaleY

                    item.setCanvasWidth(container.layoutParams.width)
                    item.setCanvasHeight(container.layoutParams.height)

                    // Text background info is looked up by the item's index i in photoView, and
                    // all of it is cleared once this loop ends.
                    if (ImageContainer.getInstance().getTextItemBackgroundInfo(i) != null) {
                        val info = ImageContainer.getInstance().getTextItemBackgroundInfo(i)
                        item.backgroundMode = 1
                        item.repeatMode = if (info.isRepeat) 1 else 0
                        item.bgEnabled = info.isEnabled
                        item.backgroundIndex = info.index
                        item.backgroundPath = info.pathSrc
                    }

                    item.prepareLayout()
                    item.moveBy(-posX, -posY)

                    val scale = item.getScale()
                    item.applyTransform(scale * scaleX, scale * scaleY, item.getRotation(), newX, newY)
                    item.finishLayout()
                }
                item is StickerItem -> {
                    // A stored canvas size of zero means there is nothing to scale from, so the
                    // position is kept as it is and only the new canvas size is recorded.
                    if (item.getCanvasWidth() > 0 && item.getCanvasHeight() > 0) {
                        val posX = item.getTranslateX()
                        item.setTranslateX(posX * (container.layoutParams.width.toFloat() / item.getCanvasWidth()))
                        val posY = item.getTranslateY()
                        item.setTranslateY(posY * (container.layoutParams.height.toFloat() / item.getCanvasHeight()))
                    }
                    item.setCanvasWidth(container.layoutParams.width)
                    item.setCanvasHeight(container.layoutParams.height)
                    item.loadFromSource()
                }
                // Watermarks get their text background first and are then rescaled exactly like
                // stickers.
                item is WatermarkItem -> {
                    applyTextBackground(i, item)
                    if (item.getCanvasWidth() > 0 && item.getCanvasHeight() > 0) {
                        val posX = item.getTranslateX()
                        item.setTranslateX(posX * (container.layoutParams.width.toFloat() / item.getCanvasWidth()))
                        val posY = item.getTranslateY()
                        item.setTranslateY(posY * (container.layoutParams.height.toFloat() / item.getCanvasHeight()))
                    }
                    item.setCanvasWidth(container.layoutParams.width)
                    item.setCanvasHeight(container.layoutParams.height)
                    item.applyWatermarkType(false)
                }
            }

            messenger.updateProgress(loadCounter + 21, 0)
            loadCounter++
        }

        ImageContainer.getInstance().clearTextItemBackgroundInfo()
    }

    /**
     * Without a draft, cells are rebuilt only when their count differs from the photo count.
     * Otherwise only their mask paths are refreshed from the current layout. With a draft, neither
     * happens. Every existing cell then gets a bitmap holder and the screen size.
     */
    private fun createCustomGridItems() {
        if (draftData == null) {
            if (photoView.customGridItems.size != items.size) {
                photoView.delCustomGridItems()
                // paramsList is indexed by photo index i below, so it must hold at least
                // items.size entries.
                val paramsList = BitmapPool.getInstance().getGridParams(activity, sizes[0], items.size)
                val isPicBorder = ImageContainer.getInstance().isPicBorder

                var layout: CustomGridLayout? = null
                val found = GridItemRepository.getLayout(layoutPackage)
                if (found != null) {
                    val cells = found.customLayout
                    if (cells != null) {
                        for (custom in cells) {
                            AppLog.debug("apply mask $custom")
                        }
                    }
                    layout = found
                }

                // Cells are created from the last photo to the first.
                for (i in items.size - 1 downTo 0) {
                    val custom = CustomGridItem(activity)

                    val cellCount = layout?.customLayout?.size ?: 0
                    // Photos beyond the layout's cell count reuse mask 0. Example: 5 photos and a
                    // layout with 3 cells give masks 0, 1, 2, 0, 0. With no layout, every mask
                    // index is 0 and the path is empty.
                    val maskIndex = if (i > cellCount - 1) 0 else i

                    custom.setMaskIndex(maskIndex)
                    var extraInfo = layout?.customLayout?.get(maskIndex)?.extraInfo ?: ""

                    custom.setBorderMode(isPicBorder)

                    val cellExtraInfo = layout?.customLayout?.get(maskIndex)?.extraInfo
                    if (cellExtraInfo != null) {
                        extraInfo = cellExtraInfo
                    }

                    custom.setSvgPath(extraInfo)
                    // The mask path from the layout's extraInfo has its first ".png" switched to
                    // ".svg".
                    custom.setSvgPath(custom.getSvgPath().replace(".png", ".svg", false))

                    val gl = layout?.customLayout?.get(maskIndex)
                    if (gl != null) {
                        // Each layout cell used must carry scale, center, angle and length, and
                        // the layout must carry a size. A missing value throws, and onRefresh
                        // catches it and posts error 142.
                        val scale = gl.scale!!
                        val center = Pair(gl.center?.get(0)!!, gl.center?.get(1)!!)
                        val angle = gl.angle!!
                        val length = gl.length!!.toInt()
                        val gridSize = Pair(layout?.size?.get(0)!!, layout?.size?.get(1)!!)
                        custom.setLayoutInfo(BitmapLoader.GridItemStyle(scale, center, angle, length, gridSize))
                    }

                    custom.setCanvasWidth(container.layoutParams.width)
                    custom.setCanvasHeight(container.layoutParams.height)
                    custom.setItemData(paramsList[i])
                    custom.setImage(items[i])
                    // An initial scale of -1 makes bindGridBitmaps compute the real scale once the
                    // mask bitmap is known.
                    custom.setInitialScale(-1f)
                    photoView.addItem(custom)
                }
            } else {
                // Reached without a draft when the cell count already matches the photo count, for
                // example on a repeated refresh after a layout change.
                val layout = GridItemRepository.getLayout(layoutPackage)
                if (layout != null) {
                    val gridItems = photoView.customGridItems
                    if (gridItems != null) {
                        for (item in gridItems) {
                            if (item is CustomGridItem) {
                                // A photo's cell may be gone (a photo deleted from a layout built per photo count): it keeps no mask.
                                val maskIndex = item.getMaskIndex()
                                var extraInfo = layout.customLayout?.getOrNull(maskIndex)?.extraInfo ?: ""

                                val cellExtraInfo = layout.customLayout?.getOrNull(maskIndex)?.extraInfo
                                if (cellExtraInfo != null) {
                                    extraInfo = cellExtraInfo
                                }

                                item.setSvgPath(extraInfo)
                                item.setSvgPath(item.getSvgPath().replace(".png", ".svg", false))
                            }
                        }
                    }
                }
            }
        }

        for (item in photoView.customGridItems) {
            val pick = item as CustomGridItem
            // Holders are appended, not replaced, so holder k belongs to the k-th cell of
            // customGridItems as listed at this moment.
            freeBitmaps.add(PicBitmapHolder(screenWidth, screenWidth, pick.getImage()))
            pick.setScreenWidth(screenWidth.toFloat())
            pick.setScreenHeight(screenHeight.toFloat())
        }
    }

    /**
     * Runs on Dispatchers.Default in GlobalScope, so it is not cancelled with the activity. It
     * finishes with exactly one message: canvas ready, a failed path (what = 703), or error code
     * 142 from the catch block.
     */
    private fun loadPicBitmaps() {
        GlobalScope.launch(Dispatchers.Default) {
            // With no cells there is nothing to decode, so the canvas is reported ready at once.
            if (freeBitmaps.isEmpty()) {
                messenger.sendEmptyMessage(EditorActivity.MSG_CANVAS_READY)
                return@launch
            }

            // A draft's layout is read from disk into the repository first, so the lookup below
            // can find it.
            draftData?.draft?.layouts?.layoutId?.let { layoutId ->
                loadLayout(layoutId)
            }

            val pkg = GridItemRepository.getLayout(layoutPackage)
            if (pkg != null) {
                // Mask bitmaps are sized to the current container, and bitmapInfos is replaced
                // only when a layout is found.
                bitmapInfos = imageLoader.loadMasks(container.layoutParams.width, container.layoutParams.height, pkg)
            }

            try {
                val size = freeBitmaps.size
                var failed = false
                var j = 0

                while (j < size) {
                    val fi = freeBitmaps[j]
                    var bitmap = fi.loadBitmap()

                    // The loop stops at the first holder that cannot be decoded or filtered.
                    // Holders before it keep their bitmaps.
                    if (bitmap == null || bitmap.isRecycled) {
                        failed = true
                        break
                    }

                    // The thumbnail is made from the decoded bitmap before any filter is applied.
                    val thumbnail = BitmapUtils.makeFilteredThumbnail(bitmap, 5)

                    // A filter is applied only to holders whose index is within the photo array.
                    if (items != null && j < items.size) {
                        bitmap = FilterHelper.applyFilter(FilterHelper.createProcessor(activity, fi.image), bitmap, fi.image)
                        if (bitmap == null || bitmap.isRecycled) {
                            failed = true
                            break
                        }
                    }

                    fi.bitmap = bitmap
                    fi.thumbnail = thumbnail
                    // Progress is 36 + 4j. Example: five photos report 36, 40, 44, 48 and 52.
                    messenger.updateProgress(j * 4 + 36, 0)
                    j++
                }

                if (failed) {
                    val msg = Message.obtain()
                    msg.what = 703
                    // j is the index where the loop stopped, and it is used to pick the photo path
                    // sent to uiHandler.
                    msg.obj = items[j].path
                    uiHandler.sendMessage(msg)
                } else {
                    messenger.sendEmptyMessage(EditorActivity.MSG_CANVAS_READY)
                }
            } catch (e: Throwable) {
                // loading errors are reported as a failed refresh
                e.printStackTrace()
                postErrorCode(142)
            }
        }
    }

    /**
     * Binds decoded bitmaps and masks into freshly built cells and settles each cell's scale and
     * position for the current container size. k pairs each cell with its freeBitmaps holder.
     */
    private fun bindGridBitmaps() {
        var k = 0
        for (item in photoView.customGridItems) {
            // A null entry is skipped without advancing k. A cell without a bitmap or mask info is
            // left untouched, but k still advances.
            if (item == null) continue

            val pick = item as CustomGridItem
            val bitmap = freeBitmaps[k].bitmap
            val info = bitmapInfos[imageLoader.getKey(pick.getSvgPath())]

            if (bitmap != null && info != null) {
                pick.setSourceSvg(info)
                val ei = pick.getImage()
                pick.setImage(freeBitmaps[k].image)

                // Clearing the crop flag resets the initial scale to -1, so a re-cropped image
                // gets its scale computed again below.
                if (ei!!.isCropBack) {
                    ei.isCropBack = false
                    pick.setInitialScale(-1f)
                }

                val viewW = container.layoutParams.width
                val viewH = container.layoutParams.height
                // tmw and tmh are the mask bitmap's size, and the division below is integer
                // division.
                val tmw = info.bitmap?.width!!
                val tmh = info.bitmap?.height!!

                // An initial scale of -1 marks an item that has never been scaled. Its initial scale
                // is then computed and stored in the same field for later reuse.
                if (pick.getInitialScale() == -1.0f) {
                    // The factor (long / short / 10 + 1) stays 1 unless the mask is at least ten
                    // times longer on one side. Example: maxEdge 0.5, canvas height 1200, mask 300
                    // × 400, border 0 gives 0.5 × 1200 / 400 × 1 = 1.5.
                    val finalScale = if (tmh > tmw) {
                        val itemData = pick.getItemData()!!
                        itemData.maxEdge * pick.getCanvasHeight() / (tmh + 16 * pick.getBorderSize()) * (tmh / tmw / 10 + 1).toFloat()
                    } else {
                        val itemData = pick.getItemData()!!
                        itemData.maxEdge * pick.getCanvasWidth() / (tmw + 16 * pick.getBorderSize()) * (tmw / tmh / 10 + 1).toFloat()
                    }

                    pick.setInitialScale(finalScale)
                    pick.setScale(finalScale)
                } else if (pick.getCanvasWidth() != viewW || pick.getCanvasHeight() != viewH) {
                    // A cell that was already scaled but saved for another canvas size has its
                    // stored initial scale multiplied by the container width over the screen
                    // width.
                    val scaleRatio = viewW.toFloat() / screenWidth
                    pick.setScale(pick.getInitialScale() * scaleRatio)
                }

                // The translation is rescaled from the cell's stored canvas to the current view:
                // reset to zero, then moved by the scaled offset. Example: 100 on a canvas 500
                // wide becomes 200 in a view 1000 wide.
                val widthRatio = viewW.toFloat() / pick.getCanvasWidth()
                val heightRatio = viewH.toFloat() / pick.getCanvasHeight()

                val scaleX = pick.getTranslateX() * widthRatio
                val scaleY = pick.getTranslateY() * heightRatio

                pick.setTranslateX(0.0f)
                pick.setTranslateY(0.0f)
                pick.moveBy(scaleX, scaleY)

                pick.setCanvasWidth(viewW)
                pick.setCanvasHeight(viewH)
                pick.setMaskBitmap(freeBitmaps[k].thumbnail)
                pick.setBitmaps(bitmap, false, info.bitmap)
                pick.layoutBitmap()
                pick.setSelected(false)
            }
            k++
        }
    }

    /**
     * Draft variant: it only attaches the mask, thumbnail and bitmaps, and keeps the scale,
     * translation and canvas size restored from the draft. Index i pairs each cell with
     * freeBitmaps[i].
     */
    private fun bindGridBitmapsFromList() {
        for ((i, item) in photoView.customGridItems.withIndex()) {
            val pick = item as CustomGridItem
            val bitmap = freeBitmaps[i].bitmap
            val info = bitmapInfos[imageLoader.getKey(pick.getSvgPath())]

            if (bitmap != null && info != null) {
                pick.setSourceSvg(info)
                pick.setMaskBitmap(freeBitmaps[i].thumbnail)
                pick.setBitmaps(bitmap, false, info.bitmap)
                pick.setSelected(false)
            }
        }
    }

    /**
     * Only the first layout parsed from the directory is stored, under the given id. A null or
     * empty result leaves the repository unchanged.
     */
    private fun loadLayout(layoutId: String) {
        val layoutDir = LayoutResourceManager.getLayoutDirectory() + layoutId + File.separator
        val layouts = CustomGridLayoutLoader.loadCustomGridLayout(activity, layoutDir)
        if (layouts != null && layouts.size > 0) {
            GridItemRepository.putLayout(layoutId, layouts[0])
        }
    }

    private fun initFreeBackground() {
        // The background view is created once, and later refreshes keep it.
        if (backgroundView == null) {
            canvasWidth = container.layoutParams.width
            canvasHeight = container.layoutParams.height

            // Background values are read from the container first and may then be overridden by a
            // grid template.
            var backgroundPath = ImageContainer.getInstance().bgPath
            bgColor = ImageContainer.getInstance().bgColor
            shapeIndex = ImageContainer.getInstance().bgShapeIndex
            pattenIndex0 = ImageContainer.getInstance().bgPattenIndex0
            pattenIndex1 = ImageContainer.getInstance().bgPattenIndex1

            var bgSettings: BackgroundSettings? = null
            // A template that supplies settings turns the "no background" flag off before it is
            // checked at the end of this method.
            if (hasGridTemplate()) {
                bgSettings = gridTemplate.applyBackground()
                backgroundPath = bgSettings?.backgroundPath
                if (bgSettings != null) {
                    ImageContainer.getInstance().setIsNoBg(false)
                }
            }

            var applied = false
            // An image background is used only when BitmapPool reports the path as cached.
            // Otherwise both the path and its source are cleared in the container.
            if (backgroundPath != null) {
                if (BitmapPool.getInstance().isCached(backgroundPath)) {
                    if (hasGridTemplate()) {
                        ImageContainer.getInstance().setBgPath(backgroundPath)
                        ImageContainer.getInstance().setBgType(3)
                    }
                    applied = true
                } else {
                    ImageContainer.getInstance().setBgPath(null)
                    ImageContainer.getInstance().setBgPathSrc(null)
                }
            }

            // A GL-backed view is chosen when BitmapPool.needsGlView says the items need it. Its
            // resize callback resets the view's state.
            backgroundView = if (BitmapPool.needsGlView(items)) {
                GLBackgroundView(activity, canvasWidth, canvasHeight, object : GLBackgroundView.BackgroundCallback {
                    override fun onSized(width: Int, height: Int) {
                        backgroundView.resetState()
                    }

                    override fun onChanged() {}

                    override fun onReady() {}
                })
            } else {
                PlainBackgroundView(activity, canvasWidth, canvasHeight)
            }

            if (applied) {
                val bgType = ImageContainer.getInstance().bgType
                // Background types 3 and 5 pass false as the second argument; every other type
                // passes true.
                if (bgType != 3 && bgType != 5) {
                    backgroundView.applyBackground(backgroundPath, true)
                } else {
                    backgroundView.applyBackground(backgroundPath, false)
                }
                backgroundView.setIsNotShape(true)
                backgroundView.setBackgroundType(bgType)
            } else {
                // Without an image, template colour, shape and pattern values replace the
                // container's ones, and a style background of type 1 is drawn.
                if (bgSettings != null) {
                    bgSettings.backgroundColor?.let { bgColor = it }
                    bgSettings.backgroundShape?.let { shapeIndex = it }
                    bgSettings.backgroundPattern0?.let { pattenIndex0 = it }
                    bgSettings.backgroundPattern1?.let { pattenIndex1 = it }
                }
                backgroundView.setIsNotShape(true)
                backgroundView.setBackgroundStyle(true, 0, bgColor, pattenIndex0, pattenIndex1)
                backgroundView.setBackgroundType(1)
            }

            // The no-background flag is applied last, after the background type has been set.
            if (ImageContainer.getInstance().isNoBg) {
                applyNoBackground(true)
            }
        }
    }

    override fun onModeChanged(modeNo: Int, flag: Boolean) {}

    override fun getContainer(): View = container

    override fun onGridModeChanged(modeNo: Int) {}

    override fun onSizeChanged(flagNo: Int, index: Int) {}

    override fun onItemSelected(flagNo: Int, index: Int) {}

    /**
     * This canvas always reports touches as blocked.
     */
    override fun isTouchBlocked(): Boolean = true

    /**
     * Puts the background, photo and doodle views into the canvas, binds the decoded bitmaps, and
     * mounts the container into canvasLayout. It reads freeBitmaps and bitmapInfos filled by
     * loadPicBitmaps; any cell whose bitmap or mask is still missing is left unbound.
     */
    override fun attachListeners(canvasLayout: RelativeLayout, parentTouchListener: View.OnTouchListener, parentOnClickListener: View.OnClickListener) {
        // Once onLayoutReady has run, this method does nothing.
        if (isLayoutReady) return

        if (layout_bgshape != null) {
            if (layout_bgshape.childCount == 0) {
                // The background view is detached by clearing all children of its previous parent
                // before it is added to the empty shape layout.
                val mm = backgroundView as? View
                if (mm != null) {
                    layout_bgshape.removeAllViews()
                    (mm.parent as? ViewGroup)?.removeAllViews()
                    layout_bgshape.addView(mm)
                }
            }
        }

        messenger.updateProgress(80, 0)
        // An open draft keeps the cell geometry it restored; a new canvas computes it.
        if (draftData != null) {
            bindGridBitmapsFromList()
        } else {
            bindGridBitmaps()
        }

        (photoView.parent as? ViewGroup)?.removeAllViews()
        // Without the root layout, error "191" is shown and nothing is mounted.
        if (rootLayout == null) {
            AlertHelper.showError("191", activity, true)
            return
        }

        rootLayout.addView(photoView)
        (editorView.parent as? ViewGroup)?.removeView(editorView)
        rootLayout.addView(editorView)

        // canvasLayout must already have RelativeLayout params; only its bottom margin is changed.
        val imageContainer = canvasLayout.layoutParams as RelativeLayout.LayoutParams
        imageContainer.setMargins(0, 0, 0, activity.resources.getDimension(
            R.dimen.mergelayout_marginBottom).toInt())
        canvasLayout.layoutParams = imageContainer
        canvasLayout.removeAllViews()
        canvasLayout.addView(container)

        // The wipeout view is moved into the canvas container and starts hidden.
        wipeoutHelper?.let {
            val parent = it.getViewParent() as? ViewGroup
            val wipeoutView = it.getWipeoutView()
            parent?.removeView(wipeoutView)
            container.addView(wipeoutView)
            wipeoutView.visibility = View.GONE
        }
    }

    override fun onLayoutReady() {
        // The flag is set first, so any later attachListeners call returns at once.
        isLayoutReady = true
        container?.removeAllViews()
        recycleBitmaps()
    }

    /**
     * After this, freeBitmaps is empty, so the next createCustomGridItems starts a new list
     * aligned with the cells.
     */
    private fun recycleBitmaps() {
        synchronized(freeBitmaps) {
            for (pic in freeBitmaps) {
                pic?.recycle()
            }
            freeBitmaps.clear()
        }
    }

    /**
     * Saves the current overlay items and doodles into the ImageContainer so that the next
     * restoreItems can re-add them. Items are appended to any entries baseItems already holds.
     */
    override fun onReleaseResources() {
        if (doodles == null) doodles = ArrayList<DoodleItem>()

        if (photoView != null) {
            if (baseItems == null) baseItems = ArrayList<BaseItem>()
            baseItems.addAll(photoView.items)
            ImageContainer.getInstance().setItems(baseItems)
        }

        // The editor's doodles are moved, not copied: its list is cleared after they are stored.
        if (editorView != null) {
            if (editorView.doodleList.size > 0) {
                doodles.addAll(editorView.doodleList)
                ImageContainer.getInstance().setDoodleList(doodles)
                editorView.doodleList.clear()
            }
        }
    }
}
