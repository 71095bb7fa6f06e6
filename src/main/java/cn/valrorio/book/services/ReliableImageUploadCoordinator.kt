/*
 * Tracks image uploads per owner key in a Compose snapshot map so UI reading items sees each
 * status change. enqueue appends entries and starts one coroutine per entry, retry restarts an
 * entry for which failed holds, and consume or clear remove entries. Each coroutine waits for one
 * of five permits, marks its entry uploading, calls the upload service, then writes success with
 * the URL or failure. Every change goes through update, which replaces the owner's whole list and
 * skips owners or ids that are no longer present.
 */
package cn.valrorio.book.services

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import cn.valrorio.common.services.ReliableImageUploadResult
import cn.valrorio.common.services.newUploadTraceId
import cn.valrorio.common.services.reliableOssUploadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

object ReliableImageUploadCoordinator {
    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling the others, and
     * Main.immediate keeps every map write on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Limits how many uploads run at the same time.
    private val permits: Semaphore = Semaphore(5)
    /**
     * Lists are replaced rather than mutated, so each change is a new map value; an absent key
     * reads as an empty list.
     */
    private val uploads: SnapshotStateMap<String, List<CoordinatedImageUpload>> = mutableStateMapOf()
    fun items(ownerKey: String): List<CoordinatedImageUpload> {
        val stored: List<CoordinatedImageUpload>? = uploads.get(ownerKey)
        return stored ?: emptyList<CoordinatedImageUpload>()
    }

    fun enqueue(ownerKey: String, sources: List<String>) {
        if (ownerKey.isBlank() || sources.isEmpty()) return
        // If every source is blank, nothing is stored or launched.
        val nonBlankSources: List<String> = sources.filter { item: String -> item.isBlank() == false }
        val newUploads: List<CoordinatedImageUpload> = nonBlankSources.map { source: String -> CoordinatedImageUpload(uploadId = newUploadTraceId("page-image-item"), source = source) }
        if (newUploads.isEmpty()) return
        // Entries are stored before launching so that update inside launch can find them.
        uploads.put(ownerKey, items(ownerKey).plus<CoordinatedImageUpload>(newUploads))
        val iterator: Iterator<CoordinatedImageUpload> = newUploads.iterator()
        while (iterator.hasNext()) {
            val element: CoordinatedImageUpload = iterator.next()
            launch(ownerKey, element)
        }
    }

    fun retry(ownerKey: String, uploadId: String) {
        val failedUpload: CoordinatedImageUpload = items(ownerKey).find { upload: CoordinatedImageUpload -> upload.uploadId == uploadId && upload.failed } ?: return
        // launch rereads the source from the map, so a retrySource saved by a failed attempt is
        // what gets uploaded again.
        update(ownerKey, uploadId) { upload: CoordinatedImageUpload -> upload.copy(progress = 0, status = "waiting") }
        launch(ownerKey, failedUpload)
    }

    fun consume(ownerKey: String, uploadId: String) {
        val remaining: List<CoordinatedImageUpload> = items(ownerKey).filterNot { upload: CoordinatedImageUpload -> upload.uploadId == uploadId }
        // Removing the last entry drops the key entirely.
        if (remaining.isEmpty()) {
            uploads.remove(ownerKey)
        } else {
            uploads.put(ownerKey, remaining)
        }
    }

    fun clear(ownerKey: String) {
        uploads.remove(ownerKey)
    }

    private fun launch(ownerKey: String, item: CoordinatedImageUpload) {
        scope.launch {
            permits.acquire()
            try {
                update(ownerKey, item.uploadId) { upload: CoordinatedImageUpload -> upload.copy(progress = 0, status = "uploading") }
                val currentSource: String? = items(ownerKey).find { upload: CoordinatedImageUpload -> upload.uploadId == item.uploadId }?.source
                // If the entry was consumed or its source is blank, the source captured at launch
                // is used instead.
                val source: String = currentSource.orEmpty().ifBlank { item.source }
                val result: ReliableImageUploadResult? = try {
                    // Each progress report is posted back onto scope so its update also runs on
                    // the main thread.
                    reliableOssUploadService.uploadOriginalImage(source, false, newUploadTraceId("page-image")) { progress: Int ->
                        scope.launch {
                            // Late progress reports are ignored once the upload has finished.
                            update(ownerKey, item.uploadId) { upload: CoordinatedImageUpload ->
                                if (upload.status == "uploading") {
                                    upload.copy(progress = progress.coerceIn(0, 100))
                                } else {
                                    upload
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A thrown exception is treated the same as a null result and marks the entry
                    // failed.
                    null
                }
                if (result == null) {
                    update(ownerKey, item.uploadId) { upload: CoordinatedImageUpload -> upload.copy(progress = 0, status = "failed") }
                } else {
                    update(ownerKey, item.uploadId) { upload: CoordinatedImageUpload ->
                        if (result.success) {
                            upload.copy(progress = 100, status = "success", url = result.url)
                        } else {
                            // A non-blank retrySource replaces the stored source, so a later retry
                            // uploads it; otherwise the source just tried is kept.
                            upload.copy(source = result.retrySource.ifBlank { source }, progress = 0, status = "failed")
                        }
                    }
                }
            } finally {
                // Releasing in finally keeps a permit from being lost when the upload throws or
                // the coroutine is cancelled.
                permits.release()
            }

        }

    }

    private fun update(ownerKey: String, uploadId: String, transform: (CoordinatedImageUpload) -> CoordinatedImageUpload) {
        val current: List<CoordinatedImageUpload> = items(ownerKey)
        // After clear or consume, an upload still in flight finishes its work, but its writes are
        // dropped here and never recreate the entry.
        if (current.isEmpty()) return
        val matched: Boolean = current.any { upload: CoordinatedImageUpload -> upload.uploadId == uploadId }
        if (matched == false) return
        val updated: List<CoordinatedImageUpload> = current.map { upload: CoordinatedImageUpload ->
            if (upload.uploadId == uploadId) {
                transform.invoke(upload)
            } else {
                upload
            }
        }
        uploads.put(ownerKey, updated)
    }

}
