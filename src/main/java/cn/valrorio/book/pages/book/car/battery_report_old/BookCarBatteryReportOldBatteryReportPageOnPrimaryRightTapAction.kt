/*
 * Passes the battery report page's primary right tap, together with all of the page's state
 * holders, to bookCarBatteryReportOldBatteryReportPageOnPrimaryRightTap, with every argument
 * passed by name and unchanged. Because the holders are mutable, that callee can write its results
 * back into the page's state. The State-wrapped callbacks give it whichever back and navigate
 * lambdas are current at the moment it reads them.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * continueShareAfterSelector is a shared box, so any continuation the callee stores in its element
 * is visible to every other holder of the same box.
 */
private fun bookCarBatteryReportOldBatteryReportPageOnPrimaryRightTapAction(
    scope: CoroutineScope,
    routeState: MutableState<BatteryReportRouteState>,
    reportData: MutableState<BatteryReportData>,
    isModify: MutableState<Boolean>,
    overviewAuth: MutableState<Boolean>,
    isSave: MutableState<Boolean>,
    currentTabState: MutableIntState,
    imgList: MutableState<List<String>>,
    pdfUrl: MutableState<String>,
    link: MutableState<String>,
    pageCacheKey: String,
    latestOnBack: State<() -> Unit>,
    shareItems: MutableState<List<String>>,
    shareSelectorConfirmed: MutableState<Boolean>,
    shareSelectorCallbackId: MutableState<String>,
    shareSelectorSubscriptionId: MutableState<String>,
    continueShareAfterSelector: Ref.ObjectRef<() -> Unit>,
    formInitialized: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
) {
    // Named arguments keep the many parameters of the same MutableState type from being swapped by
    // position.
    bookCarBatteryReportOldBatteryReportPageOnPrimaryRightTap(
        scope = scope,
        routeState = routeState,
        reportData = reportData,
        isModify = isModify,
        overviewAuth = overviewAuth,
        isSave = isSave,
        currentTabState = currentTabState,
        imgList = imgList,
        pdfUrl = pdfUrl,
        link = link,
        pageCacheKey = pageCacheKey,
        latestOnBack = latestOnBack,
        shareItems = shareItems,
        shareSelectorConfirmed = shareSelectorConfirmed,
        shareSelectorCallbackId = shareSelectorCallbackId,
        shareSelectorSubscriptionId = shareSelectorSubscriptionId,
        continueShareAfterSelector = continueShareAfterSelector,
        formInitialized = formInitialized,
        latestOnNavigate = latestOnNavigate,
    )
}
