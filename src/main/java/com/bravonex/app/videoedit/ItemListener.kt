package com.bravonex.app.videoedit

import com.bravonex.app.release.BaseItem

/**
 * Callbacks for an added, removed or changed item.
 */
interface ItemListener {
    
    
    fun onItemAdded(item: BaseItem)
    
    
    fun onItemRemoved(item: BaseItem)
    
    
    /**
     * playState is a plain Int.
     */
    fun onItemChanged(playState: Int, item: BaseItem)
}
