/*
 * Gathers Disposables into one static CompositeDisposable shared process-wide; add skips null, so
 * a possibly-null subscription can be passed directly.
 */
package com.bravonex.baselib.bus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class DisposableManager {
    private static CompositeDisposable compositeDisposable = new CompositeDisposable();

    public static void add(Disposable disposable) {
        if (disposable != null) {
            compositeDisposable.add(disposable);
        }
    }
}
