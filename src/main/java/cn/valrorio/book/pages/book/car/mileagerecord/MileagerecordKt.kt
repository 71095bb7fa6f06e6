/*
 * Uploads a chosen file off the main thread and stores the returned URL in shared state, with a
 * loading indicator shown throughout.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("Mileagerecord")

internal suspend fun uploadPdf(uri: String, pdfUrl: MutableState<String>) {
    try {
        Uni.showLoading("上传中...")
        val url = withContext(Dispatchers.IO) { uploadPdfFile(uri) }
        pdfUrl.value = url
        Uni.hideLoading()
    } catch (e: Exception) {
        // Hiding here too keeps the indicator from staying up when the upload throws; pdfUrl then
        // keeps its previous value.
        Uni.hideLoading()
        logger.error("[Mileagerecord] upload pdf failed", e.message.orEmpty())
        Uni.showToast("仅支持上传PDF文件")
    }
}
