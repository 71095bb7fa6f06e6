/*
 * Uploads the file at uri as a PDF on the IO dispatcher while a loading indicator shows, then
 * writes the returned URL into pdfUrl.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import cn.valrorio.common.services.OssService
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun uploadPdf(
    coroutineScope: CoroutineScope,
    uri: String,
    pdfUrl: MutableState<String>,
) {
    coroutineScope.launch {
        try {
            Uni.showLoading("上传中...")
            // After withContext the coroutine resumes in the scope's own context, so pdfUrl is
            // written there rather than on IO.
            val result = withContext(Dispatchers.IO) {
                OssService.getInstance().uploadFile(filePath = uri, suffix = "pdf", contentType = "application/pdf")
            }
            pdfUrl.value = result.url
            Uni.hideLoading()
        } catch (exception: Exception) {
            // On any exception the loader is hidden first, and pdfUrl keeps its previous value.
            Uni.hideLoading()
            logger.error("[InsurancePolicy] upload pdf failed", exception.message.orEmpty())
            Uni.showToast("仅支持上传PDF文件")
        }
    }
}
