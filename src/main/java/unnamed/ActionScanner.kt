/*
 * Turns annotated methods of an object into menu action items through reflection.
 * findActionMethods collects methods carrying Action from the class and its superclasses, and
 * caches the list per class in a map shared by all callers. getActions passes each method through
 * createActionItem, which drops any whose class or method VisibilityChecker rejects. The filter
 * and lookup helpers build on getActions, and addActionsToMenu fills a temporary ActionMenu before
 * populating an Android Menu.
 */
package unnamed

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import com.daltalin.ui.Action
import com.daltalin.ui.ActionMenu
import java.lang.reflect.Method
import java.lang.reflect.Modifier

object ActionScanner {

/**
 * Keyed by exact runtime class, and filled lazily but never cleared; each entry already includes
 * the superclass methods.
 */
private val actionCache = hashMapOf<Class<*>, List<Method>>()

fun addActionsTo(
    context: Context,
    from: Any,
    menu: ActionMenu,
    groupId: Int = Menu.NONE
) {
    menu.addActions(getActionsInGroup(context, from, groupId))
}

fun addActionsToMenu(
    context: Context,
    from: Any,
    menu: Menu,
    groupId: Int = Menu.NONE
) {
    ActionMenu(context).run {
        addActionsTo(context, from, this, groupId)
        populateMenu(menu)
    }
}

fun getActions(
    context: Context,
    from: Any
): List<ActionItem> {
    // A null result only drops that method, but an invalid signature throws and aborts the whole
    // list.
    return getActionMethods(from).mapNotNull { createActionItem(context, from, it) }
}

fun getActionsInGroup(
    context: Context,
    from: Any,
    groupId: Int
): List<ActionItem> {
    return getActions(context, from).filter { it.group == groupId }
}

fun findActionById(
    context: Context,
    from: Any,
    id: Int
): ActionItem {
    // When ids repeat, the first match wins: declared methods of the class come before those of
    // its superclasses.
    return getActions(context, from).find { it.id == id }
        ?: throw IllegalArgumentException("No action with the passed id $id found")
}

fun createActionItem(context: Context, obj: Any, method: Method): ActionItem? {
    if (!VisibilityChecker.isEnabledFor(context, obj) || !VisibilityChecker.isEnabled(context, method)) {
        return null
    }
    val annotation = method.getAnnotation(Action::class.java) ?: return null
    // Action methods must be non-public, take no parameters and return nothing
    if(!Modifier.isPublic(method.modifiers)&& method.parameterTypes.isEmpty()&&method.returnType==Void.TYPE) {
        val showAsAction = when(annotation.showAsAction) {
            Action.ShowAsAction.NEVER -> MenuItem.SHOW_AS_ACTION_NEVER
            Action.ShowAsAction.ALWAYS -> MenuItem.SHOW_AS_ACTION_ALWAYS
            Action.ShowAsAction.IF_ROOM -> MenuItem.SHOW_AS_ACTION_IF_ROOM
            Action.ShowAsAction.WITH_TEXT -> MenuItem.SHOW_AS_ACTION_WITH_TEXT
            Action.ShowAsAction.COLLAPSE_ACTION_VIEW -> MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
        }
        return ActionItem(
            annotation.id,
            annotation.icon,
            annotation.title,
            showAsAction,
            annotation.shortcut,
            annotation.group,
            annotation.mode,
            annotation.order,
            annotation.subMenu,
            annotation.parent
        ) {
            // Needed because qualifying methods are never public; runs on every click.
            method.isAccessible = true
            method.invoke(obj)
        }
    } else {
        throw IllegalArgumentException("Invalid method signature '$method'")
    }
}

private fun getActionMethods(obj: Any): List<Method> {
    return findActionMethods(obj.javaClass)
}

private fun findActionMethods(clazz: Class<*>): List<Method> {
    actionCache[clazz]?.let { return it }
    var methods = clazz.declaredMethods.filter { it.getAnnotation(Action::class.java) != null }
    // Superclass methods are appended after the subclass's own.
    clazz.superclass?.let { methods += findActionMethods(it) }
    actionCache[clazz] = methods
    return methods
}
}
