package unnamed

/**
 * Listeners in the order they were added, each once.
 */
class ListenerSet<T> : LinkedHashSet<T>()
