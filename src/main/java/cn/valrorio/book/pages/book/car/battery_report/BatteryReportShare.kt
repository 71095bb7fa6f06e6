/*
 * Suspending entry point for sharing the battery report with a chosen list of items. It forwards
 * the selection to shareReport together with the page's mutable states, share drawer controller,
 * selector ids, share callback ref, cache key and coroutine scope.
 */
package cn.valrorio.book.pages.book.car.battery_report

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.components.ShareDrawerController

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Ref

/**
 * Nothing here checks selected, so an empty or duplicated list reaches shareReport unchanged.
 */
internal suspend fun shareBatteryReport(
    selected: List<String>,
    shareItems: MutableState<List<String>>,
    routeState: MutableState<BatteryReportRouteState>,
    shareDrawerController: ShareDrawerController,
    shareSelectorCallbackId: MutableState<String?>,
    shareSelectorSubscriptionId: MutableState<String?>,
    requestShareWithItems: Ref.ObjectRef<(List<String>) -> Unit>,
    pageCacheKey: String,
    overviewAuth: MutableState<Boolean>,
    currentTab: MutableIntState,
    reportData: MutableState<BatteryReportData>,
    link: MutableState<String>,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    scope: CoroutineScope,
) {
    // Exceptions from shareReport propagate to the caller, since nothing here catches them.
    shareReport(
        shareItems = shareItems,
        routeState = routeState,
        shareDrawerController = shareDrawerController,
        shareSelectorCallbackId = shareSelectorCallbackId,
        shareSelectorSubscriptionId = shareSelectorSubscriptionId,
        requestShareWithItems = requestShareWithItems,
        pageCacheKey = pageCacheKey,
        overviewAuth = overviewAuth,
        currentTab = currentTab,
        reportData = reportData,
        link = link,
        imgList = imgList,
        isSave = isSave,
        isModify = isModify,
        formInitialized = formInitialized,
        latestOnNavigate = latestOnNavigate,
        scope = scope,
        selected = selected,
    )
}
