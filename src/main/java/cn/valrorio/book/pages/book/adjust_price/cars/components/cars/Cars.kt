/*
 * Shows a store's cars for one sale status in a Compose list that the user can filter, sort,
 * search, page through and multi-select, and it reports the chosen car ids back to the host. Cars
 * keeps all its data in a hoisted AdjustPriceStoreCarsState. It hands that state's MutableState
 * fields by reference to top-level helpers, so the composable and the helpers read and write the
 * same values. Picker pages answer through EventUtil, and the sort picker answers through a
 * callback; both results become normalized CarsCarParams, which rebuild the chip list and start a
 * reload. Page loads go through carsPerformPagedLoad, which first resolves the shop and bumps a
 * request version so that only the newest load clears the loading flags. Server replies arrive as
 * loose maps or JSON, and the as* readers turn them into ShopCar, CarsCarCondition and image
 * models before updateCars merges them into the list.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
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
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.utils.Uni
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import cn.valrorio.common.services.getDisplayService
import androidx.compose.material3.CircularProgressIndicator
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import org.json.JSONArray
import org.json.JSONObject

private const val PAGE_SIZE = 20
private const val MAX_RETRY = 2

/**
 * Shared logger. Every error path below logs through it with an "[AdjustPriceCars]" prefix and the
 * exception message, or an empty string when the message is null.
 */
private val logger = Logger("AdjustPriceCars")

private const val DOWNLOAD_IMAGE_PREFIX = "https://download.example/img/"

private const val ROUTE_FILTER = "pages/book/common/filter/filter"

private const val ROUTE_SEARCH_SELECTOR =
    "pages/book/common/search_selector/search_selector"

private const val ROUTE_CARSYSTEM = "pages/common/carsystem/carsystem"

// States kept per cache key so they survive leaving and re-entering the screen.
private val adjustPriceStoreCarsStateCache = mutableMapOf<String, AdjustPriceStoreCarsState>()

/**
 * Sort values that count as "no sort chosen". Normalization turns any of them into "最新上架", so
 * picking "不限" or "全部" as the sort compares equal to the default and causes no reload.
 */
private val neutralCarsSortValues = setOf("不限", "全部", "最新上架")

/**
 * Filter values that count as unset. Single-value fields fall back to their default, and list
 * fields drop these entries, so a list holding only "全部" becomes empty.
 */
private val neutralCarsFilterValues = setOf("不限", "全部")

/**
 * With a blank key, each call site gets its own state, which is lost when it leaves composition.
 * With a non-blank key, the state comes from the file-level cache, so coming back with the same
 * key restores the loaded list, the filters and initializedKey. remember(cacheKey) picks a
 * different state when the key changes, and cached entries stay until
 * clearAdjustPriceStoreCarsStateCache removes them.
 */
@Composable
fun rememberAdjustPriceStoreCarsState(
    cacheKey: String = ""
): AdjustPriceStoreCarsState {
    return remember(cacheKey) {
        if (cacheKey.isBlank()) {
            AdjustPriceStoreCarsState()
        } else {
            adjustPriceStoreCarsStateCache.getOrPut(cacheKey) {
                AdjustPriceStoreCarsState()
            }
        }
    }
}

/**
 * Drops the cached state for one key, so the next rememberAdjustPriceStoreCarsState call with that
 * key builds a fresh state and Cars reloads from defaults. Removing a key that is not cached does
 * nothing.
 */
fun clearAdjustPriceStoreCarsStateCache(cacheKey: String) {
    adjustPriceStoreCarsStateCache.remove(cacheKey)
}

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
    onNavigate: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
) {
    // Scope bound to this composition. Reloads and page loads launched from the handlers below are
    // cancelled when Cars leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val safeAreaPadding = customKeyboardSafeAreaBottom()

    // An outside controller lets the host draw the picker. Otherwise this local controller is
    // used, and the LabelPicker at the bottom of the Box is drawn here.
    val localController = sortPickerController ?: remember { LabelPickerController() }
    // A blank status means "库存". This value goes into the event keys, the initialization key and
    // the sale status of every request.
    val targetStatus = status.ifBlank { "库存" }

    // Event keys carry the status, so two lists for different statuses never receive each other's
    // picker results; for example, a blank status gives "cars.brand库存".
    val brandKey = "cars.brand$targetStatus"
    val filterKey = "cars.filter$targetStatus"
    val carportKey = "cars.carport$targetStatus"

    // rememberUpdatedState keeps the newest callbacks behind a stable State, so lambdas captured
    // by effects or by long-lived handlers call the current onChange and onNavigate rather than
    // stale ones.
    val latestOnChange by rememberUpdatedState(onChange)
    val latestOnNavigate by rememberUpdatedState(onNavigate)

    // Delegating to the state's MutableState fields puts writes made here and writes made by the
    // helper functions, which receive the same MutableState objects, in one place.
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
    // The State objects themselves, not their values, are passed to item content, so each row
    // reads the newest callback at click time.
    val navigateState = rememberUpdatedState(onNavigate)
    val changeState = rememberUpdatedState(onChange)

    // The shared helpers take every state holder; these bind them to this list's hoisted state.
    fun syncSelectedList(params: CarsCarParams) = syncSelectedList(state.param, state.selectedList, params)
    fun applySelectedIds(): List<ShopCar> = applySelectedIds(state.billList, state.selectedIds)
    // Suspends, so callers launch it in a coroutine. It binds this composition's storeId,
    // targetStatus, filterByIds and ids together with every state holder.
    suspend fun reload(scrollToTop: Boolean, hasSearch: Boolean) = reload(
        listState, state.param, state.isLoading, state.isRefreshing, state.loadingMore, state.requestVersion, storeId, state.shop,
        state.billList, targetStatus, filterByIds, ids, state.selectedList, state.condition, state.selectedIds, scrollToTop, hasSearch
    )
    // Returns at once while any load flag is set or the last page has been reached. Otherwise it
    // sets loadingMore and starts the next page load.
    fun loadNextPage() = carsLoadNextPage(
        coroutineScope, state.isLoading, state.isRefreshing, state.loadingMore, state.condition, state.requestVersion, storeId, state.shop,
        state.param, targetStatus, filterByIds, ids, state.billList, state.selectedList, state.selectedIds
    )
    // Pull-to-refresh entry point. It sets isLoading and isRefreshing before launching, and
    // carsPerformPagedLoad clears them when its request is still the latest.
    fun refreshFirstPage() = carsRefreshFirstPage(
        coroutineScope, state.isLoading, state.isRefreshing, state.loadingMore, state.requestVersion, storeId, state.shop, state.param,
        targetStatus, filterByIds, ids, state.billList, state.selectedList, state.condition, state.selectedIds
    )

    // Runs on first composition and whenever status or storeId changes. initializedKey lives in
    // the hoisted state, so with a cached state and the same key, such as "库存-12", the loaded list
    // is kept and only the click flags are recomputed.
    LaunchedEffect(status, storeId) {
        val nextKey = "$targetStatus-$storeId"
        // Selected ids are refreshed first in both branches, so either the fresh load or
        // applySelectedIds marks the right rows.
        selectedIds = normalizeIdList(ids)
        if (initializedKey != nextKey) {
            // Everything tied to the previous status or store is reset before the reload, so the
            // request starts with default filters, no search and no shop. initializedKey is set
            // before the reload, so a repeat run of this effect takes the else branch.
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

    // The initial signal 0 never reloads, and nothing happens before the first initialization. A
    // host raises the number to force a reload that keeps the current filters and search text.
    LaunchedEffect(reloadSignal) {
        if (initializedKey.isNotBlank() && reloadSignal > 0) {
            selectedIds = normalizeIdList(ids)
            billList = applySelectedIds()
            reload(false, param.search.trim().isNotEmpty())
        }
    }

    // 只用于同步外部选中数据，不触发筛选重置
    LaunchedEffect(ids) {
        // Only the click flags of loaded rows change here; filters, paging and the server are left
        // alone.
        selectedIds = normalizeIdList(ids)
        billList = applySelectedIds()
    }

    // 监听滚动
    LaunchedEffect(listState) {
        // distinctUntilChanged stops isShowGoTop from being rewritten on every scroll frame. It
        // becomes true once the first row has scrolled off the top.
        snapshotFlow { listState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { firstVisibleIndex ->
                isShowGoTop = firstVisibleIndex > 0
            }
    }

    // derivedStateOf recomputes when the layout info or any state it reads changes. The result is
    // true only while the last row is on screen and no load is running; with 20 rows, that means
    // the visible row with index 19. The last-page check happens in carsLoadNextPage, not here.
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

    // The effect restarts only when the derived value changes, so a load fires on each
    // false-to-true edge. Setting loadingMore turns the value false; once the page arrives it can
    // turn true again if the user is still at the bottom.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            loadNextPage()
        }
    }

    // Results that are not CarsCarParams are ignored. The received params replace the current ones
    // after normalization, and the reload searches only while the search box holds text.
    val onBrandResult: (Any?) -> Unit = { result ->
        if (result is CarsCarParams) {
            syncSelectedList(result)
            coroutineScope.launch { reload(false, searchText.isNotBlank()) }
        }
    }
    // The event callbacks registered below call through this delegate, so they reach the newest
    // handler without re-subscribing on every recomposition.
    val latestOnBrandResult by rememberUpdatedState(onBrandResult)

    // Same handling as the brand result, for the filter page's answer on filterKey.
    val onFilterResult: (Any?) -> Unit = { result ->
        if (result is CarsCarParams) {
            syncSelectedList(result)
            coroutineScope.launch { reload(false, searchText.isNotBlank()) }
        }
    }
    val latestOnFilterResult by rememberUpdatedState(onFilterResult)

    // Same handling again, for the carport selector's answer on carportKey.
    val onCarportResult: (Any?) -> Unit = { result ->
        if (result is CarsCarParams) {
            syncSelectedList(result)
            coroutineScope.launch { reload(false, searchText.isNotBlank()) }
        }
    }
    val latestOnCarportResult by rememberUpdatedState(onCarportResult)

    // 订阅选择页回传的结果
    DisposableEffect(brandKey, filterKey, carportKey, readOnly) {
        // A read-only list neither subscribes nor unsubscribes. Because readOnly is one of the
        // effect keys, switching it disposes the old registration and runs this block again.
        if (!readOnly) {
            EventUtil.on(brandKey) { latestOnBrandResult(it) }
            EventUtil.on(filterKey) { latestOnFilterResult(it) }
            EventUtil.on(carportKey) { latestOnCarportResult(it) }
        }
        // Runs before the next registration whenever a key changes, and when Cars leaves
        // composition, so a key never keeps a handler from an earlier status.
        onDispose {
            if (!readOnly) {
                EventUtil.off(brandKey)
                EventUtil.off(filterKey)
                EventUtil.off(carportKey)
            }
        }
    }

    // The outer Box lets the locally owned LabelPicker draw over the list.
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
                // The brand page answers on brandKey. "total" is the number of rows loaded so far,
                // not a count from the server.
                val onBrandClick = {
                    latestOnNavigate("brand", mapOf("eventKey" to brandKey, "total" to billList.size))
                }
                // Sends the carport options from the last condition along with the current params;
                // the answer comes back on carportKey.
                val onCarportClick = {
                    latestOnNavigate(
                        "carport",
                        mapOf("eventKey" to carportKey, "carport" to condition.carport, "params" to param)
                    )
                }
                // The filter page receives both the option lists and the current selection, so it
                // can show what is already chosen.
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
                // The picked sort is applied to the params and the list reloads when they change.
                val onSortPick = {
                    onSortClick(
                        localController, state.param, coroutineScope, state.searchText, state.selectedList, listState, state.isLoading,
                        state.isRefreshing, state.loadingMore, state.requestVersion, storeId, state.shop, state.billList, targetStatus,
                        filterByIds, ids, state.condition, state.selectedIds
                    )
                }
                // Same as the filter click, with "expand" set to true so the page opens in its
                // expanded form.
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
                // Typing only updates the search box; the params and the list change when the
                // search is submitted.
                val onSearchTextChange: (String) -> Unit = { text ->
                    searchText = text
                }
                // Submitting keeps every filter, replaces only the trimmed search text and
                // reloads. A blank keyword reloads without search.
                val onSearch: (String) -> Unit = { keyword ->
                    searchText = keyword
                    syncSelectedList(param.copy(search = keyword.trim()))
                    coroutineScope.launch { reload(false, keyword.isNotBlank()) }
                }
                // The first button opens the carport selector when the last condition listed
                // carports, and the brand page otherwise.
                CarsFilterBar(
                    condition.carport.isNotEmpty(),
                    searchText,
                    onBrandClick,
                    onCarportClick,
                    onFilterClick,
                    onSortPick,
                    onMoreFilterClick,
                    onSearchTextChange,
                    onSearch
                )
            }

            // When the chip list is empty it is rebuilt from the params, so params set without
            // syncSelectedList still show their chips.
            val selectedFilters = selectedList.ifEmpty { toCarsSelectedFilterList(param) }
            // Chips are shown only for an editable list with at least one non-default filter.
            if (!readOnly && selectedFilters.isNotEmpty()) {
                SelectedFilterBar(
                    selectedFilters,
                    { item: CarsSelectedFilterItem ->
                        onRemoveSelectedClick(
                            state.param, coroutineScope, state.searchText, state.selectedList, listState, state.isLoading, state.isRefreshing,
                            state.loadingMore, state.requestVersion, storeId, state.shop, state.billList, targetStatus, filterByIds, ids,
                            state.condition, state.selectedIds, item
                        )
                    },
                    {
                        // Clear-all empties the search box and resets every filter to its default
                        // before reloading.
                        searchText = ""
                        syncSelectedList(createDefaultParams(""))
                        coroutineScope.launch { reload(false, false) }
                    }
                )
            }

            // Pull to refresh reloads page 1 with the current filters. weight(1f) gives the list
            // the height left under the two bars.
            Refresher(
                isRefreshing,
                ::refreshFirstPage,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // The bottom padding follows the keyboard safe area, so the last rows can scroll
                // above the keyboard.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = safeAreaPadding),
                ) {
                    // Rows are keyed by position. Each row receives the whole list, its index and
                    // the state holders, so a click can write the toggled row back into billList.
                    items(billList.size) { index ->
                        CarsItemContent(
                            billList, index, readOnly, centerPriceContent, targetStatus, state.shop, navigateState, coroutineScope,
                            storeId, state.billList, state.selectedIds, changeState
                        )
                    }
                }
            }
        }
        // Drawn only when this composable owns the controller; with an outside controller, the
        // host draws the picker.
        if (!readOnly && sortPickerController == null) {
            LabelPicker(controller = localController)
        }
    }
}

