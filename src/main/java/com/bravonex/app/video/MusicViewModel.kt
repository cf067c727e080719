/*
 * Keeps the loaded music list in a lazily created MutableLiveData that observers get from
 * getMusicList. refreshMusic runs the query on the calling thread and posts the result with
 * postValue, so it may be called off the main thread.
 */
package com.bravonex.app.video

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MusicViewModel : ViewModel() {
    private val musicLoader: MusicLoader = MusicLoader()
    private val musicList: Lazy<MutableLiveData<ArrayList<MyMusicItem>>> = lazy { MutableLiveData<ArrayList<MyMusicItem>>() }

    fun refreshMusic() {
        musicList.value.postValue(musicLoader.queryMusic())
    }

    override fun onCleared() {
        super.onCleared()
    }

    fun getMusicList(): MutableLiveData<ArrayList<MyMusicItem>> {
        return musicList.value
    }
}
