/*
 * Chooses the view class for one grid cell. If any image in the array has an attachment, every
 * cell built from that array gets a GLGridView; otherwise it gets a GridImageView. Both receive
 * images[position] and the same layout arguments and are returned as a GridController.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Bitmap

class LayoutViewFactory {

    companion object {
        fun createLayoutView(
            context: Context,
            previewBitmap: Bitmap?,
            item: GridShape,
            images: Array<EditImage>,
            position: Int,
            gridWidth: Int,
            gridHeight: Int,
            autoFit: Boolean,
            layoutPosition: Int,
            layoutCount: Int,
            layoutIndex: String
        ): GridController {
            var result: Boolean = false
            // images is not nullable, so this is only an emptiness check; position must still be a
            // valid index or images[position] throws.
            if (!images.isNullOrEmpty()) {
                result = images.any {
                    it.hasAttachment()
                }
            }
            if (result) {
                return GLGridView(
                    context,
                    previewBitmap,
                    item,
                    images[position],
                    gridWidth,
                    gridHeight,
                    autoFit,
                    layoutPosition,
                    layoutCount,
                    layoutIndex
                )
            } else {
                return GridImageView(
                    context,
                    previewBitmap,
                    item,
                    images[position],
                    gridWidth,
                    gridHeight,
                    autoFit,
                    layoutPosition,
                    layoutCount,
                    layoutIndex
                )
            }
        }
    }

}
