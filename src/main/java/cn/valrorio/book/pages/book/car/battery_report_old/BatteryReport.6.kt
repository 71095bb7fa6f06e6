package cn.valrorio.book.pages.book.car.battery_report_old

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.utils.Uni
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Saved reports with data are shared (or edited when no bill exists yet); otherwise the form is saved.
private fun BookCarBatteryReportOldBatteryReportPageOnPrimaryRightTap(
    scope: CoroutineScope,
    routeState: MutableState<BatteryReportRouteState>,
    reportData: MutableState<BatteryReportData>,
    isModify: MutableState<Boolean>,
    overviewAuth: MutableState<Boolean>,
    isSave: MutableState<Boolean>,
    currentTab: MutableIntState,
    imgList: MutableState<List<String>>,
    pdfUrl: MutableState<String>,
    link: MutableState<String>,
    pageCacheKey: String,
    latestOnSaved: State<() -> Unit>,
    shareItems: MutableState<List<String>>,
    shareSelectorConfirmed: MutableState<Boolean>,
    shareSelectorCallbackId: MutableState<String>,
    shareSelectorSubscriptionId: MutableState<String>,
    continueShareAfterSelector: Ref.ObjectRef<() -> Unit>,
    formInitialized: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>
) {
    if (routeState.value.billId != 0L) {
        // With a saved bill, existing data and modify mode off, the tap shares the report. During
        // a modify session it saves instead.
        if (BookCarBatteryReportOldBatteryReportPageHasRecordData(reportData) && !isModify.value) {
            scope.launch {
                BookCarBatteryReportOldBatteryReportPageShareReport(
                    routeState,
                    shareItems,
                    shareSelectorConfirmed,
                    shareSelectorCallbackId,
                    shareSelectorSubscriptionId,
                    continueShareAfterSelector,
                    pageCacheKey,
                    overviewAuth,
                    currentTab,
                    reportData,
                    link,
                    pdfUrl,
                    imgList,
                    isSave,
                    isModify,
                    formInitialized,
                    latestOnNavigate
                )
            }
            // This return stops the save below from running while the launched share is still
            // pending.
            return
        }
        BookCarBatteryReportOldBatteryReportPageSaveReport(
            scope, routeState, overviewAuth, isSave, currentTab, imgList, pdfUrl, link, reportData, pageCacheKey, latestOnSaved
        )
        return
    }
    // Without a bill, existing data first switches the page into modify mode. The next tap, with
    // isModify set, falls through to the save.
    if (BookCarBatteryReportOldBatteryReportPageHasRecordData(reportData) && !isModify.value) {
        BookCarBatteryReportOldBatteryReportPageEnterModifyMode(
            isModify, routeState, overviewAuth, reportData, link, currentTab, pdfUrl, imgList, isSave
        )
        return
    }
    BookCarBatteryReportOldBatteryReportPageSaveReport(
        scope, routeState, overviewAuth, isSave, currentTab, imgList, pdfUrl, link, reportData, pageCacheKey, latestOnSaved
    )
}

private fun BookCarBatteryReportOldBatteryReportPagePasteLink(
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    link: MutableState<String>
) {
    // Each editing action checks modify permission before showing any UI.
    if (!BookCarBatteryReportOldBatteryReportPageCheckModifyPermission(routeState, overviewAuth)) return
    // Any failure while reading the clipboard counts as empty text. Trimming also makes
    // whitespace-only content blank.
    val clipText = runCatching { Uni.getClipboardData().trim() }.getOrDefault("")
    if (clipText.isBlank()) {
        Uni.showToast("暂无粘贴内容")
        return
    }
    Uni.showModal(
        content = "电池报告链接\n$clipText",
        confirmText = "粘贴",
        cancelText = "删除",
        showCancel = true
    ) { modalResult ->
        when {
            // Branch order matters here. A confirmed text that is not an http URL only shows a
            // toast and keeps the old link. The cancel button, labelled delete, clears the link. A
            // modal closed with neither flag set changes nothing.
            modalResult.confirm && isHttpUrl(clipText) -> link.value = clipText
            modalResult.confirm -> Uni.showToast("您粘贴的不是电池报告链接")
            modalResult.cancel -> link.value = ""
        }
    }
}

private fun BookCarBatteryReportOldBatteryReportPageUploadPdf(
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    scope: CoroutineScope,
    pdfUrl: MutableState<String>
) {
    if (!BookCarBatteryReportOldBatteryReportPageCheckModifyPermission(routeState, overviewAuth)) return
    Uni.chooseFile(
        count = 1,
        type = "application/pdf"
    ) { files ->
        val tempPath = files.firstOrNull().orEmpty()
        // A cancelled chooser gives no path, so nothing is uploaded.
        if (tempPath.isBlank()) return@chooseFile
        scope.launch {
            BookCarBatteryReportOldBatteryReportPageUploadPdfFile(tempPath, pdfUrl)
        }
    }
}

private fun BookCarBatteryReportOldBatteryReportPageDeletePdf(
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    pdfUrl: MutableState<String>
) {
    if (!BookCarBatteryReportOldBatteryReportPageCheckModifyPermission(routeState, overviewAuth)) return
    Uni.showModal(
        content = "确定删除PDF文件吗？",
        confirmText = "确定",
        cancelText = "取消",
        showCancel = true
    ) { modalResult ->
        if (modalResult.confirm) {
            // Only a confirmed modal clears the URL.
            pdfUrl.value = ""
        }
    }
}