// Shop resolution, selected-id list handling, car type counting and filter
// syncing. The members below are declared elsewhere in this file and used here:
//
// internal fun normalizeCarsFilterDefaults(params: CarsCarParams): CarsCarParams
// internal fun toCarsSelectedFilterList(params: CarsCarParams): List<CarsSelectedFilterItem>
// internal fun adjustCarId(car: ShopCar): Int
// internal fun readIdsListener(state: State<(List<Any>) -> Unit>): (List<Any>) -> Unit
// internal fun setShop(state: MutableState<Shop?>, shop: Shop)
// internal fun setSelectedFilterList(state: MutableState<List<CarsSelectedFilterItem>>, list: List<CarsSelectedFilterItem>)
// internal fun setCarParams(state: MutableState<CarsCarParams>, params: CarsCarParams)

private fun getShop(state: MutableState<Shop?>): Shop? = state.value

private fun getSelectedFilterList(state: MutableState<List<CarsSelectedFilterItem>>): List<CarsSelectedFilterItem> = state.value

private fun getPanelExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setPanelExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSearching(state: MutableState<Boolean>): Boolean = state.value

private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getReady(state: MutableState<Boolean>): Boolean = state.value

private fun setReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShopCars(state: MutableState<List<ShopCar>>): List<ShopCar> = state.value

private fun getCarCondition(state: MutableState<CarsCarCondition>): CarsCarCondition = state.value

private fun getCarParams(state: MutableState<CarsCarParams>): CarsCarParams = state.value

private fun getSelectedIds(state: MutableState<List<Int>>): List<Int> = state.value

private fun getFilterKeyword(state: MutableState<String>): String = state.value

private fun getFilterTitle(state: MutableState<String>): String = state.value

private fun getSelectedCount(state: MutableState<Int>): Int = state.value

private fun setSelectedCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * A shop found by id is used only when its storeId is positive. Otherwise, including every shopId
 * of 0 or less, the default shop from shopService is used.
 */
private suspend fun resolveTargetShop(shopId: Long): Shop? {
    if (shopId > 0) {
        val specifiedShop = shopService.getShopById(shopId)
        if (specifiedShop != null && specifiedShop.storeId > 0) {
            return specifiedShop
        }
    }
    return shopService.getShop()
}

/**
 * Returns false without touching shopState when the user id is not positive, when resolving throws
 * (the error is logged), or when the resolved shop has no positive storeId. On success the shop is
 * written into shopState. A failed attempt therefore keeps any shop loaded earlier.
 */
internal suspend fun ensureShopReady(shopId: Long, shopState: MutableState<Shop?>): Boolean {
    if (userService.getUser().userId <= 0) {
        return false
    }
    val result = runCatching { resolveTargetShop(shopId) }
        .onFailure { error ->
            logger.error("[AdjustPriceCars] resolve shop error", error.message ?: "")
        }
    result.getOrNull()?.takeIf { it.storeId > 0 }?.let { resolved ->
        shopState.value = resolved
    }
    return result.getOrNull()?.takeIf { it.storeId > 0 } != null
}

/**
 * Recomputes each row's click flag from the selected ids using adjustCarId. For ids [5] and rows
 * with ids 5 and 7, the flags become true and false. Rows are copied, and an empty list is
 * returned as it is.
 */
private fun applySelectedIds(
    shopCarState: MutableState<List<ShopCar>>,
    selectedIdsState: MutableState<List<Int>>,
    cars: List<ShopCar> = getShopCars(shopCarState)
): List<ShopCar> {
    if (cars.isEmpty()) return cars
    return cars.map { car ->
        car.copy(click = getSelectedIds(selectedIdsState).contains(adjustCarId(car)))
    }
}

/**
 * Sends a snapshot copy of the ids to the host callback and to the "adjustPrice-ids" event, tagged
 * with the given type.
 */
private fun emitSelectedIds(
    type: String,
    selectedIdsState: MutableState<List<Int>>,
    onSelectedIdsChange: State<(List<Any>) -> Unit>
) {
    val clickedIds = getSelectedIds(selectedIdsState).toList()
    onSelectedIdsChange.value.invoke(clickedIds)
    EventUtil.fire("adjustPrice-ids", mapOf("type" to type, "list" to clickedIds))
}

// 返回数量最多的车辆类型
private fun getCarType(shopCars: MutableState<List<ShopCar>>): String {
    // Any car type other than "卡车货车" and "摩托车" counts as a private car.
    var privateCarCount = 0
    var truckCount = 0
    var motorcycleCount = 0
    getShopCars(shopCars).forEach { car ->
        when (car.carType) {
            "卡车货车" -> truckCount++
            "摩托车" -> motorcycleCount++
            else -> privateCarCount++
        }
    }
    var carType = "私家车"
    // privateCarCount doubles as the running maximum, so the second test compares motorcycles
    // against the largest count so far. Ties keep the earlier type: 5 private, 5 trucks and 3
    // motorcycles give "私家车", while 3, 5 and 4 give "卡车货车".
    if (privateCarCount < truckCount) {
        carType = "卡车货车"
        privateCarCount = truckCount
    }
    if (privateCarCount < motorcycleCount) {
        carType = "摩托车"
    }
    return carType
}

/**
 * Params are normalized once, and both the stored params and the chip list come from that same
 * value, so the chips match what will be requested.
 */
internal fun syncSelectedList(
    carParams: MutableState<CarsCarParams>,
    selectedFilterList: MutableState<List<CarsSelectedFilterItem>>,
    params: CarsCarParams
) {
    val normalizedParams = normalizeCarsFilterDefaults(params)
    setCarParams(carParams, normalizedParams)
    selectedFilterList.value = toCarsSelectedFilterList(normalizedParams)
}

private fun ignoreList(value: List<Any>) = Unit

private fun ignoreEntry(key: String, value: Map<*, *>) = Unit


/**
 * actionVersion starts at the current version, so if ensureShopReady stops the load early, the
 * finally block still clears the flags unless another load has begun. A load that proceeds bumps
 * the version, for example from 3 to 4. If a newer load raises it to 5 before this one ends, this
 * one leaves the flags to the newer load.
 */
private suspend fun carsPerformPagedLoad(
    requestVersion: MutableState<Int>,
    storeId: Long,
    shop: MutableState<Shop?>,
    param: MutableState<CarsCarParams>,
    currentStatus: String,
    filterByIds: Boolean,
    ids: List<Any>,
    billList: MutableState<List<ShopCar>>,
    selectedList: MutableState<List<CarsSelectedFilterItem>>,
    condition: MutableState<CarsCarCondition>,
    selectedIds: MutableState<List<Int>>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    isRefresh: Boolean
) {
    var actionVersion = requestVersion.value
    try {
        // With no user or no resolvable shop, the load ends without a request; the flags are still
        // cleared in finally.
        if (!ensureShopReady(storeId, shop)) return
        val params = normalizeCarsFilterDefaults(param.value)
        requestVersion.value = requestVersion.value + 1
        actionVersion = requestVersion.value
        val loadType = if (isRefresh) CarsLoadType.Refresh else CarsLoadType.Load
        // True exactly when the normalized params carry non-blank search text.
        val includeKitPlanFilter = params.search.trim().isNotEmpty()
        requestWithRetry(param, requestVersion, currentStatus, filterByIds, ids, shop, billList, selectedList, condition, selectedIds, loadType, includeKitPlanFilter, params, actionVersion)
    } catch (error: Throwable) {
        // Errors are logged here and not rethrown to the launching coroutine.
        logger.error("[AdjustPriceCars] loadData error", error.message ?: "")
    } finally {
        // Only the latest request clears the loading flags.
        if (actionVersion == requestVersion.value) {
            isLoading.value = false
            isRefreshing.value = false
            loadingMore.value = false
        }
    }
}

/**
 * Ignored while any load is running, so a pull during a page load does nothing.
 */
