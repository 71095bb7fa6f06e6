/*
 * Uploads each selected URI in turn through OssService and appends an item for each returned URL
 * to the image list, republishing the list after every success. The uploading flag and loading
 * indicator cover the whole run and are cleared in finally. A failed upload is logged and skipped,
 * but cancellation is rethrown.
 */
package cn.valrorio.shop.pages.shop.share.modify.img

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

suspend fun chooseAndUploadImages(
    selectedUris: List<String>,
    logger: Logger,
    uploading: MutableState<Boolean>,
    imgList: MutableState<List<ShareModifyImageItem>>,
) {
    uploading.value = true
    // Builds a separate mutable list, so imgList changes only when a new list is assigned to it.
    val uploadedUrls = imgList.value.map { it.copy() }.toMutableList()
    try {
        try {
            selectedUris.forEachIndexed { index, uriString ->
                try {
                    Uni.showLoading("Uploading (${index + 1}/${selectedUris.size})...")
                    val url = OssService.getInstance().uploadImage(uriString).url
                    // The last argument is the list size before appending; with two existing items
                    // it is 2.
                    uploadedUrls += ShareModifyImageItem(url, false, 0, uploadedUrls.size)
                    imgList.value = uploadedUrls.map { it.copy() }
                } catch (error: Exception) {
                    // Rethrowing lets coroutine cancellation stop the loop instead of being logged
                    // as a failed upload.
                    if (error is CancellationException) throw error
                    logger.error("[ShareModifyImg] upload image failed", error.message.orEmpty())
                }
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            logger.error("[ShareModifyImg] choose image failed", error.message.orEmpty())
        }
    } finally {
        Uni.hideLoading()
        uploading.value = false
    }
}
