/*
 * Holds one text entry with start and end times and an attribute string.
 */
package com.bravonex.app.text

class TextItem2 {
    var startTime: Long = 0

    var endTime: Long = 0

    var text: String = ""

    var attrib: String = ""

    companion object
}
