/*
 * Holds a single immutable restore flag that is false unless set at construction.
 */
package com.bravonex.app.release.layoutstate

class SaveState(val restore: Boolean = false)
