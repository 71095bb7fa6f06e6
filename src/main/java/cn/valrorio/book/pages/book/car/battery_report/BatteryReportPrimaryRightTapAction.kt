/*
 * Wraps the page's primary right-hand tap as a no-argument callback. Invoking it passes the
 * captured states, coroutine scope, page cache key and share plumbing unchanged to
 * onPrimaryRightTap. The handler therefore reads and writes the same MutableState instances the
 * page renders from.
 */
package cn.valrorio.book.pages.book.car.battery_report

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.components.ShareDrawerController

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Ref

/**
 * Fields hold state holders, not snapshots. Values read through them are current at the moment of
 * reading, so report data, tab and the latest callbacks reflect changes made after construction.
 * requestShareWithItems is a Ref.ObjectRef, whose element can be reassigned after this object is
 * built.
 */
internal class BatteryReportPrimaryRightTapAction(
    private val scope: CoroutineScope,
    private val routeState: MutableState<BatteryReportRouteState>,
    private val reportData: MutableState<BatteryReportData>,
    private val isModify: MutableState<Boolean>,
    private val overviewAuth: MutableState<Boolean>,
    private val currentTab: MutableIntState,
    private val link: MutableState<String>,
    private val imgList: MutableState<List<String>>,
    private val isSave: MutableState<Boolean>,
    private val pageCacheKey: String,
    private val latestOnBack: State<() -> Unit>,
    private val shareItems: MutableState<List<String>>,
    private val shareDrawerController: ShareDrawerController,
    private val shareSelectorCallbackId: MutableState<String?>,
    private val shareSelectorSubscriptionId: MutableState<String?>,
    private val requestShareWithItems: Ref.ObjectRef<(List<String>) -> Unit>,
    private val formInitialized: MutableState<Boolean>,
    private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by name, so each state reaches its matching parameter of
        // onPrimaryRightTap whatever the parameter order.
        onPrimaryRightTap(
            scope = scope,
            routeState = routeState,
            reportData = reportData,
            isModify = isModify,
            overviewAuth = overviewAuth,
            currentTab = currentTab,
            link = link,
            imgList = imgList,
            isSave = isSave,
            pageCacheKey = pageCacheKey,
            latestOnBack = latestOnBack,
            shareItems = shareItems,
            shareDrawerController = shareDrawerController,
            shareSelectorCallbackId = shareSelectorCallbackId,
            shareSelectorSubscriptionId = shareSelectorSubscriptionId,
            requestShareWithItems = requestShareWithItems,
            formInitialized = formInitialized,
            latestOnNavigate = latestOnNavigate,
        )
    }
}
