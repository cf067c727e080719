package com.bravonex.app.release.gridtemplate.config

/** The anchor layout of each built-in icon-plus-text template (text01..text07). */
class AnchorType {
    object TextDefaults {
        @JvmStatic fun text01Anchor() = RenderSettings.TextDefaults.columnImage()
        @JvmStatic fun text02Anchor() = RenderSettings.TextDefaults.columnCenter()
        @JvmStatic fun text04Anchor() = RenderSettings.TextDefaults.stackCenter()
        @JvmStatic fun text05Anchor() = RenderSettings.TextDefaults.rowRight()
        @JvmStatic fun text06Anchor() = RenderSettings.TextDefaults.rowLeft()
        @JvmStatic fun text07Anchor() = RenderSettings.TextDefaults.rowPlain()
    }
}
