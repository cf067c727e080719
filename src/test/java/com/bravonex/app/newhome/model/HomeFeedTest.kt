/*
 * Checks that HomeFeedRepository publishes the home feed into indexPageData in two steps. With the
 * device offline, refresh first publishes a value whose dataSource is
 * HomeDataRepository.sourceEmpty. A Gson-parsed response pushed into
 * HomeDataRepository.homePageChannel then replaces it, with its block and config fields mapped.
 * Both repositories are shared singletons, so their state is cleared before the refresh.
 */
package com.bravonex.app.newhome.model

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bravonex.baselib.sns.data.response.ResponseWithDataSource
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    /**
     * One block (id 7) holding one object whose action_content is grid, and one config that has a
     * premium URL but no non-premium one.
     */
    private val json = """{"data":{"index":[{"block_id":7,"type":2,"title":"Tools",
        "objects":[{"object_id":3,"type":1,"action_content":"grid","images":["a.png"]}]}],
        "config":[{"config_id":9,"premium":"https://x/p"}]}}"""

    @Test
    fun parsedFeedIsPublishedToTheHomeScreens() {
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CONNECTIVITY_SERVICE)
        shadowOf(cm as ConnectivityManager).setActiveNetworkInfo(null)
        // Other tests' home screens may have left a value, or a collector whose dispatch the looper reset dropped.
        HomeFeedRepository::class.java.getDeclaredField("collecting").apply { isAccessible = true }.setBoolean(null, false)
        // Cleared so that the wait below ends only on a value published by this refresh.
        val data = HomeFeedRepository.indexPageData.apply { value = null }
        HomeFeedRepository.refresh()
        val end = System.currentTimeMillis() + 5000
        // Polls for up to five seconds, idling the main looper so posted dispatches reach the
        // value; on timeout the !! below throws.
        while (data.value == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(HomeDataRepository.sourceEmpty, data.value!!.dataSource)

        val parsed = Gson().fromJson(json, HomePageResponse::class.java)
        HomeDataRepository.homePageChannel.trySend(ResponseWithDataSource(parsed, HomeDataRepository.sourceRemote))
        shadowOf(Looper.getMainLooper()).idle()

        val block = data.value!!.value!!.data!!.indexList[0]
        assertEquals(7, block.blockID)
        assertEquals("grid", block.detailDataList[0].actionContent)
        assertEquals("https://x/p", HomeFeedRepository.getHomeConfigs()[0].premiumUrl)
        // The absent non-premium URL is read back as an empty string, not null.
        assertEquals("", HomeFeedRepository.getHomeConfigs()[0].nonPremiumUrl)
    }
}
