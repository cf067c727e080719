/*
 * get() reads the volatile field once, and only when it is null does it lock and check again, so
 * first calls that race still build one instance. A null from create() is not stored, so the next
 * get() calls create() again.
 */
package com.bravonex.baselib.util;

/**
 * Lazily creates one instance on the first {@link #get()}, thread-safe.
 */
public abstract class Singleton<T> {
    private volatile T instance;

    protected abstract T create();

    public final T get() {
        T result = instance;
        if (result == null) {
            synchronized (this) {
                result = instance;
                if (result == null) {
                    instance = result = create();
                }
            }
        }
        return result;
    }
}
