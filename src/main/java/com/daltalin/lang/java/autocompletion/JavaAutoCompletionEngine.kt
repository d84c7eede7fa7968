/*
 * Supplies Java proposals by reading the attached index. A dotted qualifier is turned into a class
 * name by plain text matching, and that class's members are then filtered by the prefix.
 */
package com.daltalin.lang.java.autocompletion

import com.daltalin.editor.java.JavaEditorWindow
import com.daltalin.lang.AutoCompletionEngine
import com.daltalin.lang.Completion
import com.daltalin.lang.java.index.JavaIndex
import unnamed.JavaConstructor

/**
 * Completes class names from the project's index, and after "x." the members of x's class: x is a
 * class, "this", or a variable whose declaration in the text names its class.
 */
class JavaAutoCompletionEngine private constructor(editor: JavaEditorWindow) : AutoCompletionEngine(editor) {

    private var index: JavaIndex? = null

    fun attachIndex(index: JavaIndex) {
        this.index = index
    }

    override fun complete(text: CharSequence, start: Int, prefix: String): List<Completion> {
        // Until attachIndex is called, no proposals are given.
        val index = index ?: return emptyList()
        val nodes = if (start > 0 && text[start - 1] == '.') {
            var qualifierStart = start - 1
            // For "items.ad" the walk back from the dot yields the qualifier "items"; a dot after
            // a non-identifier character gives an empty qualifier and no proposals.
            while (qualifierStart > 0 && Character.isJavaIdentifierPart(text[qualifierStart - 1])) qualifierStart--
            typeOf(text.substring(qualifierStart, start - 1), text)?.let { index.findClass(it) }?.members() ?: emptyList()
        } else {
            index.findClasses(prefix)
        }
        // Constructors are left out, and proposals with the same name and detail collapse into
        // one.
        return nodes.filter { it.name.startsWith(prefix) && it !is JavaConstructor }
            .map { Completion(it.name, it.detail) }.distinct()
    }

    /**
     * A qualifier with an uppercase first letter is taken as the class name as written. Otherwise
     * the first "Type name" text in the file names its type, e.g. "List<String> items" gives
     * "List".
     */
    private fun typeOf(qualifier: String, text: CharSequence): String? = when {
        qualifier.isEmpty() -> null
        qualifier == "this" -> Regex("\\b(?:class|interface|enum)\\s+(\\w+)").find(text)?.groupValues?.get(1)
        qualifier[0].isUpperCase() -> qualifier
        else -> Regex("\\b([A-Z][\\w.]*)(?:<[^;=(){}]*>)?(?:\\[])*\\s+" + qualifier + "\\b").find(text)?.groupValues?.get(1)
    }

    companion object {
        fun create(editor: JavaEditorWindow) = JavaAutoCompletionEngine(editor)
    }
}
