/*
 * Describes a constructor node whose detail text is the parameter signature that
 * JavaMethod.signature builds from its parameters.
 */
package unnamed

import com.daltalin.lang.java.index.JavaMethod
import com.daltalin.lang.java.index.JavaNode

class JavaConstructor(name: String, enclosing: JavaNode?, val parameters: List<JavaMethod.Parameter>) :
    JavaNode(name, enclosing) {
    override val detail: String
        get() = JavaMethod.signature(parameters)
}
