package com.bravonex.baselib

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper
import java.util.concurrent.atomic.AtomicReference

/**
 * Observer that keeps its upstream Disposable and disposes the added resources together with it.
 *
 * Method:
 * - add: Add any Disposable.
 * - dispose: Dispose the upstream and, if that succeeded, all added Disposables
 * - isDisposed: To determine whether the upstream has been disposed
 *
 */
abstract class DisposableObserverBase<T> : Disposable, Observer<T> {

    /**
     * Holds the single upstream Disposable for this observer.
     */
    private val upstream: AtomicReference<Disposable> = AtomicReference()

    private val resources = io.reactivex.internal.disposables.ListCompositeDisposable()

    fun add(resource: Disposable) {
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(resource, "resource is null")
        resources.add(resource)
    }

    override fun onSubscribe(disposable: Disposable) {
        val subscriberClass = this.javaClass

        // Runs onStart only when the upstream is set for the first time.
        if (io.reactivex.internal.util.EndConsumerHelper.setOnce(upstream, disposable, subscriberClass)) {
            onStart()
        }
    }

    open fun onStart() {}

    override fun dispose() {
        // Added resources are disposed only by the call that actually disposes the upstream.
        if (DisposableHelper.dispose(upstream)) {
            resources.dispose()
        }
    }

    override fun isDisposed(): Boolean {
        // Reflects the upstream only; added resources do not affect the result.
        return DisposableHelper.isDisposed(upstream.get())
    }

}
