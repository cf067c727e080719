/*
 * Process-wide store of one MutableLiveData per Class key, wrapped in a holder, so every caller
 * passing the same class shares one stream of values; nothing here removes entries.
 */
package com.bravonex.app.release.layoutstate;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.ConcurrentHashMap;

public class LiveDataCache {

    private static ConcurrentHashMap<Class, LiveDataHolder> cache = new ConcurrentHashMap<>();

    public static <T> LiveDataHolder<T> getOrCreate(Class<T> key) {
        // Locking on the class makes the check and the put one step, so two first callers for a
        // key get the same holder.
        synchronized (LiveDataCache.class) {
            if (cache.containsKey(key)) {
                return cache.get(key);
            } else {
                MutableLiveData<T> liveData = new MutableLiveData<>();
                LiveDataHolder<T> holder = new LiveDataHolder<>();
                holder.liveData = liveData;
                cache.put(key, holder);
                return holder;
            }
        }
    }

    static void linkLiveData(LiveData dataFrom, Observer dataTo) {
    }

    public static class LiveDataHolder<T> {
        MutableLiveData<T> liveData;

        /**
         * LiveData drops this observer itself once the owner is destroyed; unobserve removes it
         * sooner.
         */
        public void observe(LifecycleOwner lo, Observer<T> observer) {
            liveData.observe(lo, observer);
            linkLiveData(liveData, observer);
        }

        public void unobserve(Observer<T> observer) {
            liveData.removeObserver(observer);
        }

        /**
         * LiveData.setValue must be called on the main thread and throws otherwise.
         */
        public void update(T data) {
            liveData.setValue(data);
        }
    }
}
