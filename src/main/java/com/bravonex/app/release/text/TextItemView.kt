/*
 * Renders one template text item into an offscreen bitmap, then draws that bitmap scaled to fit
 * the view. setTextItem stores the TemplateItem and drops the cached bitmap. On the next onDraw,
 * prepareBitmap takes the view's size and picks the text; this is a shortened one-line form from
 * fitTextToWidth when enableOneLineShow is set. It then configures a reused TextItem and draws it
 * into a new bitmap sized to the text content. Because prepareBitmap reads width and height, the
 * view must be laid out before it first draws a new item.
 */
package com.bravonex.app.release.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.StaticLayout
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.release.FontManager
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.attrib.WatermarkAttrib
import com.bravonex.app.release.gridtemplate.config.TemplateItem
import com.bravonex.baselib.dpToPx
import java.io.File
import kotlin.math.min

class TextItemView : FrameLayout {

    /**
     * Holds the text drawn at its own content size; it is recycled and rebuilt whenever
     * setTextItem or prepareBitmap runs.
     */
    private var cacheBitmap: Bitmap? = null

    private var bitmapCanvas: Canvas? = null
    /**
     * False means the next onDraw rebuilds cacheBitmap; setTextItem clears this flag and
     * prepareBitmap sets it.
     */
    private var rendered: Boolean = false

    private val paint = Paint()

    var textItemAttrib: TemplateItem? = null

    /**
     * Created on the first prepareBitmap and reused after that: setTextItem keeps it, and
     * prepareBitmap overwrites its text and attributes for each template.
     */
    var textItem: TextItem? = null

    var saverClient: ((WatermarkAttrib)->Unit)? = null

    /**
     * Starts as the screen width times widthRatio. prepareBitmap then replaces it with the view's
     * width, or with the full screen width when noWidthLimit is set.
     */
    var itemWidth: Int = 0

    var itemHeight: Int = dpToPx(55)

    /**
     * TextItem的可用宽度占屏幕宽度的比例
     */
    var widthRatio: Float = 1f
        set(value) {
            field = value
            itemWidth = (DensityUtils.getScreenWidth(context) * widthRatio).toInt()
        }

    var enableOneLineShow: Boolean = true

    var noWidthLimit: Boolean = false

