package unnamed

open class SelfCaller {
    /**
     * The base body does nothing; an override acts on the call.
     */
    open fun call() {
    }
}
