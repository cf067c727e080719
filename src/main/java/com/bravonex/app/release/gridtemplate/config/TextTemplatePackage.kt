package com.bravonex.app.release.gridtemplate.config

/**
 * A downloadable text template: its layout file, the fonts it needs, its thumbnail and whether it
 * is a premium one.
 */
class TextTemplatePackage(
    var id: String = "",
    var templatePath: String = "",
    var thumbnailUrl: String = "",
    var premium: Boolean = false,
    var fonts: List<TextFontData> = emptyList()
) : UniqueEntity()
