/*
 * Drives FragmentGenericAlphaAdjust as a child fragment. Its seek bar starts at initialAlpha, and
 * every alpha it reports arrives on resultChannel. The confirm and close buttons resume its
 * continuation with RESULT_CONFIRM or RESULT_CANCEL. Close also sends the starting alpha back
 * after the slid one.
 */
package com.bravonex.app.release

import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bravonex.app.R
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class AlphaAdjustPanelTest {
    /**
     * Sets initialAlpha and continuation, and starts collecting resultChannel, before the commit,
     * so the view created during commitNow starts at 120 and no sent value is missed; results and
     * seen record what the panel reports.
     */
    private fun open(results: MutableList<Int>, seen: MutableList<Int>): FragmentGenericAlphaAdjust {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val parent = Fragment()
        activity.supportFragmentManager.beginTransaction().add(parent, "host").commitNow()
        val panel = FragmentGenericAlphaAdjust()
        panel.initialAlpha = 120
        // getOrThrow rethrows if the panel resumes with a failure, which fails the test.
        panel.continuation = Continuation(EmptyCoroutineContext) { results.add(it.getOrThrow()) }
        // Unconfined with UNDISPATCHED runs the loop on this thread straight away, so each sent
        // value is added to seen during the send itself.
        GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { for (v in panel.resultChannel) seen.add(v) }
        parent.childFragmentManager.beginTransaction().add(panel, FragmentGenericAlphaAdjust.TAG).commitNow()
        return panel
    }

    @Test
    fun slidingSendsAlphaAndConfirmCloses() {
        val results = mutableListOf<Int>(); val seen = mutableListOf<Int>()
        val panel = open(results, seen)
        val bar = panel.requireView().findViewById<SeekBar>(R.id.alphaSeekBar)
        assertEquals(120, bar.progress)
        bar.progress = 40
        panel.requireView().findViewById<android.view.View>(R.id.alphaConfirm).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(40), seen)
        assertEquals(listOf(FragmentGenericAlphaAdjust.RESULT_CONFIRM), results)
    }

    @Test
    fun closeRestoresStartingAlpha() {
        val results = mutableListOf<Int>(); val seen = mutableListOf<Int>()
        val panel = open(results, seen)
        panel.requireView().findViewById<SeekBar>(R.id.alphaSeekBar).progress = 200
        panel.requireView().findViewById<android.view.View>(R.id.alphaClose).performClick()
        ShadowLooper.idleMainLooper()
        // The slid 200 comes first, then the starting 120 that close restores.
        assertEquals(listOf(200, 120), seen)
        assertEquals(listOf(FragmentGenericAlphaAdjust.RESULT_CANCEL), results)
    }
}
