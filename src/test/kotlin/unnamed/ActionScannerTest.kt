/*
 * Checks how ActionScanner turns private @Action methods of an object into menu items: by group,
 * by build, with sub-menus holding the actions whose parent is their id, and in the given order.
 * The test object itself carries the annotated methods, so clicked shows which one a menu item
 * ran. Public or value-returning action methods make the scanner throw IllegalArgumentException.
 */
package unnamed

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.PopupMenu
import com.daltalin.ui.Action
import com.daltalin.ui.ActionMenu
import com.daltalin.ui.BottomActionBar
import com.daltalin.utils.Build
import com.qamar.terminal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActionScannerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set only by the action that runs, so a test can tell which method a menu item called.
     */
    var clicked = ""

    @Action(id = 1, title = android.R.string.ok, order = 2)
    private fun Plain() { clicked = "plain" }

    /**
     * A sub-menu entry holds the actions whose parent is its id, here Child.
     */
    @Action(id = 2, title = android.R.string.copy, subMenu = true, order = 1)
    private fun Parent() {}

    @Action(id = 3, title = android.R.string.paste, parent = 2)
    private fun Child() { clicked = "child" }

    /**
     * A sub-menu with no children is left out of menus, though the scanner still lists it in its
     * group.
     */
    @Action(id = 4, title = android.R.string.cut, subMenu = true)
    private fun EmptyParent() {}

    /**
     * Group -2 keeps this action out of the default group 0.
     */
    @Action(id = 5, title = android.R.string.no, group = -2)
    private fun Bottom() {}

    /**
     * Listed only for the build named, so this app leaves it out.
     */
    @Action(id = 6, title = android.R.string.yes)
    @Build("com.other.app")
    private fun OtherBuild() {}

    /**
     * Listed because its build list includes this app's package.
     */
    @Action(id = 7, title = android.R.string.cancel)
    @Build("com.other.app", "com.qamar.terminal")
    private fun ThisBuild() {}

    class PublicAction {
        @Action(id = 1)
        fun Open() {}
    }

    class ValueAction {
        @Action(id = 1)
        private fun Open(): Boolean = true
    }

    @Test
    fun actionsAreScannedByGroupAndBuild() {
        // Group 0 holds every action except Bottom, in group -2, and OtherBuild, for another
        // build.
        assertEquals(listOf(1, 2, 3, 4, 7), ActionScanner.getActionsInGroup(context, this, 0).map { it.id }.sorted())
        assertEquals(listOf(5), ActionScanner.getActionsInGroup(context, this, -2).map { it.id })
        ActionScanner.findActionById(context, this, 3).runOnClick()
        assertEquals("child", clicked)
    }

    @Test
    fun subMenusHoldTheirChildrenAndEmptyOnesAreLeftOut() {
        val menu = PopupMenu(context, View(context)).menu
        ActionScanner.addActionsToMenu(context, this, menu)

        // Parent, with order 1, comes before Plain, with order 2, and ThisBuild follows; Child is
        // inside Parent and EmptyParent is dropped.
        assertEquals(listOf(2, 1, 7), (0 until menu.size()).map { menu.getItem(it).itemId })
        val subMenu = menu.findItem(2).subMenu!!
        assertEquals(1, subMenu.size())
        // Running id 3 through the sub-menu calls Child, as a click on it does.
        subMenu.performIdentifierAction(3, 0)
        assertEquals("child", clicked)
    }

    @Test
    fun bottomBarHoldsItsGroup() {
        val bar = BottomActionBar(ContextThemeWrapper(context, R.style.AppTheme))
        ActionScanner.addActionsToMenu(context, this, bar.menu, -2)
        // The bar holds only the actions added to it, all from group -2.
        assertTrue(ToolbarMenus.toolbarHasGroup(bar, -2))
        assertFalse(ToolbarMenus.toolbarHasGroup(bar, 0))
    }

    @Test(expected = IllegalArgumentException::class)
    fun publicActionsAreRejected() {
        // Action methods must be private, so a public one makes the scanner throw.
        ActionScanner.addActionsTo(context, PublicAction(), ActionMenu(context))
    }

    @Test(expected = IllegalArgumentException::class)
    fun actionsReturningAValueAreRejected() {
        // Action methods must return nothing, so a Boolean result makes the scanner throw.
        ActionScanner.getActions(context, ValueAction())
    }
}
