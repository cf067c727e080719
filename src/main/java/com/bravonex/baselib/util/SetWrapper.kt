package com.bravonex.baselib.util

/**
 * MutableSet that forwards every call to the wrapped set, so its iteration order and equality
 * follow that set.
 */
class SetWrapper<T>(
    private val lhm: MutableSet<T> = mutableSetOf()
) : MutableSet<T> {

    override val size: Int
        get() = lhm.size

    override fun add(element: T): Boolean = lhm.add(element)

    override fun addAll(elements: Collection<T>): Boolean = lhm.addAll(elements)

    override fun clear() = lhm.clear()

    override fun contains(element: T): Boolean = lhm.contains(element)

    override fun containsAll(elements: Collection<T>): Boolean = lhm.containsAll(elements)

    override fun isEmpty(): Boolean = lhm.isEmpty()

    /**
     * Removing through this iterator changes the wrapped set directly.
     */
    override fun iterator(): MutableIterator<T> = lhm.iterator()

    override fun remove(element: T): Boolean = lhm.remove(element)

    override fun removeAll(elements: Collection<T>): Boolean = lhm.removeAll(elements)

    override fun retainAll(elements: Collection<T>): Boolean = lhm.retainAll(elements)
}