private fun carsRefreshFirstPage(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    requestVersion: MutableState<Int>,
    storeId: Long,
    shop: MutableState<Shop?>,
    param: MutableState<CarsCarParams>,
    currentStatus: String,
    filterByIds: Boolean,
    ids: List<Any>,
    billList: MutableState<List<ShopCar>>,
    selectedList: MutableState<List<CarsSelectedFilterItem>>,
    condition: MutableState<CarsCarCondition>,
    selectedIds: MutableState<List<Int>>
) {
    if (isLoading.value || isRefreshing.value || loadingMore.value) return
    isLoading.value = true
    isRefreshing.value = true
    scope.launch {
        carsPerformPagedLoad(requestVersion, storeId, shop, param, currentStatus, filterByIds, ids, billList, selectedList, condition, selectedIds, isLoading, isRefreshing, loadingMore, isRefresh = true)
    }
}

/**
 * isLastPage comes from the last applied condition. Once the server reports the end, no further
 * page loads start until a refresh or reload replaces the condition.
 */
private fun carsLoadNextPage(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<CarsCarCondition>,
    requestVersion: MutableState<Int>,
    storeId: Long,
    shop: MutableState<Shop?>,
    param: MutableState<CarsCarParams>,
    currentStatus: String,
    filterByIds: Boolean,
    ids: List<Any>,
    billList: MutableState<List<ShopCar>>,
    selectedList: MutableState<List<CarsSelectedFilterItem>>,
    selectedIds: MutableState<List<Int>>
) {
    if (isLoading.value || isRefreshing.value || loadingMore.value || condition.value.isLastPage) return
    loadingMore.value = true
    scope.launch {
        carsPerformPagedLoad(requestVersion, storeId, shop, param, currentStatus, filterByIds, ids, billList, selectedList, condition, selectedIds, isLoading, isRefreshing, loadingMore, isRefresh = false)
    }
}

/**
 * Syncs the state to default params carrying the given search text, and returns those same params
 * for the reload that follows.
 */
private fun carsClearFilterParams(
    param: MutableState<CarsCarParams>,
    selectedList: MutableState<List<CarsSelectedFilterItem>>,
    search: String
): CarsCarParams {
    return createDefaultParams(search).also { syncSelectedList(param, selectedList, it) }
}

/**
 * Applies one picker result, identified by its label key, to a copy of the normalized params. List
 * fields go through asStringList and brands through parseBrandArray. A reload starts only when the
 * normalized result differs, so re-picking "最新上架" as the sort, or passing an unknown key, only
 * hides the keyboard.
 */
private fun onConfirm(
  paramsState: MutableState<CarsCarParams>,
  scope: kotlinx.coroutines.CoroutineScope,
  searchText: MutableState<String>,
  selectedList: MutableState<List<CarsSelectedFilterItem>>,
  listState: androidx.compose.foundation.lazy.LazyListState,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  requestVersion: MutableState<Int>,
  storeId: Long,
  shop: MutableState<Shop?>,
  billList: MutableState<List<ShopCar>>,
  currentStatus: String,
  filterByIds: Boolean,
  ids: List<Any>,
  condition: MutableState<CarsCarCondition>,
  selectedIds: MutableState<List<Int>>,
  key: String,
  value: Any?
) {
  Uni.hideKeyboard()
  val current = paramsState.value.normalizeCarsFilterDefaults()
  val next = when (key) {
    "价格" -> current.copy(priceRate = value.asString(""))
    "内饰" -> current.copy(innerColor = asStringList(value))
    "外观" -> current.copy(outColor = asStringList(value))
    "排序" -> current.copy(sort = value.asString(""))
    "排量" -> current.copy(displacement = value.asString(""))
    "类型" -> current.copy(cartype = asStringList(value))
    "车龄" -> current.copy(carAge = value.asString(""))
    "公里数" -> current.copy(vehicleMileage = value.asString(""))
    "变速箱" -> current.copy(gearbox = value.asString(""))
    "座位数" -> current.copy(zuowei = asStringList(value))
    "全部车辆" -> current.copy(carport = value.asString(""))
    "排放标准" -> current.copy(environmentalStandard = asStringList(value))
    "燃料类型" -> current.copy(fuel = asStringList(value))
    "车辆品牌" -> current.copy(brand = parseBrandArray(value))
    "驱动方式" -> current.copy(driveMode = asStringList(value))
    else -> current
  }
  val normalizedNext = next.normalizeCarsFilterDefaults()
  if (normalizedNext != current) {
    reloadWithParams(scope, searchText, paramsState, selectedList, listState, isLoading, isRefreshing, loadingMore, requestVersion, storeId, shop, billList, currentStatus, filterByIds, ids, condition, selectedIds, normalizedNext)
  }
}

/**
 * toCarsFilterParams already normalizes its result, so it is compared directly with the normalized
 * current params. An unchanged answer from the filter page causes no reload.
 */
private fun onFilter(
  paramsState: MutableState<CarsCarParams>,
  scope: kotlinx.coroutines.CoroutineScope,
  searchText: MutableState<String>,
  selectedList: MutableState<List<CarsSelectedFilterItem>>,
  listState: androidx.compose.foundation.lazy.LazyListState,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  requestVersion: MutableState<Int>,
  storeId: Long,
  shop: MutableState<Shop?>,
  billList: MutableState<List<ShopCar>>,
  currentStatus: String,
  filterByIds: Boolean,
  ids: List<Any>,
  condition: MutableState<CarsCarCondition>,
  selectedIds: MutableState<List<Int>>,
  value: Any?
) {
  Uni.hideKeyboard()
  val current = paramsState.value.normalizeCarsFilterDefaults()
  val next = toCarsFilterParams(value, current)
  if (next != current) {
    reloadWithParams(scope, searchText, paramsState, selectedList, listState, isLoading, isRefreshing, loadingMore, requestVersion, storeId, shop, billList, currentStatus, filterByIds, ids, condition, selectedIds, next)
  }
}

/**
 * A submitted search replaces all filters with defaults and keeps only the trimmed text, so a
 * search never combines with earlier filters. true is passed in the slot that Cars fills with
 * scrollToTop.
 */
private fun onSearchConfirm(
  scope: kotlinx.coroutines.CoroutineScope,
  searchText: MutableState<String>,
  paramsState: MutableState<CarsCarParams>,
  selectedList: MutableState<List<CarsSelectedFilterItem>>,
  listState: androidx.compose.foundation.lazy.LazyListState,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  requestVersion: MutableState<Int>,
  storeId: Long,
  shop: MutableState<Shop?>,
  billList: MutableState<List<ShopCar>>,
  currentStatus: String,
  filterByIds: Boolean,
  ids: List<Any>,
  condition: MutableState<CarsCarCondition>,
  selectedIds: MutableState<List<Int>>,
  value: String
) {
  Uni.hideKeyboard()
  val text = value.trim()
  searchText.value = text
  val destinationParams = createDefaultParams(text)
  syncSelectedList(paramsState, selectedList, destinationParams)
  scope.launch {
    reload(listState, paramsState, isLoading, isRefreshing, loadingMore, requestVersion, storeId, shop, billList, currentStatus, filterByIds, ids, selectedList, condition, selectedIds, true, text.isNotEmpty(), destinationParams)
  }
}

/**
 * Removing a chip resets only that field to the value createDefaultParams uses, such as "不限" for
 * the "价格" chip, and reloads if anything changed. An unknown chip type leaves the params as they
 * are.
 */
private fun onRemoveSelectedClick(
  paramsState: MutableState<CarsCarParams>,
  scope: kotlinx.coroutines.CoroutineScope,
  searchText: MutableState<String>,
  selectedList: MutableState<List<CarsSelectedFilterItem>>,
  listState: androidx.compose.foundation.lazy.LazyListState,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  requestVersion: MutableState<Int>,
  storeId: Long,
  shop: MutableState<Shop?>,
  billList: MutableState<List<ShopCar>>,
  currentStatus: String,
  filterByIds: Boolean,
  ids: List<Any>,
  condition: MutableState<CarsCarCondition>,
  selectedIds: MutableState<List<Int>>,
  item: CarsSelectedFilterItem
) {
  val current = paramsState.value.normalizeCarsFilterDefaults()
  val next = when (item.type) {
    "价格" -> current.copy(priceRate = "不限")
    "内饰" -> current.copy(innerColor = emptyList())
    "外观" -> current.copy(outColor = emptyList())
    "排序" -> current.copy(sort = "最新上架")
    "排量" -> current.copy(displacement = "不限")
    "类型" -> current.copy(cartype = emptyList())
    "车龄" -> current.copy(carAge = "全部")
    "公里数" -> current.copy(vehicleMileage = "不限")
    "变速箱" -> current.copy(gearbox = "全部")
    "座位数" -> current.copy(zuowei = emptyList())
    "全部车辆" -> current.copy(carport = "全部")
    "排放标准" -> current.copy(environmentalStandard = emptyList())
    "燃料类型" -> current.copy(fuel = emptyList())
    "车辆品牌" -> current.copy(brand = emptyList())
    "驱动方式" -> current.copy(driveMode = emptyList())
    else -> current
  }
  val normalizedNext = next.normalizeCarsFilterDefaults()
  if (normalizedNext != current) {
    reloadWithParams(scope, searchText, paramsState, selectedList, listState, isLoading, isRefreshing, loadingMore, requestVersion, storeId, shop, billList, currentStatus, filterByIds, ids, condition, selectedIds, normalizedNext)
  }
}

private fun onClearSelectedClick(
  scope: kotlinx.coroutines.CoroutineScope,
  searchText: MutableState<String>,
  paramsState: MutableState<CarsCarParams>,
  selectedList: MutableState<List<CarsSelectedFilterItem>>,
  listState: androidx.compose.foundation.lazy.LazyListState,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  requestVersion: MutableState<Int>,
  storeId: Long,
  shop: MutableState<Shop?>,
  billList: MutableState<List<ShopCar>>,
  currentStatus: String,
  filterByIds: Boolean,
  ids: List<Any>,
  condition: MutableState<CarsCarCondition>,
  selectedIds: MutableState<List<Int>>
) {
  // Clears the search box and all filters first, so the chips update before the reload starts.
  searchText.value = ""
  val destinationParams = carsClearFilterParams(paramsState, selectedList, "")
  scope.launch {
    // The first flag keeps its default value here.
    reload(listState, paramsState, isLoading, isRefreshing, loadingMore, requestVersion, storeId, shop, billList, currentStatus, filterByIds, ids, selectedList, condition, selectedIds, hasSearch = false, params = destinationParams)
  }
}

/**
 * Toggles one row, then rebuilds selectedIds from the clicked rows of the loaded list, dropping id
 * 0 and duplicates; ids of cars that are not loaded are not kept. For example, with ids [5, 9] and
 * loaded rows 5 and 7, clicking 7 gives [5, 7]. An out-of-range index is ignored, and nothing is
 * emitted when the toggled car has id 0.
 */
internal fun onBillClick(
    carListState: MutableState<List<ShopCar>>,
    selectedIdsState: MutableState<List<Int>>,
    eventName: String,
    selectedHandler: androidx.compose.runtime.State<(List<Any>) -> Unit>,
    index: Int
) {
    val car = carListState.value.getOrNull(index) ?: return
    val carId = adjustCarId(car)
    val nextList = carListState.value.toMutableList().also {
        it[index] = car.copy(click = !car.click)
    }
    carListState.value = nextList
    val selectedIds = carListState.value
        .filter { it.click }
        .map { adjustCarId(it) }
        .filter { it != 0 }
        .distinct()
    selectedIdsState.value = selectedIds

    if (carId != 0) {
        emitSelectedIds(eventName, selectedIdsState, selectedHandler)
    }
}

