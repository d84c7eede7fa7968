/*
 * Predicate over nodes; childrenOf keeps only the children for which accept returns true.
 */
package unnamed

abstract class NodeFilter {
    abstract fun accept(node: Node): Boolean
}
