/*
 * Hosts GridTemplateDownloadFragment in a bare FragmentActivity and reads its outcome from
 * templateSelection on the activity's GridTemplateViewModel: a Triple of the id given to
 * newInstance, a result code and null. Each test drives one ending (no package address, a failed
 * download, or Back on the loading dialog) and checks its code and that the fragment tagged dl is
 * gone.
 */
package com.bravonex.app.release.gridtemplate.ui

import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.bravonex.app.release.gridtemplate.GridTemplateLaunchInfo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GridTemplateDownloadFragmentTest {
    /**
     * commitNow attaches the fragment before open returns, and the model is taken from the
     * activity's store, which is where the tests look for the result.
     */
    private fun open(info: GridTemplateLaunchInfo): Pair<FragmentActivity, GridTemplateViewModel> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, GridTemplateDownloadFragment.newInstance(info, "s1", false), "dl")
            .commitNow()
        return activity to ViewModelProvider(activity).get(GridTemplateViewModel::class.java)
    }

    @Test
    fun templateWithoutPackageUrlReportsCode2AndCloses() {
        // An empty package address ends with code 2 after a single pass of the main looper, with
        // no network involved.
        val (activity, model) = open(GridTemplateLaunchInfo("", "t.zip", 2, null))
        ShadowLooper.idleMainLooper()
        assertEquals(Triple("s1", 2, null), model.templateSelection.value)
        assertNull(activity.supportFragmentManager.findFragmentByTag("dl"))
    }

    @Test
    fun failedDownloadReportsCode101AndCloses() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(404))
        server.start()
        try {
            val url = server.url("/pack.zip").toString()
            val (activity, model) = open(GridTemplateLaunchInfo(url, "pack${System.nanoTime()}.zip", 2, null))
            // The 404 comes back off the main thread, so the looper is idled for up to 10 seconds
            // until a result is posted; the extra idle afterwards lets the fragment's removal run.
            val end = System.currentTimeMillis() + 10_000
            while (model.templateSelection.value == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            ShadowLooper.idleMainLooper()
            assertEquals(Triple("s1", 101, null), model.templateSelection.value)
            assertNull(activity.supportFragmentManager.findFragmentByTag("dl"))
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun backOnTheLoadingDialogCancelsLikeItsCancelButton() {
        val server = MockWebServer()
        // Headers delayed by 5 seconds keep the download pending while Back is pressed.
        server.enqueue(MockResponse().setHeadersDelay(5, TimeUnit.SECONDS))
        server.start()
        try {
            val (activity, model) = open(GridTemplateLaunchInfo(server.url("/slow.zip").toString(), "slow${System.nanoTime()}.zip", 2, null))
            ShadowLooper.idleMainLooper()
            val fragment = activity.supportFragmentManager.findFragmentByTag("dl")!!
            val loading = fragment.childFragmentManager.fragments.filterIsInstance<LoadingDialog>().single().dialog!!
            // Back is sent as a down and an up key event straight to the loading dialog, and the
            // outcome must be code 135 with the fragment removed.
            loading.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            loading.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            ShadowLooper.idleMainLooper()
            assertEquals(Triple("s1", 135, null), model.templateSelection.value)
            assertNull(activity.supportFragmentManager.findFragmentByTag("dl"))
        } finally {
            server.shutdown()
        }
    }
}
