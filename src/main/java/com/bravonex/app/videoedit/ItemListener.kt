package com.bravonex.app.videoedit

import com.bravonex.app.release.BaseItem

/**
 * Callbacks for an added, removed or changed item.
 */
interface ItemListener {
    
    
    fun onItemAdded(item: BaseItem)
    
    
    fun onItemRemoved(item: BaseItem)
    
    
    /**
     * changeId is a plain Int.
     */
    fun onItemChanged(changeId: Int, item: BaseItem)
}
