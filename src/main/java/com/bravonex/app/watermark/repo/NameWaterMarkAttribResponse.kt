/*
 * Gson-mapped wrapper whose "data" field maps Int keys to TextAttrib values.
 */
package com.bravonex.app.watermark.repo

import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.attrib.TextAttrib

class NameWaterMarkAttribResponse(@SerializedName("data") val data: HashMap<Int, TextAttrib>)
