/*
 * Suspends while it hands the page's share flow to
 * bookCarBatteryReportOldBatteryReportPageShareReport, passing every state holder through
 * unchanged so the callee can read and update the selector, share-item and report state in place.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.jvm.internal.Ref

/**
 * As a suspend function it must run inside a coroutine, and it returns only when the delegated
 * share call returns or throws.
 */
private suspend fun bookCarBatteryReportOldBatteryReportPageShareEffect(
    routeState: MutableState<BatteryReportRouteState>,
    shareItems: MutableState<List<String>>,
    shareSelectorConfirmed: MutableState<Boolean>,
    shareSelectorCallbackId: MutableState<String>,
    shareSelectorSubscriptionId: MutableState<String>,
    continueShareAfterSelector: Ref.ObjectRef<() -> Unit>,
    pageCacheKey: String,
    overviewAuth: MutableState<Boolean>,
    currentTab: MutableIntState,
    reportData: MutableState<BatteryReportData>,
    link: MutableState<String>,
    pdfUrl: MutableState<String>,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
) {
    // Nothing here catches anything, so exceptions and cancellation from the callee reach the
    // caller unchanged.
    bookCarBatteryReportOldBatteryReportPageShareReport(
        routeState = routeState,
        shareItems = shareItems,
        shareSelectorConfirmed = shareSelectorConfirmed,
        shareSelectorCallbackId = shareSelectorCallbackId,
        shareSelectorSubscriptionId = shareSelectorSubscriptionId,
        continueShareAfterSelector = continueShareAfterSelector,
        pageCacheKey = pageCacheKey,
        overviewAuth = overviewAuth,
        currentTab = currentTab,
        reportData = reportData,
        link = link,
        pdfUrl = pdfUrl,
        imgList = imgList,
        isSave = isSave,
        isModify = isModify,
        formInitialized = formInitialized,
        latestOnNavigate = latestOnNavigate,
    )
}
