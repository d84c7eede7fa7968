/*
 * Describes a field node whose detail text is its type after a colon, as in " : int".
 */
package unnamed

import com.daltalin.lang.java.index.JavaNode

/**
 * A field or an enum constant.
 */
class JavaField(name: String, enclosing: JavaNode?, val type: String) : JavaNode(name, enclosing) {
    override val detail: String
        get() = " : $type"
}
