/*
 * A doubly linked list of Entry objects, each holding its links, its owning list and the nanoTime
 * at which it was created. add and insertAfter link new entries in. remove, Entry.remove and
 * unlink take entries out, count each removal and call onNodeRemoved with the entry's position.
 * NodeIterator follows the links as they are when each step is taken. It throws
 * ConcurrentModificationException only when a removal has happened since it was created; additions
 * do not count.
 */
package com.daltalin.utils

import java.util.ConcurrentModificationException

/**
 * A doubly linked list. Each entry knows its neighbours and when it was added, and subclasses are
 * told of every removal with the position it had.
 */
open class NodeList<T> : AbstractList<T>() {

    interface Node<T> {
        fun next(): Node<T>?
        fun value(): T
    }

    /**
     * unlink sets list to null, so removing an entry that is already out does nothing.
     */
    class Entry<T> internal constructor(val value: T, internal var list: NodeList<T>?) : Node<T> {
        var next: Entry<T>? = null
            internal set
        var previous: Entry<T>? = null
            internal set
        val timestamp: Long = System.nanoTime()

        override fun next(): Node<T>? = next

        override fun value(): T = value

        /**
         * Takes this entry out of its list; pos is its position there.
         */
        fun remove(pos: Int) {
            list?.unlink(this, pos)
        }
    }

    protected var head: Entry<T>? = null
    private var tail: Entry<T>? = null
    private var removals = 0

    override var size: Int = 0
        protected set

    override fun get(index: Int): T {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("Index $index, Size $size")
        // The last index reads tail directly; any other index walks from the head.
        if (index == size - 1) return tail!!.value
        var node = head!!
        repeat(index) { node = node.next!! }
        return node.value
    }

    fun add(value: T): Boolean {
        link(Entry(value, this), tail)
        return true
    }

    /**
     * Puts value right after anchor, which must be in the list.
     */
    fun insertAfter(value: T, anchor: T) {
        val node = findNode(anchor) ?: throw NoSuchElementException("$anchor is not in the list")
        // findNode only returns entries of this list, so the cast to Entry holds.
        link(Entry(value, this), node as Entry<T>)
    }

    fun remove(value: T): Boolean {
        // pos counts from 0 and is handed to onNodeRemoved as the entry's position when it was
        // removed.
        var node = head
        var pos = 0
        while (node != null) {
            // Only the first equal value is removed.
            if (node.value == value) {
                unlink(node, pos)
                return true
            }
            node = node.next
            pos++
        }
        return false
    }

    fun findNode(value: T): Node<T>? {
        var node = head
        while (node != null && node.value != value) node = node.next
        return node
    }

    protected open fun onNodeRemoved(node: Node<T>, pos: Int) {}

    private fun link(entry: Entry<T>, after: Entry<T>?) {
        // A null after means the entry goes in at the head; in an empty list both next and the old
        // head are null, so the entry becomes both head and tail.
        val next = if (after == null) head else after.next
        entry.previous = after
        entry.next = next
        if (after == null) head = entry else after.next = entry
        if (next == null) tail = entry else next.previous = entry
        size++
    }

    private fun unlink(entry: Entry<T>, pos: Int) {
        // The entry keeps its own links, so an iterator standing on it can still step on.
        val previous = entry.previous
        val next = entry.next
        if (previous == null) head = next else previous.next = next
        if (next == null) tail = previous else next.previous = previous
        // Clearing list makes a later Entry.remove on this entry a no-op.
        entry.list = null
        size--
        removals++
        onNodeRemoved(entry, pos)
    }

    override fun iterator(): Iterator<T> = NodeIterator()

    /**
     * listIterator(0) builds a NodeIterator, so the cast holds.
     */
    override fun listIterator(): NodeIterator = listIterator(0) as NodeIterator

    override fun listIterator(index: Int): ListIterator<T> = NodeIterator(index)

    /**
     * current is the entry before the cursor (null before the head) and index its position.
     */
    open inner class NodeIterator(i: Int = 0) : ListIterator<T> {
        var current: Entry<T>? = null
        // index is the position of current, so it starts at i - 1.
        var index = i - 1
        private val expectedRemovals = removals

        init {
            // The loop steps i entries from the head; for i = 0, current stays null, before the
            // head.
            repeat(i) { current = current?.next ?: head }
        }

        /**
         * Entries added while iterating are met in their place; a removal by anyone else throws.
         */
        open fun checkForComodification() {
            if (removals != expectedRemovals) throw ConcurrentModificationException()
        }

        // hasNext does no removal check; only next and previous do.
        override fun hasNext(): Boolean = (if (current == null) head else current!!.next) != null

        override fun next(): T {
            checkForComodification()
            // The next link is read at call time, so an entry linked right after current is met.
            val node = (if (current == null) head else current!!.next) ?: throw NoSuchElementException()
            current = node
            index++
            return node.value
        }

        override fun hasPrevious(): Boolean = current != null

        override fun previous(): T {
            checkForComodification()
            val node = current ?: throw NoSuchElementException()
            // The cursor moves back, so a following next() returns the same value again.
            current = node.previous
            index--
            return node.value
        }

        override fun nextIndex(): Int = index + 1

        override fun previousIndex(): Int = index

        open fun remove() {
            // Removal through the iterator is not supported here; subclasses may override it.
            throw UnsupportedOperationException()
        }
    }
}
