/*
 * Lists a node's children, optionally narrowed by a NodeFilter. A null filter returns the node's
 * own children collection.
 */
package unnamed

fun Node.childrenOf(filter: NodeFilter?): Collection<Node> {
    return filterChildren(this, filter)
}

private fun filterChildren(node: Node, filter: NodeFilter?): Collection<Node> {
    return if (filter == null) {
        node.children
    } else {
        // Builds a new list holding only the children that the filter accepts.
        node.children.filter { filter.accept(it) }
    }
}
