/*
 * Implements MutableSet by forwarding every call to an inner set, with no behaviour of its own.
 */
package com.bravonex.baselib.util

/**
 * A set passed in is not copied, so changes made through the wrapper show in it, and changes to it
 * show here.
 */
class SetWrapper<T>(
    private val wrapped: MutableSet<T> = mutableSetOf()
) : MutableSet<T> {

    override val size: Int
        get() = wrapped.size

    override fun add(element: T): Boolean = wrapped.add(element)

    override fun addAll(elements: Collection<T>): Boolean = wrapped.addAll(elements)

    override fun clear() = wrapped.clear()

    override fun contains(element: T): Boolean = wrapped.contains(element)

    override fun containsAll(elements: Collection<T>): Boolean = wrapped.containsAll(elements)

    override fun isEmpty(): Boolean = wrapped.isEmpty()

    /**
     * Removing through this iterator removes from the wrapped set.
     */
    override fun iterator(): MutableIterator<T> = wrapped.iterator()

    override fun remove(element: T): Boolean = wrapped.remove(element)

    override fun removeAll(elements: Collection<T>): Boolean = wrapped.removeAll(elements)

    override fun retainAll(elements: Collection<T>): Boolean = wrapped.retainAll(elements)
}
