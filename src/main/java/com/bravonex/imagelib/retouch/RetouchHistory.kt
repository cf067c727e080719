/*
 * Undo and redo contract for retouch edits, with checks for whether each is possible and a step
 * count.
 */
package com.bravonex.imagelib.retouch

interface RetouchHistory {

    fun canUndo(): Boolean

    fun canRedo(): Boolean

    fun undo()

    fun redo()

    fun getSteps(): Int
}
