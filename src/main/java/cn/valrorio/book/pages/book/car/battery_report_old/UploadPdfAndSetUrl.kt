/*
 * Uploads a PDF from a local uri on the IO dispatcher and stores the returned url in pdfUrl, with
 * loading shown meanwhile.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPdfAndSetUrl(
  uri: String,
  pdfUrl: MutableState<String>
) {
  try {
    Uni.showLoading("上传中...")
    val uploadResult = withContext(Dispatchers.IO) {
      uploadPdfFile(uri)
    }
    pdfUrl.value = uploadResult.url
    Uni.hideLoading()
  } catch (error: Exception) {
    Uni.hideLoading()
    logger.error("[BatteryReportOld] upload pdf failed", error.message)
    Uni.showToast("仅支持上传PDF文件")
  }
}
