/*
 * Keeps at most one album page snapshot in a process-wide state flow and tracks upload jobs by
 * upload session id. save replaces the snapshot, and update transforms it but does nothing while
 * none is held. release clears a snapshot whose billId matches and cancels the jobs of that
 * snapshot's session. Each tracked job removes itself on completion, and the session entry is
 * dropped once it is empty.
 */
package cn.valrorio.book.pages.book.car.album.album

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

private object AlbumPageStateCache {
    /** 最新快照为 null 代表未登记缓存。 */
    val updates = MutableStateFlow<AlbumPageSnapshot?>(null)
    private val uploadJobs = mutableMapOf<String, MutableSet<Job>>()

    fun save(nextSnapshot: AlbumPageSnapshot) {
        updates.value = nextSnapshot
    }

    fun update(transform: (AlbumPageSnapshot) -> AlbumPageSnapshot) {
        updates.value = updates.value?.let(transform)
    }

    /**
     * Returns the current snapshot and leaves it held.
     */
    fun consume(): AlbumPageSnapshot? = updates.value

    fun trackUpload(uploadSessionId: String, job: Job) {
        synchronized(this) {
            uploadJobs.getOrPut(uploadSessionId) { mutableSetOf() }.add(job)
        }
        job.invokeOnCompletion {
            synchronized(this) {
                uploadJobs[uploadSessionId]?.apply {
                    remove(job)
                    if (isEmpty()) uploadJobs.remove(uploadSessionId)
                }
            }
        }
    }

    /**
     * 释放与账单匹配的快照，并取消该快照上传会话的全部上传协程；
     * billId <= 0 时只释放未绑定账单的快照。
     */
    fun release(billId: Long) {
        val jobs = synchronized(this) {
            val current = updates.value ?: return
            // For example, release(5) skips a snapshot with billId 7, and release(0) skips any
            // snapshot whose billId is above 0.
            if (if (billId > 0L) current.billId != billId else current.billId > 0L) return
            updates.value = null
            uploadJobs.remove(current.uploadSessionId)?.toList().orEmpty()
        }
        // The jobs are copied under the lock and cancelled after it is released.
        jobs.forEach(Job::cancel)
    }
}

/** 释放车辆相册的上传会话（新建车辆页退出时调用）。 */
internal fun releaseCarAlbumUploadSession(billId: Long) {
    AlbumPageStateCache.release(billId)
}
