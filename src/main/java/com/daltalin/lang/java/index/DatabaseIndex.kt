/*
 * Reads class and member declarations from a nodes table, one row per declaration with its kind,
 * name, type, semicolon-joined parameter types and owner. Lookups build JavaClass nodes from class
 * rows, and findClass then queries the rows owned by the class it found to attach its members. The
 * database opens lazily on the first query.
 */
package com.daltalin.lang.java.index

import android.database.sqlite.SQLiteDatabase
import com.daltalin.app.core.AppContext
import java.io.File
import unnamed.JavaClass
import unnamed.JavaConstructor
import unnamed.JavaField

/**
 * A project's index in an SQLite file, filled by startIndexThread. Each row is one declaration:
 * a class, whose owner is its package or enclosing class, or a member, whose owner is its class.
 */
class DatabaseIndex(private val path: String) : JavaIndex {

    private val database by lazy { open(databaseFile()) }

    fun databaseFile(): File = File(path)

    override fun findClass(name: String): JavaClass? {
        // For "java.util.List" the owner is "java.util" and the simple name "List"; a name without
        // a dot leaves the owner empty and matches that name in any package.
        val owner = name.substringBeforeLast('.', "")
        val simpleName = name.substringAfterLast('.')
        val selection = if (owner.isEmpty()) "name = ?" else "name = ? AND owner = ?"
        val args = if (owner.isEmpty()) arrayOf(simpleName) else arrayOf(simpleName, owner)
        // Rows come sorted by name, so among several matches the class of the first row is
        // returned.
        return classes("kind = '$CLASS' AND $selection", args).firstOrNull()?.also { addMembers(it) }
    }

    /**
     * GLOB is case-sensitive and needs the prefix followed by '*'; an empty prefix matches every
     * class.
     */
    override fun findClasses(prefix: String): List<JavaClass> =
        classes("kind = '$CLASS' AND name GLOB ?", arrayOf("$prefix*"))

    /**
     * The owner of a class row becomes the package; duplicates by full name are dropped.
     */
    private fun classes(selection: String, args: Array<String>): List<JavaClass> =
        query(selection, args).map { JavaClass(it[1], null, it[4]) }.distinctBy { it.fullName() }

    private fun addMembers(javaClass: JavaClass) {
        // The nodes built below register themselves as members of javaClass when they are
        // constructed, which is why their results aren't kept.
        for (row in query("owner = ?", arrayOf(javaClass.fullName()))) {
            val name = row[1]
            val type = row[2]
            // E.g. "int;java.lang.String" gives two parameters with empty names; an empty column
            // gives none.
            val parameters = row[3].split(';').filter { it.isNotEmpty() }
                .map { JavaMethod.Parameter("", JavaMethod.Type(it)) }
            when (row[0]) {
                FIELD -> JavaField(name, javaClass, type)
                METHOD -> JavaMethod(name, javaClass, type, parameters)
                CONSTRUCTOR -> JavaConstructor(name, javaClass, parameters)
                CLASS -> JavaClass(name, javaClass, javaClass.packageName)
            }
        }
    }

    /**
     * The matching rows by name, each as: kind, name, type, parameters, owner.
     */
    private fun query(selection: String, args: Array<String>): List<List<String>> =
        database.query("nodes", arrayOf("kind", "name", "type", "parameters", "owner"), selection, args,
            null, null, "name").use { cursor ->
            generateSequence { if (cursor.moveToNext()) List(5) { cursor.getString(it) ?: "" } else null }.toList()
        }

    companion object {
        const val CLASS = "class"
        const val FIELD = "field"
        const val METHOD = "method"
        const val CONSTRUCTOR = "constructor"

        fun indexDirectory(): String = File(AppContext.cache, "index").apply { mkdirs() }.path

        /**
         * Opens (and creates) an index file; the index thread and the readers each hold one.
         */
        fun open(file: File): SQLiteDatabase {
            file.parentFile?.mkdirs()
            val database = SQLiteDatabase.openOrCreateDatabase(file, null)
            // Write-ahead logging lets readers query while the index thread writes.
            database.enableWriteAheadLogging()
            database.execSQL("CREATE TABLE IF NOT EXISTS nodes (file TEXT, kind TEXT, owner TEXT, name TEXT, type TEXT, parameters TEXT)")
            database.execSQL("CREATE TABLE IF NOT EXISTS files (path TEXT PRIMARY KEY, modified INTEGER)")
            return database
        }
    }
}
