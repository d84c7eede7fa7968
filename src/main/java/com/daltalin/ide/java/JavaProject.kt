/*
 * Keeps one instance per project root in a companion map and counts open() calls. The index thread
 * over src and libs starts on the first open() and is interrupted when the count falls back to
 * zero. build() runs javabuilder on the directory through the Console service. When the context
 * reports destruction, the instance removes itself from the map.
 */
package com.daltalin.ide.java

import com.daltalin.app.core.AppActivity
import com.daltalin.app.core.AppContext
import com.daltalin.console.Console
import com.daltalin.ide.Project
import com.daltalin.lang.java.index.DatabaseIndex
import unnamed.findProjectRoot
import unnamed.startIndexThread
import java.io.Closeable
import java.io.File
import java.util.HashMap

class JavaProject private constructor(context: AppContext, override val directory: File) : Project(context),
	AppActivity.OnDestroyListener,
	Closeable {
	override val index = DatabaseIndex("${DatabaseIndex.indexDirectory()}/" + directory.path.replace('/', '@') + ".index")

	private var openCount = 0
	private lateinit var indexThread: Thread

	init {
		context.addDestroyListener(this)
	}

	override fun build() {
		val console = context.getService(Console::class.java)
		console.run("javabuilder", "-r", directory.path)
	}

	/**
	 * Only the call that raises the count to 1 starts indexing, and later calls just add a
	 * reference.
	 */
	fun open() {
		openCount++
		if (openCount == 1) {
			// Init the project
			// ===================
			val src = File(directory, "src")

			val libs = File(directory, "libs")

			indexThread = startIndexThread(arrayOf(src, libs), index.databaseFile())
		}
	}

	/**
	 * Each close() balances one open(), and the thread is interrupted only when the last holder
	 * closes.
	 */
	override fun close() {
		super.close()
		openCount--
		if (openCount == 0) {
			// Dispose the project
			// ===================
			indexThread.interrupt()
		}
	}

	override fun onDestroy() {
		instances.remove(directory)
	}

	companion object {
		private val instances = HashMap<File, JavaProject>()

		/**
		 * Returns null when no project root is found for path. Otherwise it reuses the cached
		 * instance and opens it, so each non-null result needs its own close().
		 */
		fun open(context: AppContext, path: File): JavaProject? {
			val directory = findProjectRoot(path)
			return if (directory != null) {
				val instance = instances[directory] ?: JavaProject(context, directory).also { instances[directory] = it }
				instance.open()
				return instance
			} else null
		}
	}
}
