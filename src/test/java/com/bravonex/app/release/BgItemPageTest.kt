/*
 * Shows one FragmentBgItemPage of two single-mode thumbnails and taps them out of order. Each tap
 * sends a pair of the tapped BgDataItem and the page's BackgroundResourcesInfo to the activity's
 * BackgroundViewModel.backgroundChannel, in tap order. The selection mark follows the last tap.
 */
package com.bravonex.app.release

import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.bravonex.app.R
import com.bravonex.app.release.model.BackgroundViewModel
import com.bravonex.app.release.model.BgDataItem
import com.bravonex.app.release.model.BgPageItem
import com.bravonex.app.release.model.LayoutMode
import com.bravonex.app.resources.bg.BackgroundResourcesInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BgItemPageTest {
    @Test
    fun tappingAThumbnailSelectsItAndSendsItWithThePageInfo() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val single = LayoutMode.SingleMode.modeId
        val items = arrayListOf(
            BgDataItem("", single, 1, 0, thumbnailId = R.drawable.bg_2_1_i),
            BgDataItem("", single, 2, 1, thumbnailId = R.drawable.bg_2_10_i))
        val page = FragmentBgItemPage.newInstance(BgPageItem(items, null, null), 0)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        val info = BackgroundResourcesInfo()
        // The page keeps this very instance; assertSame below checks that it comes back as the
        // pair's second value.
        page.applyBackgroundInfo(info)

        val row = page.requireView().findViewById<LinearLayout>(R.id.pageContainer1)
        assertEquals(2, row.childCount)
        // Tapping index 1 and then 0 shows both that sends keep tap order and that selecting one
        // item clears the other's mark.
        row.getChildAt(1).performClick()
        row.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()

        // Taken from the activity's ViewModelProvider, the same instance the page sends to;
        // tryReceive returns null if nothing was sent, so the !! fails the test.
        val channel = ViewModelProvider(activity).get(BackgroundViewModel::class.java).backgroundChannel
        val first = channel.tryReceive().getOrNull()!!
        assertEquals(items[1], first.first)
        assertSame(info, first.second)
        assertEquals(items[0], channel.tryReceive().getOrNull()!!.first)
        assertEquals(View.VISIBLE, row.getChildAt(0).findViewById<View>(R.id.gridSelected).visibility)
        assertEquals(View.INVISIBLE, row.getChildAt(1).findViewById<View>(R.id.gridSelected).visibility)
    }
}
