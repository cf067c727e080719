package com.bravonex.app.release.gridtemplate.config

import com.bravonex.app.release.attrib.TextAttrib

/**
 * Plain holder for a text template entry; constructor values seed the private fields, which are
 * then reachable only through the explicit getters and setters.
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
    fun setTemplateId(templateId: Long){this.templateId = templateId}
    fun getTemplateId():Long{return this.templateId}
    fun setText(text: String){this.text = text}
    fun getText():String{return this.text}
    fun setThumbnail(thumbnail: String){this.thumbnail = thumbnail}
    fun getThumbnail():String{return this.thumbnail}
    fun setOneLineText(oneLineText: String){this.oneLineText = oneLineText}
    fun getOneLineText():String{return this.oneLineText}
    fun setFontDownloadPath(fontDownloadPath: String){this.fontDownloadPath = fontDownloadPath}
    fun getFontDownloadPath():String{return this.fontDownloadPath}
    fun setIndex(index: Int){this.index =index}
    fun getIndex():Int{return this.index}
    fun setAttrib(attrib: TextAttrib){this.attrib = attrib}
    fun getAttrib():TextAttrib{return this.attrib}


    /**
     * Initialised from the constructor parameter, which is spelled differently from the property.
     */
    private var templateId: Long = template
    private var text: String=text
    private var thumbnail: String = thumbnail
    private var oneLineText: String = oneLineText
    private var fontDownloadPath: String = fontDownloadpath
    private var index: Int = index
    private var attrib: TextAttrib = attrib
}
