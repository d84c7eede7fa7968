/*
 * Models a method declaration with its return type and parameters; each parameter holds an
 * optional type, which the signature prints.
 */
package com.daltalin.lang.java.index

class JavaMethod(
    name: String,
    enclosing: JavaNode?,
    val returnType: String,
    private val parameters: List<Parameter>
) : JavaNode(name, enclosing) {

    fun parameters(): List<Parameter> = parameters

    /**
     * E.g. a String varargs parameter with return type int gives "(java.lang.String...) : int".
     */
    override val detail: String
        get() = signature(parameters) + " : " + returnType

    /**
     * A parameter with a null type appears as "null" in the signature.
     */
    class Parameter(val name: String, private val type: Type?) {
        fun type(): Type? = type
    }

    /**
     * A type as the source names it, qualified through the file's imports where one names it.
     */
    class Type(private val qualifiedName: String) {
        fun qualifiedName(): String = qualifiedName

        override fun toString(): String = qualifiedName
    }

    companion object {
        /**
         * The parameter types in parentheses, e.g. "(int, java.lang.String)".
         */
        fun signature(parameters: List<Parameter>): String =
            parameters.joinToString(", ", "(", ")") { it.type().toString() }
    }
}
