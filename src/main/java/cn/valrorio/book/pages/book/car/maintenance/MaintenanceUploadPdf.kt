package cn.valrorio.book.pages.book.car.maintenance

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 上传 PDF，成功后写入 pdfUrl */
internal suspend fun uploadPdf(uri: String, pdfUrl: MutableState<String?>) {
    try {
        Uni.showLoading("上传中...")
        // The upload runs on the IO dispatcher; pdfUrl is written only after it returns, so a
        // failed upload leaves the previous value.
        val url = withContext(Dispatchers.IO) { uploadPdfFile(uri) }
        pdfUrl.value = url
        Uni.hideLoading()
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        // Any other exception lands here, so the loading indicator is hidden on failure as well as on
        // success.
        Uni.hideLoading()
        logger.error("[Maintenance] upload pdf failed", e.message ?: "")
        Uni.showToast("仅支持上传PDF文件")
    }
}
