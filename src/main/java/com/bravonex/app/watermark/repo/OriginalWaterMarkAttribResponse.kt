/*
 * Gson-mapped wrapper whose "data" field maps Int keys to AlphaItemAttrib values.
 */
package com.bravonex.app.watermark.repo

import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.attrib.AlphaItemAttrib

class OriginalWaterMarkAttribResponse(@SerializedName("data") val data: HashMap<Int, AlphaItemAttrib>)
