package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun bindReport(
    bindNow: Boolean,
    actionText: String,
    logger: Logger,
    billId: MutableState<Long>,
    report: MutableState<ThirdpartyReport>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
) {
    try {
        Uni.showLoading("请稍候...")
        // A reportId of -1 is sent when unbinding, so the same endpoint serves both bind and
        // unbind.
        val bindBody = mapOf(
            "userId" to currentUserId(),
            "billId" to billIdValue(billId),
            "reportId" to if (bindNow) reportValue(report).reportId else -1L,
        )
        val bindData = withContext(Dispatchers.IO) {
            httpManager.post(url = "bill/bind/detectionReport", body = bindBody)
        }
        Uni.hideLoading()
        if (responseCode(bindData) == 200) {
            val currentReport = reportValue(report)
            // The local report and the change event get the same id as the request body, so the
            // screen matches what the server now holds.
            val newReportId = if (bindNow) currentReport.reportId else -1L
            Uni.showToast(actionText + "成功")
            setReportValue(report, currentReport.copy(reportId = newReportId))
            emitDetectionReportChange(newReportId)
            reportBehavior(scope, "绑定", "外部检测报告")
            // The one-second pause keeps the success toast visible before the page is closed
            // through the latest back handler.
            delay(1000)
            latestOnBackValue(latestOnBack)()
        } else {
            Uni.showToast(responseMessage(bindData, actionText + "失败"))
        }
    } catch (e: Throwable) {
        // Loading is hidden here as well, since an exception from the post skips the hideLoading
        // call above.
        Uni.hideLoading()
        logger.error("[ThirdpartyReport] bind failed", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

internal suspend fun choosePdf(
    logger: Logger,
    uri: String,
    pdfUrl: MutableState<String>,
) {
    try {
        Uni.showLoading("上传中...")
        val uploaded = withContext(Dispatchers.IO) {
            // The returned link is trimmed before it is stored as the PDF address.
            OssService.getInstance().uploadFile(uri, "pdf", "application/pdf", "report").url.trim()
        }
        setPdfUrl(pdfUrl, uploaded)
        Uni.hideLoading()
    } catch (t: Throwable) {
        Uni.hideLoading()
        logger.error("[ThirdpartyReport] upload pdf failed", t.message.orEmpty())
        // Any upload failure is shown as a PDF-only message, whatever the real cause; the cause
        // goes only to the log.
        Uni.showToast("仅支持上传PDF文件")
    }
}

// The report is removed by uploading an empty link PDF for the bill.
internal suspend fun deleteReportResponse(
    isZhongyunchuang: Boolean,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
): Map<String, Any> = httpManager.post(
    url = detectionApi(isZhongyunchuang, "bill/upload/detectionReport", "zhongyunchuang/upload/detectionReport"),
    body = mapOf(
        "userId" to currentUserId(),
        "billId" to billIdValue(billId),
        "bookId" to bookIdValue(bookId),
        "pdf" to ThirdpartyPdf("link", emptyList(), "").toPayload(),
        "bindId" to billIdValue(billId),
    ),
)