/**
 * A car without its own sale status uses the list's status. When the shop is already resolved, the
 * details page opens at once; otherwise the shop is loaded first.
 */
internal fun openCarDetails(
    scope: CoroutineScope,
    defaultStatus: String,
    shopState: MutableState<Shop?>,
    navigatorState: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>,
    storeId: Long,
    car: ShopCar
) {
    Uni.hideKeyboard()

    val saleStatus = car.saleStatus.ifBlank { defaultStatus }
    val currentShop = shopState.value
    if (currentShop != null && currentShop.storeId > 0) {
        navigatorState.value(
            "pages/shop/car/details/details",
            mapOf(
                "shop" to currentShop,
                "bill" to car,
                "saleStatus" to saleStatus
            )
        )
        return
    }

    // The shop is not ready yet, so load it before navigating.
    scope.launch {
        // Both checks are needed: ensureShopReady can fail, and shopState stays null if no shop
        // was ever resolved. Either case shows a failure toast instead of navigating.
        val ok = ensureShopReady(storeId, shopState)
        val shop = shopState.value
        if (!ok || shop == null) {
            Uni.showFailToast("打开页面失败")
            return@launch
        }
        navigatorState.value(
            "pages/shop/car/details/details",
            mapOf(
                "shop" to shop,
                "bill" to car,
                "saleStatus" to saleStatus
            )
        )
    }
}

/**
 * Opens the brand and series page at level 2, telling it which car type is most common among the
 * loaded rows; the result comes back on eventName.
 */
private fun onBrandPick(
    eventName: String,
    navigatorState: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>,
    carListState: MutableState<List<ShopCar>>
) {
    Uni.hideKeyboard()
    navigatorState.value(
        "pages/common/carsystem/carsystem",
        mapOf("level" to 2, "event" to eventName, "carType" to getCarType(carListState))
    )
}

/**
 * The LinkedHashMap keeps entries in insertion order. "focus" is added only when a non-blank focus
 * section is given, as the price shortcut does.
 */
private fun onFilterPick(
    eventName: String,
    conditionState: MutableState<CarsCarCondition>,
    paramsState: MutableState<CarsCarParams>,
    carListState: MutableState<List<ShopCar>>,
    navigatorState: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>,
    focus: String? = null
) {
    Uni.hideKeyboard()
    val params = linkedMapOf<String, Any>(
        "event" to eventName,
        "type" to "店铺",
        "condition" to conditionState.value.toRouteMap(),
        "param" to paramsState.value.toRouteMap(),
        "carType" to getCarType(carListState)
    )
    if (!focus.isNullOrBlank()) {
        params["focus"] = focus
    }
    navigatorState.value("pages/book/common/filter/filter", params)
}

/**
 * Opens the sort picker with the current sort preselected, or the first option when the current
 * value is not in the list; only the first confirmed value is used. The arguments reach onConfirm
 * in the same order as its parameters, so each state lands in the slot onConfirm expects, whatever
 * the local names.
 */
private fun onSortClick(
    controller: LabelPickerController,
    paramsState: MutableState<CarsCarParams>,
    scope: CoroutineScope,
    sortState: MutableState<String>,
    selectedFilterState: MutableState<List<CarsSelectedFilterItem>>,
    listState: LazyListState,
    refreshState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    searchingState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    storeId: Long,
    shopState: MutableState<Shop?>,
    carListState: MutableState<List<ShopCar>>,
    eventName: String,
    flag: Boolean,
    extras: List<Any>,
    conditionState: MutableState<CarsCarCondition>,
    selectedIdsState: MutableState<List<Int>>
) {
    Uni.hideKeyboard()
    val options = sortOptions()
    val open = controller.open
    open(
        LabelPickerOptions(
            data = options.map { PickerItem(it, it) },
            value = listOf(options.indexOf(paramsState.value.sort).takeIf { it >= 0 } ?: 0),
            onConfirm = { result ->
                result.value.firstOrNull()?.let { sort ->
                    onConfirm(
                        paramsState,
                        scope,
                        sortState,
                        selectedFilterState,
                        listState,
                        refreshState,
                        loadingMoreState,
                        searchingState,
                        pageState,
                        storeId,
                        shopState,
                        carListState,
                        eventName,
                        flag,
                        extras,
                        conditionState,
                        selectedIdsState,
                        "排序",
                        sort
                    )
                }
            }
        )
    )
}

/**
 * Offers the carports of the last condition plus a "全部" entry for clearing the choice, and marks
 * the carport in the current params as selected.
 */
private fun onCarportClick(
    eventName: String,
    conditionState: MutableState<CarsCarCondition>,
    navigatorState: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>,
    paramsState: MutableState<CarsCarParams>
) {
    Uni.hideKeyboard()
    val carport = conditionState.value.carport.withAllOption()
    if (carport.isEmpty()) return
    navigatorState.value(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "选择车辆",
            "list" to carport,
            "value" to paramsState.value.carport,
            "event" to eventName
        )
    )
}

// True once the last visible item is within two items of the end and no load is running.
internal fun shouldLoadMore(
    listState: LazyListState,
    carListState: MutableState<List<ShopCar>>,
    conditionState: MutableState<CarsCarCondition>,
    refreshState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    searchingState: MutableState<Boolean>
): Boolean {
    val layoutInfo = listState.layoutInfo
    // -1 when nothing is laid out, so the comparison below fails for an empty layout.
    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    return carListState.value.isNotEmpty() &&
        layoutInfo.totalItemsCount > 0 &&
        lastVisible >= layoutInfo.totalItemsCount - 2 &&
        !conditionState.value.isLastPage &&
        !refreshState.value &&
        !loadingMoreState.value &&
        !searchingState.value
}

/**
 * A result with neither brand nor series text clears the brand filter. Otherwise the single
 * selection is sent as a route map, which parseBrandArray in onConfirm reads back.
 */
internal fun onBrandSelected(
    paramsState: MutableState<CarsCarParams>,
    scope: CoroutineScope,
    sortState: MutableState<String>,
    selectedFilterState: MutableState<List<CarsSelectedFilterItem>>,
    listState: LazyListState,
    refreshState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    searchingState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    storeId: Long,
    shopState: MutableState<Shop?>,
    carListState: MutableState<List<ShopCar>>,
    eventName: String,
    flag: Boolean,
    extras: List<Any>,
    conditionState: MutableState<CarsCarCondition>,
    selectedIdsState: MutableState<List<Int>>,
    value: Any?
) {
    val parsed = parseBrandSelection(value)
    val brandItems = if (parsed.brand.isBlank() && parsed.series.isBlank()) {
        emptyList()
    } else {
        listOf(parsed)
    }
    onConfirm(
        paramsState,
        scope,
        sortState,
        selectedFilterState,
        listState,
        refreshState,
        loadingMoreState,
        searchingState,
        pageState,
        storeId,
        shopState,
        carListState,
        eventName,
        flag,
        extras,
        conditionState,
        selectedIdsState,
        "车辆品牌",
        brandItems.map { it.toRouteMap() }
    )
}

/**
 * Passes the filter page's answer to onFilter with every argument in the same order.
 */
internal fun onFilterSelected(
    paramsState: MutableState<CarsCarParams>,
    scope: CoroutineScope,
    sortState: MutableState<String>,
    selectedFilterState: MutableState<List<CarsSelectedFilterItem>>,
    listState: LazyListState,
    refreshState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    searchingState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    storeId: Long,
    shopState: MutableState<Shop?>,
    carListState: MutableState<List<ShopCar>>,
    eventName: String,
    flag: Boolean,
    extras: List<Any>,
    conditionState: MutableState<CarsCarCondition>,
    selectedIdsState: MutableState<List<Int>>,
    value: Any?
) {
    onFilter(
        paramsState,
        scope,
        sortState,
        selectedFilterState,
        listState,
        refreshState,
        loadingMoreState,
        searchingState,
        pageState,
        storeId,
        shopState,
        carListState,
        eventName,
        flag,
        extras,
        conditionState,
        selectedIdsState,
        value
    )
}

/**
 * Reads the chosen carport from a plain value, or from the first non-blank of the selector's text
 * keys. A blank choice leaves the filter unchanged.
 */
internal fun onAllCarsSelected(
    paramsState: MutableState<CarsCarParams>,
    scope: CoroutineScope,
    sortState: MutableState<String>,
    selectedFilterState: MutableState<List<CarsSelectedFilterItem>>,
    listState: LazyListState,
    refreshState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    searchingState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    storeId: Long,
    shopState: MutableState<Shop?>,
    carListState: MutableState<List<ShopCar>>,
    eventName: String,
    flag: Boolean,
    extras: List<Any>,
    conditionState: MutableState<CarsCarCondition>,
    selectedIdsState: MutableState<List<Int>>,
    value: Any?
) {
    val text = value.asSelectorText().trim()
    if (text.isNotBlank()) {
        onConfirm(
            paramsState,
            scope,
            sortState,
            selectedFilterState,
            listState,
            refreshState,
            loadingMoreState,
            searchingState,
            pageState,
            storeId,
            shopState,
            carListState,
            eventName,
            flag,
            extras,
            conditionState,
            selectedIdsState,
            "全部车辆",
            text
        )
    }
}

/**
 * Returns an empty disposal when flag is true. Handlers are registered before consumeSticky, so a
 * result stored while nothing was listening is delivered once now. The handlers read their State
 * on every call, and disposal hands each subscription back to EventUtil.off.
 */
internal fun DisposableEffectScope.disposableEffect(
    flag: Boolean,
    brandEvent: String,
    filterEvent: String,
    carTypeEvent: String,
    brandState: androidx.compose.runtime.State<(Any?) -> Unit>,
    filterState: androidx.compose.runtime.State<(Any?) -> Unit>,
    carTypeState: androidx.compose.runtime.State<(Any?) -> Unit>
): DisposableEffectResult {
    if (flag) return onDispose { }

    val brandSub = EventUtil.on(brandEvent) { value ->
        brandState.value.invoke(value)
    }
    val filterSub = EventUtil.on(filterEvent) { value ->
        filterState.value.invoke(value)
    }
    val caseTypeSub = EventUtil.on(carTypeEvent) { value ->
        carTypeState.value.invoke(value)
    }

    EventUtil.consumeSticky(brandEvent)?.let { value ->
        brandState.value.invoke(value)
    }
    EventUtil.consumeSticky(filterEvent)?.let { value ->
        filterState.value.invoke(value)
    }
    EventUtil.consumeSticky(carTypeEvent)?.let { value ->
        carTypeState.value.invoke(value)
    }

    return onDispose {
        EventUtil.off(brandEvent, brandSub)
        EventUtil.off(filterEvent, filterSub)
        EventUtil.off(carTypeEvent, caseTypeSub)
    }
}

/**
 * Opens the filter page with "价格" as its focus section.
 */
internal fun onPriceFilterClick(
    eventName: String,
    conditionState: MutableState<CarsCarCondition>,
    paramsState: MutableState<CarsCarParams>,
    carListState: MutableState<List<ShopCar>>,
    navigatorState: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>
) {
    onFilterPick(eventName, conditionState, paramsState, carListState, navigatorState, "价格")
}

/**
 * Unlike the handler in Cars, this writes the trimmed text into the params on every keystroke,
 * without reloading.
 */
