/*
 * Keeps an SQLite index of Java classes and their members in step with files on disk.
 * startIndexThread runs indexFiles in a loop. Each pass compares every .java and .jar file's
 * modification time with the files table, rebuilds the nodes rows of each changed file in one
 * transaction, and deletes the rows of files that are gone. Sources give rows for classes and
 * their members through the Java parser, jars only the names of their top-level classes, and row
 * gives every kind the same columns.
 */
package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.daltalin.lang.java.index.DatabaseIndex
import com.daltalin.lang.java.index.JavaMethod
import com.daltalin.lang.java.index.JavaNode
import com.daltalin.lang.java.legacy.index.JavaParser
import java.io.File
import java.util.zip.ZipFile
import kotlin.concurrent.thread

/**
 * Starts a thread that keeps the index file db up to date with the .java sources and .jar libraries
 * under roots: a pass every few seconds re-reads the files changed since the last one and drops the
 * removed ones, until the thread is interrupted.
 */
fun startIndexThread(roots: Array<File>, db: File): Thread = thread(isDaemon = true, name = "Index " + db.name) {
    val database = DatabaseIndex.open(db)
    // An interruption during the sleep or between files ends the loop. Any other exception also
    // ends the thread, and the database is closed either way.
    try {
        while (true) {
            indexFiles(database, roots)
            Thread.sleep(5000)
        }
    } catch (e: InterruptedException) {
    } finally {
        database.close()
    }
}

internal fun indexFiles(database: SQLiteDatabase, roots: Array<File>) {
    val known = HashMap<String, Long>()
    database.rawQuery("SELECT path, modified FROM files", null).use {
        while (it.moveToNext()) known[it.getString(0)] = it.getLong(1)
    }
    // walk goes into every subfolder of each root.
    val files = roots.flatMap { root -> root.walk().filter { it.isFile && (it.extension == "java" || it.extension == "jar") } }
    for (file in files) {
        // Checked before each file, so an interrupted thread stops before reading the next one;
        // interrupted() also clears the flag.
        if (Thread.interrupted()) throw InterruptedException()
        // A file whose modification time matches the recorded one is skipped; a new file has no
        // entry, so it is read.
        if (known[file.path] == file.lastModified()) continue
        val rows = try {
            if (file.extension == "jar") jarRows(file) else sourceRows(file)
        } catch (e: Exception) {
            continue // A source that doesn't parse keeps its last rows until it does.
        }
        // Because of the transaction, a failure while writing leaves the file's old rows and old
        // time in place, and the next pass tries it again.
        database.beginTransaction()
        try {
            database.delete("nodes", "file = ?", arrayOf(file.path))
            for (row in rows) {
                row.put("file", file.path)
                database.insert("nodes", null, row)
            }
            database.insertWithOnConflict("files", null, ContentValues().apply {
                put("path", file.path)
                put("modified", file.lastModified())
            }, SQLiteDatabase.CONFLICT_REPLACE)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }
    // Only paths no longer found lose their rows; a file that failed to parse is still found and
    // keeps its rows.
    for (path in known.keys - files.map { it.path }.toSet()) {
        database.delete("nodes", "file = ?", arrayOf(path))
        database.delete("files", "path = ?", arrayOf(path))
    }
}

/**
 * Parameters become their types joined by ';', e.g. "int;String"; type defaults to "".
 */
private fun row(kind: String, owner: String, name: String, type: String = "", parameters: List<JavaMethod.Parameter> = emptyList()) =
    ContentValues().apply {
        put("kind", kind)
        put("owner", owner)
        put("name", name)
        put("type", type)
        put("parameters", parameters.joinToString(";") { it.type().toString() })
    }

private fun sourceRows(file: File): List<ContentValues> {
    // readText without a charset reads UTF-8 here.
    val source = file.readText()
    val result = JavaParser().parse(LegacyJavaParser.parse(source.byteInputStream()), source)
    val rows = ArrayList<ContentValues>()
    fun add(node: JavaNode, owner: String) {
        // Other kinds of node add no row, and the return skips their members too.
        rows += when (node) {
            is JavaClass -> row(DatabaseIndex.CLASS, owner, node.name)
            is JavaField -> row(DatabaseIndex.FIELD, owner, node.name, node.type)
            is JavaMethod -> row(DatabaseIndex.METHOD, owner, node.name, node.returnType, node.parameters())
            is JavaConstructor -> row(DatabaseIndex.CONSTRUCTOR, owner, node.name, parameters = node.parameters)
            else -> return
        }
        // Members are owned by their class's full name, while top-level classes are owned by their
        // package.
        if (node is JavaClass) node.members().forEach { add(it, node.fullName()) }
    }
    result.classes.forEach { add(it, it.packageName) }
    return rows
}

/**
 * A library's top-level classes, by name only.
 */
private fun jarRows(file: File): List<ContentValues> = ZipFile(file).use { zip ->
    zip.entries().asSequence().map { it.name }
        .filter { it.endsWith(".class") && '$' !in it }
        .map { row(DatabaseIndex.CLASS, it.substringBeforeLast('/', "").replace('/', '.'), it.substringAfterLast('/').removeSuffix(".class")) }
        .toList()
}
