/*
 * A MediaViewHolder whose bind ignores every argument and changes nothing, so its row shows only
 * what its inflated layout already contains.
 */
package com.bravonex.app.release

import android.view.View
import com.bumptech.glide.RequestManager

class EmptyMediaViewHolder(itemView: View) :
        MediaViewHolder(itemView) {
    // region MediaViewHolder

    override fun bind(requestManager: RequestManager, item: MediaViewHolder.MediaItem,
            onClickListener: View.OnClickListener, position: Int, isSelected: Boolean) {

    }

    // endregion
}