internal fun onSearchTextChange(
    searchTextState: MutableState<String>,
    paramsState: MutableState<CarsCarParams>,
    value: String
) {
    searchTextState.value = value
    setCarParams(paramsState, paramsState.value.copy(search = value.trim()))
}

/**
 * A single 40dp bar: a carport or model button; price, sort and filter buttons sharing the width;
 * and a fixed 120dp search box.
 */
@Composable
private fun CarsFilterBar(
  hasCarport: Boolean,
  searchText: String,
  onBrandPick: () -> Unit,
  onCarportPick: () -> Unit,
  onPricePick: () -> Unit,
  onSortPick: () -> Unit,
  onFilterPick: () -> Unit,
  onSearchChange: (String) -> Unit,
  onSearchConfirm: (String) -> Unit,
) {
  Row(
    modifier = Modifier.fillMaxWidth().height(40.dp).background(colorResource(R.color.color_FFFFFF)),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // When carports exist, the first button gets a fixed 75dp. Otherwise it shares the width
    // equally with the other three buttons.
    FilterButton(
      text = if (hasCarport) "全部车辆" else "车型",
      modifier = if (hasCarport) Modifier.width(75.dp) else Modifier.weight(1f),
      horizontalArrangement = Arrangement.Start,
      contentPaddingStart = 10,
      onClick = if (hasCarport) onCarportPick else onBrandPick,
    )
    FilterButton(text = "价格", modifier = Modifier.weight(1f), onClick = onPricePick)
    FilterButton(text = "排序", modifier = Modifier.weight(1f), onClick = onSortPick)
    FilterButton(text = "筛选", modifier = Modifier.weight(1f), onClick = onFilterPick)
    SearchInputBar(
      modifier = Modifier.width(120.dp).padding(end = 10.dp),
      placeholder = "搜索",
      text = searchText,
      onTextChange = onSearchChange,
      onTextSubmit = onSearchConfirm,
      inputBarBackgroundColor = colorResource(R.color.color_C40000),
      inputBarMinWidth = 120f,
      inputBarHeight = 30f,
      inputBarMaxWidth = 120f,
    )
  }
}

/**
 * clickable comes before the start padding, so the padded area is part of the touch target.
 */
@Composable
private fun FilterButton(
  text: String,
  modifier: Modifier,
  horizontalArrangement: Arrangement.Horizontal = Arrangement.Center,
  contentPaddingStart: Int = 0,
  onClick: () -> Unit,
) {
  Row(
    modifier = modifier.height(40.dp).clickable(onClick = onClick).padding(start = contentPaddingStart.dp),
    horizontalArrangement = horizontalArrangement,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = text,
      color = colorResource(R.color.color_333333),
      fontSize = displayService.getFontSize(13f).sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    Image(
      painter = painterResource(R.drawable.book_down),
      contentDescription = null,
      modifier = Modifier.padding(start = 3.dp).size(10.dp),
    )
  }
}

// Draws the row of selected filter chips in a scrollable list, each chip showing its
// values and a close icon, plus a clear-all button at the end.
@Composable
private fun SelectedFilterBar(
    selectedList: List<CarsSelectedFilterItem>,
    onRemove: (CarsSelectedFilterItem) -> Unit,
    onClear: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) leaves the clear button its fixed 30dp at the end, while the chips scroll
        // sideways in the remaining width.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(30.dp)
                .horizontalScroll(rememberScrollState())
                .padding(end = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            selectedList.forEach { item ->
                val valueTexts = item.selectedValueTexts()
                // The whole chip, not just the close icon, removes its filter.
                Row(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .height(22.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(colorResource(R.color.color_FFFFFF))
                        .clickable { onRemove(item) }
                        .padding(start = 10.dp, end = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A chip can show several values, such as multiple colors. The last value gets
                    // no end gap because the close icon adds its own.
                    valueTexts.forEachIndexed { index, text ->
                        Text(
                            text = text,
                            modifier = Modifier.padding(end = if (index == valueTexts.lastIndex) 0.dp else 5.dp),
                            color = colorResource(R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(11f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                    }
                    Image(
                        painter = painterResource(R.drawable.close),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 5.dp)
                            .size(9.dp)
                    )
                }
            }
        }
        Row(
            modifier = Modifier
                .width(30.dp)
                .height(30.dp)
                .background(colorResource(R.color.color_F0F0F0))
                .clickable { onClear() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}


/**
 * Shows a spinner while loading and the empty placeholder otherwise. The column height is fixed at
 * 260dp in both cases.
 */
@Composable
internal fun EmptyCarsView(isLoading: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 120.dp)
                    .size(28.dp),
                color = colorResource(R.color.color_C4C4C4),
                strokeWidth = 2.dp
            )
        }
        else {
            Image(
                painter = painterResource(id = R.drawable.default_img),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 80.dp)
                    .size(80.dp)
            )
            Text(
                "暂无车辆",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(15f).sp
            )
        }
    }
}

internal fun createEmptyBrandInfo(): CarsBrandSelection {
    return CarsBrandSelection()
}

/**
 * These defaults equal what normalizeCarsFilterDefaults produces for unset fields, so default
 * params compare equal before and after normalization and produce no chips.
 */
internal fun createDefaultParams(search: String): CarsCarParams {
    return CarsCarParams(
        pageIndex = 1,
        brand = listOf(),
        priceRate = "不限",
        vehicleMileage = "不限",
        gearbox = "全部",
        outColor = listOf(),
        innerColor = listOf(),
        environmentalStandard = listOf(),
        fuel = listOf(),
        cartype = listOf(),
        driveMode = listOf(),
        zuowei = listOf(),
        carAge = "全部",
        search = search,
        displacement = "不限",
        carport = "全部",
        sort = "最新上架"
    )
}

@JvmName("normalizeCarsFilterDefaultsOf")
internal fun CarsCarParams.normalizeCarsFilterDefaults(): CarsCarParams = normalizeCarsFilterDefaults(this)
/**
 * Trims and canonicalizes every field so that equal filters compare equal. A pageIndex below 1
 * becomes 1; brands with neither brand nor series text are dropped; blank or neutral single values
 * take their default; lists lose blanks, neutral entries and duplicates. For example, priceRate "
 * 全部 " becomes "不限", and sort "不限" becomes "最新上架".
 */
internal fun normalizeCarsFilterDefaults(params: CarsCarParams): CarsCarParams {
    return params.copy(
        pageIndex = params.pageIndex.coerceAtLeast(1),
        brand = params.brand.filter { it.brand.isNotBlank() || it.series.isNotBlank() },
        priceRate = normalizeCarsFilterValue(params.priceRate, "不限"),
        vehicleMileage = normalizeCarsFilterValue(params.vehicleMileage, "不限"),
        gearbox = normalizeCarsFilterValue(params.gearbox, "全部"),
        outColor = normalizeCarsFilterList(params.outColor),
        innerColor = normalizeCarsFilterList(params.innerColor),
        environmentalStandard = normalizeCarsFilterList(params.environmentalStandard),
        fuel = normalizeCarsFilterList(params.fuel),
        cartype = normalizeCarsFilterList(params.cartype),
        driveMode = normalizeCarsFilterList(params.driveMode),
        zuowei = normalizeCarsFilterList(params.zuowei),
        carAge = normalizeCarsFilterValue(params.carAge, "全部"),
        search = params.search.trim(),
        displacement = normalizeCarsFilterValue(params.displacement, "不限"),
        carport = normalizeCarsFilterValue(params.carport, "全部"),
        sort = normalizeCarsFilterValue(params.sort, "最新上架", neutralCarsSortValues)
    )
}

@JvmName("toCarsSelectedFilterListOf")
private fun toCarsSelectedFilterList(params: CarsCarParams): List<CarsSelectedFilterItem> = params.toCarsSelectedFilterList()
/**
 * Chips come in a fixed order, starting with sort and brand. A field gets a chip only when its
 * normalized value differs from the unset value.
 */
private fun CarsCarParams.toCarsSelectedFilterList(): List<CarsSelectedFilterItem> {
    val current = normalizeCarsFilterDefaults(this)
    val selected = mutableListOf<CarsSelectedFilterItem>()

    selected.addSelected("排序", current.sort, ignored = setOf("最新上架"))
    if (current.brand.isNotEmpty()) {
        selected.add(
            CarsSelectedFilterItem(
                type = "车辆品牌",
                value = current.brand.map { it.toRouteMap() },
            )
        )
    }
    selected.addSelected("类型", current.cartype)
    selected.addSelected("价格", current.priceRate, ignored = setOf("不限"))
    selected.addSelected("全部车辆", current.carport, ignored = setOf("全部"))
    selected.addSelected("变速箱", current.gearbox, ignored = setOf("全部"))
    selected.addSelected("外观", current.outColor)
    selected.addSelected("内饰", current.innerColor)
    selected.addSelected("车龄", current.carAge, ignored = setOf("全部"))
    selected.addSelected("排放标准", current.environmentalStandard)
    selected.addSelected("燃料类型", current.fuel)
    selected.addSelected("公里数", current.vehicleMileage, ignored = setOf("不限"))
    selected.addSelected("驱动方式", current.driveMode)
    selected.addSelected("座位数", current.zuowei)
    selected.addSelected("排量", current.displacement, ignored = setOf("不限"))

    return selected
}

private fun MutableList<CarsSelectedFilterItem>.addSelected(
    type: String,
    value: String,
    ignored: Set<String> = emptySet(),
) {
    // Wraps the single value so that one-value fields and list fields share the same filtering.
    addSelected(type, listOf(value), ignored)
}

private fun MutableList<CarsSelectedFilterItem>.addSelected(
    type: String,
    values: List<String>,
    ignored: Set<String> = emptySet(),
) {
    // For [" SUV ", "SUV", "全部"] this keeps ["SUV"]. When nothing remains, no chip is added.
    val selectedValues = values
        .map { it.trim() }
        .filter { it.isNotBlank() && it !in ignored && it !in neutralCarsFilterValues }
        .distinct()

    if (selectedValues.isNotEmpty()) {
        add(
            CarsSelectedFilterItem(
                type = type,
                value = selectedValues,
            )
        )
    }
}

private fun normalizeCarsFilterValue(
    value: String,
    defaultValue: String,
    neutralValues: Set<String> = neutralCarsFilterValues,
): String {
    // Both a blank value and any neutral value map back to the default, so for price both "" and
    // "全部" give "不限".
    val normalized = value.trim()
    return if (normalized.isBlank() || normalized in neutralValues) defaultValue else normalized
}

private fun normalizeCarsFilterList(values: List<String>): List<String> {
    return values
        .map { it.trim() }
        .filter { it.isNotBlank() && it !in neutralCarsFilterValues }
        .distinct()
}

/**
 * Option lists used until a server reply supplies its own condition. brand and fuel start empty
 * here.
 */
internal fun createDefaultCondition(): CarsCarCondition {
    return CarsCarCondition(
        brand = listOf(),
        gearbox = listOf("全部", "手动", "自动"),
        vehicleMileage = listOf("不限", "1万公里以内", "1-5万公里", "5-10万公里", "10-20万公里", "20-40万公里", "40万公里以上"),
        priceRate = listOf("不限", "4万以内", "4-6万", "6-9万", "9-20万", "20-31万", "31-42万", "42万以上"),
        cartype = listOf("两厢轿车", "三厢轿车", "SUV", "MPV", "跑车", "面包车/客车", "皮卡", "卡车货车"),
        driveMode = listOf("前驱", "后驱", "四驱"),
        fuel = listOf()
    )
}

