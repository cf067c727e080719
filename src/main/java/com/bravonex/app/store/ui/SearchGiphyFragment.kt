/*
 * Shows a Giphy grid of stickers, text, emoji or GIFs under four tabs, filtered by the text in the
 * search box. tabs, contents and mediaTypes are parallel arrays: a tab's index in tabs picks its
 * default content and its search media type. Typed text flows from SearchTextWatcher into
 * searchSubject, is debounced by 500 ms and applied on the main thread. Tab clicks apply lastQuery
 * at once through updateContent. Picking a media item stores its downsized image with
 * StoreMediaSaver, asking for storage permission first if needed, then finishes the host activity
 * with result 101.
 */
package com.bravonex.app.store.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.enums.MediaType
import com.giphy.sdk.ui.GiphyLoadingProvider
import com.giphy.sdk.ui.pagination.GPHContent
import com.giphy.sdk.ui.views.GPHGridCallback
import com.giphy.sdk.ui.views.GiphyGridView
import com.bravonex.app.R
import com.bravonex.app.common.StoreMediaSaver
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.permission.PermissionRequester
import com.bravonex.baselib.permission.PermissionUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class SearchGiphyFragment : CommonBaseFragment(), View.OnClickListener {

  /**
   * Filled in onViewCreated in the order sticker, text, emoji, gifs, so index 2 is the emoji tab
   * in every lookup.
   */
  var tabs: Array<TextView> = emptyArray()
    private set
  /**
   * Must be set before updateContent or the debounce consumer runs; onViewCreated sets it to the
   * sticker tab first.
   */
  lateinit var currentTab: View
  /**
   * Shown when the query is empty, or always on the emoji tab.
   */
  private val contents: Array<GPHContent> = arrayOf(
      GPHContent.trendingStickers,
      GPHContent.trendingText,
      GPHContent.emoji,
      GPHContent.trendingGifs)
  private val mediaTypes: Array<MediaType> = arrayOf(
      MediaType.sticker,
      MediaType.text,
      MediaType.emoji,
      MediaType.gif)
  private val textWatcher: SearchTextWatcher = SearchTextWatcher()
  private var searchDisposable: Disposable? = null
  private val searchSubject: PublishSubject<Editable> = PublishSubject.create()
  /**
   * Holds the last debounced text. It is reused when switching tabs and compared in the watcher to
   * drop repeated text.
   */
  private var lastQuery: String = ""
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_search_giphy, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    println("onViewCreated")
    tabs =
        arrayOf(
            requireView().findViewById(R.id.giphy_sticker),
            requireView().findViewById(R.id.giphy_text),
            requireView().findViewById(R.id.giphy_emoji),
            requireView().findViewById(R.id.giphy_gifs))
    requireView().apply {
      findViewById<GiphyGridView>(R.id.giphy_grid_view).apply {
        setDirection(1)
        setSpanCount(3)
        setGiphyLoadingProvider(GiphyLoadingPlaceholder())
        setShowCheckeredBackground(false)
        setCallback(object : GPHGridCallback {
          override fun didSelectMedia(media: Media) {
            val context = requireContext()
            // With permission the image is saved at once; otherwise it is saved only inside
            // onPermissionGranted.
            if (PermissionUtils.hasStoragePermission(context)) {
              StoreMediaSaver.setPendingImage(media.images.downsized)
              activity?.setResult(101, Intent())
              activity?.finish()
            } else {
              PermissionRequester(requireActivity(), R.string.permission_store_dialog_hint).requestPermissions(
                  object : PermissionRequester.PermissionCallback {
                    override fun onPermissionGranted() {
                      StoreMediaSaver.setPendingImage(media.images.downsized)
                      activity?.setResult(101, Intent())
                      activity?.finish()
                    }

                    override fun onShowRequestPermissionRationale() {
                    }

                    // Reached after the user chose not to be asked again, so a dialog is shown
                    // instead of a new request.
                    override fun onDeniedNeverAsk() {
                      PermissionUtils.showStoragePermissionDialog(this@SearchGiphyFragment)
                    }
                  }, "android.permission.WRITE_EXTERNAL_STORAGE")
            }
          }

          override fun contentDidUpdate(resultCount: Int) {
          }
        })
      }
      findViewById<TextView>(R.id.giphy_sticker).setOnClickListener(this@SearchGiphyFragment)
      findViewById<TextView>(R.id.giphy_text).setOnClickListener(this@SearchGiphyFragment)
      findViewById<TextView>(R.id.giphy_emoji).setOnClickListener(this@SearchGiphyFragment)
      findViewById<TextView>(R.id.giphy_gifs).setOnClickListener(this@SearchGiphyFragment)
      currentTab = requireView().findViewById(R.id.giphy_sticker)
      // On first creation lastQuery is empty, so the sticker tab shows trendingStickers in 3
      // columns.
      updateContent(lastQuery)
      findViewById<EditText>(R.id.edit_text).addTextChangedListener(textWatcher)
      // Typing "cat" quickly sends one value, 500 ms after the last keystroke, not three.
      searchDisposable = searchSubject.debounce(500, TimeUnit.MILLISECONDS).observeOn(
          AndroidSchedulers.mainThread()).subscribe(Consumer<Editable> {
        lastQuery = it.toString()
        // Example: query "cat" on the emoji tab (index 2) still shows GPHContent.emoji, because
        // emoji ignores the query.
        if (TextUtils.isEmpty(it.toString()) || tabs.indexOf(currentTab) == 2) {
          findViewById<GiphyGridView>(R.id.giphy_grid_view).setContent(
              contents[tabs.indexOf(currentTab)])
        } else {
          findViewById<GiphyGridView>(R.id.giphy_grid_view).setContent(
              GPHContent.searchQuery(it.toString(), mediaTypes[tabs.indexOf(currentTab)]))
        }
      })
    }
  }

  private fun updateContent(query: String) {
    // If the index is -1 the grid content is left as is, but the tab selection and span count
    // below still update.
    val index = tabs.indexOf(currentTab)
    if (index != -1) {
      if (TextUtils.isEmpty(query) || index == 2) {
        requireView().findViewById<GiphyGridView>(R.id.giphy_grid_view).setContent(
            contents[index])
      } else {
        requireView().findViewById<GiphyGridView>(R.id.giphy_grid_view).setContent(
            GPHContent.searchQuery(query, mediaTypes[index]))
      }
    }
    tabs.forEach {
      it.isSelected = it == currentTab
    }
    // The emoji tab uses 5 columns; every other tab uses 3.
    requireView().findViewById<GiphyGridView>(R.id.giphy_grid_view).setSpanCount(
        if (currentTab == requireView().findViewById<TextView>(R.id.giphy_emoji)) {
          5
        } else {
          3
        })
  }

  override fun onClick(v: View?) {
    v?.apply {
      // Only the four tab views change currentTab; clicks on other views are ignored.
      if (v.id == R.id.giphy_sticker || v.id == R.id.giphy_text || v.id == R.id.giphy_emoji || v.id == R.id.giphy_gifs) {
        currentTab = v
        updateContent(lastQuery)
      }
    }
  }

  override fun onDestroyView() {
    // Runs before super so requireView still returns the view. Disposing stops debounced results
    // from touching the grid after the view is gone.
    requireView().findViewById<EditText>(R.id.edit_text).removeTextChangedListener(textWatcher)
    searchDisposable?.dispose()
    super.onDestroyView()
  }

  private class GiphyLoadingPlaceholder : GiphyLoadingProvider {

    override fun getLoadingDrawable(position: Int): Drawable {
      // Placeholders alternate by position: remainders 0 and 3 get the first color, 1 and 2 the
      // second. For example, position 6 gives remainder 2 and the second color. A negative
      // position gives a negative remainder and falls to else.
      when (position % 4) {
        0, 3 -> return createDrawable("#FFDADADA")
        1, 2 -> return createDrawable("#FFE9E9E9")
        else -> return createDrawable("#FFE9E9E9")
      }
    }

    private fun createDrawable(color: String): ColorDrawable = ColorDrawable(
        Color.parseColor(color))

  }

  /**
   * An inner class, so it can read lastQuery and push into searchSubject.
   */
  private inner class SearchTextWatcher : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
      // Only emit when the text differs from the last searched query
      s?.run {
        if (lastQuery == s.toString()) {
          null
        } else {
          s
        }
      }?.apply {
        // The Editable itself is emitted, so the consumer reads whatever text it holds when the
        // debounce fires, not the text at emit time.
        searchSubject.onNext(this)
      }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      println("beforeTextChanged")
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      println("onTextChanged")
    }
  }
}
