/*
 * Editor callback that also reports an updated text item and a cleared edit.
 */
package com.bravonex.app.release

interface TextEditListener : EditorCallback {
    fun onTextItemUpdated(textItem: TextItem)

    fun onEditCleared()
}