/**
 * The list order is the picker's index order; onSortClick falls back to index 0, which is "最新上架".
 */
private fun sortOptions(): List<String> {
    return listOf("最新上架", "价格最低", "价格最高", "车龄最短", "里程最少")
}

/**
 * Puts "全部" first when the list lacks it, and drops blanks and duplicates. ["A"] gives ["全部",
 * "A"], while ["A", "全部"] keeps its order.
 */
private fun List<String>.withAllOption(): List<String> {
    val options = mutableListOf<String>()
    if ("全部" !in this) {
        options.add("全部")
    }
    this.forEach {
        if (it.isNotBlank() && it !in options) {
            options.add(it)
        }
    }
    return options
}

/**
 * Page size sent with every request; it is also used to derive page numbers and in the short-page
 * end check.
 */
const val ADJUST_CAR_PAGE_SIZE = 20


/**
 * Returns false without a request when no shop is known, and false on a non-200 code or an
 * exception, which is logged. Refresh asks for page 1, and Load asks for the page after the rows
 * already loaded. Reload asks for page 1 with the current filters, or with all defaults and no
 * search when search text is present. onSuccess receives the params actually sent.
 */
internal suspend fun getCars(
    loadType: CarsLoadType,
    currentShop: Shop?,
    currentStatus: String,
    currentParam: CarsCarParams,
    ids: List<Any>,
    pageIndexByLoadedCount: Int,
    onSuccess: (CarsCarParams, CarsResponseData) -> Unit,
): Boolean {
    val shop = currentShop ?: return false
    val params = when (loadType) {
        CarsLoadType.Refresh -> currentParam.copy(pageIndex = 1)
        CarsLoadType.Load -> currentParam.copy(pageIndex = nextCarsPageIndex(pageIndexByLoadedCount))
        CarsLoadType.Reload -> if (currentParam.search.trim().isNotEmpty()) {
            createDefaultParams("").copy(pageIndex = 1)
        } else {
            currentParam.copy(pageIndex = 1)
        }
    }
    val requestMap = params.toRequestMap(userService.user.userId, shop.storeId, currentStatus, ids)
    return try {
        // The reply is cast to a map; any other type throws and is caught by the catch below.
        val res = httpManager.post(
            "stores/get/bills?",
            requestMap,
        ) as Map<String, Any>
        if (res.responseCode() != 200) return false
        onSuccess(params, res["data"].toCarsResponseData(params.pageIndex))
        true
    } catch (e: Exception) {
        logger.error("[AdjustPriceCars] getCars error", e.message ?: "")
        false
    }
}

/**
 * Sends only the search text, status, ids and paging, so filters do not apply to searches. Reload
 * keeps the search text and resets everything else.
 */
internal suspend fun searchCars(
    loadType: CarsLoadType,
    currentShop: Shop?,
    currentStatus: String,
    currentParam: CarsCarParams,
    ids: List<Any>,
    pageIndexByLoadedCount: Int,
    onSuccess: (CarsCarParams, CarsResponseData) -> Unit,
): Boolean {
    val shop = currentShop ?: return false
    val search = currentParam.search
    val params = when (loadType) {
        CarsLoadType.Refresh -> currentParam.copy(pageIndex = 1)
        CarsLoadType.Load -> currentParam.copy(pageIndex = nextCarsPageIndex(pageIndexByLoadedCount))
        CarsLoadType.Reload -> createDefaultParams(search).copy(pageIndex = 1)
    }
    val requestMap = mapOf(
        "userId" to userService.user.userId,
        "storeId" to shop.storeId,
        "search" to params.search,
        "saleStatus" to currentStatus,
        "ids" to ids.toRequestIds(),
        "currentPage" to params.pageIndex,
        "pageSize" to ADJUST_CAR_PAGE_SIZE,
        "version" to "V2",
    )
    return try {
        val res = httpManager.post(
            "stores/search/bills?",
            requestMap,
        ) as Map<String, Any>
        if (res.responseCode() != 200) return false
        onSuccess(params, res["data"].toCarsResponseData(params.pageIndex))
        true
    } catch (e: Exception) {
        logger.error("[AdjustPriceCars] searchCars error", e.message ?: "")
        false
    }
}

/**
 * Incoming rows get full image URLs and a click flag taken from selectedIds. On Load they merge
 * into the current rows: a row with the same non-zero id is replaced in place, and the rest are
 * appended, so rows with id 0 are always appended. Refresh and Reload replace the list. The
 * condition comes from the reply, falling back to the current one on Load and to the defaults
 * otherwise, and it carries the reply's last-page flag.
 */
internal fun updateCars(
    loadType: CarsLoadType,
    data: CarsResponseData,
    currentRows: List<ShopCar>,
    currentCondition: CarsCarCondition,
    selectedIds: List<Int>,
): UpdateCarsResult {
    val incoming = data.bills.map {
        it.normalizeCarImage().copy(click = selectedIds.contains(it.adjustCarId()))
    }
    val rows = if (loadType == CarsLoadType.Load) {
        val merged = currentRows.toMutableList()
        incoming.forEach { item ->
            val index = merged.indexOfFirst { it.adjustCarId() == item.adjustCarId() && item.adjustCarId() != 0 }
            if (index >= 0) merged[index] = item else merged.add(item)
        }
        merged
    } else {
        incoming
    }
    val baseCondition = (data.condition ?: if (loadType == CarsLoadType.Load) {
        currentCondition
    } else {
        createDefaultCondition()
    }).copy(isLastPage = data.isLastPage)
    return UpdateCarsResult(rows = rows, condition = baseCondition)
}

/**
 * Rounds up, so a partly filled last page still counts as a loaded page. 40 rows give page 3, 45
 * rows give page 4, and 0 rows give page 1; negative counts are treated as 0.
 */
private fun nextCarsPageIndex(loadedCount: Int): Int {
    val normalizedLoadedCount = loadedCount.coerceAtLeast(0)
    val pagesLoaded = (normalizedLoadedCount + ADJUST_CAR_PAGE_SIZE - 1) / ADJUST_CAR_PAGE_SIZE
    return pagesLoaded + 1
}

/**
 * Flattens the filter params into the request body, with brands as route maps and the ids cleaned
 * by toRequestIds.
 */
private fun CarsCarParams.toRequestMap(
    userId: Long,
    storeId: Int,
    saleStatus: String,
    ids: List<Any> = emptyList(),
): Map<String, Any?> = mapOf(
    "userId" to userId,
    "storeId" to storeId,
    "brand" to brand.map { it.toRouteMap() },
    "gearbox" to gearbox,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "carAge" to carAge,
    "environmentalStandard" to environmentalStandard,
    "fuel" to fuel,
    "driveMode" to driveMode,
    "zuowei" to zuowei,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "displacement" to displacement,
    "cartype" to cartype,
    "carport" to carport,
    "sort" to sort,
    "saleStatus" to saleStatus,
    "ids" to ids.toRequestIds(),
    "currentPage" to pageIndex,
    "pageSize" to ADJUST_CAR_PAGE_SIZE,
    "version" to "V2",
)

/**
 * Any value that is not a map gives empty default data. Total pages and total each take the first
 * positive value among the keys tried, or 0.
 */
private fun Any?.toCarsResponseData(pageIndex: Int): CarsResponseData {
    val map = asMap() ?: return CarsResponseData()
    val bills = map["bills"].asMapList().map { it.toShopCar() }
    val condition = map["condition"].asMap()
    val pageInfo = map["pageInfo"].asMap().orEmpty()
    val totalPages = listOf(
        pageInfo["totalPage"].asInt(),
        pageInfo["totalPages"].asInt(),
        condition?.get("totalPages").asInt(),
        condition?.get("totalPage").asInt(),
    ).firstOrNull { it > 0 } ?: 0
    val total = listOf(
        pageInfo["total"].asInt(),
        map["total"].asInt(),
        condition?.get("totals").asInt(),
        condition?.get("total").asInt(),
    ).firstOrNull { it > 0 } ?: 0
    // An explicit flag from the server wins over the computed one; the first key holding a
    // readable boolean is used.
    val backendLastPage =
        pageInfo["isLastPage"].asBooleanOrNull()
            ?: pageInfo["lastPage"].asBooleanOrNull()
            ?: condition?.get("isLastPage").asBooleanOrNull()
            ?: condition?.get("lastPage").asBooleanOrNull()
    // Without a flag from the server, judge by page count, then by total, then by a short page.
    val computedLastPage = when {
        // Page 2 of 3 gives false. With a total of 45 on page 3, 3 × 20 = 60 ≥ 45 gives true. With
        // neither count known, a page of 12 rows counts as the last.
        totalPages > 0 -> pageIndex >= totalPages
        total > 0 -> pageIndex * ADJUST_CAR_PAGE_SIZE >= total
        else -> bills.size < ADJUST_CAR_PAGE_SIZE
    }
    val isLastPage = backendLastPage ?: computedLastPage
    return CarsResponseData(
        bills = bills,
        condition = condition?.let {
            // When no positive page count was found, the condition's own totalPages is read, with
            // 1 as the fallback.
            val resolvedTotalPages = if (totalPages > 0) totalPages else it["totalPages"].asInt(1)
            it.toCarsCondition().copy(
                totalPages = resolvedTotalPages,
                isLastPage = isLastPage,
            )
        },
        isLastPage = isLastPage,
    )
}

/**
 * Each missing or empty option list falls back to the default condition's list, so a partial reply
 * still leaves usable pickers.
 */
private fun Map<String, Any?>.toCarsCondition(): CarsCarCondition {
    val defaults = createDefaultCondition()
    return CarsCarCondition(
        totalPages = this["totalPages"].asInt(defaults.totalPages),
        brand = this["brand"].asValueList(),
        gearbox = this["gearbox"].asStringList(defaults.gearbox),
        vehicleMileage = this["vehicleMileage"].asStringList(defaults.vehicleMileage),
        priceRate = this["priceRate"].asStringList(defaults.priceRate),
        cartype = this["cartype"].asStringList(defaults.cartype),
        driveMode = this["driveMode"].asStringList(defaults.driveMode),
        displacement = this["displacement"].asStringList(defaults.displacement),
        fuel = this["fuel"].asStringList(defaults.fuel),
        carport = this["carport"].asCarportList(defaults.carport),
        isLastPage = this["isLastPage"].asBoolean(defaults.isLastPage),
    )
}

// Functions that read loose filter, brand, car and image data from maps and lists into
// typed models. The conversion helpers they call are extension functions declared
// elsewhere in this file:
//   CarsCarParams.normalizeCarsFilterDefaults(), Any?.asImageItemList(),
//   Any?.isBlankImageValue(), Any?.asMap(), Any?.asValueList(), Any?.asStringList(),
//   Any?.asString(defaultValue), Any?.asInt(defaultValue), Any?.asBoolean(defaultValue)

@JvmName("toCarsFilterParamsOf")
private fun toCarsFilterParams(value: Any?, base: CarsCarParams): CarsCarParams = value.toCarsFilterParams(base)
/**
 * Only keys present in the payload replace fields, so absent keys keep the base values, and a
 * value that is not a map returns base unchanged. The result is normalized so it can be compared
 * with normalized params.
 */
