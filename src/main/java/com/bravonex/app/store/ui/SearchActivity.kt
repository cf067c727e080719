/*
 * Hosts a search screen that shows either a sticker search fragment or a Giphy search fragment in
 * one container, choosing the first from a preference flag. Tab clicks mark one tab selected and
 * replace the container's fragment. Each fragment is built lazily once and reused on every switch.
 * When started with the from_editor_page extra, both cancel and back set result code 101 before
 * finishing. search and setStickerCategory forward only to the sticker fragment.
 */
package com.bravonex.app.store.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.bravonex.app.R
import com.bravonex.app.release.ParentActivity
import com.bravonex.baselib.util.AppPrefUtils
import com.bravonex.baselib.view.IconFontTextView

class SearchActivity : ParentActivity() {
  private var fromEditorPage = false
  private val stickerFragment: SearchStickerFragment by lazy {
    SearchStickerFragment()
  }
  private val giphyFragment: SearchGiphyFragment by lazy {
    SearchGiphyFragment()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_search_layout)
    // Defaults to false, so without the extra no result is set on leaving.
    fromEditorPage = intent.getBooleanExtra("from_editor_page", false)
    findViewById<IconFontTextView>(R.id.cancel_btn).setOnClickListener {
      if (fromEditorPage) {
        setResult(101, Intent())
      }
      finish()
    }
    findViewById<FrameLayout>(R.id.giphy_tab).setOnClickListener {
      findViewById<FrameLayout>(R.id.giphy_tab).isSelected = true
      findViewById<FrameLayout>(R.id.sticker_tab).isSelected = false
      // commitAllowingStateLoss lets the switch run even after the state is saved, but the switch
      // may then be lost if the activity is recreated.
      supportFragmentManager.beginTransaction()
          .replace(R.id.fragment_container, giphyFragment).commitAllowingStateLoss()
    }
    findViewById<FrameLayout>(R.id.sticker_tab).setOnClickListener {
      findViewById<FrameLayout>(R.id.giphy_tab).isSelected = false
      findViewById<FrameLayout>(R.id.sticker_tab).isSelected = true
      supportFragmentManager.beginTransaction()
          .replace(R.id.fragment_container, stickerFragment).commitAllowingStateLoss()
    }
    // Both tabs are hidden in either branch. performClick still runs the tab's listener, so the
    // preference only picks which fragment appears at start.
    if (!AppPrefUtils.isStickerSearchEnabled()) {
      findViewById<FrameLayout>(R.id.sticker_tab).visibility = View.GONE
      findViewById<FrameLayout>(R.id.giphy_tab).visibility = View.GONE
      findViewById<FrameLayout>(R.id.giphy_tab).performClick()
    } else {
      findViewById<FrameLayout>(R.id.sticker_tab).visibility = View.GONE
      findViewById<FrameLayout>(R.id.giphy_tab).visibility = View.GONE
      findViewById<FrameLayout>(R.id.sticker_tab).performClick()
    }
  }

  /**
   * Goes to the sticker fragment even while the Giphy tab is shown.
   */
  fun search(keyWord: String) {
    stickerFragment.search(keyWord)
  }

  fun setStickerCategory(categoryId: Int) {
    stickerFragment.showStickerPreview(categoryId)
  }

  override fun onBackPressed() {
    if (fromEditorPage) {
      setResult(101, Intent())
    }
    super.onBackPressed()
  }

  companion object
}
