/*
 * Bridges a LiveData observer to a coroutine continuation: the first purchase state delivered
 * resumes the waiting coroutine, then the observer removes itself from PurchaseStatusLiveData
 * through the holder, which its creator fills with this instance.
 */
package com.bravonex.app.release

import androidx.lifecycle.Observer
import com.bravonex.app.iab.IabPurchaseState
import com.bravonex.app.resources.PurchaseStatusLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class IabResultObserver(private var cont: Continuation<IabPurchaseState?>, private val holder : Ref.ObjectRef<Observer<IabPurchaseState?>>) : Observer<IabPurchaseState?> {

    override fun onChanged(result: IabPurchaseState?) {
        dispatchResult(result)
    }

    private fun dispatchResult(result: IabPurchaseState?) {
        //check cont called
        try {
            // A second resume throws IllegalStateException; catching it makes states delivered
            // before removal harmless.
            cont.resume(result)
        } catch (e: Exception) {
        }

        // Posted to the main thread because LiveData.removeObserver must run there.
        GlobalScope.launch(Dispatchers.Main){
            holder.element?.let { PurchaseStatusLiveData.getInstance().removeObserver(it) }
        }
    }

}
