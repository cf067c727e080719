/*
 * Value record for one background entry; data-class equality compares all six fields.
 */
package com.bravonex.app.release.model

data class BgDataItem(val imagePath: String,val type:Int,val pattenIndex:Int=0,val position:Int=0,val realBgPath:String="",val thumbnailId:Int=0)
