package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Applies a changed customer to the loaded list; reloads the list when the item
// is not in it and the event carries no data.
private fun handleCustomerListChanged(
    scope: CoroutineScope, state: CustomerListUiState, dataList: MutableState<List<CustomerListItem>>,
    loadMutex: kotlinx.coroutines.sync.Mutex, isLoading: MutableState<Boolean>, condition: MutableState<CommonCondition>,
    listState: androidx.compose.foundation.lazy.LazyListState, refreshing: MutableState<Boolean>, loadingMore: MutableState<Boolean>,
    errIndex: MutableIntState, pageState: CommonPageState, logger: Logger, currentPage: MutableIntState,
    firstLoading: MutableState<Boolean>, it: Any?, scrollToTop: Boolean
) {
    // scrollToTop is true only for addCustomer events; updates keep the current scroll position.
    if (!updateCustomerInCurrentList(state, dataList, it, scrollToTop)) {
        // A full reload happens only when the item is not in the list and the event carries no map
        // data. An event with data for an unknown item changes nothing.
        if ((it).asMap().isNullOrEmpty()) {
            scope.launch {
                runLoad(
                    loadMutex, isLoading, condition, listState, refreshing, dataList, loadingMore,
                    errIndex, state, pageState, logger, currentPage, firstLoading, LoadMode.Reload, false, false
                )
            }
        }
    }
}

// ==================== 1. EventEffect ====================
@Composable
private fun commonEventEffect(
    scope: CoroutineScope,
    listUiState: CustomerListUiState,
    dataList: MutableState<List<CustomerListItem>>,
    loadMutex: Mutex,
    isLoading: MutableState<Boolean>,
    condition: MutableState<CommonCondition>,
    listState: LazyListState,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    errIndex: MutableIntState,
    pageState: CommonPageState,
    logger: Logger,
    currentPage: MutableIntState,
    firstLoading: MutableState<Boolean>
) {
    fun onReloadEvent(it: Any?) {
        val dataMap = it.asMap() ?: emptyMap()
        val forceReload = dataMap["forceReload"].asBoolean()
        // A forced reload ends position restore before loading. Otherwise restore is only paused,
        // so the final runLoad argument is true only when forceReload is set.
        if (forceReload) listUiState.finishPositionRestore()
        val options = CommonReloadOptions(
            showLoading = dataMap["show"]?.asBoolean() ?: true,
            positionRestoreReached = false,
            pauseRestore = !forceReload
        )
        scope.launch {
            runLoad(
                loadMutex, isLoading, condition, listState, refreshing, dataList, loadingMore,
                errIndex, listUiState, pageState, logger, currentPage, firstLoading, LoadMode.Reload,
                options.showLoading, !options.pauseRestore
            )
        }
    }

    fun onShowEvent(it: Any?) {
        val tabType = it.asMap()?.get("tabType").asInt()
        // Only tabType 1 triggers the shake of the selected customer; any other value, or no map,
        // does nothing.
        if (tabType == 1) listUiState.requestSelectedCustomerShake()
    }

    fun onUpdateEvent(it: Any?) = handleCustomerListChanged(scope, listUiState, dataList, loadMutex, isLoading, condition, listState, refreshing, loadingMore, errIndex, pageState, logger, currentPage, firstLoading, it, false)

    fun onAddEvent(it: Any?) = handleCustomerListChanged(scope, listUiState, dataList, loadMutex, isLoading, condition, listState, refreshing, loadingMore, errIndex, pageState, logger, currentPage, firstLoading, it, true)

    fun onUptEvent(it: Any?) = handleCustomerListChanged(scope, listUiState, dataList, loadMutex, isLoading, condition, listState, refreshing, loadingMore, errIndex, pageState, logger, currentPage, firstLoading, it, false)

    // Delete touches only the loaded list and never starts a load.
    fun onDelEvent(it: Any?) { deleteCustomerInCurrentList(listUiState, dataList, it) }
    // Refresh only patches an item already in the list and never falls back to a reload, unlike
    // update and add.
    fun onRefreshEvent(it: Any?) { updateCustomerInCurrentList(listUiState, dataList, it) }

    // With a Unit key this runs once per entry into composition, so the handlers keep the
    // parameter values captured on that first pass.
    DisposableEffect(Unit) {
        val s0 = EventUtil.on("customer-page-reload-1") { onReloadEvent(it) }
        // The listener is registered before the sticky reload is consumed, so a reload posted in
        // between is still caught by the live handler and none is lost.
        EventUtil.consumeSticky("customer-page-reload-1")?.let { onReloadEvent(it) }
        val s1 = EventUtil.on("customer-page-show") { onShowEvent(it) }
        val s2 = EventUtil.on("customer.updateCustomer") { onUpdateEvent(it) }
        val s3 = EventUtil.on("customer.addCustomer") { onAddEvent(it) }
        val s4 = EventUtil.on("customer.uptCustomer") { onUptEvent(it) }
        val s5 = EventUtil.on("customer.delCustomer") { onDelEvent(it) }
        val s6 = EventUtil.on("customer.refreshCustomer") { onRefreshEvent(it) }
        // Sticky events posted before this screen subscribed are replayed with the same flags as
        // the live handlers, so a pending add still scrolls to the top.
        EventUtil.consumeSticky("customer.addCustomer")?.let { handleCustomerListChanged(scope, listUiState, dataList, loadMutex, isLoading, condition, listState, refreshing, loadingMore, errIndex, pageState, logger, currentPage, firstLoading, it, true) }
        EventUtil.consumeSticky("customer.uptCustomer")?.let { handleCustomerListChanged(scope, listUiState, dataList, loadMutex, isLoading, condition, listState, refreshing, loadingMore, errIndex, pageState, logger, currentPage, firstLoading, it, false) }
        EventUtil.consumeSticky("customer.delCustomer")?.let { deleteCustomerInCurrentList(listUiState, dataList, it) }
        EventUtil.consumeSticky("customer.refreshCustomer")?.let { updateCustomerInCurrentList(listUiState, dataList, it) }
        // Every subscription is removed here; a listener left registered would keep running
        // against the state of a screen that has left composition.
        onDispose { EventUtil.off(s0); EventUtil.off(s1); EventUtil.off(s2); EventUtil.off(s3); EventUtil.off(s4); EventUtil.off(s5); EventUtil.off(s6) }
    }
}

