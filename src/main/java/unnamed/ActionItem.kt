/*
 * Holds one menu action's display settings and its click callback, and rejects a sub menu whose id
 * is 0 at construction.
 */
package unnamed

data class ActionItem(
    val id: Int,
    val icon: Int,
    val title: Int,
    val showAsAction: Int,
    val shortcut: Char,
    val group: Int,
    val mode: Int,
    val order: Int,
    val subMenu: Boolean,
    val parent: Int,
    private val onClick: () -> Unit
) {
    init {
        if (subMenu && id == 0) {
            throw IllegalStateException("Sub menus must specify an id")
        }
    }
    fun hasSubMenu() = subMenu

    fun runOnClick() {
        onClick()
    }
}
