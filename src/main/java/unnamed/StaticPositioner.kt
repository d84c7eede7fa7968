/*
 * Holds a position that is set from layout and read back unchanged as x and y; reads are refused
 * until it has been set.
 */
package unnamed

/**
 * x and y throw until setPosition has run once; nothing clears laidOut afterward.
 */
internal class StaticPositioner(context: LayoutContext) : Positioner(context) {

    private var laidOut = false
    /**
     * Despite their names, these two fields hold the x and the y that are passed to setPosition.
     */
    private var laidOutWidth: Int = 0
    private var laidOutHeight: Int = 0

    private fun setLaidOutWidth(width: Int) {
        laidOutWidth = width
    }

    override val x: Int get() {
        if (!laidOut) {
            throw IllegalStateException("Not laid out yet")
        }

        return laidOutWidth
    }

    private fun setLaidOutHeight(height: Int) {
        laidOutHeight = height
    }

    override val y: Int get() {
        if (!laidOut) {
            throw IllegalStateException("Not laid out yet")
        }

        return laidOutHeight
    }

    /**
     * A later call overwrites both coordinates; setPosition(5, 8) makes x 5 and y 8.
     */
    fun setPosition(x: Int, y: Int) {
        setLaidOutWidth(x)
        setLaidOutHeight(y)
        // Set last, so both coordinates are stored before the getters accept reads.
        laidOut = true
    }
}
