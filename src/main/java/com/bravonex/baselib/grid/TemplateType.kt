/*
 * Three template kinds, each carrying an Int code from 1 to 3.
 */
package com.bravonex.baselib.grid

enum class TemplateType(val value:Int)
{
    TEMPLATE_TYPE_GRID(1),
    TEMPLATE_TYPE_SCRAPBOOK(2),
    TEMPLATE_TYPE_CUSTOM_LAYOUT(3)
}
