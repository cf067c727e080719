/*
 * Describes one grid cell by position, size, margins, ratio, optional stroke width, name and text
 * alignment. Constructor arguments are copied into private fields that have no setters, so a
 * cell's values cannot change after construction and can be read only through the get functions.
 */
package com.bravonex.app.release.gridtemplate.config

import android.text.Layout

open class GridCell(
    id:Long = 0,
    x:Int = 0,
    y:Int = 0,
    width:Int = RenderSettings.TextDefaults.defaultWidth(),
    height:Int = 0,
    marginLeft:Int = 0,
    marginTop:Int = 0,
    marginRight:Int = 0,
    ratio:Float = 0.5f,
    strokeWidth:Float? = null,
    name:String = "",
    alignment:Layout.Alignment? = null
) : UniqueEntity(){
    fun getId():Long{return this.id}
    fun getX():Int{return this.x}
    fun getY():Int{return this.y}
    fun getWidth():Int{return this.width}
    fun getHeight():Int{return this.height}
    fun getMarginLeft():Int{return this.marginLeft}
    fun getMarginTop():Int{return this.marginTop}
    fun getMarginRight():Int{return this.marginRight}
    fun getRatio():Float{return this.ratio}
    fun getStrokeWidth():Float?{return this.strokeWidth }
    fun getName():String{return this.name}

    fun getAlignment():Layout.Alignment?{return this.alignment}


    /**
     * Private properties get no generated accessors, so the explicit getId-style functions don't
     * clash with them. This id is separate from the inherited uuid.
     */
    private var id: Long = id
    private var x: Int = x
    private var y: Int = y
    private var width: Int = width
    private var height: Int = height
    private var marginLeft: Int = marginLeft
    private var marginTop: Int = marginTop
    private var marginRight: Int = marginRight
    private var ratio: Float = ratio
    private var strokeWidth: Float? = strokeWidth
    private var name: String = name
    private var alignment: Layout.Alignment? = alignment
}
