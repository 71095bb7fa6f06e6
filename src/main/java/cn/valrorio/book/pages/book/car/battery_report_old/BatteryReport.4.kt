package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

private val logger = Logger("BookCarBatteryReportOld")

private fun initFromBatteryReportData(
    batteryReport: MutableState<BatteryReportData>,
    linkText: MutableState<String>,
    pdfUrl: MutableState<String>,
    imageList: MutableState<List<String>>,
    editMode: MutableState<Boolean>,
    hasValue: MutableState<Boolean>,
    pageMode: MutableIntState,
    data: BatteryReportData
) {
    batteryReport.value = data
    linkText.value = ""
    pdfUrl.value = ""
    imageList.value = emptyList()
    editMode.value = false

    // pageMode: 0 = images, 1 = PDF link, 2 = other link
    val firstValue = data.value.firstOrNull().orEmpty().trim()
    // Only the first entry decides: if it is blank, the report is treated as empty even when later
    // entries hold values.
    if (firstValue.isNotBlank()) {
        hasValue.value = true
        if (data.name == "link") {
            val value = data.value.firstOrNull().orEmpty().trim()
            // Any value containing ".pdf" in any letter case counts as a PDF, so "…/a.PDF?x=1"
            // opens in mode 1 and not as a plain link.
            if (value.contains(".pdf", ignoreCase = true)) {
                pdfUrl.value = value
                pageMode.intValue = 1
            } else {
                linkText.value = value
                pageMode.intValue = 2
            }
        } else {
            imageList.value = data.value
            pageMode.intValue = 0
        }
    } else {
        hasValue.value = false
        pageMode.intValue = 0
        // An empty report is replaced by an image-type record, so a later edit starts in image
        // mode.
        batteryReport.value = BatteryReportData(name = "img")
    }
}

private fun enterModifyMode(
    editMode: MutableState<Boolean>,
    routeState: MutableState<BatteryReportRouteState>,
    canModify: MutableState<Boolean>,
    batteryReport: MutableState<BatteryReportData>,
    linkText: MutableState<String>,
    pageMode: MutableIntState,
    pdfUrl: MutableState<String>,
    imageList: MutableState<List<String>>,
    dirty: MutableState<Boolean>
) {
    if (editMode.value || !checkModifyPermission(routeState, canModify)) return
    if (batteryReport.value.name == "link") {
        if (linkText.value.isNotBlank()) {
            pageMode.intValue = 2
        } else {
            pageMode.intValue = 1
        }
        // pageMode is still switched here even when edit mode is not entered for lack of content.
        if (linkText.value.isBlank() && pdfUrl.value.isBlank()) return
    } else {
        pageMode.intValue = 0
        if (imageList.value.isEmpty()) return
    }
    // Entering edit mode always starts from an unchanged state.
    dirty.value = false
    editMode.value = true
}

private fun saveReport(
    scope: CoroutineScope,
    routeState: MutableState<BatteryReportRouteState>,
    canModify: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    pageMode: MutableIntState,
    imageList: MutableState<List<String>>,
    linkText: MutableState<String>,
    pdfUrl: MutableState<String>,
    batteryReport: MutableState<BatteryReportData>,
    pageCacheKey: String,
    latestOnBack: State<() -> Unit>
) {
    if (!checkModifyPermission(routeState, canModify)) return
    saving.value = true
    val payload = syncCurrentReport(
        pageMode = pageMode,
        imageList = imageList,
        linkText = linkText,
        pdfUrl = pdfUrl,
        batteryReport = batteryReport
    )
    // The callback runs before the remote save, so the caller gets the payload even if the request
    // later fails.
    fireCallback(payload, routeState)
    // Without a bill id the report is only handed back through the callback
    if (routeState.value.billId == 0L) {
        finishPage(pageCacheKey, latestOnBack)
        return
    }
    scope.launch {
        Uni.showLoading("请稍候...")
        try {
            val response = withContext(Dispatchers.IO) { sendReport(payload, routeState) }
            Uni.hideLoading()
            // Only code 200 counts as success; other codes show the server message, or "保存失败" as a
            // fallback.
            if (response.responseCode() == 200) finishRemoteSave(scope, pageCacheKey, latestOnBack) else Uni.showFailToast(response.responseMessage("保存失败"))
        } catch (error: Exception) {
            Uni.hideLoading()
            logger.error("[BatteryReportOld] save failed", error.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun fireCallback(payload: String, routeState: MutableState<BatteryReportRouteState>) {
    if (routeState.value.callbackId.isBlank()) return
    // The same payload goes under both keys, so listeners reading either name receive it.
    EventUtil.fire(
        routeState.value.callbackId,
        mapOf(
            "batteryReport" to payload,
            "value" to payload
        )
    )
}

private fun finishRemoteSave(scope: CoroutineScope, pageCacheKey: String, latestOnBack: State<() -> Unit>) {
    Uni.showSuccessToast("保存成功")
    scope.launch {
        // Waits one second so the success toast is seen before the page closes.
        delay(1000)
        finishPage(pageCacheKey, latestOnBack)
    }
}

private fun openShareItemSelector(
    shareEventName: MutableState<String>,
    shareListenerId: MutableState<String>,
    continueShare: Ref.ObjectRef<() -> Unit>,
    shareItems: MutableState<List<String>>,
    selectorDone: MutableState<Boolean>,
    pageCacheKey: String,
    routeState: MutableState<BatteryReportRouteState>,
    canModify: MutableState<Boolean>,
    pageMode: MutableIntState,
    batteryReport: MutableState<BatteryReportData>,
    linkText: MutableState<String>,
    pdfUrl: MutableState<String>,
    imageList: MutableState<List<String>>,
    editMode: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    hasValue: MutableState<Boolean>,
    eventHandler: State<(String, Map<String, Any>) -> Unit>
) {
    // Drops any earlier selector listener so only one is registered at a time.
    unregisterShareSelectorCallback(shareEventName, shareListenerId)
    // Unique event name so the selector page reports back to this listener only
    val eventName = "battery-report-share-items-${System.currentTimeMillis()}-${(0..9999).random()}"
    shareEventName.value = eventName
    shareListenerId.value = EventUtil.on(eventName) { payload ->
        val selected = payload.asStringList()
        // An empty selection falls back to the default share items.
        shareItems.value = selected.ifEmpty { defaultShareItems() }
        selectorDone.value = true
        // The listener removes itself after the first reply, so it runs once per opening.
        unregisterShareSelectorCallback(shareEventName, shareListenerId)
        // continueShare must be set before the selector replies, or this throws.
        val continueShareAfterSelector = continueShare.element
            ?: throw UninitializedPropertyAccessException("lateinit property continueShareAfterSelector has not been initialized")
        continueShareAfterSelector()
    }
    navigateChild(
        pageCacheKey,
        routeState,
        canModify,
        pageMode,
        batteryReport,
        linkText,
        pdfUrl,
        imageList,
        editMode,
        saving,
        hasValue,
        shareItems,
        selectorDone,
        shareEventName,
        eventHandler,
        "pages/book/common/muti_selector/muti_selector",
        mapOf(
            "title" to "选择项目",
            "event" to eventName,
            "hideNoLimit" to true,
            "item" to shareItems.value,
            "list" to shareSelectorItems().map { it.toMap() }
        )
    )
}
