/*
 * Extends the observable list so that its list iterators only see entries whose node timestamp
 * predates the iterator's creation. TimedIterator records System.nanoTime() when it is built, and
 * each navigation method walks past nodes stamped later. Entries added during iteration are
 * skipped, while removals are still tracked through the parent's notifications.
 */
package unnamed

open class TimedNodeList<T>: ObservableNodeList<T>() {
    override fun listIterator(i: Int): ListIterator<T> {
        return TimedIterator(i)
    }
    // Skips entries added after the iterator was created
    private inner class TimedIterator(i: Int): ListenerIterator(i) {
        private val creationTime: Long = System.nanoTime()
        override fun hasNext(): Boolean {
            val last = current
            var node = if (last != null) last.next else head
            while(node!=null && node.timestamp>creationTime) {
                node = node.next
            }
            return node!=null&&node.timestamp<creationTime
        }
        override fun hasPrevious(): Boolean {
            var node = current
            while(node!=null&&node.timestamp>creationTime) {
                node = node.previous
            }
            return node!=null&&node.timestamp<creationTime
        }
        override fun nextIndex(): Int {
            var i = super.nextIndex()
            val last = current
            var node = if (last != null) last.next else head
            while(node!=null&&node.timestamp>creationTime) {
                node = node.next
                // Each skipped newer node adds one, so the result is the real list position of the
                // next visible entry.
                i++
            }
            return i
        }
        override fun previousIndex(): Int {
            var i = index
            var node = current
            while(node!=null&&node.timestamp>creationTime) {
                node = node.previous
                i--
            }
            return i
        }
        override fun next(): T {
            // Bounded by size, so a run of newer nodes at the tail ends in NoSuchElementException
            // rather than a null next. The index also counts skipped nodes, so it stays a true
            // list position.
            while(index+1<size) {
                val n = current?.let { it.next!! } ?: head!!
                current = n
                index++
                if(n.timestamp<creationTime) return n.value
            }
            throw NoSuchElementException("Index ${index+1}, Size $size")
        }
        override fun previous(): T {
            while(true) {
                val n = current ?: throw NoSuchElementException()
                current = n.previous
                index--
                if(n.timestamp<creationTime) return n.value
            }
        }
    }
}
