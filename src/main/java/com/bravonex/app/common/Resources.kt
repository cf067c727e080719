package com.bravonex.app.common

/** State of the editor's background panel shared across its fragments. */
object Resources {
    /** Archive state of the last background downloaded from the panel's preview (2 downloaded). */
    @JvmStatic
    var archiveStatus = 0

    /** Where the editor was entered from (AppConfig.entrySource's numbers). */
    @JvmStatic
    val bgSource: Int
        get() = AppConfig.entrySource

    /** The background package the store asked the panel to open at, "" for none. */
    @JvmStatic
    fun getDisplyStoreInfoName(): String = AppConfig.getSelectedPackage()
}
