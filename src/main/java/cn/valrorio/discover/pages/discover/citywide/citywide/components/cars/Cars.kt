/*
 * Builds the citywide cars page in Jetpack Compose: a location and search header, a selector bar,
 * removable filter tags and a pull-to-refresh paged car list. CitywideCars creates all state as
 * remembered holders and passes them by reference to plain functions, which read and write them
 * directly. Each change of criteria stores a new CitywideCarParam and calls loadData. The change
 * can come from route params, events from other pages, search, tag removal or refresh. loadData
 * fetches page one, then runs the newest param that was queued while it was busy. Before details
 * open, openCar saves rows, param and scroll position to CitywideCarsReturnCache, restored on the
 * next composition so the tapped row can shake on return.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.userService
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.citywide.citywideThemeColor
import cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item.preloadCitywideCarItemResources
import cn.valrorio.discover.services.CitywideCarParam
import cn.valrorio.discover.services.asMap
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item.toCitywideCarItemData
import cn.valrorio.discover.services.CitywideCarsResponse
import cn.valrorio.discover.services.citywideService
import cn.valrorio.discover.services.asLong
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.getCitywideService
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.discover.services.toRequestMap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.utils.EventUtil
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item.CitywideCarItem
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.services.CitywideBrandItem
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asString
import org.json.JSONObject
import org.json.JSONArray
import cn.valrorio.discover.pages.discover.wholesale.wholesale.EmptyState
import cn.valrorio.discover.pages.discover.wholesale.wholesale.LoadingState
import cn.valrorio.discover.pages.discover.wholesale.wholesale.PressableRow

// The citywide cars page: search header, selector bar, selected tags and the refreshable car list.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CitywideCars(
    parentId: String = "",
    returnShakeSignal: Long = 0L,
    routeParam: Map<String, Any?>? = null,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
    onCarClick: (Map<String, Any?>) -> Unit = {},
) {
    // The scope is tied to this composition, so loads launched from buttons, search and event
    // handlers are cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The two fractions are of the viewport size, so the list keeps rows prepared up to half a
    // screen ahead of and behind the visible area.
    val cacheWindow = remember { LazyLayoutCacheWindow(0.5f, 0.5f) }
    // State and scroll position kept from the last time the page was left
    val savedPair = remember { CitywideCarsReturnCache.restore() }
    val savedState = savedPair.first
    val savedLayout = savedPair.second
    // The index and pixel offset come from the listState values saveReturnState stored when a car
    // was opened, so coming back from details lands on the same row.
    val listState = rememberLazyListState(
        cacheWindow = cacheWindow,
        initialFirstVisibleItemIndex = savedLayout.first,
        initialFirstVisibleItemScrollOffset = savedLayout.second
    )
    // JSON criteria key of the last market match. matchCars compares against it before reloading,
    // and openCar writes it into the return cache.
    val lastMatchParamKey = remember {
        mutableStateOf(savedState?.lastMatchParamKey ?: "")
    }
    // Keyed on savedState, so a restored data source instance is reused with its loaded pages
    // intact. Otherwise a fresh one pages 10 rows at a time, using rowStableKey for item identity.
    // The 10 matches the page size hard-coded in loadData, requestSmoothPage and toSmoothPage.
    val smoothList = remember(savedState) {
        savedState?.smoothList ?: SmoothPagedListDataSource(
            pageSize = 10,
            itemKey = ::rowStableKey
        )
    }
    val param = remember { mutableStateOf(savedState?.param ?: CitywideCarParam()) }
    // param is what the UI edits; pagingParam is the copy that later pages are requested with.
    // loadData writes the same page-one request into both, so they differ only between a criteria
    // change and the start of its load, and while typed search text has not been submitted.
    val pagingParam = remember { mutableStateOf((savedState?.param ?: CitywideCarParam()).copy(pageIndex = 1)) }
    // Mirror of the loaded rows. Its emptiness decides whether the loading overlay covers the
    // list.
    val dataList = remember { mutableStateOf(savedState?.dataList ?: emptyList()) }
    val condition = remember { mutableStateOf(savedState?.condition ?: emptyMap()) }
    // True for the whole of one loadData fetch. A second reload arriving meanwhile is queued in
    // pendingReloadParam instead of running.
    val isLoading = remember { mutableStateOf(false) }
    val pendingReloadParam = remember { mutableStateOf<CitywideCarParam?>(null) }
    // Set by a search submit so that a blur following it does not run the same search a second
    // time.
    val suppressNextSearchBlur = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // loadData stores the first page's lastPage result here, so it is true when page one already
    // ends the list, not only when no car was found. openCar saves it into the return cache.
    val noCars = remember { mutableStateOf(savedState?.noCars ?: false) }
    // Only the first visible index counts, not the offset, so the to-top button appears once the
    // second item has become the first visible one.
    val showToTop = remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    // True when restored from the cache. The route effect runs its first load only while this is
    // false. The event handlers that receive it as their loading holder set it true, so a load
    // they start also counts as the first load.
    val hasInitialLoaded = remember { mutableStateOf(savedState != null) }
    val lastRouteBrandKey = remember { mutableStateOf(savedState?.lastRouteBrandKey ?: "") }
    // Written by the scroll collector below with the first visible item's pixel offset only.
    // openCar stores it in the return cache.
    val lastY = remember { mutableLongStateOf(savedState?.lastY ?: 0L) }
    // Both keys start from the cached key of the row that was opened, so that row is already
    // marked active when the list is restored and shakes as soon as a return signal arrives.
    val pendingShakeKey = remember { mutableStateOf(savedState?.pendingShakeKey ?: "") }
    val returningShakeKey = remember { mutableStateOf(savedState?.pendingShakeKey ?: "") }
    // Last return signal value for which a shake started. It starts at 0 on each composition, so
    // any positive signal can trigger once.
    val consumedReturnShakeTick = remember { mutableLongStateOf(0L) }
    val returnShakeRunning = remember { mutableStateOf(false) }
    // This is passed to carsBoxContent as openingKey and to registerCarsEvents as routeText. It
    // holds the stable key of the row whose details are being opened, which highlights that row
    // until the route transition finishes.
    val searchText = remember { mutableStateOf("") }
    // Passed as openingRequestId and routeRequestId. It holds the System.nanoTime id that openCar
    // sends with the details navigation, so only the matching transition-finished event clears the
    // highlight.
    val pendingReloadTick = remember { mutableLongStateOf(0L) }
    // Read on each recomposition, but DisposableEffect(Unit) registers the event handlers once, so
    // events keep the value from the first composition. The row click and page requester receive
    // the current value. When it is false, navigation is blocked by check and paging is capped at
    // 5 pages.
    val funcAuth = userService.user.identity.status == "已实名" || userService.user.hideTrade
    // Recomputed only when the param instance changes. Every copy() made by the handlers is a new
    // instance, so the tags follow each criteria change.
    val selected = remember(param.value) { param.value.selectedItems() }

    // Runs once per entry into composition. It subscribes to the page events and consumes any
    // pending sticky events before the route effect's coroutine body runs.
    DisposableEffect(Unit) {
        registerCarsEvents(
            scope, lastMatchParamKey, hasInitialLoaded, lastRouteBrandKey, param, dataList, noCars,
            smoothList, isLoading, pendingReloadParam, pagingParam, condition, funcAuth,
            pendingReloadTick, searchText, listState, lastY, pendingShakeKey
        )
    }

    // Checked in order: a customer map starts a market match, a new route brand list replaces the
    // brand filter, and otherwise the first load runs once. Each branch that loads returns, so a
    // single routeParam value starts at most one request from here.
    LaunchedEffect(routeParam) {
        val routeCustomerParam = routeParam?.get("customer").asMap()
        if (routeCustomerParam != null) {
            matchCars(
                scope, lastMatchParamKey, hasInitialLoaded, lastRouteBrandKey, param, dataList, noCars,
                smoothList, isLoading, pendingReloadParam, pagingParam, condition, funcAuth, routeCustomerParam
            )
            return@LaunchedEffect
        }
        // Brands are searched at the top level of the route params and then inside nested maps, so
        // a brand page can send them either way.
        val routeBrandList = routeParam.routeBrandList()
        if (routeBrandList.isNotEmpty()) {
            val brandKey = routeBrandList.brandListKey()
            // Only a brand list whose key differs from the last one applied reloads. Coming back
            // from details with the same route params finds the cached key and falls through.
            // Because hasInitialLoaded is already true from the cache, the restored list is then
            // kept without any request.
            if (brandKey != lastRouteBrandKey.value) {
                lastRouteBrandKey.value = brandKey
                // Picking a brand from the route resets paging and drops the search keyword but
                // keeps every other filter.
                val nextParam = param.value.copy(brand = routeBrandList, pageIndex = 1, search = "")
                param.value = nextParam
                hasInitialLoaded.value = true
                loadData(
                    smoothList, param, isLoading, pendingReloadParam, pagingParam, dataList, noCars,
                    condition, funcAuth, scope, "reload", nextParam
                )
                return@LaunchedEffect
            }
        }
        // First load for a fresh page. It is skipped when the cache or an earlier event handler
        // already set the flag.
        if (!hasInitialLoaded.value) {
            hasInitialLoaded.value = true
            loadData(
                smoothList, param, isLoading, pendingReloadParam, pagingParam, dataList, noCars,
                condition, funcAuth, scope, "reload", param.value
            )
        }
    }

    LaunchedEffect(context) {
        // Keyed on the context so the item resources are warmed once per host, before rows need
        // them.
        preloadCitywideCarItemResources(context)
    }

    LaunchedEffect(returnShakeSignal) {
        // A signal of 0, the default, never triggers. Any other value may pick the pending row to
        // shake, subject to the checks in triggerReturnShake.
        if (returnShakeSignal > 0L) {
            triggerReturnShake(
                returnShakeSignal, pendingShakeKey, returnShakeRunning, consumedReturnShakeTick, returningShakeKey
            )
        }
    }

    LaunchedEffect(listState) {
        // snapshotFlow emits whenever the index or the offset changes. Only the offset is kept in
        // lastY, while the index itself is saved from listState by saveReturnState.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { pair ->
                lastY.longValue = pair.second.toLong()
            }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(citywideThemeColor("#F0F0F0")),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Typing only copies the text into param.search without a request. A search runs on submit
        // or blur, and both trim the keyword first.
        CitywideSearchHeader(
            location = param.value.location,
            search = param.value.search,
            onLocationClick = { openLocation(onNavigate, funcAuth, param) },
            onSearchChange = { value -> param.value = param.value.copy(search = value) },
            onSearchSubmit = { text ->
                submitSearch(
                    suppressNextSearchBlur, scope, param, hasInitialLoaded, smoothList, isLoading,
                    pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, text
                )
            },
            onSearchBlur = { text ->
                blurSearch(
                    suppressNextSearchBlur, scope, param, hasInitialLoaded, smoothList, isLoading,
                    pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, text
                )
            }
        )
        // Each button checks real-name status first. The button labelled 类型 opens the type
        // selector, and the one labelled 车型 opens the brand and series page.
        CitywideSelectorBar(
            onTypeClick = { openCartype(onNavigate, funcAuth, condition, param) },
            onBrandClick = { openBrand(onNavigate, funcAuth, param) },
            onPriceClick = { openPriceFilter(onNavigate, funcAuth, condition, param) },
            onFilterClick = { openUnnamedFilter(onNavigate, funcAuth, condition, param) }
        )
        // The tag row is removed entirely when no filter differs from its default, so the list
        // moves up by 30 dp.
        if (selected.isNotEmpty()) {
            CitywideSelectedTags(
                list = selected,
                onRemove = { key ->
                    removeSelectedAndReload(
                        scope, param, smoothList, isLoading, pendingReloadParam, pagingParam, dataList,
                        noCars, condition, funcAuth, key
                    )
                },
                onClear = {
                    clearSelectedAndReload(
                        scope, param, smoothList, isLoading, pendingReloadParam, pagingParam, dataList,
                        noCars, condition, funcAuth
                    )
                }
            )
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The refresh indicator follows isRefreshing, which refreshCars sets for the duration
            // of its load. A refresh keeps the current rows on screen instead of clearing them.
            Refresher(
                isRefreshing.value,
                {
                    refreshCars(
                        scope, isLoading, isRefreshing, param, smoothList, pendingReloadParam, pagingParam,
                        dataList, noCars, condition, funcAuth
                    )
                },
                modifier = Modifier.fillMaxSize()
            ) {
                // From here on, searchText and pendingReloadTick serve as the opening-row key and
                // the navigation request id, as the parameter names of carsBoxContent show.
                carsBoxContent(
                    smoothList, funcAuth, listState, pagingParam, condition, dataList, noCars,
                    returnShakeSignal, returningShakeKey, consumedReturnShakeTick, returnShakeRunning,
                    pendingShakeKey, onNavigate, onCarClick, param, searchText, lastRouteBrandKey,
                    lastMatchParamKey, lastY, pendingReloadTick
                )
            }
            // A reload clears dataList, so the overlay shows during criteria changes. A pull
            // refresh leaves the rows in place, so the overlay stays hidden.
            if (isLoading.value && dataList.value.isEmpty()) {
                LoadingState()
            }
            if (showToTop.value) {
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(bottom = 50.dp, end = 20.dp)
                        .size(40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .clickable {
                            // scrollToItem jumps without animation. As showToTop depends on the
                            // first visible index, the button disappears right after the jump.
                            scope.launch { listState.scrollToItem(0) }
                        }
                )
            }
        }
    }
}

// The car list inside the refresher. Pages after the first are requested with the paging param;
// the row the page returns to shakes once, and a tapped row opens the car's details.
@Composable
private fun carsBoxContent(
    smoothList: SmoothPagedListDataSource<CitywideCarRow>,
    funcAuth: Boolean,
    listState: LazyListState,
    pagingParam: MutableState<CitywideCarParam>,
    condition: MutableState<Map<String, List<String>>>,
    dataList: MutableState<List<CitywideCarRow>>,
    noCars: MutableState<Boolean>,
    returnShakeSignal: Long,
    returningShakeKey: MutableState<String>,
    consumedReturnShakeTick: MutableLongState,
    returnShakeRunning: MutableState<Boolean>,
    pendingShakeKey: MutableState<String>,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    onCarClick: (Map<String, Any?>) -> Unit,
    param: MutableState<CitywideCarParam>,
    openingKey: MutableState<String>,
    lastRouteBrandKey: MutableState<String>,
    lastMatchParamKey: MutableState<String>,
    lastY: MutableLongState,
    openingRequestId: MutableLongState,
) {
    // Keyed on the holder and not its value, so the requester reads each new pagingParam without
    // being rebuilt. A change in funcAuth builds a new one, so the page cap follows verification
    // status.
    val requestPage = remember(pagingParam, funcAuth) { SmoothPageRequester(pagingParam, funcAuth) }
    // Rebuilt only when the data source instance changes, for example after a restore with a
    // different cached source.
    val onPageLoaded = remember(smoothList) { SmoothPageLoadedHandler(smoothList, condition, dataList, noCars) }
    SmoothPagedList(
        smoothList,
        requestPage,
        Modifier.fillMaxSize(),
        listState,
        skeletonType = SmoothPagedListSkeletonType.VEHICLE,
        onPageLoaded = onPageLoaded,
        // Until the first page has arrived the loading state covers the list instead.
        emptyContent = { if (smoothList.firstPageReady) EmptyState() },
    ) { _, row ->
        val key = row.stableKey()
        // Only the row whose key equals returningShakeKey is active. onShakeStart records the
        // signal as consumed, so triggerReturnShake will not start it again for the same value,
        // and it marks a shake as running.
        CitywideReturnShakeItem(
            dedupeKey = key,
            trigger = returnShakeSignal,
            active = returningShakeKey.value == key,
            onShakeStart = {
                consumedReturnShakeTick.longValue = returnShakeSignal
                returnShakeRunning.value = true
            },
            onShakeEnd = {
                // Each key is cleared only while it still names this row.
                if (pendingShakeKey.value == key) pendingShakeKey.value = ""
                if (returningShakeKey.value == key) returningShakeKey.value = ""
                returnShakeRunning.value = false
            },
        ) {
            // The row is drawn active while openingKey holds its key. openCar sets that key and
            // the transition-finished event clears it.
            CitywideCarItem(
                data = row.detail,
                isActive = openingKey.value == key,
                onClick = {
                    openCar(
                        onCarClick, onNavigate, funcAuth, consumedReturnShakeTick, returnShakeRunning, returningShakeKey,
                        pendingShakeKey, smoothList, listState, param, condition, noCars, lastRouteBrandKey,
                        lastMatchParamKey, lastY, openingKey, openingRequestId, row
                    )
                },
            )
        }
    }
}

// 忽略参数的空回调。
internal fun emptyPairCallback(key: String, values: Map<*, *>) = Unit

// 忽略参数的空回调。
internal fun emptyMapCallback(values: Map<*, *>) = Unit

/**
 * The function reference is used as the data source's itemKey. The same stableKey also names rows
 * for the shake and the active highlight, so all three agree on identity.
 */
