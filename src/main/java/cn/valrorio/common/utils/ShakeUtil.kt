/*
 * Broadcasts a no-argument event to every registered callback, either at once on the calling
 * thread or after a delay on the main thread. subscribe returns an int id, and unsubscribe uses
 * that id later to remove the callback.
 */
package cn.valrorio.common.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

object ShakeUtil {

  private val listeners = ConcurrentHashMap<Int, () -> Unit>()
  @Volatile
  private var nextListenerId = 1
  private val mainHandler = Handler(Looper.getMainLooper())

  fun emit() {
    listeners.values.forEach { it.invoke() }
  }

  fun emitDelay(delayMs: Int, beforeEmit: (() -> Unit)? = null) {
    // A negative delay is clamped to 0, so the event is posted to run as soon as possible.
    val safeDelay = if (delayMs >= 0) delayMs.toLong() else 0L
    mainHandler.postDelayed(
      {
        beforeEmit?.invoke()
        emit()
      },
      safeDelay
    )
  }

  fun subscribe(listener: () -> Unit): Int {
    // The read and increment run together under a lock, so each subscriber gets its own id.
    val listenerId = synchronized(this) { nextListenerId++ }
    listeners[listenerId] = listener
    return listenerId
  }

  fun unsubscribe(listenerId: Int) {
    if (listenerId <= 0) return
    listeners.remove(listenerId)
  }
}
