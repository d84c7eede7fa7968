/*
 * Models a Java type declaration as a node that owns its member nodes in insertion order, and
 * those members are also its tree children. Its full name and detail text depend on whether it is
 * nested and on its package.
 */
package unnamed

import com.daltalin.lang.java.index.JavaNode

/**
 * A class, interface, enum or annotation type. A top-level one is qualified by its package.
 */
class JavaClass(name: String, enclosing: JavaNode?, val packageName: String) :
    JavaNode(name, enclosing) {

    private val members = ArrayList<JavaNode>()

    /**
     * Returns the backing list itself as a read-only view, so later addMember calls show up in it.
     */
    fun members(): Collection<JavaNode> = members

    internal fun addMember(member: JavaNode) {
        members += member
    }

    /**
     * A nested class takes the name the base node builds; a top-level class in package com.x named
     * Foo gives com.x.Foo, and with an empty package it gives Foo.
     */
    override fun fullName(): String = when {
        enclosingNode() != null -> super.fullName()
        packageName.isEmpty() -> name
        else -> "$packageName.$name"
    }

    override val detail: String
        get() = if (packageName.isEmpty()) "" else " - $packageName"

    override val children: Collection<Node>
        get() = members
}
