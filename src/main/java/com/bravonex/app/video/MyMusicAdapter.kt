/*
 * Shows a list of music items in a RecyclerView and turns positions into play, pause and stop
 * state changes. Each holder gets the adapter's positionChannel and the shared event channel in
 * bind. A main-thread coroutine started from init receives positions one at a time. For each
 * position it updates the item's state, sends an ItemUpdate and calls notifyItemChanged, then
 * records the position in selectedIndex. clearSelection resets the selected item, or scans for a
 * playing item when the stored index no longer fits the list.
 */
package com.bravonex.app.video

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class MyMusicAdapter(
    var myMusicList:List<MyMusicItem>,
    var itemManipulationChannel: Channel<ItemEvent>
) :RecyclerView.Adapter<MusicViewHolder>(), CoroutineScope{

    /**
     * Backs coroutineContext, so every launch in this class runs in this main-thread scope.
     */
    private val scope=MainScope()
    /**
     * -1 means nothing is selected; otherwise it is the last position the loop handled.
     */
    private var selectedIndex =-1
        private set

    /**
     * Unbuffered, so a sender suspends until the loop takes the position.
     */
    private val positionChannel =Channel<Int>()

    /**
     * Started at construction so that positions sent from holders always have a receiver.
     */
    init {
        startMonitorChannel()
    }

    override fun getItemCount(): Int {
        return myMusicList.size
    }

    override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    private fun createItemViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val itemView = layoutInflater.inflate(R.layout.music_item_local, parent, false)
        return MusicViewHolder(itemView)
    }
    private fun bindItem(holder: MusicViewHolder, position: Int) {
        val musicItem = myMusicList[position]
        holder.bind(position, musicItem,positionChannel,itemManipulationChannel)
    }

    /**
     * Holders may replace the list via the public var, so the old selectedIndex can point past its
     * end. For example, index 5 with a new three-item list triggers a scan that resets playing
     * items and sets the index to -1.
     */
    private fun startMonitorChannel() {
        launch(Dispatchers.Main){
            for (i in positionChannel){
              val presentSelection :MyMusicItem?=
                  if(isValidIndex(selectedIndex) ) myMusicList[selectedIndex]
                  else{
                      if(selectedIndex>=myMusicList.size) findAndStopCurrentPlayItem()
                      null
                  }
              // i is not range-checked here and must be a valid position in the current list.
              val item= myMusicList[i]
              // State values other than these three change nothing, but the position still becomes
              // selectedIndex.
              when (item.state) {
                  MyMusicItem.STATE_STARTED -> {

                      // Starting a different row first stops the old one. For example, with row 0
                      // playing and row 2 sent, row 0 becomes STARTED, row 2 becomes PLAYING and
                      // selectedIndex becomes 2.
                      if(presentSelection != null && selectedIndex !=i){
                          if(isValidIndex(selectedIndex)){
                              stopMusic(presentSelection)
                              notifyItemChanged(selectedIndex)
                          }
                      }
                      playMusic(item)
                      notifyItemChanged(i)
                  }
                  MyMusicItem.STATE_PLAYING -> {
                      pauseMusic(item)
                      notifyItemChanged(i)

                  }
                  MyMusicItem.STATE_PAUSED -> {
                      playMusic(item)
                      notifyItemChanged(i)
                  }
              }
              selectedIndex = i
            }
        }
    }

    private fun isValidIndex(i:Int) = i >-1 &&i < myMusicList.size

    /**
     * Not suspending, so each update is sent from its own launched coroutine.
     */
    private fun findAndStopCurrentPlayItem(){
        selectedIndex = -1
        myMusicList.forEach { item ->
            if(item.state == MyMusicItem.STATE_PLAYING){
                item.state = MyMusicItem.STATE_STARTED
                // indexOf uses data-class equality, which ignores state, so items with identical
                // fields resolve to the first match.
                notifyItemChanged(myMusicList.indexOf(item))

                launch(Dispatchers.Main){
                    itemManipulationChannel.send(ItemEvent.ItemUpdate(item))
                }
            }
        }
    }


     /**
      * The state is set before sending, so it persists even when send throws; the exception is
      * swallowed and the loop keeps running.
      */
     suspend fun playMusic(item: MyMusicItem){
        item.state = MyMusicItem.STATE_PLAYING

         try{
             itemManipulationChannel.send(ItemEvent.ItemUpdate(item))
         }catch (e:Exception){

         }
    }
     suspend fun stopMusic(item: MyMusicItem){
        item.state= MyMusicItem.STATE_STARTED

         try{
             itemManipulationChannel.send(ItemEvent.ItemUpdate(item))
         }catch (e:Exception){

         }
    }

     suspend fun pauseMusic(item: MyMusicItem){
        item.state = MyMusicItem.STATE_PAUSED
         try{
             itemManipulationChannel.send(ItemEvent.ItemUpdate(item))
         }catch (e:Exception){

         }
    }

    /**
     * A valid selection only has its state reset: no event is sent and selectedIndex keeps its
     * value.
     */
    fun clearSelection(){
       if(isValidIndex(selectedIndex)){
           myMusicList[selectedIndex].state = MyMusicItem.STATE_STARTED
           notifyItemChanged(selectedIndex)
       }else{
           findAndStopCurrentPlayItem()
       }
    }

    override val coroutineContext: CoroutineContext
             get() = scope.coroutineContext
}