    /**
     * Only LEFT changes placement, pinning the bitmap to x = 0 in onDraw; any other value centres
     * it.
     */
    var horizontalGravity: Int = Gravity.LEFT

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initItemWidth(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super ( context, attrs, defStyleAttr ) {
        initItemWidth(context)
    }

    private fun initItemWidth(context: Context) {
        itemWidth = (DensityUtils.getScreenWidth(context) * widthRatio).toInt()
    }

    /**
     * A downloaded font file takes priority over a named font. This returns null when both are
     * empty, and callers then skip setFont.
     */
    private fun loadTypeface(templateItem: TemplateItem): Typeface? {
        return when {
            templateItem.fontDownloadPath.isNotEmpty() -> { FontManager.loadTypeface(File(templateItem.fontDownloadPath)) }
            templateItem.attrib.fontName.isNotEmpty() -> { FontManager.getTypeface(templateItem.attrib.fontName) }
            else -> null
        }
    }

    /**
     * Removes newlines and caps the text at 40 characters. The text is returned whole if it lays
     * out on one line at itemWidth; otherwise a binary search finds a prefix plus "..." that fits.
     */
    private fun fitTextToWidth(templateItem: TemplateItem): String {
        var textReplaceN = templateItem.text.replace("\n", "")
        if (textReplaceN.length > 40) {
            textReplaceN = textReplaceN.substring(0..39)
        }
        var firstTag = 0
        var lastTag = textReplaceN.length - 1
        var firstSubStr = textReplaceN
        var lastSubStr = firstSubStr
        // measure is false here, so setTextWidth forces the width to itemWidth before the layout
        // that decides whether the whole text wraps.
        val tItem = createTextItem(firstSubStr, templateItem, false)
        loadTypeface(templateItem)?.let { tItem.setFont(it, true, templateItem.attrib.fontName) }
        tItem.setLetterSpacing(0f, false)
        tItem.setLineSpacing(1f, false)
        tItem.setTextWidth(itemWidth, true)
        tItem.createTextLayout()
        if (tItem.mTextLayout is StaticLayout && (tItem.mTextLayout as StaticLayout).lineCount > 1) {
            // binary search for the longest prefix that still fits into one line
            while (firstTag in 0 until lastTag - 1) {
                val index = (firstTag + lastTag) / 2
                val subStr = textReplaceN.substring(0..index) + "..."
                val t = createTextItem(subStr, templateItem, false)
                t?.applyAttrib(context, templateItem.attrib, false, false, true)
                loadTypeface(templateItem)?.let { t?.setFont(it, true, templateItem.attrib.fontName) }
                t?.setLetterSpacing(0f, false)
                t?.setLineSpacing(1f, false)
                t?.calculateSize()
                t?.createTextLayout()
                val newStaticLayout = t?.mTextLayout
                if (newStaticLayout !is StaticLayout) {
                    break
                }
                // Probes are sized by calculateSize instead of a fixed width, so fit is judged by
                // content width rather than line count.
                if (t.getContentWidth() > itemWidth) {
                    lastTag = index
                    firstSubStr = subStr
                } else {
                    firstTag = index
                    lastSubStr = subStr
                }
            }
            // Re-measures firstSubStr, which is still the full text if no probe was too wide, and
            // returns it only if it fits. Otherwise it returns lastSubStr, which is the full text
            // if no probe fitted.
            val t = createTextItem(firstSubStr, templateItem, false)
            t?.applyAttrib(context, templateItem.attrib, false, false, true)
            loadTypeface(templateItem)?.let { t?.setFont(it, true, templateItem.attrib.fontName) }
            t?.setLetterSpacing(0f, false)
            t?.setLineSpacing(1f, false)
            t?.calculateSize()
            t?.createTextLayout()
            val layout = t?.mTextLayout
            return if (layout is StaticLayout && (t.getContentWidth() <= itemWidth)) {
                firstSubStr
            } else lastSubStr
        }
        return textReplaceN
    }

    fun setTextItem(item: TemplateItem?) {
        textItemAttrib = item

        if (cacheBitmap != null && !cacheBitmap!!.isRecycled) {
            cacheBitmap!!.recycle()
        }

        cacheBitmap = null
        rendered = false
    }

    private fun prepareBitmap() {
        itemWidth = this.width
        itemHeight = this.height

        if (noWidthLimit) {
            itemWidth = DensityUtils.getScreenWidth(context)
        }

        if ( cacheBitmap != null && !cacheBitmap!!.isRecycled) {
            cacheBitmap!!.recycle()
        }
        var textReplaceN: String = if (enableOneLineShow) {
            // The shortened text is stored in oneLineText, so the search runs once per
            // TemplateItem. textItemAttrib must be non-null here, which onDraw checks first.
            if (textItemAttrib?.oneLineText.isNullOrEmpty()) {
                fitTextToWidth(textItemAttrib!!).also { textItemAttrib?.oneLineText = it }
            } else {
                textItemAttrib?.oneLineText!!
            }
        } else {
            textItemAttrib?.text ?: ""
        }

        if (textItem == null) {
            textItem = createTextItem(textReplaceN, textItemAttrib!!)
        }

        // These settings are reapplied on every call so the reused textItem matches the current
        // template. Font and spacing come after applyAttrib so that they override it.
        textItemAttrib?.also {
            textItem?.setText(textReplaceN)
            saverClient = TextTemplateViewModel.getWaterMarkItemSaverClient(it.templateId)
            textItem?.applyAttrib(context, it.attrib, false, false, true)
            loadTypeface(it)?.let { data -> textItem?.setFont(data, true, it.attrib.fontName) }
            textItem?.setLetterSpacing(0f, false)
            textItem?.setLineSpacing(1f, false)
            textItem?.calculateSize()
            textItem?.createTextLayout()
        }

        textItem?.refreshBounds()

        if (cacheBitmap == null || cacheBitmap!!.isRecycled) {
            if (textItem != null) {
                // The bitmap is sized to the text content, not the view; Bitmap.createBitmap
                // throws if either dimension is 0.
                cacheBitmap = Bitmap.createBitmap(textItem!!.getContentWidth(), textItem!!.getContentHeight(), Bitmap.Config.ARGB_8888)
                bitmapCanvas = Canvas(cacheBitmap!!)
                textItem!!.draw(bitmapCanvas)
            }

            rendered = true

            return
        }

        rendered = true
    }

    private fun createTextItem(text: String, templateItem: TemplateItem?, measure: Boolean = true): TextItem {
        val flatText = text.replace("\n", "")

        val textItemTmp: TextItem = buildTextItem(context, flatText, itemWidth, itemHeight, measure)
        textItemTmp.applyAttrib(context, templateItem!!.attrib, false, false, true)
        textItemTmp.refreshBounds()
        return textItemTmp
    }

    private fun buildTextItem(
        context: Context,
        text: String?,
        textViewWidth: Int,
        textViewHeight: Int,
        measure: Boolean
    ): TextItem {
        val textItem = TextItem(context, text)
        textItem.setPositionX(0f)
        textItem.setPositionY(0f)
        textItem.setViewSize(textViewWidth, textViewHeight)
        if (measure) {
            textItem.calculateSize()
            textItem.createTextLayout()
        }
        textItem.mOriginalTextSize = textItem.getTextSize()

        return textItem
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    override fun onLayout( changed: Boolean, l: Int, t: Int, r: Int, b: Int ) {
        super.onLayout( changed, l, t, r, b )
    }

    /**
     * Nothing is drawn until a template is set. The bitmap is scaled by the smaller of the two
     * ratios and centred. For example, a 600x100 canvas with a 300x80 bitmap gives a scale of
     * 1.25, a 375x100 target and a left offset of 112, which becomes 0 with LEFT gravity.
     */
    override fun onDraw( canvas: Canvas ) {
        if (textItemAttrib == null) {
            return
        }
        if ( !rendered ) {
            prepareBitmap()
        }
        if (textItem == null) {
            return
        }
        val hScale: Float = canvas.height.toFloat() / cacheBitmap!!.height
        val wScale: Float = canvas.width.toFloat() / cacheBitmap!!.width

        super.onDraw(canvas)
        val bw = ( textItem!!.getContentWidth() * min( hScale, wScale ) )
        val bh = ( textItem!!.getContentHeight() * min( hScale, wScale ) )
        if ( cacheBitmap != null ) {
            var sl = (canvas.width - bw.toInt()) / 2;
            var st = (canvas.height - bh.toInt()) / 2;
            if (sl < 0) {
                sl = 0
            }
            if (st < 0) {
                st = 0
            }
            if (horizontalGravity == Gravity.LEFT) {
                sl = 0
            }

            canvas.drawBitmap(cacheBitmap!!, Rect( 0, 0, cacheBitmap!!.width, cacheBitmap!!.height),
                Rect((sl), (st), bw.toInt() + sl, bh.toInt() + st), paint)

        }
    }
}
