/*
 * Holds one observable template selection, a string, an integer and an optional GridTemplate, for
 * observers of this ViewModel.
 */
package com.bravonex.app.release.gridtemplate.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.bravonex.app.release.gridtemplate.model.GridTemplate

class GridTemplateViewModel : ViewModel() {
    val templateSelection = MutableLiveData<Triple<String, Int, GridTemplate?>>()
    override fun onCleared() {
        super.onCleared()
    }
}
