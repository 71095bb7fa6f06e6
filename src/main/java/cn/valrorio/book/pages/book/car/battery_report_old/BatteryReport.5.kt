package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("BookCarBatteryReportOld")

/**
 * Fetches a share token for the current bill. If the server asks for item selection and the
 * items are not confirmed yet, the item selector is opened; otherwise the link is shared.
 */
private suspend fun shareReport(
    routeState: MutableState<BatteryReportRouteState>,
    shareItems: MutableState<List<String>>,
    confirmedShareItems: MutableState<Boolean>,
    shareTitle: MutableState<String>,
    shareSummary: MutableState<String>,
    dismissShareDialog: Ref.ObjectRef<() -> Unit>,
    selectedTab: String,
    showShareDialog: MutableState<Boolean>,
    selectedIndex: MutableIntState,
    reportData: MutableState<BatteryReportData>,
    reportTitle: MutableState<String>,
    reportNote: MutableState<String>,
    itemNames: MutableState<List<String>>,
    showItemSelector: MutableState<Boolean>,
    selectorOpen: MutableState<Boolean>,
    sharePanelOpen: MutableState<Boolean>,
    onShare: State<(String, Map<String, Any?>) -> Unit>
) {
    // Zero billId means no bill is loaded; return without a request or a toast.
    if (routeState.value.billId == 0L) return
    try {
        Uni.showLoading("请稍候...")
        // The request runs on the IO dispatcher; the state writes after it run back on the
        // caller's context.
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "bill/get/share/batteryReportToken",
                mapOf(
                    "userId" to userService.user.userId,
                    "billId" to routeState.value.billId,
                    "items" to shareItems.value,
                ),
            )
        }
        // Hidden before any branch, so every return after a successful request leaves no loading
        // overlay.
        Uni.hideLoading()
        if (response.responseCode() != 200) {
            // A failed request also drops the confirmation, so a retry goes back through item
            // selection.
            confirmedShareItems.value = false
            Uni.showFailToast(response.responseMessage("分享失败"))
            return
        }
        val info = response["data"].toBatteryShareInfo()
        // Item selection is asked for only once per share: while confirmedShareItems is true, the
        // selector is skipped and the link is shared with the current shareItems.
        if (info.showItems && !confirmedShareItems.value) {
            openShareItemSelector(
                shareTitle,
                shareSummary,
                dismissShareDialog,
                shareItems,
                confirmedShareItems,
                selectedTab,
                routeState,
                showShareDialog,
                selectedIndex,
                reportData,
                reportTitle,
                reportNote,
                itemNames,
                showItemSelector,
                selectorOpen,
                sharePanelOpen,
                onShare,
            )
            return
        }
        // Clear the confirmation once it has been used, so the next share asks for items again if
        // the server still requires it.
        confirmedShareItems.value = false
        // A blank link is never passed to the system share sheet.
        if (info.href.isBlank()) {
            Uni.showToast("分享链接为空")
            return
        }
        shareService.share(
            SharePlatform.SYSTEM,
            ShareContent(ShareType.LINK, info.title, info.summary, info.href, info.imageUrl),
        )
    } catch (e: Exception) {
        // The exception may come from the request, before the earlier hideLoading ran.
        Uni.hideLoading()
        confirmedShareItems.value = false
        logger.error("[BatteryReportOld] share failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * The share runs in the given scope, so it is cancelled together with that scope.
 */
private fun launchShareReport(
    scope: CoroutineScope,
    routeState: MutableState<BatteryReportRouteState>,
    shareItems: MutableState<List<String>>,
    confirmedShareItems: MutableState<Boolean>,
    shareTitle: MutableState<String>,
    shareSummary: MutableState<String>,
    dismissShareDialog: Ref.ObjectRef<() -> Unit>,
    selectedTab: String,
    showShareDialog: MutableState<Boolean>,
    selectedIndex: MutableIntState,
    reportData: MutableState<BatteryReportData>,
    reportTitle: MutableState<String>,
    reportNote: MutableState<String>,
    itemNames: MutableState<List<String>>,
    showItemSelector: MutableState<Boolean>,
    selectorOpen: MutableState<Boolean>,
    sharePanelOpen: MutableState<Boolean>,
    onShare: State<(String, Map<String, Any?>) -> Unit>
) {
    scope.launch {
        shareReport(
            routeState = routeState,
            shareItems = shareItems,
            confirmedShareItems = confirmedShareItems,
            shareTitle = shareTitle,
            shareSummary = shareSummary,
            dismissShareDialog = dismissShareDialog,
            selectedTab = selectedTab,
            showShareDialog = showShareDialog,
            selectedIndex = selectedIndex,
            reportData = reportData,
            reportTitle = reportTitle,
            reportNote = reportNote,
            itemNames = itemNames,
            showItemSelector = showItemSelector,
            selectorOpen = selectorOpen,
            sharePanelOpen = sharePanelOpen,
            onShare = onShare,
        )
    }
}
