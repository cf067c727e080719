/*
 * Each instance also gets a random uuid from UniqueEntity, separate from templateId. Every field
 * is a public var, so values can change after construction.
 */
package com.bravonex.app.release.gridtemplate.config

import com.bravonex.app.release.attrib.TextAttrib

/**
 * Plain holder for a text template entry; constructor values seed the fields.
 */
open class TemplateItem(
    template: Long = 0,
    text: String = "",
    thumbnail: String = "",
    oneLineText: String = "",
    fontDownloadpath: String = "",
    index: Int = 0,
    attrib: TextAttrib = TextAttrib()
):
    UniqueEntity() {
    var templateId: Long = template
    var text: String=text
    var thumbnail: String = thumbnail
    var oneLineText: String = oneLineText
    var fontDownloadPath: String = fontDownloadpath
    var index: Int = index
    var attrib: TextAttrib = attrib
}
