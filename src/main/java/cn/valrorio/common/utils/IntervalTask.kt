/*
 * Reruns callback on Uni.mainHandler every interval ms while timerId remains in Uni.intervalTasks.
 */
package cn.valrorio.common.utils

internal class IntervalTask(
    private val timerId: Long,
    private val callback: () -> Unit,
    private val interval: Long,
) : Runnable {
    override fun run() {
        if (!Uni.intervalTasks.containsKey(timerId)) return
        callback()
        // Rechecked since callback may remove its own timer.
        if (Uni.intervalTasks.containsKey(timerId)) Uni.mainHandler.postDelayed(this, interval)
    }
}