private fun BookCarBatteryReportOldBatteryReportPageChooseImages(
    list: List<CoordinatedImageUpload>,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    imgList: MutableState<List<String>>,
    uploadKey: String
) {
    if (!BookCarBatteryReportOldBatteryReportPageCheckModifyPermission(routeState, overviewAuth)) return
    // At most 30 photos, counting those still being uploaded.
    val availableCount =
        30 -
            imgList.value.size -
            list.size
    // For example, 20 saved photos and 8 still uploading leave 2 free slots. At 30 or more the
    // chooser never opens.
    if (availableCount <= 0) return
    Uni.chooseImage(count = availableCount) { files ->
        if (files.isEmpty()) return@chooseImage
        // take() caps the batch again in case the chooser returns more files than were requested.
        ReliableImageUploadCoordinator.enqueue(
            key = uploadKey,
            paths = files.take(availableCount)
        )
    }
}

private fun BookCarBatteryReportOldBatteryReportPageRetryImage(
    uploadKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    taskId: String
) {
    if (!BookCarBatteryReportOldBatteryReportPageCheckModifyPermission(routeState, overviewAuth)) return
    ReliableImageUploadCoordinator.retry(uploadKey, taskId)
}

private fun BookCarBatteryReportOldBatteryReportPageDeleteImage(
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    imgList: MutableState<List<String>>,
    index: Int
) {
    if (!BookCarBatteryReportOldBatteryReportPageCheckModifyPermission(routeState, overviewAuth)) return
    // An index outside the list shows no modal at all.
    if (index !in imgList.value.indices) return
    Uni.showModal(
        content = "确定删除这张照片吗？",
        confirmText = "确定",
        cancelText = "取消",
        showCancel = true
    ) { modalResult ->
        if (modalResult.confirm) {
            // A new list is assigned so the state change is observed. Only the tapped position is
            // removed, and equal URLs at other positions stay.
            imgList.value =
                imgList.value.filterIndexed { currentIndex, _ ->
                    currentIndex != index
                }
        }
    }
}

@Composable
private fun BookCarBatteryReportOldBatteryReportPageNavRightContent(
    isModify: MutableState<Boolean>,
    routeState: MutableState<BatteryReportRouteState>,
    overviewAuth: MutableState<Boolean>,
    reportData: MutableState<BatteryReportData>,
    link: MutableState<String>,
    currentTab: MutableIntState,
    pdfUrl: MutableState<String>,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    scope: CoroutineScope,
    pageCacheKey: String,
    latestOnSaved: State<() -> Unit>,
    shareItems: MutableState<List<String>>,
    shareSelectorConfirmed: MutableState<Boolean>,
    shareSelectorCallbackId: MutableState<String>,
    shareSelectorSubscriptionId: MutableState<String>,
    continueShareAfterSelector: Ref.ObjectRef<() -> Unit>,
    formInitialized: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>
) {
    val text = BookCarBatteryReportOldBatteryReportPageNavPrimaryText(reportData, isModify, routeState)
    val showModifyButton = BookCarBatteryReportOldBatteryReportPageShowNavModifyButton(routeState, reportData, isModify)
    // Unlike onModifyClick, this lambda is rebuilt on every recomposition.
    val onPrimaryClick: () -> Unit = {
        BookCarBatteryReportOldBatteryReportPageOnPrimaryRightTap(
            scope,
            routeState,
            reportData,
            isModify,
            overviewAuth,
            isSave,
            currentTab,
            imgList,
            pdfUrl,
            link,
            pageCacheKey,
            latestOnSaved,
            shareItems,
            shareSelectorConfirmed,
            shareSelectorCallbackId,
            shareSelectorSubscriptionId,
            continueShareAfterSelector,
            formInitialized,
            latestOnNavigate
        )
    }
    // This is keyed on the state holders rather than their values. The lambda survives
    // recompositions and reads the current values when tapped.
    val onModifyClick = remember(isModify, routeState, overviewAuth, reportData, link, currentTab, pdfUrl, imgList, isSave) {
        {
            BookCarBatteryReportOldBatteryReportPageEnterModifyMode(
                isModify, routeState, overviewAuth, reportData, link, currentTab, pdfUrl, imgList, isSave
            )
        }
    }
    BatteryReportNavRight(text, showModifyButton, onPrimaryClick, onModifyClick)
}

private fun BookCarBatteryReportOldBatteryReportPageOnWebViewCreated(webView: MutableState<WebView>, view: WebView) {
    webView.value = view
}

// Tab 0 shows the photo report, the other tab the link report.
private fun BookCarBatteryReportOldBatteryReportPageOnTabChange(
    currentTab: MutableIntState,
    reportData: MutableState<BatteryReportData>,
    index: Int
) {
    currentTab.intValue = index
    // Only the first constructor parameter of the copy changes, and every other field is kept. Any
    // index other than 0 selects "link".
    reportData.value = reportData.value.copy(if (index == 0) "img" else "link")
}
