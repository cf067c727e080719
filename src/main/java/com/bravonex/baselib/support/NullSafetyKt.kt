/*
 * Runs blocks depending on whether a receiver or each item of an array is null, and picks a random
 * element without failing on empty input.
 */
package com.bravonex.baselib.support

import com.bravonex.baselib.isNull
import kotlin.random.Random

inline fun <T : Any, R> T?.ifNotNull(block: (T) -> R): T? {
    if (this != null) {
        block(this)
        return this
    }
    return null
}

inline fun <T : Any, R> T?.ifNull(block: (T?) -> R): T? {
    if (this == null) {
        block(this)
        return this
    }
    return null
}

inline fun <T : Any, R> T?.runIfNullAndClear(block: (T?) -> R): T? {
    if (this == null) {
        block(this)
        return null
    }
    return this
}

inline fun <T : Any, R> T?.runIfNotNullAndClear(block: (T) -> R): T? {
    if (this != null) {
        block(this)
        return null
    }
    return this
}


/**
 * Returns null for an empty collection; a chosen element may itself be null.
 */
fun <T> randomOrNull(list: Collection<T?>): T? {
    return list.randomOrNull(Random)
}

/**
 * The block runs only if isNull is false for every item, then args is returned; an empty array
 * still runs the block.
 */
inline fun <T : Any> ifAllValid(args: Array<T?>, block: (Array<T>) -> Unit): Array<T?>? {

    for (item: T? in args) {
        if (isNull(item).not()) continue
        return null
    }

    block((args as Array<T>))
    return args
}

/**
 * Runs the block once, at the first item isNull reports, and returns args; an empty array returns
 * null.
 */
inline fun <T : Any> ifAnyInvalid(args: Array<T?>, block: () -> Unit): Array<T?>? {
    for (item: T? in args) {
        if (isNull(item).not()) continue
        block()
        return args
    }
    return null
}