internal fun rowStableKey(row: CitywideCarRow): Any = row.stableKey()

// 读取保存用的参数。
private fun readParamForSave(state: androidx.compose.runtime.MutableState<CitywideCarParam>): CitywideCarParam {
    // Like the other read and set helpers below, it only reads or writes the holder's value and
    // adds no checks.
    return state.value
}

// 读取请求用的参数。
private fun readParamForRequest(state: androidx.compose.runtime.MutableState<CitywideCarParam>): CitywideCarParam {
    return state.value
}

// 读取 _state 已加载行。
private fun readLoadedRows(state: androidx.compose.runtime.MutableState<List<CitywideCarRow>>): List<CitywideCarRow> {
    return state.value
}

// 读取 _state 筛选条件。
private fun readCondition(state: androidx.compose.runtime.MutableState<Map<String, List<String>>>): Map<String, List<String>> {
    return state.value
}

// 读取 _state 初始加载态。
private fun readBusy(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 是否正在加载。
private fun setBusy(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 读取列表用的参数。
private fun readParamForList(state: androidx.compose.runtime.MutableState<CitywideCarParam>): CitywideCarParam {
    return state.value
}

// 读取 _state 是否有记录。
private fun readHasMore(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 是否有记录。
private fun setHasMore(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 读取 _state 下拉刷新态。
private fun readRefreshing(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 下拉刷新态。
private fun setRefreshing(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 读取 _state 是否最后一页。
private fun readLastPageFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 是否最后一页。
private fun setLastPageFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 判断列表是否已远离顶部。
internal fun isScrolledPastTop(state: LazyListState): Boolean {
    // The offset threshold lets a scroll within the first row count. For example, index 0 with
    // offset 120 gives true, index 0 with offset 99 gives false, and any index from 1 up gives
    // true.
    return state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 100
}

// 读取 _state 是否已远离顶部。
private fun readScrolledFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 是否已远离顶部。
private fun setScrolledFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 保存时读取 _state 关键词。
private fun readKeyword(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// 保存时读取 _state 排序键。
private fun readSortKey(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// 保存时读取 _state 标签摇动戳。
internal fun readSaveStamp(state: androidx.compose.runtime.MutableLongState): Long {
    return state.longValue
}

// 读取 _state 返回文案。
private fun readReturnText(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// 读取 _state 待摇动文案。
private fun readPendingText(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// 读取 _state 已缓存戳。
private fun readCachedStamp(state: androidx.compose.runtime.MutableLongState): Long {
    return state.longValue
}

// 读取 _state 摇动完成态。
private fun readShakeDone(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 摇动完成态。
private fun setShakeDone(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 读取 _state 上次返回文案。
private fun readLastText(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// 读取 _state 最近触发戳。
private fun readTriggerStamp(state: androidx.compose.runtime.MutableLongState): Long {
    return state.longValue
}

// 条件满足时触发返回后的标签摇动。
private fun triggerReturnShake(
    rowsRevision: Long,
    returnText: androidx.compose.runtime.MutableState<String>,
    doneState: androidx.compose.runtime.MutableState<Boolean>,
    cachedKey: androidx.compose.runtime.MutableLongState,
    shakeState: androidx.compose.runtime.MutableState<String>
) {
    // Example: pending key "k", no shake running, signal 2 and consumed tick 0 make "k" the
    // returning key. After onShakeStart stores 2, another call with signal 2 stops at the stamp
    // check. A blank pending key or a running shake also stops it.
    val text = readReturnText(returnText)
    if (text.isBlank()) return
    if (readShakeDone(doneState)) return
    if (rowsRevision <= 0L) return
    if (readCachedStamp(cachedKey) == rowsRevision) return
    shakeState.value = text
}

// 保存瀑布流返回快照。
internal fun saveReturnState(
    source: SmoothPagedListDataSource<CitywideCarRow>,
    listState: LazyListState,
    paramState: androidx.compose.runtime.MutableState<CitywideCarParam>,
    conditionState: androidx.compose.runtime.MutableState<Map<String, List<String>>>,
    lastPageState: androidx.compose.runtime.MutableState<Boolean>,
    keywordState: androidx.compose.runtime.MutableState<String>,
    sortState: androidx.compose.runtime.MutableState<String>,
    shakeLastState: androidx.compose.runtime.MutableLongState,
    returnTextState: androidx.compose.runtime.MutableState<String>
) {
    // The snapshot's row list holds only the first 10 contiguous loaded rows, but the whole data
    // source instance is stored as well, and CitywideCars reuses it as smoothList. When called
    // from openCar, the string and long holders are lastRouteBrandKey, lastMatchParamKey, lastY
    // and pendingShakeKey, in that order.
    CitywideCarsReturnCache.save(
        CitywideCarsCachedState(
            readParamForSave(paramState),
            source.contiguousLoadedItems().take(10),
            readCondition(conditionState),
            readLastPageFlag(lastPageState),
            source,
            readKeyword(keywordState),
            readSortKey(sortState),
            readSaveStamp(shakeLastState),
            readReturnText(returnTextState)
        ),
        listState.firstVisibleItemIndex,
        listState.firstVisibleItemScrollOffset
    )
}

// 将瀑布流业务响应转换为分页契约页。
private fun toSmoothPage(funcAuth: Boolean, response: CitywideCarsResponse, pageIndex: Int): SmoothPagedListPage<CitywideCarRow> {
    // Each row gets its id from "id", with the "billId" value passed to asLong as the fallback. It
    // keeps the raw map for the details page and the converted item data for drawing.
    val rows = response.cars.map { row ->
        CitywideCarRow(
            asLong(row["id"], asLong(row["billId"])),
            row,
            row.toCitywideCarItemData()
        )
    }
    // Negative totals are treated as 0, which means the total page count is unknown.
    val rawTotalPages = response.totalPages.coerceAtLeast(0)
    // 未实名时总页数最多取 5 页，每页 10 条。
    val totalPages = if (!funcAuth && rawTotalPages > 0) rawTotalPages.coerceAtMost(5) else rawTotalPages
    // A page ends the list when it is page 5 or later for a user without real-name verification,
    // when it reaches the known total page count, or when it holds fewer than 10 rows. A totalPages
    // of 0 counts as unknown, so only the cap or a short page can end the list then.
    val isLastPage = (!funcAuth && pageIndex >= 5) || (totalPages > 0 && pageIndex >= totalPages) || rows.size < 10
    // Examples: page 2 with 4 rows is a short last page, so total is 1×10+4=14. Page 3 of 8 for an
    // unverified user has 10 rows, so total is 5×10=50. Page 3 of 3 for a verified user with 10
    // rows also uses 3×10=30.
    val total = if (isLastPage && rows.size < 10) (pageIndex - 1) * 10 + rows.size else totalPages * 10
    // The raw response travels with the page. onSmoothPageLoaded reads a CitywideCarsResponse back
    // from page.payload to update the filter options.
    return SmoothPagedListPage(rows, total, totalPages, 10, isLastPage, response)
}

// 请求一页瀑布流车源数据。
internal suspend fun requestSmoothPage(
    paramState: androidx.compose.runtime.MutableState<CitywideCarParam>,
    funcAuth: Boolean,
    pageIndex: Int
): SmoothPagedListPage<CitywideCarRow>? {
    // Each call reads the holder's current value, so a page requested after a criteria change uses
    // the new criteria. The user id, page index and page size are always overwritten, and a null
    // response yields no page.
    val requestParam = readParamForRequest(paramState).copy(
        userId = userService.runtimeUserId,
        pageIndex = pageIndex,
        pageSize = 10
    )
    val response = citywideService.getCars(requestParam) ?: return null
    return toSmoothPage(funcAuth, response, pageIndex)
}

// 处理瀑布流分页页加载回调。
private fun setCondition(state: androidx.compose.runtime.MutableState<Map<String, List<String>>>, value: Map<String, List<String>>) {
    state.value = value
}

private fun setLoadedRows(state: androidx.compose.runtime.MutableState<List<CitywideCarRow>>, value: List<CitywideCarRow>) {
    state.value = value
}

/**
 * A payload that is not a CitywideCarsResponse, or one with an empty condition, leaves the stored
 * options alone, so options from an earlier page survive. The rows holder is replaced with every
 * loaded item of the source, not only this page, and the last-page flag is copied from the source.
 */
internal fun onSmoothPageLoaded(
    source: SmoothPagedListDataSource<CitywideCarRow>,
    conditionState: androidx.compose.runtime.MutableState<Map<String, List<String>>>,
    rowsState: androidx.compose.runtime.MutableState<List<CitywideCarRow>>,
    lastPageState: androidx.compose.runtime.MutableState<Boolean>,
    pageIndex: Int,
    page: SmoothPagedListPage<CitywideCarRow>
) {
    val response = page.payload as? CitywideCarsResponse
    val nextCondition = response?.condition
    if (nextCondition != null && nextCondition.isNotEmpty()) setCondition(conditionState, response?.condition.orEmpty())
    setLoadedRows(rowsState, source.loadedItems())
    setLastPageFlag(lastPageState, source.lastPage)
}

/** 加载数据的函数 */
private suspend fun loadData(
    pagedListDataSource: SmoothPagedListDataSource<CitywideCarRow>,
    param: MutableState<CitywideCarParam>,
    loadingRef: MutableState<Boolean>,
    lastParamRef: MutableState<CitywideCarParam?>,
    searchParameter: MutableState<CitywideCarParam>,
    data: MutableState<List<CitywideCarRow>>,
    noCar: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    scope: CoroutineScope,
    type: String,
    newParam: CitywideCarParam = param.value,
) {
    // Busy case: a reload stores its param with page 1 as the pending one and returns, overwriting
    // any earlier pending param, so only the newest survives. A refresh arriving while busy is
    // dropped.
    if (loadingRef.value) {
        if (type == "reload") {
            lastParamRef.value = newParam.copy(
                pageIndex = 1,
            )
        }
        return // 如果正在加载数据，则直接返回，不重复加载
    }

    // Set before anything else, so that loads launched while this one suspends on the network take
    // the busy branch above.
    loadingRef.value = true
    // 构造请求参数
    val requestParam = newParam.copy(
        userId = getUserService().runtimeUserId,
        pageSize = 10,
        pageIndex = 1,
    )

    // 更新搜索参数
    searchParameter.value = requestParam
    // 更新加载基础参数
    param.value = requestParam

    // 数据初始化提示
    if (type == "refresh") {
        // A refresh only restarts the source at its first page and leaves dataList as it is, so
        // the rows stay on screen.
        pagedListDataSource.beginFirstPage()
    } else {
        // A reload empties both the source and the mirrored rows right away, which brings up the
        // loading overlay.
        pagedListDataSource.restoreCached(listOf())
        data.value = listOf()
    }
    noCar.value = false

    try {
        // 队列执行数据加载
        val response = getCitywideService().getCars(
            requestParam
        )

        // 已有待处理的新参数时丢弃本次结果
        if (lastParamRef.value != null) return

        // A pending param has already made the function return before this point, throwing away a
        // result for outdated criteria. A null response leaves the cleared list empty and the
        // options unchanged, and the finally block still runs.
        if (response == null) {
            return
        }
        
        // An empty condition leaves the previous filter options in place.
        if (response.condition.isNotEmpty()) {
            condition.value = response.condition
        }

        // Page one goes through the same conversion as later pages, so the 5-page cap and the
        // short-page rule apply from the start.
        val smoothPage = toSmoothPage(
            funcAuth = funcAuth,
            response = response,
            pageIndex = 1,
        )
        pagedListDataSource.initialize(
            page = smoothPage,
        )
        data.value = smoothPage.items
        // noCar therefore means that page one is also the last page.
        noCar.value = smoothPage.lastPage
    } finally {
        // 队列加载完成后的处理
        loadingRef.value = false
        
        // Runs after the busy flag is cleared, so the relaunched reload does not find itself busy.
        // The pending slot is emptied first, so a param queued during that next load is kept for
        // its own finally block.
        lastParamRef.value?.let { newParam ->
            lastParamRef.value = null
            scope.launch {
                loadData(
                    pagedListDataSource = pagedListDataSource,
                    param = param,
                    loadingRef = loadingRef,
                    lastParamRef = lastParamRef,
                    searchParameter = searchParameter,
                    data = data,
                    noCar = noCar,
                    condition = condition,
                    funcAuth = funcAuth,
                    scope = scope,
                    type = "reload",
                    newParam = newParam,
                )
            }
        }
    }
}


/**
 * Two flags guard this. The shared load flag blocks refreshing during any load, and the refresh
 * flag blocks a second pull. If another load starts before the launched coroutine runs, loadData
 * drops the refresh without queueing it, and the finally block still hides the indicator.
 */
private fun refreshCars(
    scope: CoroutineScope,
    loadingRef: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    searchParameter: MutableState<CitywideCarParam>,
    pagedListDataSource: SmoothPagedListDataSource<CitywideCarRow>,
    lastParamRef: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    data: MutableState<List<CitywideCarRow>>,
    noCar: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
) {


    if (loadingRef.value || loading.value) {
        return // 如果正在加载数据，则直接返回，不重复加载
    }

    
    loading.value = true
    scope.launch {
        try {
            loadData(
                pagedListDataSource = pagedListDataSource,
                param = searchParameter,
                loadingRef = loadingRef,
                lastParamRef = lastParamRef,
                searchParameter = pagingParam,
                data = data,
                noCar = noCar,
                condition = condition,
                funcAuth = funcAuth,
                scope = scope,
                type = "refresh",
                newParam = searchParameter.value.copy(pageIndex = 1),
            )
        } finally {
            // 队列完成后的处理
            loading.value = false
        }
    }
}




/**
 * 检查身份提示框
 */
private fun check(
    funcAuth: Boolean,
    go: (url: String, params: Map<String, Any?>) -> Unit
): Boolean {
    // The keyboard is hidden on every check, whether or not the user passes. An unverified user
    // gets a modal whose confirm button opens the ID page through the given navigator, and the
    // caller stops because false is returned.
    Uni.hideKeyboard()

    if (!funcAuth) {
        Uni.showModal(
            content = "您暂未实名认证！无法使用该功能",
            confirmText = "去认证",
            cancelText = "取消",
            
            success = success@{ res ->
                if (res.confirm) {
                    go("pages/payment/idcard/idcard", mapOf())
                }
                return@success
            },
        )
        return false
    }

    
    return true
}

/**
 * Blank text fields fall back to the same defaults that selectedItems treats as no filter, so an
 * empty result shows no tag. A gearbox of "全部", "不限" or blank becomes "全部". List fields are taken
 * as they are. When reached from handleFilter, isLoading is the hasInitialLoaded holder.
 */
private fun applyFilter(
    scope: CoroutineScope,
    param: MutableState<CitywideCarParam>,
    isLoading: MutableState<Boolean>,
    smoothList: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    pendingReloadParam: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    dataList: MutableState<List<CitywideCarRow>>,
    noCars: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    result: CitywideFilterResult
) {
    val current = param.value
    val nextParam = current.copy(
        location = result.location.ifBlank { "全国" },
        brand = result.brand,
        cartype = result.cartype,
        priceRate = result.priceRate.ifBlank { "不限" },
        carAge = result.carAge.ifBlank { "全部" },
        outColor = result.outColor,
        innerColor = result.innerColor,
        gearbox = result.gearbox.normalizeDefault("全部", "全部", "不限"),
        vehicleMileage = result.vehicleMileage.ifBlank { "不限" },
        displacement = result.displacement.ifBlank { "不限" },
        environmentalStandard = result.environmentalStandard,
        fuel = result.fuel,
        driveMode = result.driveMode,
        zuowei = result.zuowei,
        pageIndex = 1,
    )
    param.value = nextParam
    isLoading.value = true
    scope.launch { loadData(smoothList, param, loading, pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, scope, "reload", nextParam) }
}

/**
 * The holders from CitywideCars arrive in this order: lastMatchKey is lastMatchParamKey, isLoading
 * is hasInitialLoaded, brandKey is lastRouteBrandKey and loading is the real load flag. So a
 * repeat of the last match key is skipped once a first load has happened, and any other match
 * replaces all criteria.
 */
private fun matchCars(
    scope: CoroutineScope,
    lastMatchKey: MutableState<String>,
    isLoading: MutableState<Boolean>,
    brandKey: MutableState<String>,
    param: MutableState<CitywideCarParam>,
    rows: MutableState<List<CitywideCarRow>>,
    noCars: MutableState<Boolean>,
    source: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    pendingReloadParam: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    customer: Map<String, Any?>
) {
    val matchParam = buildMatchParam(customer)
    val key = matchParam.matchKey()
    // The same match is already loading
    if (key == lastMatchKey.value && isLoading.value) return
    lastMatchKey.value = key
    // Recording the match's brand key keeps the route effect from reapplying a brand list with the
    // same key afterwards.
    brandKey.value = matchParam.brand.brandListKey()
    param.value = matchParam
    rows.value = listOf()
    noCars.value = false
    isLoading.value = true
    scope.launch { loadData(source, param, loading, pendingReloadParam, pagingParam, rows, noCars, condition, funcAuth, scope, "reload", matchParam) }
}

/**
 * The current location string is sent as both the province and the city. The chosen place comes
 * back through the citywide.location event.
 */
private fun openLocation(fire: (String, Map<String, Any?>) -> Unit, funcAuth: Boolean, param: MutableState<CitywideCarParam>) {
    if (!check(funcAuth, fire)) return
    val location = param.value.location
    fire("pages/common/location/location", mapOf("event" to "citywide.location", "location" to mapOf("province" to location, "city" to location)))
}

/**
 * The keyword is trimmed, so for example "  abc " searches "abc". A reload runs even when the
 * keyword has not changed, and other filters are kept.
 */
private fun executeSearch(
    scope: CoroutineScope,
    param: MutableState<CitywideCarParam>,
    isLoading: MutableState<Boolean>,
    source: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    pendingReloadParam: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    dataList: MutableState<List<CitywideCarRow>>,
    noCars: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    keyword: String
) {
    val nextParam = param.value.copy(pageIndex = 1, search = keyword.trim())
    param.value = nextParam
    isLoading.value = true
    scope.launch { loadData(source, param, loading, pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, scope, "reload", nextParam) }
}

/**
 * The flag is raised before the keyboard is hidden, so a blur that the input reports after the
 * submit finds it set and skips the duplicate search.
 */
private fun submitSearch(
    searchFocused: MutableState<Boolean>,
    scope: CoroutineScope,
    param: MutableState<CitywideCarParam>,
    isLoading: MutableState<Boolean>,
    source: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    pendingReloadParam: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    dataList: MutableState<List<CitywideCarRow>>,
    noCars: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    keyword: String
) {
    searchFocused.value = true
    Uni.hideKeyboard()
    executeSearch(scope, param, isLoading, source, loading, pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, keyword)
}

/**
 * Without a submit before it, leaving the search field runs the search with its current text.
 */
private fun blurSearch(
    searchFocused: MutableState<Boolean>,
    scope: CoroutineScope,
    param: MutableState<CitywideCarParam>,
    isLoading: MutableState<Boolean>,
    source: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    pendingReloadParam: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    dataList: MutableState<List<CitywideCarRow>>,
    noCars: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    keyword: String
) {
    // A submit already ran the search; only clear the flag
    if (searchFocused.value) {
        searchFocused.value = false
        return
    }
    executeSearch(scope, param, isLoading, source, loading, pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, keyword)
}

/**
 * Without a cartype option list, the full filter page opens focused on type. Otherwise a
 * single-choice selector opens with the first selected type, or "不限" when none is selected, and
 * its answer returns through the citywide.cartype event.
 */
private fun openCartype(fire: (String, Map<String, Any?>) -> Unit, funcAuth: Boolean, condition: MutableState<Map<String, List<String>>>, param: MutableState<CitywideCarParam>) {
    if (!check(funcAuth, fire)) return
    val list = condition.value["cartype"] ?: listOf()
    if (list.isEmpty()) {
        fire("pages/book/common/filter/filter", mapOf("event" to "citywide.filter", "type" to "同行内网", "condition" to condition.value, "param" to param.value.toRequestMap(), "focus" to "类型"))
        return
    }
    val value = param.value.cartype.firstOrNull().orEmpty().ifBlank { "不限" }
    fire("pages/book/common/search_selector/search_selector", mapOf("title" to "选择类型", "list" to list, "value" to value, "event" to "citywide.cartype"))
}

// Handlers of the citywide cars list: they open the brand and filter pages, clear or remove
// a selection and reload the list, open a car's details, and apply a market match or a
// location to the citywide cars search.
// Helpers used here and declared with the rest of the CitywideCars code: readParamForList,
// readCondition, setBusy, check, removeSelected, clearSelected, routeText, loadData, matchCars,
// saveReturnState.

private fun openBrand(
    navigate: (String, Map<String, Any?>) -> Unit,
    loading: Boolean,
    paramState: MutableState<CitywideCarParam>,
) {
    // The loading argument receives funcAuth from the selector bar. Only the first selected
    // brand's ids are sent, with empty strings when no brand is chosen, and level 2 is passed
    // along with them.
    if (!check(loading, navigate)) return
    val brand = readParamForList(paramState).brand.firstOrNull()
    navigate(
        "pages/common/carsystem/carsystem",
        mapOf(
            "level" to 2,
            "event" to "citywide.brand",
            "carBrandId" to (brand?.carBrandId ?: ""),
            "carSeriesId" to (brand?.carSeriesId ?: ""),
        ),
    )
}

/**
 * The page receives the current options, the current criteria as a request map and a focus tab; an
 * empty focus is passed for the generic filter button. Its result comes back as citywide.filter
 * and is merged by handleFilter.
 */
private fun openFilter(
    navigate: (String, Map<String, Any?>) -> Unit,
    loading: Boolean,
    conditionState: MutableState<Map<String, List<String>>>,
    paramState: MutableState<CitywideCarParam>,
    focus: String = "",
) {
    if (!check(loading, navigate)) return
    navigate(
        "pages/book/common/filter/filter",
        mapOf(
            "event" to "citywide.filter",
            "type" to "同行内网",
            "condition" to readCondition(conditionState),
            "param" to readParamForList(paramState).toRequestMap(),
            "focus" to focus,
        ),
    )
}

/**
 * param is set before the launch, so the tag row updates at once. The launched load uses the real
 * load flag, so it queues behind a running load instead of being lost.
 */
private fun removeSelectedAndReload(
    scope: CoroutineScope,
    paramState: MutableState<CitywideCarParam>,
    dataSource: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    param: MutableState<CitywideCarParam?>,
    loaded: MutableState<CitywideCarParam>,
    items: MutableState<List<CitywideCarRow>>,
    noMore: MutableState<Boolean>,
    conditionState: MutableState<Map<String, List<String>>>,
    authReady: Boolean,
    key: String,
) {
    val next = readParamForList(paramState).removeSelected(key)
    paramState.value = next
    scope.launch {
        loadData(
            dataSource,
            paramState,
            loading,
            param,
            loaded,
            items,
            noMore,
            conditionState,
            authReady,
            scope,
            "reload",
            next,
        )
    }
}

/**
 * Every filter goes back to its default, but the location and the search keyword are kept.
 */
private fun clearSelectedAndReload(
    scope: CoroutineScope,
    paramState: MutableState<CitywideCarParam>,
    dataSource: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    param: MutableState<CitywideCarParam?>,
    loaded: MutableState<CitywideCarParam>,
    items: MutableState<List<CitywideCarRow>>,
    noMore: MutableState<Boolean>,
    conditionState: MutableState<Map<String, List<String>>>,
    authReady: Boolean,
) {
    val next = readParamForList(paramState).clearSelected()
    paramState.value = next
    scope.launch {
        loadData(
            dataSource,
            paramState,
            loading,
            param,
            loaded,
            items,
            noMore,
            conditionState,
            authReady,
            scope,
            "reload",
            next,
        )
    }
}

/**
 * The holders are passed in this order: consumedReturnShakeTick, returnShakeRunning,
 * returningShakeKey, pendingShakeKey, then lastRouteBrandKey, lastMatchParamKey and lastY for the
 * save, then searchText and pendingReloadTick. The noAuth argument is funcAuth.
 */
private fun openCar(
    onCarDetailData: (Map<String, Any?>) -> Unit,
    navigate: (String, Map<String, Any?>) -> Unit,
    noAuth: Boolean,
    lastTapAt: MutableLongState,
    detailsNavigationLoading: MutableState<Boolean>,
    searchRunId: MutableState<String>,
    returnCarKey: MutableState<String>,
    dataSource: SmoothPagedListDataSource<CitywideCarRow>,
    listState: LazyListState,
    paramState: MutableState<CitywideCarParam>,
    conditionState: MutableState<Map<String, List<String>>>,
    noMore: MutableState<Boolean>,
    savedScroll: MutableState<String>,
    scrollToken: MutableState<String>,
    scrollAction: MutableLongState,
    returnFocusKey: MutableState<String>,
    navigationStartedAt: MutableLongState,
    car: CitywideCarRow,
) {
    if (!check(noAuth, navigate)) return
    // Resetting the consumed stamp and clearing any running or returning shake lets the next
    // return signal shake this car, even if it repeats an earlier value.
    lastTapAt.longValue = 0L
    setBusy(detailsNavigationLoading, false)
    searchRunId.value = ""
    // The pending shake key is written before the save, so the cache records this car as the one
    // to shake on return.
    returnCarKey.value = car.stableKey()
    saveReturnState(
        dataSource,
        listState,
        paramState,
        conditionState,
        noMore,
        savedScroll,
        scrollToken,
        scrollAction,
        returnCarKey,
    )
    // nanoTime gives the navigation an id. Only a transition-finished event carrying the same id
    // clears the row highlight set next.
    val requestKey = System.nanoTime()
    returnFocusKey.value = car.stableKey()
    navigationStartedAt.longValue = requestKey
    // The raw row goes to the callback before navigating, so the host has the car's data when the
    // details page opens.
    onCarDetailData(car.raw)
    navigate(
        "pages/discover/citywide/details/details",
        mapOf("id" to car.id, "car" to car.raw, "__routeTransitionRequestId" to requestKey),
    )
}

/**
 * Payloads that asMap cannot turn into a map are ignored without touching any state.
 */
private fun handleMarketMatch(
    scope: CoroutineScope,
    searchRunId: MutableState<String>,
    detailsNavigationLoading: MutableState<Boolean>,
    returnFocusKey: MutableState<String>,
    paramState: MutableState<CitywideCarParam>,
    items: MutableState<List<CitywideCarRow>>,
    noMore: MutableState<Boolean>,
    dataSource: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    param: MutableState<CitywideCarParam?>,
    loaded: MutableState<CitywideCarParam>,
    conditionState: MutableState<Map<String, List<String>>>,
    authReady: Boolean,
    data: Any?,
) {
    asMap(data)?.let {
        matchCars(
            scope,
            searchRunId,
            detailsNavigationLoading,
            returnFocusKey,
            paramState,
            items,
            noMore,
            dataSource,
            loading,
            param,
            loaded,
            conditionState,
            authReady,
            it,
        )
    }
}

/**
 * The city is preferred, then the province, then "全国". For example, {"province":"P","city":""}
 * sets "P". The loading holder here is hasInitialLoaded, and busy is the real load flag that
 * loadData guards on.
 */
private fun handleLocation(
    scope: CoroutineScope,
    paramState: MutableState<CitywideCarParam>,
    loading: MutableState<Boolean>,
    dataSource: SmoothPagedListDataSource<CitywideCarRow>,
    busy: MutableState<Boolean>,
    param: MutableState<CitywideCarParam?>,
    loaded: MutableState<CitywideCarParam>,
    items: MutableState<List<CitywideCarRow>>,
    noMore: MutableState<Boolean>,
    conditionState: MutableState<Map<String, List<String>>>,
    authReady: Boolean,
    data: Any?,
) {
    val location = asMap(data)
    val city = location?.get("city").routeText(location?.get("province").routeText())
    val label = city.ifBlank { "全国" }
    val next = readParamForList(paramState).copy(
        location = label,
        pageIndex = 1,
    )
    paramState.value = next
    setBusy(loading, true)
    scope.launch {
        loadData(
            dataSource,
            paramState,
            busy,
            param,
            loaded,
            items,
            noMore,
            conditionState,
            authReady,
            scope,
            "reload",
            next,
        )
    }
}

/**
 * A payload that yields no brand item leaves everything unchanged. Setting the holder CitywideCars
 * passes as loadingState, which is hasInitialLoaded, keeps the route effect from starting a first
 * load of its own.
 */
private fun handleBrand(
  scope: CoroutineScope,
  paramState: MutableState<CitywideCarParam>,
  loadingState: MutableState<Boolean>,
  smoothList: SmoothPagedListDataSource<CitywideCarRow>,
  secondLoadingState: MutableState<Boolean>,
  pendingReloadState: MutableState<CitywideCarParam?>,
  pagingState: MutableState<CitywideCarParam>,
  dataListState: MutableState<List<CitywideCarRow>>,
  noCarsState: MutableState<Boolean>,
  conditionState: MutableState<Map<String, List<String>>>,
  funcAuth: Boolean,
  item: Any?
) {
  val brandItems = item.toCitywideBrandResult()
  if (brandItems.isEmpty()) {
    return
  }
  // 中文注释：品牌事件覆盖品牌条件、清空关键词并回到第一页。
  val nextParam = readParamForList(paramState).copy(
    pageIndex = 1,
    brand = brandItems,
    search = ""
  )
  paramState.value = nextParam
  setBusy(loadingState, true)
  scope.launch {
    loadData(
      smoothList,
      paramState,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      scope,
      "reload",
      nextParam
    )
  }
}

/**
 * The result is merged with the current param, so filter keys missing from the payload keep their
 * current values.
 */
private fun handleFilter(
  paramState: MutableState<CitywideCarParam>,
  scope: CoroutineScope,
  loadingState: MutableState<Boolean>,
  smoothList: SmoothPagedListDataSource<CitywideCarRow>,
  secondLoadingState: MutableState<Boolean>,
  pendingReloadState: MutableState<CitywideCarParam?>,
  pagingState: MutableState<CitywideCarParam>,
  dataListState: MutableState<List<CitywideCarRow>>,
  noCarsState: MutableState<Boolean>,
  conditionState: MutableState<Map<String, List<String>>>,
  funcAuth: Boolean,
  item: Any?
) {
  val filter = item.toFilterResult(readParamForList(paramState))
  applyFilter(
    scope,
    paramState,
    loadingState,
    smoothList,
    secondLoadingState,
    pendingReloadState,
    pagingState,
    dataListState,
    noCarsState,
    conditionState,
    funcAuth,
    filter
  )
}

/**
 * For example "SUV" becomes ["SUV"], while "", "不限" and "全部" become an empty list, which removes
 * the type tag.
 */
private fun handleCartype(
  scope: CoroutineScope,
  paramState: MutableState<CitywideCarParam>,
  loadingState: MutableState<Boolean>,
  smoothList: SmoothPagedListDataSource<CitywideCarRow>,
  secondLoadingState: MutableState<Boolean>,
  pendingReloadState: MutableState<CitywideCarParam?>,
  pagingState: MutableState<CitywideCarParam>,
  dataListState: MutableState<List<CitywideCarRow>>,
  noCarsState: MutableState<Boolean>,
  conditionState: MutableState<Map<String, List<String>>>,
  funcAuth: Boolean,
  item: Any?
) {
  val carType = item.routeText().let {
    // 中文注释：车型为空、“不限”或“全部”时视为取消车型筛选。
    if (it.isBlank() || it == "不限" || it == "全部") null else it
  }
  // 中文注释：车型事件覆盖车型条件并回到第一页。
  val nextParam = readParamForList(paramState).copy(
    pageIndex = 1,
    cartype = carType?.let { listOf(it) }.orEmpty()
  )
  paramState.value = nextParam
  setBusy(loadingState, true)
  scope.launch {
    loadData(
      smoothList,
      paramState,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      scope,
      "reload",
      nextParam
    )
  }
}

/**
 * The holders are passed positionally: originParams is lastMatchParamKey, loadingState is
 * hasInitialLoaded, marketLoading is lastRouteBrandKey, secondLoadingState is the load flag,
 * routeRequestId is pendingReloadTick, routeText is searchText, sortAnchor is lastY and destroyed
 * is pendingShakeKey.
 */
private fun DisposableEffectScope.registerCarsEvents(
  scope: CoroutineScope,
  originParams: MutableState<String>,
  loadingState: MutableState<Boolean>,
  marketLoading: MutableState<String>,
  paramState: MutableState<CitywideCarParam>,
  dataListState: MutableState<List<CitywideCarRow>>,
  noCarsState: MutableState<Boolean>,
  smoothList: SmoothPagedListDataSource<CitywideCarRow>,
  secondLoadingState: MutableState<Boolean>,
  pendingReloadState: MutableState<CitywideCarParam?>,
  pagingState: MutableState<CitywideCarParam>,
  conditionState: MutableState<Map<String, List<String>>>,
  funcAuth: Boolean,
  routeRequestId: MutableLongState,
  routeText: MutableState<String>,
  listState: LazyListState,
  sortAnchor: MutableLongState,
  destroyed: MutableState<String>
): DisposableEffectResult {
  // Each subscription hands its payload to the matching handler. The values EventUtil.on returns
  // are collected for the disposable result.
  val marketMatchOff = EventUtil.on("market-match") { item ->
    handleMarketMatch(
      scope,
      originParams,
      loadingState,
      marketLoading,
      paramState,
      dataListState,
      noCarsState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      conditionState,
      funcAuth,
      item
    )
  }
  val locationOff = EventUtil.on("citywide.location") { item ->
    handleLocation(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      item
    )
  }
  val brandOff = EventUtil.on("citywide.brand") { item ->
    handleBrand(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      item
    )
  }
  val filterOff = EventUtil.on("citywide.filter") { item ->
    handleFilter(
      paramState,
      scope,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      item
    )
  }
  val cartypeOff = EventUtil.on("citywide.cartype") { item ->
    handleCartype(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      item
    )
  }

  // 路由过渡结束后，若事件携带的 requestId 与当前记录一致，则清空 routeText 并释放 requestId。
  val transitionFinishedOff = EventUtil.on("main.routeTransition.finished") { payload ->
    val map = asMap(payload)
    // A missing or zero id never matches, so an unrelated transition cannot clear the highlight of
    // the row being opened.
    val payloadRequestId = map?.get("__routeTransitionRequestId").asLong()
    if (payloadRequestId == 0L || payloadRequestId != routeRequestId.longValue) {
      return@on
    }
    routeText.value = ""
    routeRequestId.longValue = 0L
  }

  // 中文注释：进入 Compose 后立刻消费一次市场匹配粘性事件。
  val initialMarketMatch = EventUtil.consumeSticky("market-match")
  // Pending sticky events are taken once each, in a fixed order: match, location, brand, filter,
  // type. Each handler reads the param the one before stored, so location, brand, filter and type
  // add to each other, while a match replaces everything. While the first load is in flight, the
  // later loads collapse into one queued reload.
  if (initialMarketMatch != null) {
    handleMarketMatch(
      scope,
      originParams,
      loadingState,
      marketLoading,
      paramState,
      dataListState,
      noCarsState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      conditionState,
      funcAuth,
      initialMarketMatch
    )
  }
  // 中文注释：进入 Compose 后立刻消费一次地址粘性事件。
  val initialLocation = EventUtil.consumeSticky("citywide.location")
  if (initialLocation != null) {
    handleLocation(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      initialLocation
    )
  }
  // 中文注释：进入 Compose 后立刻消费一次品牌粘性事件。
  val initialBrand = EventUtil.consumeSticky("citywide.brand")
  if (initialBrand != null) {
    handleBrand(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      initialBrand
    )
  }
  // 中文注释：进入 Compose 后立刻消费一次筛选粘性事件。
  val initialFilter = EventUtil.consumeSticky("citywide.filter")
  if (initialFilter != null) {
    handleFilter(
      paramState,
      scope,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      initialFilter
    )
  }
  // 中文注释：进入 Compose 后立刻消费一次车型粘性事件。
  val initialCartype = EventUtil.consumeSticky("citywide.cartype")
  if (initialCartype != null) {
    handleCartype(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      initialCartype
    )
  }
  // The result receives the six values returned by EventUtil.on together with the list and state
  // holders. It is what Compose calls when this effect leaves composition.
  return CitywideCarsDisposableEffect(
    marketMatchOff,
    locationOff,
    brandOff,
    filterOff,
    cartypeOff,
    transitionFinishedOff,
    smoothList,
    listState,
    paramState,
    conditionState,
    noCarsState,
    marketLoading,
    originParams,
    sortAnchor,
    destroyed
  )
}

/**
 * 更新筛选参数中的关键词。
 */
private fun updateParamValue(
  paramState: MutableState<CitywideCarParam>,
  keyword: String
) {
  // Only the keyword changes. No request is made and the page index stays as it is.
  paramState.value = readParamForList(paramState).copy(search = keyword)
}

private fun openPriceFilter(
  open: (String, Map<String, Any?>) -> Unit,
  funcAuth: Boolean,
  conditionState: MutableState<Map<String, List<String>>>,
  paramState: MutableState<CitywideCarParam>
) {
  // 中文注释：价格菜单以“价格”标签打开筛选。
  openFilter(open, funcAuth, conditionState, paramState, "价格")
}

private fun openUnnamedFilter(
  open: (String, Map<String, Any?>) -> Unit,
  funcAuth: Boolean,
  conditionState: MutableState<Map<String, List<String>>>,
  paramState: MutableState<CitywideCarParam>
) {
  // 中文注释：「筛选」入口以空标签打开筛选。
  openFilter(open, funcAuth, conditionState, paramState, "")
}

/**
 * A thin wrapper that passes the signal, active flag and row key to ReturnShakeBox in its
 * positional order.
 */
@Composable
private fun CitywideReturnShakeItem(
    dedupeKey: String,
    trigger: Long,
    active: Boolean,
    onShakeStart: () -> Unit,
    onShakeEnd: () -> Unit,
    content: @Composable () -> Unit,
) {
    ReturnShakeBox(
        trigger,
        active,
        dedupeKey,
        onShakeStart = onShakeStart,
        onShakeEnd = onShakeEnd,
        content = content
    )
}

@Composable
private fun CitywideSearchHeader(
    location: String,
    search: String,
    onLocationClick: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchBlur: (String) -> Unit,
) {
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .height(40.dp)
                .background(citywideThemeColor("#FFFFFF")),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the location label opens the location picker through onLocationClick, which
        // checks real-name status first.
        PressableRow(
            modifier = Modifier.fillMaxHeight(),
            shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
            contentPadding = PaddingValues(start = 15.dp, end = 5.dp),
            onClick = onLocationClick,
        ) {
            // An empty location falls back to the nationwide label
            Text(
                text = location.ifBlank { "全国" },
                color = citywideThemeColor("#333333"),
                fontSize = getDisplayService().getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier.padding(start = 2.dp).size(10.dp),
            )
        }
        // The field shows param.search, so a search keyword restored from the cache or set by a
        // match appears here. Auto focus is off, so entering the page does not open the keyboard.
        SearchInputBar(
            modifier = Modifier.weight(1f).padding(end = 15.dp),
            placeholder = "快速搜索车辆",
            text = search,
            inputBarHeight = 32f,
            inputBarBackgroundColor = citywideThemeColor("#F0F0F0"),
            inputFontSize = 13f,
            placeholderFontSize = 13f,
            placeholderColor = citywideThemeColor("#8B8B8B"),
            inputColor = citywideThemeColor("#272727"),
            iconColor = citywideThemeColor("#8B8B8B"),
            allowAutoFocus = false,
            onTextChange = onSearchChange,
            onTextSubmit = onSearchSubmit,
            onTextBlur = onSearchBlur,
        )
    }
}

@Composable
private fun CitywideSelectorBar(
    onTypeClick: () -> Unit,
    onBrandClick: () -> Unit,
    onPriceClick: () -> Unit,
    onFilterClick: () -> Unit,
) {
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .height(40.dp)
                .background(citywideThemeColor("#FFFFFF")),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Four buttons of equal weight. The two outer ones round only their inner corners and have
        // 15 dp on the outer edge, so the row lines up with the header above.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SelectorButton(
                text = "类型",
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                contentPadding = PaddingValues(start = 15.dp, end = 5.dp),
                onClick = onTypeClick,
            )
            SelectorButton(
                text = "车型",
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.weight(1f),
                onClick = onBrandClick,
            )
            SelectorButton(
                text = "价格",
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.weight(1f),
                onClick = onPriceClick,
            )
            SelectorButton(
                text = "筛选",
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
                contentPadding = PaddingValues(start = 5.dp, end = 15.dp),
                onClick = onFilterClick,
            )
        }
        // The divider sits inside the fixed 40 dp height, below the weighted button row.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

@Composable
private fun SelectorButton(
    text: String,
    horizontalArrangement: Arrangement.Horizontal,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 5.dp),
    onClick: () -> Unit
) {
    // The row fills the bar's height, so the whole cell is tappable and not just the label.
    PressableRow(
        modifier = modifier.fillMaxHeight(),
        shape = shape,
        contentPadding = contentPadding,
        horizontalArrangement = horizontalArrangement,
        onClick = onClick
    ) {
        Text(
            text = text,
            color = citywideThemeColor("#333333"),
            fontSize = displayService.getFontSize(13f).sp
        )
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.dp)
                .size(10.dp)
        )
    }
}


@Composable
private fun CitywideSelectedTags(list: List<CitywideSelectedItem>, onRemove: (type: String) -> Unit, onClear: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(citywideThemeColor("#F0F0F0")),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LazyRow(
            modifier = Modifier
                .weight(1f)
                .height(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keys come from type, so two items with the same type would make LazyRow throw; removal
            // is reported by type too, the title removeSelected matches on.
            items(list, key = { it.type }) { item ->
                CitywideSelectedTag(item = item, onClick = { onRemove(item.type) })
            }

            // A 1 dp trailing item after the tags.
            item {
                Spacer(Modifier.width(1.dp))
            }
        }

        // The clear button keeps a fixed 30 dp square outside the scrolling tags, so it stays
        // visible however many tags there are.
        PressableRow(
            modifier = Modifier
                .size(30.dp)
                .background(citywideThemeColor("#F0F0F0")),
            horizontalArrangement = Arrangement.Center,
            onClick = onClear
        ) {
            Image(
                painter = painterResource(id = R.drawable.close),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

@Composable
fun CitywideSelectedTag(item: CitywideSelectedItem, onClick: () -> Unit) {
    // The first padding gives a 10 dp gap before the white chip. The second, applied after the
    // clip and background, pads the text inside it.
    PressableRow(
        modifier = Modifier
            .padding(start = 10.dp, top = 4.dp, bottom = 4.dp)
            .height(22.dp)
            .clip(shape = RoundedCornerShape(3.dp))
            .background(citywideThemeColor("#FFFFFF"))
            .padding(start = 10.dp, end = 10.dp),
        onClick = onClick
    ) {
        Text(
            text = item.text,
            modifier = Modifier.padding(end = 5.dp),
            color = citywideThemeColor("#000000"),
            fontSize = displayService.getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}

/**
 * Tag order follows this sequence. A field adds a tag only when it differs from the default that
 * clearSelected restores. Price and gearbox accept both "不限" and "全部" as unset, while car age
 * checks only "全部" and mileage and displacement only "不限".
 */
private fun CitywideCarParam.selectedItems(): List<CitywideSelectedItem> {
    return buildList {
        if (brand.isNotEmpty()) {
            add(
                CitywideSelectedItem(
                    type = "车辆品牌",
                    text = brand.joinToString(" ") { it.displayName() }
                )
            )
        }
        if (cartype.isNotEmpty()) {
            add(CitywideSelectedItem("类型", cartype.joinToString(" ")))
        }
        if (priceRate != "不限" && priceRate != "全部") {
            add(CitywideSelectedItem("价格", priceRate))
        }
        if (gearbox != "全部" && gearbox != "不限") {
            add(CitywideSelectedItem("变速箱", gearbox))
        }
        if (outColor.isNotEmpty()) {
            add(CitywideSelectedItem("外观", outColor.joinToString(" ")))
        }
        if (innerColor.isNotEmpty()) {
            add(CitywideSelectedItem("内饰", innerColor.joinToString(" ")))
        }
        if (carAge != "全部") {
            add(CitywideSelectedItem("车龄", carAge))
        }
        if (displacement != "不限") {
            add(CitywideSelectedItem("排量", displacement))
        }
        if (fuel.isNotEmpty()) {
            add(CitywideSelectedItem("燃料类型", fuel.joinToString(" ")))
        }
        if (environmentalStandard.isNotEmpty()) {
            add(CitywideSelectedItem("排放标准", environmentalStandard.joinToString(" ")))
        }
        if (vehicleMileage != "不限") {
            add(CitywideSelectedItem("公里数", vehicleMileage))
        }
        if (driveMode.isNotEmpty()) {
            add(CitywideSelectedItem("驱动方式", driveMode.joinToString(" ")))
        }
        if (zuowei.isNotEmpty()) {
            add(CitywideSelectedItem("座位数", zuowei.joinToString(" ")))
        }
    }
}

// Removing a filter also resets paging to the first page.
private fun CitywideCarParam.removeSelected(type: String): CitywideCarParam {
    // The type strings must match those produced by selectedItems. An unknown type returns the
    // param unchanged, without even resetting the page, yet the caller still reloads.
    return when (type) {
        "车辆品牌" -> copy(brand = emptyList(), pageIndex = 1)
        "类型" -> copy(cartype = emptyList(), pageIndex = 1)
        "价格" -> copy(priceRate = "不限", pageIndex = 1)
        "变速箱" -> copy(gearbox = "全部", pageIndex = 1)
        "外观" -> copy(outColor = emptyList(), pageIndex = 1)
        "内饰" -> copy(innerColor = emptyList(), pageIndex = 1)
        "车龄" -> copy(carAge = "全部", pageIndex = 1)
        "排量" -> copy(displacement = "不限", pageIndex = 1)
        "燃料类型" -> copy(fuel = emptyList(), pageIndex = 1)
        "排放标准" -> copy(environmentalStandard = emptyList(), pageIndex = 1)
        "公里数" -> copy(vehicleMileage = "不限", pageIndex = 1)
        "驱动方式" -> copy(driveMode = emptyList(), pageIndex = 1)
        "座位数" -> copy(zuowei = emptyList(), pageIndex = 1)
        else -> this
    }
}

private fun CitywideCarParam.clearSelected(): CitywideCarParam {
    return copy(
        brand = emptyList(),
        cartype = emptyList(),
        priceRate = "不限",
        gearbox = "全部",
        outColor = emptyList(),
        innerColor = emptyList(),
        carAge = "全部",
        displacement = "不限",
        fuel = emptyList(),
        environmentalStandard = emptyList(),
        vehicleMileage = "不限",
        driveMode = emptyList(),
        zuowei = emptyList(),
        pageIndex = 1
    )
}

/**
 * Both parts are trimmed. For example, " A " with series "" gives "A", and "A" with "B" gives "A
 * B".
 */
private fun CitywideBrandItem.displayName(): String {
    val brandText = brand.trim()
    val seriesText = series.trim()
    return if (seriesText.isBlank()) brandText else "$brandText $seriesText".trim()
}

/**
 * Strings are trimmed and fall back to the default when blank. Numbers and booleans are always
 * converted to text, so 5 becomes "5". Other values go through asString.
 */
private fun Any?.routeText(default: String = ""): String {
    return when (this) {
        null -> default
        is String -> trim().ifBlank { default }
        is Number, is Boolean -> toString()
        // org.json's NULL sentinel, as found in parsed JSON payloads, is treated like null.
        JSONObject.NULL -> default
        else -> asString(this).trim().ifBlank { default }
    }
}

/**
 * Blank entries are dropped after trimming, so a list of only blanks becomes empty and clears the
 * filter.
 */
private fun Any?.routeStringList(): List<String> {
    return asListValue(this).mapNotNull { item ->
        item.routeText().takeIf { it.isNotBlank() }
    }
}

// Looks for brands at the top level first, then inside nested "data", "params" and "param" maps.
private fun Map<String, Any?>?.routeBrandList(): List<CitywideBrandItem> {
    // The plural key wins over the singular one. Nested maps are searched recursively in the order
    // data, params, param, and the first non-empty result is returned.
    if (this == null) return emptyList()

    val plural = normalizeBrandList(asListValue(this["brands"]).mapNotNull { asMap(it) })
    if (plural.isNotEmpty()) return plural

    val singular = normalizeBrandList(asListValue(this["brand"]).mapNotNull { asMap(it) })
    if (singular.isNotEmpty()) return singular

    val data = asMap(this["data"])
    data?.routeBrandList()?.takeIf { it.isNotEmpty() }?.let { return it }

    val params = asMap(this["params"])
    params?.routeBrandList()?.takeIf { it.isNotEmpty() }?.let { return it }

    val param = asMap(this["param"])
    param?.routeBrandList()?.takeIf { it.isNotEmpty() }?.let { return it }

    return emptyList()
}

/**
 * When the payload holds no brand list, the map itself is read as a single brand item, so a flat
 * {brand, series} payload still works.
 */
private fun Any?.toCitywideBrandResult(): List<CitywideBrandItem> {
    val map = asMap(this) ?: return emptyList()
    val result = map.routeBrandList()
    if (result.isNotEmpty()) return result
    return normalizeBrandList(listOf(map))
}

/**
 * For each field the first non-blank value among its alternate keys is used. An entry whose four
 * fields are all blank is dropped, so an empty map adds nothing.
 */
private fun normalizeBrandList(items: List<Map<String, Any?>>): List<CitywideBrandItem> {
    return items.mapNotNull { map ->
        val brand = map.pickText(
            "brand",
            "brandName",
            "pinpai"
        )
        val series = map.pickText(
            "series",
            "seriesName",
            "chexi"
        )
        val carSeriesId = map.pickText(
            "carSeriesId",
            "chexiId"
        )
        val carBrandId = map.pickText(
            "carBrandId",
            "pinpaiId"
        )
        if (brand.isBlank() && series.isBlank() && carSeriesId.isBlank() && carBrandId.isBlank()) {
            null
        } else {
            CitywideBrandItem(
                carSeriesId = carSeriesId,
                carBrandId = carBrandId,
                brand = brand,
                series = series
            )
        }
    }
}

/**
 * Example: {"brand":" ","brandName":"X"} gives "X". The result is "" when no key holds text.
 */
private fun Map<String, Any?>.pickText(vararg keys: String): String {
    return keys.firstNotNullOfOrNull { key ->
        this[key].routeText().takeIf { it.isNotBlank() }
    }.orEmpty()
}

/**
 * Each item becomes its four fields joined by "|", and items are joined by ",". Order counts, so
 * the same brands in a different order give a different key, and an empty list gives "".
 */
private fun List<CitywideBrandItem>.brandListKey(): String {
    return joinToString(",") { item ->
        "${item.carBrandId}|${item.carSeriesId}|${item.brand}|${item.series}"
    }
}

/**
 * A key that is present replaces the base value even when its value is null or blank. Text fields
 * then fall back to the base value, while list fields become whatever routeStringList yields. The
 * brand list is replaced only when "brand" or "brands" is present.
 */
private fun Any?.toFilterResult(base: CitywideCarParam): CitywideFilterResult {
    val source = asFilterResultSource()
    return CitywideFilterResult(
        location = source.valueOr("location", base.location) { it.routeText(base.location) },
        brand = if (source.containsKey("brand") || source.containsKey("brands")) source.routeBrandList() else base.brand,
        cartype = source.valueOr("cartype", defaultValue = base.cartype) { it.routeStringList() },
        priceRate = source.valueOr("priceRate", base.priceRate) { it.routeText(base.priceRate) },
        gearbox = source.valueOr("gearbox", base.gearbox) {
            it.routeText(base.gearbox).normalizeDefault("全部", "全部", "不限")
        },
        outColor = source.valueOr("outColor", defaultValue = base.outColor) { it.routeStringList() },
        innerColor = source.valueOr("innerColor", defaultValue = base.innerColor) { it.routeStringList() },
        carAge = source.valueOr("carAge", base.carAge) { it.routeText(base.carAge) },
        environmentalStandard = source.valueOr(
            "environmentalStandard",
            defaultValue = base.environmentalStandard
        ) { it.routeStringList() },
        vehicleMileage = source.valueOr(
            "vehicleMileage",
            base.vehicleMileage
        ) { it.routeText(base.vehicleMileage) },
        driveMode = source.valueOr("driveMode", defaultValue = base.driveMode) { it.routeStringList() },
        zuowei = source.valueOr("zuowei", defaultValue = base.zuowei) { it.routeStringList() },
        displacement = source.valueOr("displacement", base.displacement) { it.routeText(base.displacement) },
        fuel = source.valueOr("fuel", defaultValue = base.fuel) { it.routeStringList() }
    )
}

private inline fun <T> Map<String, Any?>.valueOr(
    key: String,
    defaultValue: T,
    transform: (Any?) -> T
): T {
    // This checks for presence, not null, so a key mapped to null still runs the transform.
    if (containsKey(key)) return transform(get(key))
    return defaultValue
}

/**
 * The keys that mark a map as a filter result. If any one is found at the top level, the nested
 * maps are not examined.
 */
private val FILTER_RESULT_KEYS = setOf(
    "location",
    "brand",
    "brands",
    "cartype",
    "priceRate",
    "gearbox",
    "outColor",
    "innerColor",
    "carAge",
    "environmentalStandard",
    "vehicleMileage",
    "driveMode",
    "zuowei",
    "displacement",
    "fuel"
)

// Uses the first nested map found (filter, data, param, params) only if it carries filter keys.
private fun Any?.asFilterResultSource(): Map<String, Any?> {
    val source = asMap(this).orEmpty()
    if (source.hasFilterResultKeys()) return source

    // Only the first nested map present is checked. If "filter" exists without filter keys, "data"
    // is never looked at, and the top-level map is returned.
    val nested = (asMap(source["filter"]) ?: asMap(source["data"]) ?: asMap(source["param"]) ?: asMap(source["params"]))
        ?.takeIf { it.hasFilterResultKeys() }

    return nested ?: source
}

private fun Map<String, Any?>.hasFilterResultKeys(): Boolean {
    return FILTER_RESULT_KEYS.any { containsKey(it) }
}

/**
 * The first argument is returned for blank input or any listed alias. For example, " 不限 " trims to
 * "不限" and becomes "全部", while "手动" stays as it is.
 */
private fun String.normalizeDefault(default: String, vararg defaults: String): String {
    val source = trim()
    return if (source.isBlank() || defaults.any { it == source }) default else source
}

private fun buildMatchParam(customer: Map<String, Any?>): CitywideCarParam {
    val startPrice = customer["startPrice"].routeText()
    val endPrice = customer["endPrice"].routeText()
    // A range is built only when both ends are present. For example, "5" and "10" give "5-10万",
    // and a single end gives "不限".
    val priceRate = if (startPrice.isNotBlank() && endPrice.isNotBlank()) {
        "$startPrice-${endPrice}万"
    } else {
        "不限"
    }
    val raw = customer["carAge"].routeText()
    // Examples: "不限车龄" or blank gives "全部". "自定义车龄范围" with ages 1 and 3 gives "1-3年", and with an
    // end missing gives "全部". "自定义上牌日期" gives "全部". Any other text is passed through unchanged.
    val carAge = when {
        raw.isBlank() || raw == "不限车龄" -> "全部"
        raw == "自定义车龄范围" -> {
            val start = customer["startAge"].routeText()
            val end = customer["endAge"].routeText()
            if (start.isNotBlank() && end.isNotBlank()) "$start-${end}年" else "全部"
        }
        raw == "自定义上牌日期" -> "全部"
        else -> raw
    }
    // A match starts from a fresh param rather than the current one, so location, search and every
    // filter not taken from the customer are reset to their defaults.
    return CitywideCarParam(
        userId = userService.getRuntimeUserId(),
        location = "全国",
        brand = normalizeBrandList(asListValue(customer["carBrands"]).mapNotNull { asMap(it) }),
        priceRate = priceRate,
        carAge = carAge,
        cartype = customer["carTypes"].routeStringList(),
        outColor = customer["outColors"].routeStringList(),
        innerColor = customer["innerColors"].routeStringList(),
        gearbox = "全部",
        vehicleMileage = "不限",
        displacement = "不限",
        environmentalStandard = emptyList(),
        fuel = emptyList(),
        driveMode = emptyList(),
        zuowei = emptyList(),
        pageIndex = 1,
        pageSize = 10,
        search = "",
        type = "车源"
    )
}

// Serializes only the match criteria, leaving out paging and fixed fields.
private fun CitywideCarParam.matchKey(): String =
    JSONObject(
        mapOf(
            "brand" to brand.map { it.toRequestMap() },
            "priceRate" to priceRate,
            "carAge" to carAge,
            "cartype" to JSONArray(cartype),
            "outColor" to JSONArray(outColor),
            "innerColor" to JSONArray(innerColor)
        )
    ).toString()
