/*
 * Uploads picked images one at a time on the IO dispatcher and adds each returned URL to the
 * record's image list, keeping at most three. A flag and a loading overlay show progress, and the
 * finally block clears both whether the uploads finish, fail or are cancelled.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.CarAC

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.RecordCarAcDoc
import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.uploadImagesSequentially(
    uris: List<String>,
    remain: Int,
    isUploading: MutableState<Boolean>,
    acImgs: MutableState<List<String>>,
    doc: RecordCarAcDoc,
    onDocChange: (RecordCarAcDoc) -> Unit,
    carAc: MutableState<Int>,
    logger: Logger,
) {
    isUploading.value = true
    try {
        var current = acImgs.value
        // Only the first remain URIs are uploaded. For example, remain 1 with three URIs uploads
        // one, and remain 0 uploads none.
        val selected = uris.take(remain)
        selected.forEachIndexed { idx, uri ->
            Uni.showLoading("正在上传(${idx + 1}/${selected.size})...")
            // With runCatching, a failed upload is logged and skipped, and the loop goes on to the
            // next URI.
            val urlResult = runCatching {
                withContext(Dispatchers.IO) {
                    OssService.instance.uploadImage(uri).url.trim()
                }
            }
            val url = urlResult.getOrNull()
            if (!url.isNullOrBlank()) {
                // Keep at most three images
                current = (current + url).take(3)
                notifyChange(doc, onDocChange, carAc, acImgs, imgs = current)
            }
            urlResult.exceptionOrNull()?.let {
                // Cancellation is rethrown so the coroutine stops instead of logging it as an
                // upload error.
                if (it is CancellationException) throw it
                logger.error("[RecordCreateCarAC] upload image error", it.message)
            }
        }
    } finally {
        isUploading.value = false
        Uni.hideLoading()
    }
}
