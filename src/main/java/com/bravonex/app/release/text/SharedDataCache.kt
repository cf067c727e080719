package com.bravonex.app.release.text

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import java.util.HashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext

/**
 * Process-wide map guarded by a read/write lock, also usable as a main-thread coroutine scope.
 */
object SharedDataCache: CoroutineScope {

    private val lock = ReentrantReadWriteLock()

    private val scope: CoroutineScope = MainScope()

    private val cache = HashMap<String, Any>()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    fun put(key: String, data: Any) {
        val readLock = lock.readLock()
        // read holds must be released before the write lock can be taken; they are restored afterwards
        val readCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 1..readCount) {
            readLock.unlock()
        }
        lock.writeLock().withLock {
            try {
                cache[key] = data
            } finally {
                for (i in 1..readCount) {
                    readLock.lock()
                }
            }
        }
    }

    /**
     * Same read-hold release and restore as put, so removal works while the caller holds a read
     * lock.
     */
    fun remove(key: String) {
        val readLock = lock.readLock()
        val readCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 1..readCount) {
            readLock.unlock()
        }
        lock.writeLock().withLock {
            try {
                if (cache.containsKey(key)) {
                    cache.remove(key)
                }
            } finally {
                for (i in 1..readCount) {
                    readLock.lock()
                }
            }
        }
    }

}
