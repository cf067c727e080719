/*
 * Shows a layout and acts as a coroutine scope on the main thread. Every coroutine launched from
 * it belongs to one Job, and onDestroy cancels that Job.
 */
package com.bravonex.app.release.gridtemplate.ui

import android.os.Bundle
import com.bravonex.app.R
import com.bravonex.app.release.ParentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

class GridTemplateDownloadActivity : ParentActivity(), CoroutineScope {
    private val job = Job()

    override val coroutineContext: CoroutineContext = Dispatchers.Main.immediate + job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.smart_tech_generation_layout)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops any coroutine still running in this scope once the activity is
        // destroyed.
        job.cancel()
    }
}
