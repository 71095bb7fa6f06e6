package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClaimSettlementPdfUpload(
    private val uri: String,
    private val pdfUrl: MutableState<String>
) {
    suspend fun upload() {
        try {
            Uni.showLoading("上传中...")
            // The upload runs on the IO dispatcher, then execution returns to the caller's context
            // before the state is written.
            val url = withContext(Dispatchers.IO) { uploaded(uri) }
            pdfUrl.value = url
            Uni.hideLoading()
        } catch (e: Exception) {
            // Any exception while uploading hides the loader; cancellation is passed on, other
            // failures show the PDF-only toast. pdfUrl keeps its old value.
            Uni.hideLoading()
            if (e is CancellationException) throw e
            logger.error("[ClaimSettlement] upload pdf failed", e.message.orEmpty())
            Uni.showToast("仅支持上传PDF文件")
        }
    }
}