private fun Any?.toCarsFilterParams(base: CarsCarParams): CarsCarParams {
    val source = this.asMap()?.unwrapCarsFilterPayload() ?: return base
    return base.copy(
        brand = source.filterBrandOrBase(base.brand),
        cartype = source.filterListOrBase("cartype", base.cartype),
        priceRate = source.filterTextOrBase("priceRate", base.priceRate, "不限"),
        gearbox = source.filterTextOrBase("gearbox", base.gearbox, "全部"),
        outColor = source.filterListOrBase("outColor", base.outColor),
        innerColor = source.filterListOrBase("innerColor", base.innerColor),
        carAge = source.filterTextOrBase("carAge", base.carAge, "全部"),
        environmentalStandard = source.filterListOrBase(
            "environmentalStandard",
            base.environmentalStandard
        ),
        fuel = source.filterListOrBase("fuel", base.fuel),
        vehicleMileage = source.filterTextOrBase("vehicleMileage", base.vehicleMileage, "不限"),
        driveMode = source.filterListOrBase("driveMode", base.driveMode),
        zuowei = source.filterListOrBase("zuowei", base.zuowei),
        displacement = source.filterTextOrBase("displacement", base.displacement, "不限"),
        carport = source.filterTextOrBase("carport", base.carport, "全部"),
        sort = source.filterTextOrBase("sort", base.sort, "最新上架", neutralCarsSortValues)
    ).normalizeCarsFilterDefaults()
}

private fun Map<String, Any?>.filterBrandOrBase(base: List<CarsBrandSelection>): List<CarsBrandSelection> {
    return when {
        // "brand" takes priority over "brandInfo" when both are present.
        containsKey("brand") -> parseBrandArray(get("brand"))
        containsKey("brandInfo") -> parseBrandArray(get("brandInfo"))
        else -> base
    }
}

private fun Map<String, Any?>.filterListOrBase(key: String, base: List<String>): List<String> {
    // A key that is present but empty or null clears the list instead of keeping the base.
    return if (containsKey(key)) get(key).asStringList() else base
}

private fun Map<String, Any?>.filterTextOrBase(
    key: String,
    base: String,
    defaultValue: String,
    neutralValues: Set<String> = neutralCarsFilterValues
): String {
    // A present key with a blank or neutral value resets the field to its default; an absent key
    // keeps the base.
    if (!containsKey(key)) return base
    val text = get(key).asString().trim()
    return if (text.isBlank() || text in neutralValues) defaultValue else text
}

/**
 * A map holding any filter key is used as it is. Otherwise the search goes into the first of
 * "params", "data" and "param" that holds a map, and this map is returned only when none of them
 * does.
 */
private fun Map<String, Any?>.unwrapCarsFilterPayload(): Map<String, Any?> {
    if (isCarsFilterPayload()) return this

    val nested = (get("params").asMap()
        ?: get("data").asMap()
        ?: get("param").asMap())
        ?.unwrapCarsFilterPayload()

    return nested ?: this
}

private fun Map<String, Any?>.isCarsFilterPayload(): Boolean {
    return listOf(
        "brand",
        "brandInfo",
        "cartype",
        "priceRate",
        "gearbox",
        "outColor",
        "innerColor",
        "carAge",
        "environmentalStandard",
        "fuel",
        "driveMode",
        "zuowei",
        "vehicleMileage",
        "displacement",
        "carport",
        "sort"
    ).any { containsKey(it) }
}

/**
 * Accepts a list, a JSON array or the text of one, parsing each element separately, or a single
 * brand map. Entries without brand and series text are dropped.
 */
private fun parseBrandArray(value: Any?): List<CarsBrandSelection> {
    val list = value.asValueList()
    if (list.isNotEmpty()) {
        return list.mapNotNull { item ->
            parseBrandSelection(item).takeIf { it.brand.isNotBlank() || it.series.isNotBlank() }
        }
    }

    val single = parseBrandSelection(value)
    return if (single.brand.isNotBlank() || single.series.isNotBlank()) listOf(single) else emptyList()
}

private fun parseBrandSelection(value: Any?): CarsBrandSelection {
    // Values that are not maps give an empty selection, which callers treat as no brand.
    val map = value.asMap() ?: return CarsBrandSelection()
    return CarsBrandSelection(
        brand = map["brand"].asString(),
        carBrandId = map["carBrandId"].asString(),
        series = map["series"].asString(),
        carSeriesId = map["carSeriesId"].asString()
    )
}

/**
 * Brand chips show "brand series" when a series id is set, and only the brand otherwise; other
 * chips show each value's text. If every text is blank, the string form of the whole value is
 * shown, so the chip is never empty.
 */
private fun CarsSelectedFilterItem.selectedValueTexts(): List<String> {
    val values = value.asValueList().ifEmpty { listOf(value) }
    return values.mapNotNull { selectedValue ->
        when (type) {
            "车辆品牌" -> {
                val brand = parseBrandSelection(selectedValue)
                if (brand.carSeriesId.isBlank()) {
                    brand.brand
                } else {
                    "${brand.brand} ${brand.series}"
                }
            }

            else -> selectedValue.asString()
        }.trim().takeIf { it.isNotBlank() }
    }.ifEmpty {
        listOf(value.asString())
    }
}

/**
 * The car's id is sbId, or billId when sbId is 0. Selection, merging and emitted ids all use this
 * value.
 */
private fun ShopCar.adjustCarId(): Int = sbId.takeIf { it != 0 } ?: billId
@JvmName("adjustCarIdOf")
private fun adjustCarId(car: ShopCar): Int = car.adjustCarId()

/**
 * Fills in full URLs for the cover and every image item; blank URLs stay blank.
 */
private fun ShopCar.normalizeCarImage(): ShopCar {
    val imageList = carImg.toImageList()
    val normalizedCover = fillImageUrl(imageList.first)
    val normalizedList = imageList.list.map { item -> item.copy(url = fillImageUrl(item.url)) }
    return copy(carImg = imageList.copy(list = normalizedList, first = normalizedCover))
}

private fun fillImageUrl(url: String): String {
    if (url.isBlank()) return ""
    // Absolute http and https addresses are kept as they are; anything else is treated as a path
    // under the image download host.
    return if (url.startsWith("http://") || url.startsWith("https://")) url else "https://download.images.example/img/$url"
}

/**
 * Field readers fall back to older key names. sbId uses "id" when "sbId" is absent or unreadable,
 * and billId tries "billId", then "targetCarId", then "id". For {"id": 7}, both sbId and billId
 * become 7. A present "0" counts as 0, not as missing.
 */
private fun Map<String, Any?>.toShopCar(): ShopCar {
    val raw = this
    val sbId = raw["sbId"].asInt(raw["id"].asInt())
    val imageValue = raw.firstCarImageValue()
    return ShopCar(
        sbId = sbId,
        carImg = imageValue.toImageList(),
        carVideo = raw["carVideo"].asString(),
        billType = raw["billType"].asString("二手车").ifBlank { "二手车" },
        carType = raw["carType"].asString("私家车").ifBlank { "私家车" },
        truckType = raw["truckType"].asString(),
        carSystem = raw["carSystem"].asString(raw["carSeries"].asString()),
        firstLicenceDate = raw["firstLicenceDate"].asString(),
        vehicleMileage = raw["vehicleMileage"].asString(),
        carMotor = raw["carMotor"].asString(),
        carGearbox = raw["carGearbox"].asString(),
        zuowei = raw["zuowei"].asInt(raw["seats"].asInt()),
        carLocation = raw["carLocation"].asString(raw["location"].asString()),
        shopPrice = raw["shopPrice"].asString(raw["price"].asString()),
        externalBiddingPrice = raw["externalBiddingPrice"].asString(),
        hallShopPrice = raw["hallShopPrice"].asString(),
        hallPrice = raw["hallPrice"].asString(),
        priceType = raw["priceType"].asInt(),
        hallPriceType = raw["hallPriceType"].asInt(),
        floorPrice = raw["floorPrice"].asString(),
        dyLive = raw["dyLive"].asBoolean(),
        ksLive = raw["ksLive"].asBoolean(),
        wxLive = raw["wxLive"].asBoolean(),
        dyReason = raw["dyReason"].asString(),
        ksReason = raw["ksReason"].asString(),
        carVIN = raw["carVIN"].asString(),
        licenseNumber = raw["licenseNumber"].asString(),
        carport = raw["carport"].asString(),
        carInfoType = raw["carInfoType"].asString(),
        trailerType = raw["trailerType"].asString(),
        suspendType = raw["suspendType"].asString(),
        axlesNumber = raw["axlesNumber"].asString(),
        truckSeating = raw["truckSeating"].asString(),
        truckActuator = raw["truckActuator"].asString(),
        billId = raw["billId"].asInt(raw["targetCarId"].asInt(raw["id"].asInt())),
        click = raw["click"].asBoolean(),
        depositLabel = raw["depositLabel"].asString(),
        isNew = raw["isNew"].asBoolean(),
        isEarnestMoney = raw["isEarnestMoney"].asBoolean(),
        detectionReportId = raw["detectionReportId"].asInt(),
        saleStatus = raw["saleStatus"].asString()
    )
}

/**
 * The first key in this order holding a non-blank value supplies the images; toImageList then
 * works out its shape.
 */
private fun Map<String, Any?>.firstCarImageValue(): Any? {
    val keys = listOf(
        "carImg", "carImage", "carImages", "carImgList", "imgList",
        "imageList", "images", "imgs", "pics", "photos", "firstImg", "firstImage",
        "cover", "coverUrl", "pic", "carPic", "img", "image", "url"
    )
    return keys.firstNotNullOfOrNull { key -> get(key)?.takeIf { !it.isBlankImageValue() } }
}

/**
 * Handles ready-made models, maps holding lists and a cover under several names, plain URL
 * strings, and JSON or comma-separated lists of URL strings or maps.
 */
private fun Any?.toImageList(): ImageList {
    return when (this) {
        is ImageList -> this
        is ImageItem -> ImageList(list = listOf(this), first = url)
        else -> {
            val source = asMap()
            if (source != null) {
                val listValue = (source["list"].asImageItemList() +
                    source["items"].asImageItemList() +
                    source["images"].asImageItemList() +
                    source["imgs"].asImageItemList() +
                    source["carImgList"].asImageItemList())
                    .distinctBy { it.url }
                // The cover is the first non-blank of these keys; when all are blank, the first
                // list item's URL is used.
                val first = source["first"].asString().ifBlank {
                    source["firstImg"].asString().ifBlank {
                        source["cover"].asString().ifBlank {
                            source["pic"].asString().ifBlank {
                                source["img"].asString().ifBlank {
                                    source["image"].asString().ifBlank {
                                        source["url"].asString()
                                    }
                                }
                            }
                        }
                    }
                }
                ImageList(list = listValue, first = first.ifBlank { listValue.firstOrNull()?.url.orEmpty() })
            } else {
                val url = asString().trim()
                // A string starting with "[" or "{" is not taken as a URL; it falls through to
                // list parsing.
                if (url.isNotBlank() && !url.startsWith("[") && !url.startsWith("{")) {
                    ImageList(list = listOf(ImageItem(url = url)), first = url)
                } else {
                    // Each element gives a URL either as text or from the first non-blank of its
                    // URL keys. Elements without one are dropped, and the remaining ones are
                    // numbered by position.
                    val urls = asValueList().mapNotNull { value ->
                        value.asString().trim().takeIf { it.isNotBlank() }
                            ?: value.asMap()?.let { map ->
                                map["url"].asString().ifBlank {
                                    map["src"].asString().ifBlank {
                                        map["path"].asString().ifBlank {
                                            map["image"].asString().ifBlank {
                                                map["img"].asString()
                                            }
                                        }
                                    }
                                }.takeIf { it.isNotBlank() }
                            }
                    }
                    ImageList(
                        list = urls.mapIndexed { index, itemUrl -> ImageItem(sortIndex = index, url = itemUrl) },
                        first = urls.firstOrNull().orEmpty()
                    )
                }
            }
        }
    }
}

