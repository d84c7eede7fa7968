/*
 * Gathers the app's threading helpers. Main-thread work goes through one lazily made Handler on
 * the main looper, and background work goes through one shared executor. runOnUiThread, call and
 * the toast helpers check isMainThread first: on the main thread they run inline, elsewhere they
 * post. The top-level functions at the end only forward to Clock.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/**
 * Time, threads and short messages. The main thread is Android's main looper; background work runs
 * on a shared cached thread pool.
 */
object Clock {

    /**
     * Daemon threads don't hold the process open for pending work; the cached pool reuses idle
     * threads and makes new ones as needed.
     */
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    /**
     * Made on first use; posting through it always targets the main looper, whatever thread calls.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun now(): Long = System.currentTimeMillis()

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    /** Gives the calling thread a looper, so that it can create handlers. */
    fun prepare() {
        // Looper.prepare throws on a thread that already has a looper, hence the check.
        if (Looper.myLooper() == null) Looper.prepare()
    }

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** Runs the block on the main thread later. */
    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    fun runLater(block: () -> Unit) = post(block)

    fun runDelayed(delayMillis: Number, block: () -> Unit) {
        mainHandler.postDelayed(block, delayMillis.toLong())
    }

    /** Runs the block on the main thread: at once if this is the main thread, else later. */
    fun runOnUiThread(block: () -> Unit) {
        if (isMainThread()) block() else post(block)
    }

    fun runOnMain(block: () -> Unit) = runOnUiThread(block)

    /** Runs the block on the main thread and waits for its result. */
    fun <T> call(block: () -> T): T {
        // Runs inline on the main thread, since posting there and then blocking on get would wait
        // forever.
        if (isMainThread()) return block()
        val task = FutureTask(Callable(block))
        mainHandler.post(task)
        // Blocks until the main thread has run the task; an exception from the block comes back
        // wrapped by get.
        return task.get()
    }

    /**
     * The Future's get gives the block's result, or its exception wrapped.
     */
    fun <T> asynchronize(block: () -> T): Future<T> = executor.submit(Callable(block))

    fun runAsync(block: () -> Unit) {
        executor.execute(block)
    }

    fun runInBackground(block: () -> Unit) = runAsync(block)

    fun toast(context: Context, message: String) {
        // Toasts are built and shown on the main thread, so any thread may call this.
        runOnUiThread { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }

    fun showToast(context: Context, message: String) = toast(context, message)

    fun showMessage(context: Context, message: String) {
        runOnUiThread { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * E.g. 16 dp at density 2.0 gives 32.0 px.
     */
    fun dpToPx(context: Context, dp: Number): Float = dp.toFloat() * context.resources.displayMetrics.density

    /** Bidi levels: even levels run left to right, odd levels right to left. */
    fun isLtrLevel(level: Int): Boolean = level and 1 == 0

    /**
     * E.g. level 3 has its low bit set, so it runs right to left.
     */
    fun isRtlLevel(level: Int): Boolean = level and 1 == 1
}

/**
 * Forwards to Clock, so callers needn't name the object.
 */
fun post(block: () -> Unit) = Clock.post(block)

fun toast(context: Context, message: String) = Clock.toast(context, message)

fun showToast(context: Context, message: String) = Clock.toast(context, message)

fun dpToPx(context: Context, dp: Number): Float = Clock.dpToPx(context, dp)
