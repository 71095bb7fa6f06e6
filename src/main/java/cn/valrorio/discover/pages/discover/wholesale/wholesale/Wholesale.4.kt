package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item.WholesaleItemComponent
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val routeReturnShakeToken = "__routeTransitionRequestId"

private fun onFilterResult(
    wholesaleParam: MutableState<WholesaleParam>,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    carRows: MutableState<List<WholesaleCarRow>>,
    dataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableState<Int>,
    loadFailed: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    data: Any?
) {
    handleFilter(
        wholesaleParam,
        coroutineScope,
        listState,
        carRows,
        dataSource,
        loading,
        refreshing,
        pageIndex,
        loadFailed,
        hasMore,
        data
    )
}

private fun onEnvironmentalStandardResult(
    wholesaleParam: MutableState<WholesaleParam>,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    carRows: MutableState<List<WholesaleCarRow>>,
    dataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableState<Int>,
    loadFailed: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    data: Any?
) {
    handleEnvironmentalStandard(
        wholesaleParam,
        coroutineScope,
        listState,
        carRows,
        dataSource,
        loading,
        refreshing,
        pageIndex,
        loadFailed,
        hasMore,
        data
    )
}

/**
 * The result data is ignored. Any result triggers the shake for the current key.
 */
private fun onReturnShakeTrigger(
    returnShakeKey: MutableState<String>,
    shaking: MutableState<Boolean>,
    shakeTrigger: MutableLongState,
    handledShakeTrigger: MutableLongState,
    data: Any?,
) {
    triggerReturnShake(returnShakeKey, shaking, shakeTrigger, handledShakeTrigger)
}

// 路由转场结束后，清除正在打开的 item 标记
private fun onRouteTransition(openingRequestId: MutableLongState, openingKey: MutableState<String>, data: Any?) {
    val raw = asMap(data)
    val transitionRequestId = asLong(raw?.get(routeReturnShakeToken))
    // Zero is the "no opening in progress" marker this function writes back, so a zero id never
    // counts as a match. Only the transition of the current opening clears the highlight; a late
    // end from an earlier open leaves a newer one alone.
    if (transitionRequestId != 0L && transitionRequestId == openingRequestId.longValue) {
        openingKey.value = ""
        openingRequestId.longValue = 0L
    }
}

// 页面恢复时，若有待抖动的 item 且当前未在抖动，则重新触发返回抖动
private fun DisposableEffectScope.observeReturnShakeOnResume(
    lifecycleOwner: LifecycleOwner,
    latestReturnShakeKey: State<String>,
    latestShaking: State<Boolean>,
    returnShakeKey: MutableState<String>,
    shaking: MutableState<Boolean>,
    shakeTrigger: MutableLongState,
    handledShakeTrigger: MutableLongState,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && latestReturnShakeKey.value.isNotBlank() && !latestShaking.value) {
            triggerReturnShake(returnShakeKey, shaking, shakeTrigger, handledShakeTrigger)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps the lifecycle from calling into state after this
    // effect leaves composition.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun onMyPublishedClick(navigate: (String, Any?) -> Unit) {
    openMyPublished(navigate)
}

private fun onPriceFilterClick(
    navigate: (String, Any?) -> Unit,
    wholesaleParam: MutableState<WholesaleParam>,
    activeFilter: MutableState<String>,
) {
    // This differs from onFilterClick only in the filter name passed to openFilter.
    openFilter(navigate, wholesaleParam, activeFilter, "价格")
}

private fun onFilterClick(
    navigate: (String, Any?) -> Unit,
    wholesaleParam: MutableState<WholesaleParam>,
    activeFilter: MutableState<String>,
) {
    openFilter(navigate, wholesaleParam, activeFilter, "")
}

private fun onSearch(wholesaleParam: MutableState<WholesaleParam>, value: String) {
    // Assigning a new copy changes the state value, so observers see the new keyword while the
    // other filter fields stay as they were.
    wholesaleParam.value = wholesaleParam.value.copy(keyword = value)
}

