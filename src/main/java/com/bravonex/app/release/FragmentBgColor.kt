/*
 * Builds a horizontally scrolling panel of background color swatches, stacked two per column, and
 * applies the tapped color. In mode 1 the color goes to the selected text or watermark item, and
 * in other modes to the current editor background. onCreateView loads the saved colors, puts
 * action items for the color picker and color absorption in front, pads short lists, and inflates
 * one row per column holding a top and a bottom swatch. colorViews maps each color to its row and
 * swatch, so that after the first layout the current color can be highlighted and scrolled into
 * view. highlightColor tracks the one selected swatch through selectedColorId and relies on the
 * EditorActivity stored in onAttach.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.bravonex.app.R
import com.bravonex.app.iab.IabManager
import com.bravonex.app.release.bgcolor.loadBgSelectedColor
import com.bravonex.app.release.model.BackgroundViewModel
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.baselib.common.BgResources
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.support.BooleanFragmentArg

class FragmentBgColor : CommonBaseFragment() {
    /**
     * Set in onAttach by a cast and later dereferenced with !! in highlightColor, so a highlight
     * after detach throws.
     */
    private var activity: EditorActivity? = null
    /**
     * Value 1 sends colors to the selected item; any other value applies them through
     * currentEditor.
     */
    var mode: Int = 0

    /**
     * Holds the view id (position + 10000) of the swatch whose selection marker is showing; it is
     * null until the first highlight.
     */
    private var selectedColorId: Int? = null
    private var colorScrollView: HorizontalScrollView? = null
    private var thumbSize = 0
    private var screenWidth = 0
    /**
     * Receives 1 each time the -21 item is tapped; while it is null, that tap does nothing.
     */
    var colorChannel: kotlinx.coroutines.channels.Channel<Int>? = null

    /**
     * A LinkedHashMap keyed by color value, so a color listed twice keeps only the swatch
     * registered last. It is set to null once the first highlight succeeds.
     */
    private var colorViews: MutableMap<Int, Pair<View, View>>? = null
    private var viewModel: BackgroundViewModel? = null

    /**
     * Must be set before onCreateView runs for the absorption item to be inserted.
     */
    var showAbsorption: Boolean = false
    private var visible = true
    private var showIcon = true

    // whether to show background corner radius adjust
    var showBgRadiusAdjust: Boolean by BooleanFragmentArg(false)

    /**
     * The view model is scoped to the hosting activity, so every fragment of that activity gets
     * the same instance.
     */
    override fun onAttach(activity: Activity) {
        this.activity = activity as EditorActivity?
        viewModel =
            ViewModelProviders.of(activity as FragmentActivity).get(
                BackgroundViewModel::class.java
            )
        super.onAttach(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_bg_color, null)
        // consume clicks so they don't reach the views underneath
        view.setOnClickListener { }


        colorScrollView = view.findViewById<View>(R.id.cb_right_panel) as HorizontalScrollView
        val colorPanel = view.findViewById<View>(R.id.colorthumb_panel) as ViewGroup
        // 背景色列表展示时，缩略图尺寸
        thumbSize =
            resources.getDimension(R.dimen.grid_thumbnail_bg_item)
                .toInt()
        val displayMetrics = getResources().getDisplayMetrics()
        screenWidth = displayMetrics.widthPixels
        // Mode 1 forces the -21 item on, whatever the argument says.
        if (this.mode == 1) {
            this.showBgRadiusAdjust = true
        }
        // A reused map is cleared so that a recreated view does not keep rows from the previous
        // one.
        if (colorViews != null) {
            colorViews!!.clear()
        } else {
            colorViews = LinkedHashMap<Int, Pair<View, View>>()
        }
        val colors = loadBgSelectedColor()

        if (showBgRadiusAdjust) {
            colors.colorList.add(0, -21)
        }
        if (showAbsorption) {
            // Both items go in at index 0, so with both enabled -22 ends up first and -21 second.
            colors.colorList.add(0, -22)
        }
        // -21 means color panel item to the color adding layout
        // -22 means color panel item to the color absorption layout
        when (colors.colorList.size) {
            // The size counts the inserted action items. For example, two saved colors plus
            // absorption gives 3, so the shifting23 set is appended; five or more items are left
            // as they are.
            0, 1 -> colors.colorList.addAll(BgResources.shifting01Colors.asList())

            2, 3, 4 -> colors.colorList.addAll(BgResources.shifting23Colors.asList())
            else -> {}
        }

        val itemSize = colors.colorList.size
        var pos = 0
        // Items fill the top slots first and then the bottom slots. With 5 items, maxlines is 3:
        // row 0 holds items 0 and 3, row 1 holds 1 and 4, and row 2 holds only item 2.
        val maxlines = (itemSize + 1) / 2
        while (pos < maxlines) {
            val color = colors.colorList.get(pos)
            // Top ids are pos + 10000 and bottom ids are bottompos + 10000, so every swatch gets a
            // distinct id that highlightColor can find again inside the panel.
            val colorItemTopId = pos + 10000

            val rowLayout =
                inflater.inflate(R.layout.thumbnail_bgcolor_item, null)
            val background = rowLayout.findViewById<RelativeLayout>(R.id.bgColorTop)

            // Action items replace the swatch content and take clicks on the whole row. They are
            // never added to colorViews, so they can never be highlighted.
            if (color == -22) {
                val c0 =
                    inflater.inflate(R.layout.color_absorption_item_layout, null)
                background.removeAllViews()
                background.addView(c0)
                rowLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val manager = IabManager.getInstance()
                        val payInfo = manager.getPremiumPayInfo()
                        var target: EditorActivity.ColorTarget
                        if (mode == 1) {
                            target = EditorActivity.ColorTarget.text_background_color
                        } else {
                            target = EditorActivity.ColorTarget.background
                        }
                        // Absorption starts only when isPremium and isTrial are both true;
                        // otherwise the premium prompt opens with the same target.
                        if (payInfo.isPremium && payInfo.isTrial) {
                            activity?.startColorAbsorption(target)
                        } else {
                            activity?.showPremiumPrompt(target)
                        }
                    }
                })
            } else if (color == -21) {
                val c0 =
                    inflater.inflate(R.layout.color_add_picker_layout_2, null)
                background.removeAllViews()
                background.addView(c0)
                rowLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (colorChannel != null) {
                            // trySend does not suspend, and its result is ignored.
                            colorChannel!!.trySend(1)
                        }
                    }
                })
            } else {
                val thumbView = background.findViewById<View>(R.id.bgthumb) as ImageView
                // 纯黑色加个描边
                if (color == -0x1000000) {
                    val d = GradientDrawable()
                    d.setShape(GradientDrawable.OVAL)
                    val fillColor = ColorStateList.valueOf(color)
                    d.setColor(fillColor)
                    d.setStroke(
                        1,
                        ContextCompat.getColor(
                            thumbView.getContext(),
                            R.color.pg_grey_700
                        )
                    )
                    ViewCompat.setBackground(thumbView, d)
                } else {
                    val so = ShapeDrawable(OvalShape())
                    val p = so.paint
                    p.setColor(color)
                    ViewCompat.setBackground(thumbView, so)
                }
                // The id and the tag both encode the item's list position.
                background.setId(colorItemTopId)
                background.setTag(pos)
                background.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        highlightColor(background, view, colorPanel, rowLayout, color)
                    }
                })
                if (colorViews != null) {
                    colorViews!!.put(
                        color,
                        Pair<View, View>(rowLayout, background)
                    )
                }
            }
            val bottompos = pos + maxlines

            if (bottompos < colors.colorList.size) {
                val bottomcolor = colors.colorList.get(bottompos)
                val colorItemBottomId = bottompos + 10000
                val background =
                    rowLayout.findViewById<RelativeLayout>(R.id.bgColorBottom)
                // Bottom swatches always get a plain oval drawable, without the black-stroke
                // branch used for top swatches.
                val thumbView = background.findViewById<View>(R.id.bgthumb) as ImageView
                run {
                    val so = ShapeDrawable(OvalShape())
                    val p = so.paint
                    p.setColor(bottomcolor)
                    thumbView.setBackgroundDrawable(so)
                }
                background.setId(colorItemBottomId)
                background.setTag(bottompos)
                background.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        highlightColor(background, view, colorPanel, rowLayout, bottomcolor)
                    }
                })
                if (colorViews != null) {
                    colorViews!!.put(
                        bottomcolor,
                        Pair<View, View>(rowLayout, background)
                    )
                }
            }
            colorPanel.addView(rowLayout)
            ++pos
        }

        // The initial highlight waits for layout so that row edges and scroll offsets are measured
        // before any scrolling is computed.
        val vto = colorPanel.getViewTreeObserver()
        if (vto != null) {
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val obs = colorPanel.getViewTreeObserver()
                    if (obs != null) {
                        // Removing the listener makes this block run only once for each created
                        // view.
                        obs.removeOnGlobalLayoutListener(this)
                    }

                    // 首次显示时，选中当前背景色，并确保其可见
                    if (colorViews != null) {
                        val views = colorViews!!.get(resolveCurrentColor())
                        // When the current color has no swatch, nothing is highlighted and the map
                        // is kept.
                        if (views != null) {
                            highlightColor(
                                views.second,
                                views.second,
                                colorPanel,
                                views.first,
                                resolveCurrentColor()
                            )
                            // 释放内存
                            if (colorViews != null) {
                                colorViews!!.clear()
                            }
                            colorViews = null
                        }
                    }
                }
            })
        }

        return view
    }

    // currentSelectedButton新选中的按钮
    // lastSelectedButton记录其id作为当前选中项
    // panel整个背景色选择面板
    // currentRow当前选中色块所在的行
    // color当前选中的颜色
    private fun highlightColor(
        currentSelectedButton: View,
        lastSelectedButton: View,
        panel: View,
        currentRow: View,
        color: Int
    ) {
        // While editing is locked, nothing scrolls, the selection does not change and no color is
        // applied.
        if (activity!!.editLocked) {
            return
        }
        val scrollView = colorScrollView
        if (scrollView != null) {
            // rightHalf is the gap between the row's right edge and the screen's right edge. For
            // example, with screenWidth 1080, scroll left 0, row right 1100, scrollX 0 and
            // thumbSize 100, rightHalf is -20, so the panel scrolls right by 50 - (-20) = 70.
            val rightHalf = screenWidth - scrollView.getLeft() - (currentRow.getRight()
                    - scrollView.getScrollX())
            if (rightHalf < (thumbSize shr 1)) {
                scrollView.smoothScrollBy((thumbSize shr 1) - rightHalf, 0)
            } else {
                // The left edge is checked only when the right edge needs no scroll; a negative or
                // small leftHalf scrolls left until half a thumbnail of margin shows.
                val leftHalf = currentRow.getLeft() - scrollView.getScrollX()
                if (leftHalf < (thumbSize shr 1)) {
                    scrollView.smoothScrollBy(leftHalf - (thumbSize shr 1), 0)
                }
            }
        }
        // Hides the marker of the previously selected swatch; on the first call there is none to
        // hide.
        if (selectedColorId != null) {
            val last = panel.findViewById<View>(selectedColorId!!)
            val lastv = last.findViewById<View>(R.id.gridselected)
            lastv.setVisibility(View.GONE)
        }
        val gridSelected = currentSelectedButton.findViewById<View>(R.id.gridselected)
        gridSelected.setVisibility(View.VISIBLE)
        // Both callers pass the same swatch view for both parameters, so the stored id is that of
        // the swatch just marked.
        selectedColorId = lastSelectedButton.getId()

        if (mode == 1) {
            val selectedItem = activity!!.photoView.getSelectedItem()
            // A TextItem gets a background color and a WaterMarkSocialItem gets a background
            // style; any other selection changes nothing.
            if (selectedItem is TextItem) {
                selectedItem.setBackgroundColor(color)
                activity!!.photoView.invalidate()
            }
            if (selectedItem is WaterMarkSocialItem) {
                selectedItem.setBackgroundStyle(color)
                activity!!.photoView.invalidate()
            }
        } else {
            activity!!.currentEditor.applyBackgroundColor(color)
        }
    }

    /**
     * Starts from -0x14 and replaces it only when the current state names a specific color, so the
     * result matches a swatch only if that color is in the list.
     */
    private fun resolveCurrentColor(): Int {
        var curColor = -0x14
        if (mode == 0) {
            // In mode 0, the container's color is used only when backgroundId is 3 and its bgColor
            // differs from the starting value.
            if ((ImageContainer.getInstance().backgroundId == 3)
                && (ImageContainer.getInstance().bgColor != -0x14)
            ) {
                curColor = ImageContainer.getInstance().bgColor
            }
        }
        if (mode == 1) {
            val selectedItem = activity?.photoView?.getSelectedItem()
            var textItem: TextItem? = null
            if (selectedItem is TextItem) {
                val item = selectedItem
                // Background values 1 and 2 are never taken as the current color, so -0x14 is kept
                // for them.
                if ((item.getBackgroundColor() != 1) && (item.getBackgroundColor() != 2)) {
                    textItem = item
                }
                if (textItem != null) {
                    curColor = textItem.getBackgroundColor()
                }
            }
        }
        return curColor
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
