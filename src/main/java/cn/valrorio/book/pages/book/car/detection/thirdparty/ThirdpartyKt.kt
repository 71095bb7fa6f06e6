/*
 * Top-level helpers for a third-party detection report screen take Compose state holders owned by
 * the caller, run network, upload or platform work, and write the results back into those states.
 * The suspend helpers move HTTP and upload calls onto Dispatchers.IO and wrap them in a loading
 * indicator. They rethrow cancellation and turn any other failure into a log line and a toast.
 * Image helpers check overview and modify permissions, then pass picks to
 * ReliableImageUploadCoordinator under reportKey. The share selector keeps its EventUtil event
 * name and subscription id in two MutableStates, so unregisterShareSelectorCallback clears one
 * round before the next replaces it.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.launch

/**
 * Binds the report to the bill when bindNow is true and unbinds it otherwise. The same endpoint
 * handles both, and a 200 response updates local state, emits the change and navigates back.
 */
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
        // When unbinding, the request sends reportId -1. For example, bindNow=false posts -1, and
        // on success the local report also stores -1 as its reportId.
        val bindBody = mapOf(
            "userId" to currentUserId(),
            "billId" to billId.value,
            "reportId" to if (bindNow) report.value.reportId else -1L,
        )
        val bindData = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(url = "bill/bind/detectionReport", data = bindBody)
        }
        Uni.hideLoading()
        if (responseCode(bindData) == 200) {
            // The report is read again after the request, and only reportId is replaced in the
            // copy. All other fields stay as they are at that moment.
            val currentReport = report.value
            val newReportId = if (bindNow) currentReport.reportId else -1L
            Uni.showToast(actionText + "成功")
            report.value = currentReport.copy(reportId = newReportId)
            emitDetectionReportChange(newReportId)
            reportBehavior(scope, "绑定", "外部检测报告")
            // The one-second pause keeps the screen up while the success toast shows. latestOnBack
            // is read through State here, so whichever callback is current at that point runs.
            delay(1000)
            latestOnBack.value()
        } else {
            Uni.showToast(responseMessage(bindData, actionText + "失败"))
        }
    } catch (e: Throwable) {
        // The loading indicator is hidden before the cancellation check, so it is dismissed on
        // cancellation too. CancellationException is then rethrown so the coroutine's cancellation
        // carries on.
        Uni.hideLoading()
        if (e is CancellationException) throw e
        logger.error("[ThirdpartyReport] bind failed", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * Uploads the file at uri as a PDF and stores the trimmed URL. Every failure shows the same
 * PDF-only toast, whatever its cause.
 */
internal suspend fun choosePdf(
    logger: Logger,
    uri: String,
    pdfUrl: MutableState<String>,
) {
    try {
        Uni.showLoading("上传中...")
        val uploaded = withContext(Dispatchers.IO) {
            OssService.getInstance().uploadFile(uri, "pdf", "application/pdf", "report").url.trim()
        }
        // pdfUrl is assigned only after a successful upload, so a failed upload keeps the previous
        // link.
        pdfUrl.value = uploaded
        Uni.hideLoading()
    } catch (t: Throwable) {
        Uni.hideLoading()
        if (t is CancellationException) throw t
        logger.error("[ThirdpartyReport] upload pdf failed", t.message.orEmpty())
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
    data = mapOf(
        "userId" to currentUserId(),
        "billId" to billId.value,
        "bookId" to bookId.value,
        "pdf" to ThirdpartyPdf("link", emptyList(), "").toPayload(),
        "bindId" to billId.value,
    ),
)

/**
 * Text that fails isHttpUrl leaves the input untouched and only shows a toast.
 */
internal fun pasteReportLinkAccept(text: String, reportLinkInputText: MutableState<String>) {
    if (!isHttpUrl(text)) {
        Uni.showToast("您粘贴的不是报告链接")
        return
    }
    reportLinkInputText.value = text
}

internal fun pasteReportLinkClear(reportLinkInputText: MutableState<String>) {
    reportLinkInputText.value = ""
}

internal fun chooseImages(
    uploadInFlight: List<CoordinatedImageUpload>,
    detectionFullEdit: MutableState<Boolean>,
    detectionEdit: MutableState<Boolean>,
    detectionRead: MutableState<Boolean>,
    allEdit: MutableState<Boolean>,
    allRead: MutableState<Boolean>,
    overviewStatusText: MutableState<String>,
    canModifyCurrent: MutableState<Boolean>,
    images: MutableState<List<String>>,
    reportKey: String
) {
    if (!checkOverviewAuth(detectionFullEdit, detectionEdit, detectionRead, allEdit, allRead, overviewStatusText)) return
    if (!checkModifyPermission(canModifyCurrent, "修改检测报告")) return
    // At most 20 images in total, counting uploads that are still in flight
    val remaining = 20 - images.value.size - uploadInFlight.size
    if (remaining <= 0) {
        Uni.showToast("最多上传20张图片")
        return
    }
    // remaining is captured before the picker opens, and take(remaining) trims a result that is
    // larger than asked for. Uploads that finish while the picker is open are not counted again.
    Uni.chooseImage(remaining) { selected ->
        if (selected.isEmpty()) return@chooseImage
        ReliableImageUploadCoordinator.enqueue(reportKey, selected.take(remaining))
    }
}

internal fun retryImage(reportKey: String, retryUri: String) {
    ReliableImageUploadCoordinator.retry(reportKey, retryUri)
}

internal fun previewImage(images: MutableState<List<String>>, bridgeCall: State<(String, Map<String, Any?>) -> Unit>, url: String) {
    if (url.isBlank()) return
    val list = images.value
    // indexOf gives -1 when url is not in the list, so coerceAtLeast(0) opens the preview at the
    // first image instead.
    val index = list.indexOf(url).coerceAtLeast(0)
    bridgeCall.value.invoke("pages/common/image-preview/image-preview", mapOf("urls" to images.value, "index" to index, "showDelete" to false, "delAuth" to false))
}

internal fun deleteImage(
    detectionFullEdit: MutableState<Boolean>,
    detectionEdit: MutableState<Boolean>,
    detectionRead: MutableState<Boolean>,
    allEdit: MutableState<Boolean>,
    allRead: MutableState<Boolean>,
    overviewStatusText: MutableState<String>,
    images: MutableState<List<String>>,
    index: Int
) {
    if (!checkOverviewAuth(detectionFullEdit, detectionEdit, detectionRead, allEdit, allRead, overviewStatusText)) return
    // An index outside the list returns silently before any dialog is shown.
    if (index < 0 || index >= images.value.size) return
    showAlertDialog(
        content = "确定删除这张照片吗？",
        showCancel = true,
        confirmCallback = {
            val updated = images.value.toMutableList()
            updated.removeAt(index)
            images.value = updated
        }
    )
}

	/**
	 * Both states are cleared even when the event name was already blank. A second call in a row
	 * therefore makes no EventUtil call.
	 */
	internal fun unregisterShareSelectorCallback(eventName: MutableState<String>, subscription: MutableState<String>) {
	    val event = eventName.value
	    val subId = subscription.value
	    
	    if (event.isNotBlank()) {
	        EventUtil.off(event, subId.takeIf { it.isNotBlank() })
	    }
	    eventName.value = ""
	    subscription.value = ""
}

/**
 * Only a true result from shareWechatSuccess records the share behavior. A false result shows the
 * same failure toast as an exception.
 */
internal fun shareWechat(scope: CoroutineScope, logger: Logger, data: ThirdpartyShareData, scene: Int) {
    if (data.href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    scope.launch {
        try {
            val ok = withContext(Dispatchers.IO) { shareWechatSuccess(data, scene) }
            if (!ok) {
                Uni.showFailToast("分享失败，请稍后再试")
                return@launch
            }

            reportBehavior(scope, "分享", "外部检测报告")
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logger.error("[ThirdpartyReport] share wechat failed", e.message.orEmpty())
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }
}

internal fun copyShareLink(logger: Logger, href: String) {
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    // runCatching catches anything thrown by the clipboard write or the toast, and reports both
    // cases as a failed copy.
    runCatching {
        Uni.setClipboardData(href)
        Uni.showToast("已复制到剪贴板")
    }.onFailure {
        logger.error("[ThirdpartyReport] copy link failed", it.message.orEmpty())
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

internal fun doSystemShare(
    scope: CoroutineScope,
    logger: Logger,
    data: ThirdpartyShareData
) {
    if (data.href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    scope.launch {
        try {
            val ok = withContext(Dispatchers.IO) { shareByLink(data) }
            // A false result from shareByLink shows no toast and records nothing. Only a thrown
            // exception shows the failure toast.
            if (ok) reportBehavior(scope, "分享", "外部检测报告")
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logger.error("[ThirdpartyReport] share system failed", e.message.orEmpty())
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }
}

	/**
	 * Opens a multi-select page for the share items and listens on a fresh event name for the
	 * result. When the result arrives, it updates shareItems, closes the drawer and starts the
	 * report share.
	 */
	internal fun openShareItemSelector(
	    shareEventName: MutableState<String>,
	    shareSubscription: MutableState<String>,
	    scope: CoroutineScope,
	    shareItems: MutableState<List<String>>,
	     shareDrawer: ShareDrawerController,
	    logger: Logger,
	    reportId: MutableState<Long>,
	    overviewReport: MutableState<ThirdpartyReport>,
	    bridgeCall: State<(String, Map<String, Any?>) -> Unit>
	) {
    // The previous round's subscription is removed first, so an earlier selector cannot deliver a
    // late result into this one.
    unregisterShareSelectorCallback(shareEventName, shareSubscription)

    // Unique event name for this selector round
    val event = "thirdparty-share-items-${System.currentTimeMillis()}-${(0..9999).random()}"

    	    // An empty selection falls back to the report alone. The callback unregisters itself
    	    // before starting work, so any later event under this name gets no handler.
    	    val subscriptionId = EventUtil.on(event) { args ->
    	        val selected = asStringListOnlyStrings(args)
    	        shareItems.value = if (selected.isEmpty()) listOf("检测报告") else selected
    	        unregisterShareSelectorCallback(shareEventName, shareSubscription)

	        // Closing the drawer and starting the share are separate launches, so nothing orders
	        // one before the other.
	        scope.launch {
            closeShareDrawer(shareDrawer)
        }

	        scope.launch {
            thirdpartyPageShareReport(scope, shareDrawer, logger, reportId, overviewReport, shareItems, shareEventName, shareSubscription, bridgeCall)
        }
    }

	    // Storing the name and id lets the callback, or the next call, unregister this round.
	    shareEventName.value = event
	    shareSubscription.value = subscriptionId

    // "item" preselects the current shareItems, and "always" marks the report entry on the
    // selector page.
    bridgeCall.value.invoke(
        "pages/book/common/muti-selector/muti-selector",
        mapOf(
            "title" to "选择项目",
            "event" to event,
            "hideNoLimit" to true,
            "item" to shareItems.value,
            "list" to listOf(
                mapOf("label" to "检测报告", "always" to true),
                mapOf("label" to "出险记录"),
                mapOf("label" to "维保记录"),
                mapOf("label" to "里程记录")
            )
        )
    )
}
