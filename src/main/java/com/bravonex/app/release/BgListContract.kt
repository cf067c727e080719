/*
 * A row is a type code plus optional resource info, and taps come back through one callback with
 * the row and its view.
 */
package com.bravonex.app.release

import android.view.View
import com.bravonex.app.resources.bg.BackgroundResourcesInfo

/** Rows of the editor's background list (FragmentBgList) and their click callback. */
interface BgListContract {

    /** type: 0 none, 1 image, 2 loading, 3 folder, 4 resource (info set). */
    class BgListItem {
        var type = 0
        var info: BackgroundResourcesInfo? = null
    }

    interface BgItemClickListener {
        /**
         * Both arguments are nullable.
         */
        fun onItemClick(v: View?, item: BgListItem?)
    }
}
