/*
 * Reports whether a toolbar's menu, or any Menu, holds at least one item in a given group,
 * scanning the items by index.
 */
package unnamed

import android.view.Menu
import com.daltalin.ui.Toolbar

object ToolbarMenus {

fun toolbarHasGroup(toolbar: Toolbar, groupId: Int): Boolean {
    return hasItemInGroup(toolbar.menu, groupId)
}

fun hasItemInGroup(menu: Menu, groupId: Int): Boolean {
    for(i in 0 until menu.size()) {
        if(menu.getItem(i).groupId==groupId) {
            return true
        }
    }
    return false
}
}
