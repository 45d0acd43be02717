// Stand-in for org.jetbrains.anko (anko-commons async helpers): the calls the app makes, no more.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a [doAsync] task runs on: a weak reference to the receiver it was started from. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor: ExecutorService = Executors.newCachedThreadPool()
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [task] on a background thread; a throw goes to [exceptionHandler] (by default printed, as anko's crash logger does), else to the Future. */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = { it.printStackTrace() }, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            exceptionHandler?.invoke(t) ?: throw t
        }
    }
}

/** Runs [f] with this Context on the main thread: at once when called there, else posted to the main Looper. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post { f() }
}

val Activity.ctx: Context
    get() = this