@Composable
private fun BoxScope.WholesaleListContent(
    wholesaleParam: MutableState<WholesaleParam>,
    coroutineScope: CoroutineScope,
    carRows: MutableState<List<WholesaleCarRow>>,
    listState: LazyListState,
    pageIndex: MutableState<Int>,
    dataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    loadFailed: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    shaking: MutableState<Boolean>,
    handledShakeTrigger: MutableLongState,
    shakeTrigger: MutableLongState,
    returnShakeKey: MutableState<String>,
    compact: Boolean,
    navigate: (String, Any?) -> Unit,
    pickMode: Boolean,
    openingKey: MutableState<String>,
    openingRequestId: MutableLongState,
    loadPage: suspend (Int) -> List<WholesaleCarRow>,
    onPageLoaded: (Int, List<WholesaleCarRow>) -> Unit,
) {
    // The failure screen appears only when there is nothing to show and no load is running. A
    // failed later page keeps the rows already loaded on screen.
    if (loadFailed.value && carRows.value.isEmpty() && !loading.value) {
        LoadFailedState(onReload = {
            reload(
                coroutineScope,
                wholesaleParam,
                listState,
                carRows,
                dataSource,
                loading,
                refreshing,
                pageIndex,
                loadFailed,
                hasMore,
                wholesaleParam.value
            )
        })
    } else if (carRows.value.isEmpty() && !loading.value) {
        // While the first load runs, loading is true, so the paged list and its skeleton show
        // instead of this empty state.
        EmptyState()
    } else {
        SmoothPagedList(
            dataSource,
            loadPage,
            Modifier.fillMaxSize(),
            listState,
            pullToRefreshEnabled = true,
            preloadDistance = 300.dp,
            skeletonItemHeight = 107.dp,
            showSkeleton = true,
            loadMoreEnabled = true,
            skeletonType = SmoothPagedListSkeletonType.VEHICLE,
            onPageLoaded = onPageLoaded,
            footer = { Spacer(modifier = Modifier.height(16.dp)) },
        ) { _, row ->
            val key = row.stableKey()
            WholesaleReturnShakeItem(
                dedupeKey = key,
                trigger = shakeTrigger.longValue,
                active = returnShakeKey.value == key &&
                    shakeTrigger.longValue > 0L &&
                    handledShakeTrigger.longValue != shakeTrigger.longValue &&
                    !isShakeActive(shaking),
                onShakeStart = { setShakeActive(shaking, shakeTrigger, handledShakeTrigger) },
                onShakeEnd = { onShakeFinished(key, shaking, returnShakeKey) },
            ) {
                WholesaleItemComponent(
                    row.detail,
                    compact = compact,
                    highlighted = openingKey.value == key,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        openCar(
                            coroutineScope,
                            compact,
                            navigate,
                            pickMode,
                            shakeTrigger,
                            handledShakeTrigger,
                            shaking,
                            returnShakeKey,
                            openingKey,
                            openingRequestId,
                            row
                        )
                    },
                )
            }
        }
    }
}

private fun isShakeActive(state: MutableState<Boolean>): Boolean = state.value
/**
 * The trigger is marked handled when the animation starts, not when it ends, so a recomposition
 * during the shake sees handled == trigger and does not restart it.
 */
private fun setShakeActive(state: MutableState<Boolean>, requestId: MutableLongState, lastTriggered: MutableLongState) {
    state.value = true
    lastTriggered.value = requestId.value
}

private fun onShakeFinished(carKey: String, shaking: MutableState<Boolean>, highlightKey: MutableState<String>) {
    shaking.value = false
    // The key is cleared only if it still names this row, so a key set for another row during the
    // shake survives.
    if (highlightKey.value == carKey) {
        highlightKey.value = ""
    }
}

private fun onScrollToTop(coroutineScope: CoroutineScope, listState: LazyListState) {
    // animateScrollToItem suspends, so it needs a coroutine.
    coroutineScope.launch {
        listState.animateScrollToItem(0)
    }
}

/**
 * 返回时抖动 item
 */
@Composable
private fun WholesaleReturnShakeItem(
    dedupeKey: String,
    trigger: Long,
    active: Boolean,
    onShakeStart: () -> Unit,
    onShakeEnd: () -> Unit,
    content: @Composable () -> Unit,
) {
    ReturnShakeBox(
        requestId = trigger,
        animate = active,
        stableKey = dedupeKey,
        onAnimationStart = onShakeStart,
        onAnimationEnd = onShakeEnd,
    ) {
        content()
    }
}
