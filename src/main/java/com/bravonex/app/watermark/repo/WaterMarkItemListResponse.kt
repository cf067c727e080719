/*
 * Gson-mapped wrapper whose "data" field holds a list of WaterMarkSaveItem entries.
 */
package com.bravonex.app.watermark.repo

import com.google.gson.annotations.SerializedName
import com.bravonex.app.watermark.model.WaterMarkSaveItem

class WaterMarkItemListResponse(@SerializedName("data") val data: ArrayList<WaterMarkSaveItem>)
