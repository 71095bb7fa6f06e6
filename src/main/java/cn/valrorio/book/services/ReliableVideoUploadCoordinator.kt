/*
 * Runs background video uploads, one record per owner key, in a Compose state map so observers see
 * progress. Enqueue and retry store a record and launch a job; at most five upload at once. A job
 * marks its record uploading, reports clamped progress, then ends as success with a URL or failed,
 * writing only through the upload-id check in update.
 */
package cn.valrorio.book.services

import androidx.compose.runtime.mutableStateMapOf
import cn.valrorio.common.services.newUploadTraceId
import cn.valrorio.common.services.reliableOssUploadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object ReliableVideoUploadCoordinator {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Jobs beyond five suspend here before their record is marked uploading.
     */
    private val permits = Semaphore(5)
    private val uploads = mutableStateMapOf<String, CoordinatedVideoUpload>()

    fun item(ownerKey: String): CoordinatedVideoUpload? = uploads[ownerKey]

    fun enqueue(ownerKey: String, source: String) {
        if (ownerKey.isBlank() || source.isBlank()) return
        val item = CoordinatedVideoUpload(newUploadTraceId("page-video-item"), source)
        // A new uploadId means writes from any earlier job for this key stop matching, so they are
        // dropped.
        uploads[ownerKey] = item
        launch(ownerKey, item)
    }

    fun retry(ownerKey: String) {
        val current = uploads[ownerKey] ?: return
        if (!current.failed) return
        // The uploadId is kept so the relaunched job's writes pass the id check in update.
        val pending = current.copy(progress = 0, status = "waiting")
        uploads[ownerKey] = pending
        launch(ownerKey, pending)
    }

    fun consume(ownerKey: String) {
        uploads.remove(ownerKey)
    }

    private fun launch(ownerKey: String, item: CoordinatedVideoUpload) {
        scope.launch {
            permits.withPermit {
                update(ownerKey, item.uploadId) {
                    it.copy(progress = 0, status = "uploading")
                }
                // Uses the stored source when the record still belongs to this upload and is
                // non-blank, otherwise the launched item's source.
                val source = uploads[ownerKey]
                    ?.takeIf { it.uploadId == item.uploadId }
                    ?.source
                    ?.ifBlank { item.source }
                    ?: item.source
                val result = try {
                    reliableOssUploadService.uploadVideo(
                        source,
                        newUploadTraceId("page-video"),
                        { progress -> scope.launch { update(ownerKey, item.uploadId) {
                            // Progress writes run in separate coroutines and may land after the
                            // final write; this check keeps, for example, a late 80 from replacing
                            // success at 100.
                            if (it.status == "uploading") {
                                it.copy(progress = progress.coerceIn(0, 100))
                            } else {
                                it
                            }
                        } } },
                    )
                } catch (e: Exception) {
                    null
                }
                if (result == null) {
                    update(ownerKey, item.uploadId) {
                        it.copy(progress = 0, status = "failed")
                    }
                } else {
                    update(ownerKey, item.uploadId) {
                        if (result.success) {
                            it.copy(progress = 100, status = "success", url = result.url)
                        } else {
                            it.copy(
                                source = result.retrySource?.takeIf { path -> path.isNotBlank() } ?: source,
                                progress = 0,
                                status = "failed",
                            )
                        }
                    }
                }
            }
        }
    }

    // 仅当记录的 uploadId 与任务一致时才更新，旧任务不会覆盖新记录
    private fun update(
        ownerKey: String,
        uploadId: String,
        transform: (CoordinatedVideoUpload) -> CoordinatedVideoUpload,
    ) {
        // Consumed records are gone here, so late writes for them do nothing.
        val current = uploads[ownerKey] ?: return
        if (current.uploadId == uploadId) uploads[ownerKey] = transform(current)
    }
}
