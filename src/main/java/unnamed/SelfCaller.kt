package unnamed

open class SelfCaller {
    /**
     * The base body only calls itself again; only an override ends the chain.
     */
    open fun call() {
        call()
    }
}
