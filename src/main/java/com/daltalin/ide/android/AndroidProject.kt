package com.daltalin.ide.android

import android.os.Build
import android.widget.Toast
import com.daltalin.app.core.AppActivity
import com.daltalin.app.core.AppContext
import com.daltalin.console.Console
import com.daltalin.ide.Project
import com.daltalin.lang.java.index.DatabaseIndex
import unnamed.Clock
import unnamed.findProjectRoot
import unnamed.startIndexThread
import java.io.Closeable
import java.io.File
import java.util.HashMap

/**
 * One instance per project root, shared through the companion cache and reference-counted by
 * open()/close(). Each open() must be paired with one close().
 */
class AndroidProject private constructor(context: AppContext, override val directory: File) : Project(context),
	AppActivity.OnDestroyListener,
	Closeable {
	override val index = DatabaseIndex("${DatabaseIndex.indexDirectory()}/" + directory.path.replace('/', '@') + ".index")

	private var openCount = 0
	/**
	 * Null until the async step in open() assigns it, hence the safe call in close(), and null
	 * again once close() has stopped it.
	 */
	private var indexThread: Thread? = null

	init {
		context.addDestroyListener(this)
	}

	override fun build() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Toast.makeText(context, "Android apps are not supported on this device", Toast.LENGTH_LONG).show()
			return
		}

		val console = context.getService(Console::class.java)
		console.run("androidbuilder", "-i", directory.path)
	}

	@Synchronized
	fun open() {
		openCount++
		if (openCount == 1) {
			// Init the project
			// ===================
			val src = File(directory, "src")
			src.mkdirs()

			val libs = File(directory, "libs")
			libs.mkdirs()

			val gen = File(directory, "gen")
			gen.mkdirs()
			
			// Generate the resource sources, then start indexing
			Clock.runAsync {
				try {
					AppContext.execute(directory, "aapt",
						"package",
						"-f",
						"-m",
						"-A", "assets",
						"-S", "res",
						"-J", "gen",
						"-M", "AndroidManifest.xml",
						"-I", "${AppContext.lib}/android.jar")
						.apply { inputStream.readBytes() }.waitFor()
				} catch(e: Exception) {
					e.printStackTrace()
				}

				// Runs after aapt finishes or throws, so indexing of gen starts and sees whatever
				// sources aapt produced: unless the project was closed meanwhile, or reopened and
				// an earlier open's step already started it.
				synchronized(this@AndroidProject) {
					if (openCount > 0 && indexThread == null)
						indexThread = startIndexThread(arrayOf(src, libs, gen), index.databaseFile())
				}
			}
		}
	}

	@Synchronized
	override fun close() {
		super.close()
		openCount--
		if (openCount == 0) {
			// Dispose the project
			// ===================
			indexThread?.interrupt()
			indexThread = null
		}
	}

	override fun onDestroy() {
		// Dropping the cache entry makes the next open() build a fresh instance.
		instances.remove(directory)
	}

	companion object {
		private val instances = HashMap<File, AndroidProject>()

		fun open(context: AppContext, path: File): AndroidProject? {
			val directory = findProjectRoot(path)

			return if (directory != null) {
				// Keyed by the resolved root, so any path inside the same project returns the same
				// instance.
				val instance = instances[directory] ?: AndroidProject(context, directory).also { instances[directory] = it }
				instance.open()
				return instance
			} else null
		}
	}
}