// ==================== 6. CommonComposable ====================
@Composable
private fun BoxScope.commonRefresherContent(
    pageState: CommonPageState,
    logger: Logger,
    listState: LazyListState,
    flingBehavior: FlingBehavior,
    listUiState: CustomerListUiState,
    pageKey: String,
    onItemClick: (CustomerListItem) -> Unit,
    scope: CoroutineScope,
    isSelectMode: Boolean,
    highlightedId: MutableState<Long?>,
    activeShakeId: State<Long?>,
    onPageLoaded: (Int, List<CustomerListItem>) -> Unit,
    onLoadStateChanged: (Int, Boolean) -> Unit
) {
    val smoothList = pageState.smoothList
    SmoothPagedList<CustomerListItem>(
        dataSource = smoothList,
        onPageLoaded = onPageLoaded,
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        listState = listState,
        flingBehavior = flingBehavior,
        minHeight = 300.dp,
        estimatedItemHeight = 90.dp,
        showSkeleton = true,
        lockHeightAfterFirstSample = true,
        skeletonType = SmoothPagedListSkeletonType.INVESTMENT,
        footerTexts = listOf("正在拼命拉取...", "-- 没有更多了 --"),
        onLoadStateChanged = onLoadStateChanged,
        extraContent = {
            item(key = "bottom-space") { Spacer(Modifier.height(60.dp)) }
        },
        contentType = { "customer_common_item" }
    ) { index, item ->
        commonItemRow(
            index, item, pageKey, listUiState, onItemClick, scope, isSelectMode,
            logger, highlightedId, activeShakeId
        )
    }
}
