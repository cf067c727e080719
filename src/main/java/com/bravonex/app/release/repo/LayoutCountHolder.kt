/*
 * Process-wide LiveData for a layout count; resetCount posts zero asynchronously from any thread.
 */
package com.bravonex.app.release.repo

import androidx.lifecycle.MutableLiveData

object LayoutCountHolder {
    val countLiveData = MutableLiveData<Int>()

    fun resetCount() {
        countLiveData.postValue(0)
    }
}