@JvmName("asImageItemListOf")
private fun Any?.asImageItemList(): List<ImageItem> = asImageItemList(this)
/**
 * Elements that parse as maps with a URL are used directly. Otherwise a non-blank string element
 * becomes an item, with its position as the first constructor argument.
 */
private fun asImageItemList(value: Any?): List<ImageItem> {
    if (value is ImageList) return asImageItemListTemp(value)
    if (value is ImageItem) return listOf(value)
    val list = asValueList(value)
    if (list.isNotEmpty()) {
        return list.mapIndexedNotNull { index, item ->
            val map = asMap(item)
            val mapped = map?.let { toImageItem(it) }
            if (mapped != null && mapped.url.isNotBlank()) mapped
            else asString(item).trim().ifBlank { null }?.let {
                ImageItem(
                    index,
                    url = it
                )
            }
        }
    }
    return asMapList(value).map { toImageItem(it) }.filter { it.url.isNotBlank() }
}

/**
 * Adds the cover as an item too, then drops items that repeat a URL, so a cover already in the
 * list appears once.
 */
private fun asImageItemListTemp(value: ImageList): List<ImageItem> {
    val first = value.first.takeIf { it.isNotBlank() }?.let { ImageItem(url = it) }
    return (value.list + listOfNotNull(first)).distinctBy { it.url }
}

// The image address is taken from the first non-blank of several possible keys.
private fun toImageItem(value: Map<String, Any?>): ImageItem = ImageItem(
    asInt(value["sortIndex"]),
    asInt(value["type"]),
    asString(value["url"])
        .ifBlank { asString(value["src"]) }
        .ifBlank { asString(value["path"]) }
        .ifBlank { asString(value["image"]) }
        .ifBlank { asString(value["img"]) }
        .ifBlank { asString(value["first"]) }
        .ifBlank { asString(value["firstImg"]) }
        .ifBlank { asString(value["cover"]) }
        .ifBlank { asString(value["pic"]) },
    asString(value["remarks"])
)

/**
 * Keeps ids that read as non-zero integers, in first-seen order without repeats; ["5", 5, 0, "x"]
 * gives [5].
 */
private fun normalizeIdList(ids: List<Any>): List<Int> =
    ids.mapNotNull { asInt(it).takeIf { id -> id != 0 } }.distinct()

@JvmName("toRequestIdsOf")
private fun List<Any?>.toRequestIds(): List<Int> = toRequestIds(this)
private fun toRequestIds(value: List<Any?>): List<Int> =
    value.mapNotNull { asInt(it).takeIf { id -> id != 0 } }.distinct()

@JvmName("isBlankImageValueOf")
private fun Any?.isBlankImageValue(): Boolean = isBlankImageValue(this)
/**
 * null, JSON null, blank text and empty lists, arrays or maps count as no image, so the key search
 * moves on to the next key.
 */
private fun isBlankImageValue(value: Any?): Boolean =
    when (value) {
        null, JSONObject.NULL -> true
        is String -> value.trim().isEmpty()
        is List<*> -> value.isEmpty()
        is JSONArray -> value.length() == 0
        is Map<*, *> -> value.isEmpty()
        else -> false
    }


@JvmName("responseCodeOf")
private fun Map<String, Any?>.responseCode(): Int = responseCode(this)
/**
 * Reads the first non-null of "code", "status" and "responseCode". A numeric string such as "200"
 * parses, and a value that does not read as an integer gives 0.
 */
private fun responseCode(value: Map<String, Any?>): Int =
    asInt(value["code"] ?: value["status"] ?: value["responseCode"])


@Suppress("UNCHECKED_CAST")
@JvmName("asMapOf")
private fun Any?.asMap(): Map<String, Any?>? = asMap(this)
/**
 * JSON objects, and strings holding one, are converted to plain maps; a string that does not parse
 * gives null. Existing maps are cast without checking their key types.
 */
private fun asMap(value: Any?): Map<String, Any?>? =
    when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> toMapValue(value)
        is String -> runCatching { toMapValue(JSONObject(value)) }.getOrNull()
        else -> null
    }

@JvmName("asMapListOf")
private fun Any?.asMapList(): List<Map<String, Any?>> = asMapList(this)
/**
 * Elements that are not maps are skipped.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> =
    when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> (0 until value.length()).mapNotNull { index -> asMap(value.opt(index)) }
        else -> emptyList()
    }

@JvmName("asValueListOf")
private fun Any?.asValueList(): List<Any?> = asValueList(this)
/**
 * A plain string counts as a list only when it is JSON array text or contains a comma: "a,b" gives
 * ["a", "b"], while "a" gives an empty list.
 */
private fun asValueList(value: Any?): List<Any?> =
    when (value) {
        is List<*> -> value.map { toJsonValue(it) }
        is JSONArray -> toListValue(value)
        is String -> {
            val text = value.trim()
            when {
                text.startsWith("[") -> runCatching { toListValue(JSONArray(text)) }.getOrDefault(emptyList())
                text.contains(",") -> text.split(",").map { it.trim() }.filter { it.isNotBlank() }
                else -> emptyList()
            }
        }
        else -> emptyList()
    }

@JvmName("asStringListOf")
private fun Any?.asStringList(defaultValue: List<String> = emptyList()): List<String> = asStringList(this, defaultValue)
/**
 * Unlike asValueList, a single string without commas becomes a one-element list. Null and blank
 * elements are dropped, and the default is returned whenever the result is empty.
 */
private fun asStringList(value: Any?, defaultValue: List<String> = emptyList()): List<String> {
    val result = when (value) {
        is List<*> -> value.mapNotNull { it?.toString()?.trim()?.ifBlank { null } }
        is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index)?.toString()?.trim()?.ifBlank { null } }
        is String -> when {
            value.isBlank() -> emptyList()
            value.contains(",") -> value.split(",").map { it.trim() }.filter { it.isNotBlank() }
            else -> listOf(value)
        }
        else -> emptyList()
    }
    return result.ifEmpty { defaultValue }
}

@JvmName("asCarportListOf")
private fun Any?.asCarportList(defaultValue: List<String> = emptyList()): List<String> = asCarportList(this, defaultValue)
private fun asCarportList(value: Any?, defaultValue: List<String> = emptyList()): List<String> {
    // Falls back to asStringList, so a single carport name without commas still counts.
    val values = asValueList(value).ifEmpty { asStringList(value) }
    return values
        .map { asSelectorText(it).trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .ifEmpty { defaultValue }
}

@JvmName("asSelectorTextOf")
private fun Any?.asSelectorText(defaultValue: String = ""): String = asSelectorText(this, defaultValue)
/**
 * A map yields its first non-blank label under these keys; for example, {"name": "A"} gives "A".
 * Other values without a label give the default.
 */
private fun asSelectorText(value: Any?, defaultValue: String = ""): String =
    when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> asMap(value)?.let { map ->
            listOf("value", "label", "name", "title", "text", "carport", "carportName", "storeName")
                .firstNotNullOfOrNull { key -> asString(map[key]).trim().takeIf { it.isNotBlank() } }
        } ?: defaultValue
    }

@JvmName("asStringOf")
private fun Any?.asString(defaultValue: String = ""): String = asString(this, defaultValue)
private fun asString(value: Any?, defaultValue: String = ""): String =
    when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        else -> value.toString()
    }

@JvmName("asIntOf")
private fun Any?.asInt(defaultValue: Int = 0): Int = asInt(this, defaultValue)
/**
 * A decimal string such as "12.5" fails to parse and gives the default, while the number 12.9
 * becomes 12. true reads as 1.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int =
    when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }

@JvmName("asBooleanOf")
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = asBoolean(this, defaultValue)
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean =
    asBooleanOrNull(value) ?: defaultValue

@JvmName("asBooleanOrNullOf")
private fun Any?.asBooleanOrNull(): Boolean? = asBooleanOrNull(this)
/**
 * Accepts booleans, numbers (non-zero is true) and common yes/no words in any case. Anything else
 * gives null, so callers can try the next source.
 */
private fun asBooleanOrNull(value: Any?): Boolean? =
    when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "y", "yes", "true" -> true
            "0", "n", "no", "false" -> false
            else -> null
        }

        else -> null
    }

/**
 * Recursively turns JSON objects and arrays, and maps with non-string keys, into plain maps and
 * lists. JSON null becomes null, and entries with null keys are dropped.
 */
private fun toJsonValue(value: Any?): Any? =
    when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMapValue(value)
        is JSONArray -> toListValue(value)
        is Map<*, *> -> value.entries.mapNotNull { (key, item) -> key?.toString()?.let { it to toJsonValue(item) } }.toMap()
        is List<*> -> value.map { toJsonValue(it) }
        else -> value
    }

private fun toMapValue(value: JSONObject): Map<String, Any?> =
    value.keys().asSequence().associateWith { key -> toJsonValue(value.opt(key)) }

private fun toListValue(value: JSONArray): List<Any?> =
    (0 until value.length()).map { index -> toJsonValue(value.opt(index)) }

private fun carsCallback(state: State<(List<Any?>) -> Unit>): (List<Any?>) -> Unit =
    state.value

// Small readers and writers for the state values the cars screen keeps, plus handler lookups.

private fun readCarsCallback(callback: State<(String, Map<String, Any?>) -> Unit>): (String, Map<String, Any?>) -> Unit {
    return callback.value
}

private fun setSelectedShop(selectedShop: MutableState<Shop?>, shop: Shop?) {
    selectedShop.value = shop
}

private fun setSelectedFilters(selectedFilters: MutableState<MutableList<CarsSelectedFilterItem>>, value: MutableList<CarsSelectedFilterItem>) {
    selectedFilters.value = value
}

private fun setShopCars(shopCars: MutableState<MutableList<ShopCar>>, value: MutableList<ShopCar>) {
    shopCars.value = value
}

private fun setCarCondition(carCondition: MutableState<CarsCarCondition>, value: CarsCarCondition) {
    carCondition.value = value
}

private fun setCarParams(carParams: MutableState<CarsCarParams>, value: CarsCarParams) {
    carParams.value = value
}

private fun setSelectedIds(selectedIds: MutableState<MutableList<Int>>, value: MutableList<Int>) {
    selectedIds.value = value
}

private fun setKeyword(keyword: MutableState<String>, value: String) {
    keyword.value = value
}

private fun setQuery(query: MutableState<String>, value: String) {
    query.value = value
}

private fun isFilterVisible(visible: State<Boolean>): Boolean {
    return visible.value
}

private fun readSelectHandler(handler: State<(Any?) -> Unit>): (Any?) -> Unit {
    return handler.value
}

private fun readRemoveHandler(handler: State<(Any?) -> Unit>): (Any?) -> Unit {
    return handler.value
}

private fun readResetHandler(handler: State<(Any?) -> Unit>): (Any?) -> Unit {
    return handler.value
}
