/*
 * Queues modal prompt requests as suspended callers and shows them one at a time through Uni, only
 * while the prompt area is free. showModal adds a task ordered by priority and then by age, starts
 * an immediate attempt and a series of delayed retries. Attempts also run whenever
 * promptBlockService.state or Uni.promptState emits. The queue, the showing flag and the id
 * counter are all read and written under lock. Each modal's callback clears showing and starts the
 * next attempt.
 */
package cn.valrorio.common.services

import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The constructor is private, so getInstance is the only way to get the one shared queue and
 * showing flag.
 */
class PromptSchedulerService private constructor() {
    /**
     * SupervisorJob keeps a failing launch from cancelling the state collectors or the retries;
     * Main.immediate runs a launch at once when the caller is already on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val lock = Any()

    private var taskIdSeed: Long = 0
    /**
     * Set when a task is dequeued and cleared only in that task's callback, so pendingCount
     * includes the modal on screen.
     */
    private var showing: Boolean = false
    private val queue: ArrayList<PromptModalTask> = arrayListOf()
    private var retryJob: Job? = null

    val pendingCount: Int
        get() = synchronized(lock) { queue.size + if (showing) 1 else 0 }

    /**
     * Suspends until the modal's callback result arrives, or until clearPending resumes it with a
     * "clear" cancel result.
     */
    suspend fun showModal(request: PromptModalRequest): UniShowModalResult = suspendCancellableCoroutine { continuation ->
        val task = PromptModalTask(
            id = nextTaskId(),
            request = request,
            continuation = continuation,
            createdAt = System.currentTimeMillis()
        )
        synchronized(lock) {
            // For example, a task with priority 2 created at 500 sorts ahead of one with priority
            // 1 created at 100.
            queue.add(task)
            // Higher priority first, then oldest first
            queue.sortWith(
                compareByDescending<PromptModalTask> { it.request.priority }
                    .thenBy { it.createdAt }
            )
        }
        // This only removes a task that is still queued; once a task is shown, its callback skips
        // resume because the continuation is no longer active.
        continuation.invokeOnCancellation {
            removeQueuedTask(task.id)
        }
        tryShowNext()
        scheduleRetry()
    }

    fun tryShowPending() {
        tryShowNext()
    }

    fun clearPending(tag: String? = null) {
        val cleared = synchronized(lock) {
            // A null, empty or whitespace-only tag clears everything; otherwise only the argument
            // is trimmed before the exact match.
            val normalized = tag?.trim().orEmpty()
            if (normalized.isBlank()) {
                val drained = queue.toList()
                queue.clear()
                drained
            } else {
                val drained = queue.filter { it.request.tag == normalized }
                queue.removeAll { it.request.tag == normalized }
                drained
            }
        }
        // Continuations are resumed outside the lock, so resumed code can call back into the
        // service.
        cleared.forEach { task ->
            if (task.continuation.isActive) {
                task.continuation.resume(
                    value = UniShowModalResult(
                        cancel = true,
                        action = "clear",
                    ),
                )
            }
        }
    }

    private fun tryShowNext() {
        scope.launch { showNextIfPossible() }
    }

    // Polls a few times with growing delays in case the prompt area is still busy
    private fun scheduleRetry() {
        // Only one retry series runs at a time; a full series waits 80+250+600+1200+2500 = 4630 ms
        // in total.
        if (retryJob?.isActive == true) return
        retryJob = scope.launch {
            listOf(80L, 250L, 600L, 1_200L, 2_500L).forEach { delayMs ->
                delay(delayMs)
                showNextIfPossible()
            }
        }
    }

    private fun showNextIfPossible() {
        val next = synchronized(lock) {
            // This returns from showNextIfPossible itself, because synchronized is inline.
            if (showing) return
            if (!canShowNow()) {
                scheduleRetry()
                return
            }
            // Drops head tasks whose callers were already cancelled or resumed.
            while (queue.isNotEmpty() && !queue.first().continuation.isActive) {
                queue.removeAt(0)
            }
            val candidate = queue.firstOrNull() ?: return
            queue.removeAt(0)
            showing = true
            candidate
        }

        val request = next.request
        val callback: (UniShowModalResult) -> Unit = { result ->
            if (next.continuation.isActive) {
                next.continuation.resume(result)
            }
            synchronized(lock) {
                showing = false
            }
            tryShowNext()
        }
        // Every mode other than Alarm goes to showModal, which takes contentAlign but no subtitle.
        when (request.mode) {
            PromptModalMode.Alarm -> {
                Uni.showAlarmModal(
                    title = request.title,
                    subtitle = request.subtitle,
                    content = request.content,
                    showClose = request.showClose,
                    showCancel = request.showCancel,
                    cancelText = request.cancelText,
                    confirmText = request.confirmText,
                    callback = callback,
                )
            }

            else -> {
                Uni.showModal(
                    title = request.title,
                    content = request.content,
                    showClose = request.showClose,
                    showCancel = request.showCancel,
                    cancelText = request.cancelText,
                    confirmText = request.confirmText,
                    contentAlign = request.contentAlign,
                    success = callback,
                )
            }
        }
    }

    private fun canShowNow(): Boolean {
        val promptState = Uni.promptState.value
        return promptBlockService.canInterrupt() &&
            promptState.loading == null &&
            promptState.modal == null &&
            promptState.actionSheet == null
    }

    private fun removeQueuedTask(taskId: Long) {
        synchronized(lock) {
            queue.removeAll { it.id == taskId }
        }
    }

    /**
     * Ids start at 1, and the lock gives concurrent callers distinct ids.
     */
    private fun nextTaskId(): Long = synchronized(lock) {
        taskIdSeed += 1
        taskIdSeed
    }

    init {
        scope.launch {
            // collectLatest makes each state change, such as a blocking modal closing, trigger a
            // new attempt.
            promptBlockService.state.collectLatest { tryShowNext() }
        }
        scope.launch {
            Uni.promptState.collectLatest { tryShowNext() }
        }
    }

    companion object {
        @Volatile
        private var instance: PromptSchedulerService? = null

        fun getInstance(): PromptSchedulerService {
            // Double-checked locking on the @Volatile field creates at most one instance.
            return instance ?: synchronized(this) {
                instance ?: PromptSchedulerService().also { instance = it }
            }
        }
    }
}
