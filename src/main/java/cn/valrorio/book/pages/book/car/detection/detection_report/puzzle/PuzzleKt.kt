/*
 * Shares the puzzle's report as a PDF link. A link already held in the page state is reused, and
 * otherwise a new one is fetched once and written back into that state. This means a repeat share
 * skips the upload and the server request.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Share flow for the detection report PDF: reuse an existing PDF, or prepare a local
// file, upload it, request the PDF link and publish it to the page state.
internal suspend fun sharePdf(
    scope: CoroutineScope,
    state: MutableState<PuzzleState>,
    path: String
) {
    reportLog(scope, "分享", "检测报告首图PDF")
    // A non-blank PDF on the current puzzle skips the download, upload and request.
    val currentPdf = currentPuzzle(state).currentPdf()
    if (currentPdf.isNotBlank()) {
        sharePdfLink(state, currentPdf)
        return
    }
    // Remote paths are cached on the IO dispatcher; with no current activity the result is null,
    // which orEmpty turns blank.
    val localPath = if (path.isLocalPath()) {
        path
    } else {
        Uni.getCurrentActivity()?.applicationContext?.let { context ->
            withContext(Dispatchers.IO) {
                downloadToCache(context, path, parseExt(path))
            }
        }
    }.orEmpty()
    if (localPath.isBlank()) {
        Uni.showFailToast("生成失败，请重试")
        return
    }
    val uploadResult = OssService.getInstance().uploadImage(localPath)
    val res = httpManager.post<Map<String, Any?>>(
        "bill/get/detectionReportPDF2",
        mapOf(
            "userId" to currentUserId(),
            "pdf" to uploadResult.url
        )
    )
    // Any code other than 200 shows the server's message, or the default text.
    if (res.responseCode() != 200) {
        Uni.showFailToast(res.responseMessage("生成失败，请重试"))
        return
    }
    val pdf = res["data"].parsePdfUrl()
    if (pdf.isBlank()) {
        Uni.showFailToast("生成失败，请重试")
        return
    }
    // Storing the link before sharing lets the next call take the early return above.
    state.value = currentPuzzle(state)
        .withPdf(pdf)
    sharePdfLink(state, pdf)
}
