/*
 * Turns grid item info into a GridTemplate and reports the result to a TemplateListener. The two
 * async loaders start a coroutine on the main dispatcher, await ShapeGridTemplateLoader's deferred
 * result, and then call either `onTemplateSelected` or `onTemplateCleared`. A third function
 * builds the template synchronously without a coroutine.
 */
package com.bravonex.app.release

import android.content.Context
import com.bravonex.app.common.ShapeGridTemplateLoader
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.baselib.util.AppLog
import com.bravonex.cloudlib.template.GridTemplate
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.HashSet

fun loadShapeGridPackage(context: Context, gridInfo: GridItemInfo?, otherInfo: GridItemInfo?, templateListener: TemplateListener?, defLayoutId: String) {
    // A missing grid clears the template at once, without starting a coroutine.
    if (gridInfo == null) {
        templateListener?.onTemplateCleared()
        return
    }
    // Because it runs on Dispatchers.Main, the listener is called on the main thread; `await`
    // suspends this coroutine rather than blocking the thread.
    GlobalScope.launch(Dispatchers.Main) {
        AppLog.warn("loadShapeGridPackage start kt-co")
        val da: Deferred<GridTemplate?> = ShapeGridTemplateLoader().loadShapeGridAsync(context, gridInfo, otherInfo)
        val ti = da.await()
        AppLog.warn("loadShapeGridPackage end kt-co")
        // The template is selected only when both the template and the listener exist; a null
        // template clears instead, and a null listener means nothing is reported.
        if (ti != null && templateListener != null) {
            templateListener.onTemplateSelected(ti, defLayoutId)
        } else {
            templateListener?.onTemplateCleared()
        }
        AppLog.warn("loadShapeGridPackage kt-co done $ti")
    }.invokeOnCompletion {
        AppLog.warn("loadShapeGridPackage kt-co invokeOnCompletion ")
    }
}

fun loadPackShapeGridPackage(context: Context, gridInfo: GridItemInfo?, otherInfo: GridItemInfo?, templateListener: TemplateListener?, infoSet: HashSet<String>?, defLayoutId: String) {
    if (gridInfo == null) {
        templateListener?.onTemplateCleared()
        return
    }
    GlobalScope.launch(Dispatchers.Main) {
        AppLog.warn("loadPackShapeGridPackage start kt-co")
        // Same flow as `loadShapeGridPackage`, except that the template comes from
        // `loadPackShapeGridAsync`.
        val da: Deferred<GridTemplate?> = ShapeGridTemplateLoader().loadPackShapeGridAsync(context, gridInfo, otherInfo)
        val ti = da.await()
        AppLog.warn("loadPackShapeGridPackage end kt-co")
        if (ti != null && templateListener != null) {
            templateListener.onTemplateSelected(ti, defLayoutId)
        } else {
            templateListener?.onTemplateCleared()
        }
        AppLog.warn("loadPackShapeGridPackage kt-co done $ti")
    }.invokeOnCompletion {
        AppLog.warn("loadPackShapeGridPackage kt-co invokeOnCompletion ")
    }
}

/**
 * 同步构建ShapeGrid template
 */
fun buildShapeGridTemplate(context: Context, item: GridItemInfo, otherInfo: GridItemInfo?): GridTemplate? {
    // Blocks the caller until the loader returns, so the result is available immediately.
    return ShapeGridTemplateLoader().buildTemplate(context, item, otherInfo)
}
