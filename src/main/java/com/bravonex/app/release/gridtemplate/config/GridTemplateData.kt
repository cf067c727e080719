package com.bravonex.app.release.gridtemplate.config

import com.bravonex.app.resources.bg.BackgroundResourcesList
import com.bravonex.imagelib.resources.filter.FilterGroupInfo

/**
 * Grid Template Data
 */
class GridTemplateData(
    val frame: GridWork? = null,
    val layout: Template? = null,
    val cells: java.util.ArrayList<ImageLayer>? = null,
    val borders: java.util.ArrayList<TextItem2>? = null,
    val slots: java.util.ArrayList<Sticker>? = null,
    private val style: GridStyle? = null,
    private val shadow: GridShadow? = null,
    var outputPath: String = "",
    val background: CustomGridLayout? = null,
    var bgResource: BackgroundResourcesList? = null,
    var filterGroups: java.util.ArrayList<FilterGroupInfo>? = null,
    var filterGroupMap: HashMap<Int, ArrayList<FilterGroupInfo>>? = null,
    var label: String? = null
)
