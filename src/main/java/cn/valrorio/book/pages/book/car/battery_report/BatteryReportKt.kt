/*
 * Runs the battery report page's main button, its share flow and its link paste. The tap handler
 * picks an action from two facts: whether the route carries a nonzero billId, and whether record
 * data exists while the page is not in modify mode. It then shares, saves or switches to editing.
 * Sharing posts the bill and the chosen items off the main thread to get share data, then opens
 * the share drawer with that data. Most calls pass the page's Compose state holders straight
 * through, so every step reads and writes the same page state.
 */
package cn.valrorio.book.pages.book.car.battery_report

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.book.services.responseCode

private val logger = Logger("BookCarBatteryReport")

/**
 * When the caller gives no selection, the current share items are used; the tap handler relies on
 * this default.
 */
internal suspend fun bookCarBatteryReportBatteryReportPageShareReport(items: MutableState<List<String>>, routeState: MutableState<BatteryReportRouteState>, controller: ShareDrawerController, shareSelectorCallbackId: MutableState<String>, shareSelectorSubscriptionId: MutableState<String>, requestShareWithItems: Ref.ObjectRef<(List<String>) -> Unit>, pageCacheKey: String, overviewAuth: MutableState<Boolean>, currentTab: MutableIntState, reportData: MutableState<BatteryReportData>, link: MutableState<String>, imgList: MutableState<List<String>>, isSave: MutableState<Boolean>, isModify: MutableState<Boolean>, formInitialized: MutableState<Boolean>, latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>, scope: CoroutineScope, selected: List<String> = shareItemsValue(items)) {
            // A zero billId returns before the loading indicator appears, so no hideLoading call
            // is needed on this path.
            if ((routeStateValue(routeState).billId == 0L)) {
                return
            }
            try {
                Uni.showLoading("请稍候...")
                // withContext suspends until the post finishes, so the lines after it always see a
                // completed response.
                val response = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>("bill/get/share/batteryReportToken", mapOf<String, Any>(
                                        "userId" to getUserService().getUser().userId,
                                        "billId" to routeStateValue(routeState).billId,
                                        "items" to selected
                                    ))
                }
                // The indicator is hidden before the code check, so the failure toast and the
                // drawer both appear without a spinner.
                Uni.hideLoading()
                // Any code other than 200 ends the flow with a toast, and the drawer stays closed.
                if ((response.responseCode() != 200)) {
                    Uni.showFailToast(responseMessage(response, "分享失败"))
                    return
                }
                // The drawer receives the whole page state plus share info converted from the
                // response's "data" entry.
                openShareDrawer(controller, items, shareSelectorCallbackId, shareSelectorSubscriptionId, requestShareWithItems, pageCacheKey, routeState, overviewAuth, currentTab, reportData, link, imgList, isSave, isModify, formInitialized, latestOnNavigate, scope, toBatteryShareInfo(response["data"]))
            } catch (e: Exception) {
                Uni.hideLoading()
                logger.error("[BatteryReport] share failed", e.message)
                Uni.showFailToast("网络异常，请稍后再试")
            }
}

/**
 * This launches the share and returns at once, so its signature can serve as the synchronous
 * callback type used by requestShareWithItems.
 */
internal fun bookCarBatteryReportBatteryReportPageShareWithItems(scope: CoroutineScope, items: MutableState<List<String>>, routeState: MutableState<BatteryReportRouteState>, controller: ShareDrawerController, shareSelectorCallbackId: MutableState<String>, shareSelectorSubscriptionId: MutableState<String>, requestShareWithItems: Ref.ObjectRef<(List<String>) -> Unit>, pageCacheKey: String, overviewAuth: MutableState<Boolean>, currentTab: MutableIntState, reportData: MutableState<BatteryReportData>, link: MutableState<String>, imgList: MutableState<List<String>>, isSave: MutableState<Boolean>, isModify: MutableState<Boolean>, formInitialized: MutableState<Boolean>, latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>, selected: List<String>): Unit {
    scope.launch { bookCarBatteryReportBatteryReportPageShareReport(items, routeState, controller, shareSelectorCallbackId, shareSelectorSubscriptionId, requestShareWithItems, pageCacheKey, overviewAuth, currentTab, reportData, link, imgList, isSave, isModify, formInitialized, latestOnNavigate, scope, selected) }
}

internal fun bookCarBatteryReportBatteryReportPageOnPrimaryRightTap(scope: CoroutineScope, routeState: MutableState<BatteryReportRouteState>, reportData: MutableState<BatteryReportData>, isModify: MutableState<Boolean>, overviewAuth: MutableState<Boolean>, currentTab: MutableIntState, link: MutableState<String>, imgList: MutableState<List<String>>, isSave: MutableState<Boolean>, pageCacheKey: String, latestOnFinish: State<() -> Unit>, shareItems: MutableState<List<String>>, controller: ShareDrawerController, shareSelectorCallbackId: MutableState<String>, shareSelectorSubscriptionId: MutableState<String>, requestShareWithItems: Ref.ObjectRef<(List<String>) -> Unit>, formInitialized: MutableState<Boolean>, latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>) {
            // With a bill, existing data plus non-modify mode means share; otherwise the report is
            // saved. Without a bill, the same condition enters modify mode; otherwise it saves.
            // For example, billId 0 with data and isModify false leads to enterModifyMode.
            if ((routeStateValue(routeState).billId != 0L)) {
                if ((hasRecordData(reportData) && !isModify.value)) {
                    // No selection is passed here, so the share uses the current share items.
                    scope.launch { bookCarBatteryReportBatteryReportPageShareReport(shareItems, routeState, controller, shareSelectorCallbackId, shareSelectorSubscriptionId, requestShareWithItems, pageCacheKey, overviewAuth, currentTab, reportData, link, imgList, isSave, isModify, formInitialized, latestOnNavigate, scope) }
                    return
                }
                saveReport(scope, routeState, overviewAuth, currentTab, link, imgList, reportData, isSave, pageCacheKey, latestOnFinish)
                return
            }
            if ((hasRecordData(reportData) && !isModify.value)) {
                enterModifyMode(isModify, routeState, overviewAuth, reportData, link, currentTab, imgList, isSave)
                return
            }
            saveReport(scope, routeState, overviewAuth, currentTab, link, imgList, reportData, isSave, pageCacheKey, latestOnFinish)
}

internal fun bookCarBatteryReportBatteryReportPagePasteLink(routeState: MutableState<BatteryReportRouteState>, overviewAuth: MutableState<Boolean>, link: MutableState<String>) {
            // Without modify permission, the clipboard is never read.
            if (!checkModifyPermission(routeState, overviewAuth)) {
                return
            }
            // A clipboard read that throws counts as empty text, which leads to the "nothing to
            // paste" toast below.
            val s = runCatching {
                Uni.getClipboardData().trim()
            }.getOrDefault("")
            // Text made only of whitespace is blank after trimming, so it is rejected the same way
            // as empty text.
            if (s.isBlank()) {
                Uni.showToast("暂无粘贴内容")
                return
            }
            // The confirm button is labelled "删除" and the cancel button "粘贴". handlePasteLinkResult
            // receives the trimmed text and the raw result, so the labels and the handler must stay
            // in step.
            Uni.showModal(content = "电池报告链接\n" + s, showCancel = true, confirmText = "删除", cancelText = "粘贴") { result ->
                        handlePasteLinkResult(s, link, result)
            }
}
