package com.daltalin.lang.java.index

import unnamed.JavaClass

/**
 * The classes of a project and their members.
 */
interface JavaIndex {
    /**
     * The class with this simple or fully qualified name, with its members, or null.
     */
    fun findClass(name: String): JavaClass?

    /**
     * The classes whose simple name starts with prefix (case-sensitive).
     */
    fun findClasses(prefix: String): List<JavaClass>
}
