/*
 * Callbacks that report a retouch session's start and finish, step count, saved image URI, errors,
 * resets and progress.
 */
package com.bravonex.imagelib.retouch

import android.net.Uri

interface RetouchListener {

    fun onStart()

    fun onFinish()

    fun onStepChanged(steps: Int)

    fun onImageSaved(uri: Uri)

    fun onError(e: Throwable, msg: String)

    fun onReset()

    fun onProgress(progress: Int)

    fun onProgressMessage(progress: Int, msg: String)
}
