package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.utils.EventBus
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * 选择车辆主页面
 */
@Composable
fun Cars(
    status: String = "",
    ids: List<Any> = emptyList(),
    storeId: Long = 0L,
    reloadSignal: Int = 0,
    filterByIds: Boolean = false,
    readOnly: Boolean = false,
    centerPriceContent: Boolean = false,
    sortPickerController: LabelPickerController? = null,
    state: AdjustPriceStoreCarsState = rememberAdjustPriceStoreCarsState(),
    modifier: Modifier = Modifier,
    onChange: (List<Any>) -> Unit = {},
    onNavigate: (String, Map<String, Any>?) -> Unit = { _, _ -> },
) {
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val safeAreaPadding = customKeyboardSafeAreaBottom()

    // A caller that passes its own controller must host the LabelPicker itself; the picker at the
    // bottom is drawn only for the local controller.
    val localController = sortPickerController ?: remember { LabelPickerController() }
    // A blank status falls back to "库存"; the event keys and the reset key use this value, not the
    // raw parameter.
    val targetStatus = status.ifBlank { "库存" }

    // The status is part of each event key, so instances showing different statuses do not receive
    // each other's picker results.
    val brandKey = "cars.brand$targetStatus"
    val filterKey = "cars.filter$targetStatus"
    val carportKey = "cars.carport$targetStatus"

    // These hold the latest callbacks, so the event handlers and click lambdas see new values
    // without being rebuilt.
    val latestOnChange by rememberUpdatedState(onChange)
    val latestOnNavigate by rememberUpdatedState(onNavigate)

    var shop by state.shop
    var selectedList by state.selectedList
    var isLoading by state.isLoading
    var isRefreshing by state.isRefreshing
    var loadingMore by state.loadingMore
    var isShowGoTop by state.isShowGoTop
    var billList by state.billList
    var condition by state.condition
    var param by state.param
    var selectedIds by state.selectedIds
    var searchText by state.searchText
    var initializedKey by state.initializedKey
    var requestVersion by state.requestVersion

    // Runs when status or storeId changes. initializedKey lives in the hoisted state, so coming
    // back with the same "status-storeId" pair keeps the list, filters and search and only
    // re-marks the selection; a new pair clears everything and reloads.
    LaunchedEffect(status, storeId) {
        val nextKey = "$targetStatus-$storeId"
        selectedIds = normalizeIdList(ids)
        if (initializedKey != nextKey) {
            billList = emptyList()
            condition = createDefaultCondition()
            syncSelectedList(createDefaultParams(""))
            searchText = ""
            shop = null
            initializedKey = nextKey
            reload(false, false)
        } else {
            billList = applySelectedIds()
        }
    }

    // Zero, the default, never reloads, and nothing happens before the first status/store load has
    // set initializedKey. Each new positive signal reloads and keeps the current search keyword.
    LaunchedEffect(reloadSignal) {
        if (initializedKey.isNotBlank() && reloadSignal > 0) {
            selectedIds = normalizeIdList(ids)
            billList = applySelectedIds()
            reload(false, param.search.trim().isNotEmpty())
        }
    }

    // 只用于同步外部选中数据，不触发筛选重置
    LaunchedEffect(ids) {
        selectedIds = normalizeIdList(ids)
        billList = applySelectedIds()
    }

    // 监听滚动
    LaunchedEffect(listState) {
        // distinctUntilChanged updates the go-top flag only when the first visible index changes,
        // not on each scroll offset.
        snapshotFlow { listState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { firstVisibleIndex ->
                isShowGoTop = firstVisibleIndex > 0
            }
    }

    // True only when the last item is visible, the list is not empty and no load of any kind is
    // running. The empty-list check keeps an empty result from paging.
    val shouldLoadMore by remember(listState) {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val totalItemsCount = layoutInfo.totalItemsCount
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()

            lastVisibleItem != null &&
                lastVisibleItem.index >= totalItemsCount - 1 &&
                billList.isNotEmpty() &&
                !isLoading &&
                !isRefreshing &&
                !loadingMore
        }
    }

    // Keyed on the flag, so a page is requested only when it changes to true, not on every scroll
    // frame.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            loadNextPage()
        }
    }

    val onBrandResult: (Any?) -> Unit = { result ->
        if (result is CarsCarParams) {
            syncSelectedList(result)
            coroutineScope.launch { reload(false, searchText.isNotBlank()) }
        }
    }
    val latestOnBrandResult by rememberUpdatedState(onBrandResult)

    val onFilterResult: (Any?) -> Unit = { result ->
        if (result is CarsCarParams) {
            syncSelectedList(result)
            coroutineScope.launch { reload(false, searchText.isNotBlank()) }
        }
    }
    val latestOnFilterResult by rememberUpdatedState(onFilterResult)

    val onCarportResult: (Any?) -> Unit = { result ->
        if (result is CarsCarParams) {
            syncSelectedList(result)
            coroutineScope.launch { reload(false, searchText.isNotBlank()) }
        }
    }
    val latestOnCarportResult by rememberUpdatedState(onCarportResult)

    // 订阅选择页回传的结果
    DisposableEffect(brandKey, filterKey, carportKey, readOnly) {
        if (!readOnly) {
            // Going through the updated-state holders keeps one subscription per key while the
            // result handlers change on each recomposition.
            EventBus.on(brandKey) { latestOnBrandResult(it) }
            EventBus.on(filterKey) { latestOnFilterResult(it) }
            EventBus.on(carportKey) { latestOnCarportResult(it) }
        }
        onDispose {
            if (!readOnly) {
                EventBus.off(brandKey)
                EventBus.off(filterKey)
                EventBus.off(carportKey)
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部过滤信息
            if (!readOnly) {
                val onBrandClick = {
                    latestOnNavigate("brand", mapOf("eventKey" to brandKey, "total" to billList.size))
                }
                val onCarportClick = {
                    latestOnNavigate(
                        "carport",
                        mapOf("eventKey" to carportKey, "carport" to condition.carport, "params" to param)
                    )
                }
                val onFilterClick = {
                    latestOnNavigate(
                        "filter",
                        mapOf(
                            "eventKey" to filterKey,
                            "condition" to condition,
                            "params" to param,
                            "total" to billList.size
                        )
                    )
                }
                // The value handed back by the picker is ignored; the current params are synced
                // again and the list reloads.
                val onSortClick = {
                    localController.show { _ ->
                        syncSelectedList(param)
                        coroutineScope.launch { reload(false, searchText.isNotBlank()) }
                    }
                }
                val onMoreFilterClick = {
                    latestOnNavigate(
                        "filter",
                        mapOf(
                            "eventKey" to filterKey,
                            "condition" to condition,
                            "params" to param,
                            "total" to billList.size,
                            "expand" to true
                        )
                    )
                }
                val onSearchTextChange: (String) -> Unit = { text ->
                    searchText = text
                }
                // The typed text is kept as entered, and only the params get the trimmed keyword.
                val onSearch: (String) -> Unit = { keyword ->
                    searchText = keyword
                    syncSelectedList(param.copy(search = keyword.trim()))
                    coroutineScope.launch { reload(false, keyword.isNotBlank()) }
                }
                CarsFilterBar(
                    condition.carport.isNotEmpty(),
                    searchText,
                    onBrandClick,
                    onCarportClick,
                    onFilterClick,
                    onSortClick,
                    onMoreFilterClick,
                    onSearchTextChange,
                    onSearch
                )
            }

            // With no chips from the last sync, the chips are built from the current params.
            val selectedFilters = selectedList.ifEmpty { toCarsSelectedFilterList(param) }
            if (!readOnly && selectedFilters.isNotEmpty()) {
                SelectedFilterBar(
                    selectedFilters,
                    { item: CarsSelectedFilterItem ->
                        syncSelectedList(removeSelectedFilter(param, item))
                        coroutineScope.launch { reload(false, searchText.isNotBlank()) }
                    },
                    {
                        // Clearing every filter also empties the search box and reloads with
                        // default params and no keyword.
                        searchText = ""
                        syncSelectedList(createDefaultParams(""))
                        coroutineScope.launch { reload(false, false) }
                    }
                )
            }

            Refresher(
                isRefreshing,
                ::refreshFirstPage,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = safeAreaPadding),
                ) {
                    items(billList) { car ->
                        InventoryCarItemView(
                            car = car,
                            status = targetStatus,
                            shop = shop,
                            storeId = storeId,
                            readOnly = readOnly,
                            centerPriceContent = centerPriceContent,
                            selectedIds = selectedIds,
                            onSelectedIdsChange = { nextIds ->
                                selectedIds = nextIds
                                billList = applySelectedIds()
                                latestOnChange(nextIds)
                            },
                            onNavigate = latestOnNavigate,
                        )
                    }
                }
            }
        }
        if (!readOnly && sortPickerController == null) {
            LabelPicker(controller = localController)
        }
    }
}
