/*
 * Shows one page of background thumbnails laid out in two rows of five, built from a BgPageItem
 * that newInstance stores as JSON and onCreate parses back. onAttach gets the BackgroundViewModel
 * scoped to the host activity. initView inflates one cell per item and gives each cell a
 * BgItemClickListener. A click marks that cell as the only highlighted one. It then launches a
 * coroutine on this fragment's main-thread scope that sends the chosen item, paired with the
 * page's remoteInfo, into the view model's backgroundChannel. clearSelection lets the host remove
 * the highlight from outside.
 */
package com.bravonex.app.release

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.bravonex.app.R
import com.bravonex.app.release.model.BackgroundViewModel
import com.bravonex.app.release.model.BgDataItem
import com.bravonex.app.release.model.BgPageItem
import com.bravonex.app.release.model.LayoutMode
import com.bravonex.app.resources.bg.BackgroundResourcesInfo
import com.bravonex.baselib.image.ImageLoadOptions
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class FragmentBgItemPage : Fragment(), CoroutineScope {
    private var rootView: ViewGroup? = null
    private var items: BgPageItem? = null
    /**
     * Highlight overlay of the cell clicked last. Each click hides the previous one through this
     * field, so at most one cell per page shows as selected.
     */
    private var selectedView: View? = null;
    private var viewModel: BackgroundViewModel? = null
    /**
     * A main dispatcher in immediate mode plus a fresh Job. Coroutines started by click handlers
     * therefore run on the main thread, and they begin at once when already on it.
     */
    private val scopeContext = Dispatchers.Main.immediate + Job()
    private var hostActivity : FragmentActivity? = null;

    /**
     * Writes into the parsed page data, so this does nothing until onCreate has produced items, or
     * if parsing left items null.
     */
    fun applyBackgroundInfo(info: BackgroundResourcesInfo) {
        items?.remoteInfo = info
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is FragmentActivity) {
            hostActivity = context
            // The activity is the owner, so every page fragment in that activity gets the same
            // view model and sends to the same channel.
            viewModel = ViewModelProviders.of(hostActivity!!).get(BackgroundViewModel::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.warn("onCreate")
        arguments?.run {
            try {
                // Reads the key written by newInstance. If the JSON is missing or fails to parse,
                // items stays null and the page builds no cells.
                items = Gson().fromJson(getString("ITEMS"), BgPageItem::class.java)
            } catch (e: Exception) {
            }
        }
    }

    override val coroutineContext: CoroutineContext
        get() = scopeContext

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.bg_page_item_layout, container, false) as? ViewGroup
        initView()
        return rootView
    }

    private fun initView() {
        rootView?.run {
            val page1 = findViewById<LinearLayout>(R.id.pageContainer1)
            val page2 = findViewById<LinearLayout>(R.id.pageContainer2)
            page1.removeAllViews()
            page2.removeAllViews()
            val imageSize = dpToPx(46)
            val gap = dpToPx(12)
            val screenWidth = this@FragmentBgItemPage.resources.displayMetrics.widthPixels
            // Divides the width left after two edge gaps and five thumbnails among the four spaces
            // between them. For example, with a screen 1080 px wide, thumbnails of 138 px and a
            // gap of 36 px, the result is (1080 - 72 - 690) / 4 = 79 px.
            val itemGap = (screenWidth - gap * 2 - imageSize * 5) / 4
            val inflater = LayoutInflater.from(this@FragmentBgItemPage.context)
            items?.items?.withIndex()?.forEach {
                // Indices 0 to 4 fill the first row, and every later index goes to the second row.
                val page = if (it.index < 5) page1 else page2
                val root = inflater.inflate(R.layout.thumbnail_bg_item_flexible, null, true)
                val layoutParam = LinearLayout.LayoutParams(imageSize, imageSize)
                // Cells at indices 0 and 5 start a row, so they get no left margin. Spacing then
                // falls only between thumbnails.
                if(it.index % 5 != 0) {
                    layoutParam.leftMargin = itemGap
                }
                root.layoutParams = layoutParam
                val image = root.findViewById<View>(R.id.bgthumb) as ImageView
                // The item's type decides the image source. Multi-mode items load imagePath
                // through Glide, and single-mode items use the drawable resource thumbnailId. Any
                // other type keeps whatever the inflated layout shows.
                when( it.value.type) {
                    LayoutMode.MultiMode.modeId -> {
                        loadThumbnail(it.value.imagePath, image)
                    }

                    LayoutMode.SingleMode.modeId -> {
                        image.setImageDrawable(activity!!.resources.getDrawable(it.value.thumbnailId))
                    }
                }
                val selectedView = root.findViewById<View>(R.id.gridSelected)
                // Every rebuilt cell starts without its highlight.
                selectedView?.visibility = View.INVISIBLE
                page.addView(root)
                root.setOnClickListener(BgItemClickListener(root, it.value,
                        page1, page2, inflater,imageSize, itemGap, this@FragmentBgItemPage))
            }
        }
    }

    private fun loadThumbnail(url:String?, view : ImageView) {
        // Glide is bound to this fragment's lifecycle. It skips the memory cache and keeps only
        // the source data on disk, so each bind decodes from the disk copy instead of reusing a
        // decoded bitmap.
        Glide.with(this)
             .load(url)
            .placeholder(ImageLoadOptions.placeholder())
            .centerCrop()
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(view)
    }

    private class BgItemClickListener(private val itemView : View,
                              private val bgItem : BgDataItem,
                              private val layout: LinearLayout,
                              private val layout1: LinearLayout,
                              private val inflater: LayoutInflater,
                              private val thumbSize: Int,
                              private val spacing: Int,
                              private val page : FragmentBgItemPage) : View.OnClickListener {
        /**
         * Swaps the highlight first, so the visual change happens right away. The channel send can
         * suspend until a receiver takes the value, which is why it runs inside launch instead of
         * blocking the click. The items!! access holds because listeners are only created while
         * items is non-null.
         */
        override fun onClick(v: View?) {
            page.selectedView?.visibility = View.INVISIBLE
            val selectedView = itemView.findViewById<View>(R.id.gridSelected)
            selectedView?.visibility = View.VISIBLE;
            page.selectedView = selectedView;
            AppLog.warn("click bg item")
            page.launch {
               AppLog.warn("click bg item send event")
               page.viewModel?.backgroundChannel?.send(Pair(bgItem, page.items!!.remoteInfo));
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    fun clearSelection() {
        selectedView?.visibility = View.INVISIBLE
        selectedView = null;
    }

    override fun onResume() {
        super.onResume()
        AppLog.warn("onResume")
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
        AppLog.warn("onPause")
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLog.warn("onDestroy")
    }

    override fun onDetach() {
        super.onDetach()
        AppLog.warn("onDetach")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Serializes the page data into the "ITEMS" argument, and onCreate parses it back from
         * there.
         */
        fun newInstance(items : BgPageItem, index: Int) = FragmentBgItemPage().apply {
            arguments = Bundle().apply {
                this.putString("ITEMS", Gson().toJson(items))
            }
        }
    }
}
