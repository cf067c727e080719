/*
 * Groups a page of background entries with optional remote and local resource info. Equality and
 * the hash both cover all three fields.
 */
package com.bravonex.app.release.model

import com.bravonex.app.resources.bg.BackgroundResourcesInfo
import com.bravonex.baselib.common.LocalBgItem

class BgPageItem(
    val items: ArrayList<BgDataItem>,
    var remoteInfo: BackgroundResourcesInfo?,
    private val localInfo: LocalBgItem?
){
    override fun equals(other: Any?): Boolean {
        if(this===other){
            return true
        }
        if(other is BgPageItem && this.items == other.items && this.remoteInfo == other.remoteInfo&&this.localInfo==other.localInfo)
            return true
        return false
    }

    override fun hashCode(): Int {
        var result = items.hashCode()
        // remoteInfo is mutable and part of the hash, so changing it while the page sits in a
        // hash-based collection makes the page unfindable there.
        result = 31 * result + (remoteInfo?.hashCode() ?: 0)
        result = 31 * result + (localInfo?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "BgPageItem(items=$items, remoteInfo=$remoteInfo, localInfo=$localInfo)"
    }

}
