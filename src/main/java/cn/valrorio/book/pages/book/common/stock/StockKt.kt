/*
 * Drives the common stock list screen: fetching and applying the first page, opening the filter
 * pages, rebuilding the filter parameters when chips are removed or cleared, drawing the top bar,
 * and small JSON, reflection and state helpers. None of the functions keeps state of its own.
 * Every list, flag and callback lives in Compose state holders that the caller passes in, and the
 * functions write to those holders directly. loadFirstPage takes a serial before any await and
 * compares it against requestSerial after the await, so when calls overlap only the newest writes
 * the list and loading flags. The remove and clear paths build a StockFilterParams with pageIndex
 * 1 and hand it to reloadWithStockParams, which does the reload.
 */
package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.book.services.StockDelFilters
import cn.valrorio.common.models.BrandFilterInfo
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar
import org.json.JSONArray
import org.json.JSONObject

// Loads the first page of the common stock list. Each call takes a new request id;
// responses and state resets belonging to an older request are ignored.
internal fun loadFirstPage(
	scope: CoroutineScope,
	isLoading: MutableState<Boolean>,
	isLoadingMore: MutableState<Boolean>,
	isRefreshing: MutableState<Boolean>,
	requestSerial: MutableState<Long>,
	pageNum: MutableIntState,
	stockParams: MutableState<StockFilterParams>,
	paramsKey: String,
	lastParamsKey: MutableState<String>,
	paramsVersion: MutableState<Long>,
	latestOnStockParamChange: State<(StockFilterParams) -> Unit>,
	listState: LazyListState,
	logger: Logger,
	stockCondition: MutableState<StockCondition>,
	billList: MutableState<List<Bill>>,
	noMore: MutableState<Boolean>,
	initialTargetApplied: MutableState<Boolean>,
	selected: MutableState<Boolean>,
	wholesale: MutableState<Boolean>,
	targetId: MutableState<Long>,
	selectedBillIds: MutableState<List<Long>>,
	latestOnShareBillsChange: State<(StockStockShareBillsPayload) -> Unit>,
	latestOnBillsChange: State<(StockBillsChangePayload) -> Unit>,
	showLoading: Boolean,
	isRefresh: Boolean,
	force: Boolean,
	resetScroll: Boolean,
) {
	// Unless forced, a load already in flight (first page or load-more) wins and this call does
	// nothing. A pull-to-refresh caller still gets its refreshing flag cleared, so the indicator
	// does not keep spinning for a request that never started.
	if (!force && (isLoading.value || isLoadingMore.value)) {
		if (isRefresh) isRefreshing.value = false
		return
	}

	// The id is taken before any flag changes. It is compared with requestSerial.value after the
	// IO call, in the error path and in finally, so any later call that moves the serial turns
	// this request's results into no-ops.
	val requestId = nextRequestSerial(requestSerial)

	// A forced call can start while isLoadingMore is true. It clears that flag here and from then
	// on owns all three flags.
	isLoading.value = true
	isRefreshing.value = isRefresh
	isLoadingMore.value = false
	pageNum.intValue = 1
	// The stored params are reset to page 1 before the fetch, matching pageNum above.
	applyStockParams(
		paramsKey,
		stockParams,
		lastParamsKey,
		paramsVersion,
		latestOnStockParamChange,
		stockParams.value.copy(pageIndex = 1),
		false
	)
	// The overlay is hidden in finally whether or not the request is still current, so each
	// showLoading here is paired with exactly one hideLoading.
	if (showLoading) Uni.showLoading()
	scope.launch {
		try {
			val result = withContext(Dispatchers.IO) {
				loadFirstPageResult()
			}
			// A stale response is dropped without touching state. The finally block still runs but
			// leaves the flags alone, because they now belong to the newer request.
			if (requestId != requestSerial.value) return@launch

			stockCondition.value = result.condition
			// The server rows are ordered locally by the sort label in stockParams.positive before
			// they are shown.
			val filtered = result.list.applyCommonStockLocalSort(stockParams.value.positive)

			billList.value = filtered
			pageNum.intValue = 1
			// Example: pageSize 20 and 13 rows gives noMore true even if lastPage is false. 20
			// rows with lastPage false leaves paging open.
			noMore.value = result.lastPage || filtered.size < result.pageSize
			// scrollToItem suspends. It runs on the scope's context after withContext has
			// returned, not on the IO dispatcher.
			if (resetScroll) listState.scrollToItem(0)

			// Initial target selection runs before the id sync. Swapping the two calls changes
			// which selection the sync step sees.
			applyInitialTargetSelection(
				initialTargetApplied,
				selected,
				wholesale,
				targetId,
				selectedBillIds,
				billList,
				latestOnShareBillsChange,
				filtered
			)
			syncCommonStockSelectedIds(
				selected,
				wholesale,
				selectedBillIds,
				billList,
				latestOnShareBillsChange,
				filtered
			)
			// Callbacks fire only after billList and noMore hold the new page, so listeners read
			// consistent state.
			emitBillsChange(billList, latestOnBillsChange, filtered.size)
			emitStockParamChange(latestOnStockParamChange, stockParams)
		} catch (t: Throwable) {
			// Only the current request reports the failure. It empties the list and sets noMore
			// false, so a failed load leaves paging open rather than marking the end. A null
			// exception message is logged as an empty string.
			if (requestId == requestSerial.value) {
				logger.error("[CommonStock] loadFirstPage error", t.message ?: "")
				billList.value = emptyList()
				noMore.value = false
				emitBillsChange(billList, latestOnBillsChange, 0)
			}
		} finally {
			// Flags are cleared only when this request is still the newest. Otherwise a stale
			// finish would hide a newer request's spinner.
			if (requestId == requestSerial.value) {
				isLoading.value = false
				isRefreshing.value = false
				isLoadingMore.value = false
			}
			if (showLoading) Uni.hideLoading()
		}
	}
}

// Stock screen helpers: opening the search-filter and brand-filter pages, and
// removing or clearing the filters that are currently selected.

internal fun onSearchFilterClick(
    scope: CoroutineScope,
    filterEvent: String,
    stockCondition: MutableState<StockCondition>,
    stockParams: MutableState<StockFilterParams>,
    billList: MutableState<List<Bill>>,
    returnStateKey: String,
    listState: LazyListState,
    selectedBillIds: MutableState<List<Long>>,
    currentBookId: MutableState<Long>,
    memberRole: MutableState<String>,
    noMore: MutableState<Boolean>,
    pageNum: MutableIntState,
    latestOnNavigate: State<((String, Map<String, Any?>) -> Unit)>
) {
    // Filter options are fetched on the IO dispatcher. Any Exception ends the coroutine quietly,
    // with no navigation and nothing logged.
    scope.launch {
        Uni.showLoading()
        val filters: StockDelFilters = try {
            withContext(Dispatchers.IO) { searchFilters() }
        } catch (error: Exception) {
            return@launch
        } finally {
            // Hiding the loader in finally means it is dismissed even when loadFilters throws.
            // Navigation is then skipped.
            Uni.hideLoading()
        }
        // The map carries both the available options from the fetched filters and the current
        // selections from stockParams. The child page receives filterEvent as both event and
        // callbackId, and carType is resolved from the bills shown right now.
        navigateChild(
            returnStateKey,
            listState,
            stockParams,
            stockCondition,
            billList,
            selectedBillIds,
            currentBookId,
            memberRole,
            noMore,
            pageNum,
            latestOnNavigate,
            "pages/book/common/search_filter/search_filter",
            mapOf(
                "carport" to filters.carport,
                "filter" to readCondition(stockCondition).filter,
                "getcarChannel" to filters.getcarChannel,
                "carLabel" to filters.carLabel,
                "payAccounts" to filters.payAccounts,
                "carports" to readFilterParams(stockParams).carports,
                "filters" to readFilterParams(stockParams).filters,
                "getcarChannels" to readFilterParams(stockParams).getcarChannels,
                "carLabels" to readFilterParams(stockParams).carLabels,
                "payAccounts" to readFilterParams(stockParams).payAccounts,
                "showBrand" to false,
                "showPayAccount" to false,
                "event" to filterEvent,
                "callbackId" to filterEvent,
                "carType" to resolveStockCarType(readBills(billList))
            )
        )
    }
}

/**
 * Unlike the search filter, no data is fetched first. The brand page opens at once with level 2
 * and the same event and callbackId pair.
 */
internal fun onBrandFilterClick(
    filterEvent: String,
    billList: MutableState<List<Bill>>,
    returnStateKey: String,
    listState: LazyListState,
    stockParams: MutableState<StockFilterParams>,
    stockCondition: MutableState<StockCondition>,
    selectedBillIds: MutableState<List<Long>>,
    currentBookId: MutableState<Long>,
    memberRole: MutableState<String>,
    noMore: MutableState<Boolean>,
    pageNum: MutableIntState,
    latestOnNavigate: State<((String, Map<String, Any?>) -> Unit)>
) {
    navigateChild(
        returnStateKey,
        listState,
        stockParams,
        stockCondition,
        billList,
        selectedBillIds,
        currentBookId,
        memberRole,
        noMore,
        pageNum,
        latestOnNavigate,
        "pages/common/carsystem/carsystem",
        mapOf(
            "level" to 2,
            "event" to filterEvent,
            "callbackId" to filterEvent,
            "carType" to resolveStockCarType(readBills(billList))
        )
    )
}

/**
 * Works out new params from the chip's group label and reloads from page 1. List groups lose only
 * the chip's texts: filters [a, b, c] with texts [b] becomes [a, c]. 收车人 is emptied whole, sort
 * goes back to 收车日期从近到远, brand goes back to 全部 with an empty BrandFilterInfo. An unknown label
 * reloads with the params unchanged apart from pageIndex.
 */
internal fun removeSelectedFilter(
    stockParams: MutableState<StockFilterParams>,
    returnStateKey: String,
    memberRole: MutableState<String>,
    currentBookId: MutableState<Long>,
    latestOnFilterChange: State<((StockFilterParams) -> Unit)>,
    scope: CoroutineScope,
    showLoading: MutableState<Boolean>,
    showRefreshing: MutableState<Boolean>,
    showEmpty: MutableState<Boolean>,
    bookIdFilter: MutableState<Long>,
    pageNum: MutableIntState,
    listState: LazyListState,
    logger: Logger,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    isFilterVisible: MutableState<Boolean>,
    isSheetVisible: MutableState<Boolean>,
    isPickerVisible: MutableState<Boolean>,
    isSearchVisible: MutableState<Boolean>,
    selectedBookId: MutableState<Long>,
    selectedBillIds: MutableState<List<Long>>,
    latestOnShare: State<((StockStockShareBillsPayload) -> Unit)>,
    latestOnBillsChange: State<((StockBillsChangePayload) -> Unit)>,
    item: StockSelectedFilterItem
) {
    reloadWithStockParams(
        returnStateKey,
        stockParams,
        memberRole,
        currentBookId,
        latestOnFilterChange,
        scope,
        showLoading,
        showRefreshing,
        showEmpty,
        bookIdFilter,
        pageNum,
        listState,
        logger,
        stockCondition,
        billList,
        isFilterVisible,
        isSheetVisible,
        isPickerVisible,
        isSearchVisible,
        selectedBookId,
        selectedBillIds,
        latestOnShare,
        latestOnBillsChange,
        // Drops the removed group's values (or resets it), then reloads from the first page
        when (item.type) {
            "筛选" -> {
                val params = readFilterParams(stockParams)
                val nextFilters = readFilterParams(stockParams).filters.filterNot { it in item.texts }
                params.copy(filters = nextFilters)
            }
            "收车渠道" -> readFilterParams(stockParams).copy(
                getcarChannels = readFilterParams(stockParams).getcarChannels.filterNot { it in item.texts }
            )
            "车库位置" -> readFilterParams(stockParams).copy(
                carports = readFilterParams(stockParams).carports.filterNot { it in item.texts }
            )
            "收车人" -> readFilterParams(stockParams).copy(getcarPersons = emptyList())
            "排序方式" -> readFilterParams(stockParams).copy(positive = "收车日期从近到远")
            "车辆标签" -> readFilterParams(stockParams).copy(
                carLabels = readFilterParams(stockParams).carLabels.filterNot { it in item.texts }
            )
            "车辆品牌" -> readFilterParams(stockParams).copy(
                brand = "全部",
                brandInfo = BrandFilterInfo()
            )
            else -> readFilterParams(stockParams)
        }.copy(pageIndex = 1)
    )
}

/**
 * Resets every group that removeSelectedFilter handles to the same defaults and also empties the
 * search text, all in one reload. Fields not named in the copy, such as payAccounts, keep their
 * values.
 */
internal fun clearSelectedFilters(
    stockParams: MutableState<StockFilterParams>,
    returnStateKey: String,
    memberRole: MutableState<String>,
    currentBookId: MutableState<Long>,
    latestOnFilterChange: State<((StockFilterParams) -> Unit)>,
    scope: CoroutineScope,
    showLoading: MutableState<Boolean>,
    showRefreshing: MutableState<Boolean>,
    showEmpty: MutableState<Boolean>,
    bookIdFilter: MutableState<Long>,
    pageNum: MutableIntState,
    listState: LazyListState,
    logger: Logger,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    isFilterVisible: MutableState<Boolean>,
    isSheetVisible: MutableState<Boolean>,
    isPickerVisible: MutableState<Boolean>,
    isSearchVisible: MutableState<Boolean>,
    selectedBookId: MutableState<Long>,
    selectedBillIds: MutableState<List<Long>>,
    latestOnShare: State<((StockStockShareBillsPayload) -> Unit)>,
    latestOnBillsChange: State<((StockBillsChangePayload) -> Unit)>
) {
    reloadWithStockParams(
        returnStateKey,
        stockParams,
        memberRole,
        currentBookId,
        latestOnFilterChange,
        scope,
        showLoading,
        showRefreshing,
        showEmpty,
        bookIdFilter,
        pageNum,
        listState,
        logger,
        stockCondition,
        billList,
        isFilterVisible,
        isSheetVisible,
        isPickerVisible,
        isSearchVisible,
        selectedBookId,
        selectedBillIds,
        latestOnShare,
        latestOnBillsChange,
        readFilterParams(stockParams).copy(
            getcarChannels = emptyList(),
            carports = emptyList(),
            brand = "全部",
            getcarPersons = emptyList(),
            brandInfo = BrandFilterInfo(),
            carLabels = emptyList(),
            positive = "收车日期从近到远",
            search = "",
            pageIndex = 1,
            filters = emptyList()
        )
    )
}

// Top bar of the stock page: the filter buttons, the search field, and, when filters are selected,
// a scrollable row of selected-filter chips with a control that clears them.
@Composable
internal fun StockTopBar(
    searchText: String,
    selectedFilters: List<StockSelectedFilterItem>,
    sharePageFilterStyle: Boolean,
    modifier: Modifier = Modifier,
    onSearchTextChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onGetcarPersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onBrandClick: () -> Unit,
    onRemoveSelected: (StockSelectedFilterItem) -> Unit,
    onClearSelected: () -> Unit,
) {
    // When sharePageFilterStyle is false, each button keeps its spacing modifier, has zero content
    // padding and a square shape. When it is true, the spacing modifier becomes a bare Modifier
    // and the given padding and shape are used. showPressEffect follows the same flag.
    val topBarButtonHeight = 45.dp
    // In the share-page style the buttons drop their spacing and use padded, rounded backgrounds.
    val buttonModifier = { normalModifier: Modifier -> if (sharePageFilterStyle) Modifier else normalModifier }
    val buttonHorizontalPadding = { sharedPadding: Dp -> if (sharePageFilterStyle) sharedPadding else 0.dp }
    val buttonVerticalPadding = { sharedPadding: Dp -> if (sharePageFilterStyle) sharedPadding else 0.dp }
    val buttonShape = { sharedShape: RoundedCornerShape -> if (sharePageFilterStyle) sharedShape else RoundedCornerShape(0.dp) }
    Column(
        modifier = modifier
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(topBarButtonHeight)
                .background(colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In the share style this first button gets 10.dp of content padding and is rounded
            // only on its end corners, while the other three use 5.dp and round all corners.
            StockTopBarButton(text = "收车人", modifier = buttonModifier(Modifier.padding(start = 11.dp)), contentStartPadding = buttonHorizontalPadding(10.dp), contentEndPadding = buttonHorizontalPadding(10.dp), pressedShape = buttonShape(RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp)), showPressEffect = sharePageFilterStyle, onClick = onGetcarPersonClick)
            StockTopBarButton(text = "排序", modifier = buttonModifier(Modifier.padding(start = 8.dp)), contentStartPadding = buttonHorizontalPadding(5.dp), contentEndPadding = buttonHorizontalPadding(5.dp), pressedShape = buttonShape(RoundedCornerShape(3.dp)), showPressEffect = sharePageFilterStyle, onClick = onSortClick)
            StockTopBarButton(text = "筛选", modifier = buttonModifier(Modifier.padding(start = 8.dp, end = 5.dp)), contentStartPadding = buttonHorizontalPadding(5.dp), contentEndPadding = buttonHorizontalPadding(5.dp), pressedShape = buttonShape(RoundedCornerShape(3.dp)), showPressEffect = sharePageFilterStyle, onClick = onFilterClick)
            StockTopBarButton(text = "车型", modifier = buttonModifier(Modifier.padding(start = 8.dp)), contentStartPadding = buttonHorizontalPadding(5.dp), contentEndPadding = buttonHorizontalPadding(5.dp), pressedShape = buttonShape(RoundedCornerShape(3.dp)), showPressEffect = sharePageFilterStyle, onClick = onBrandClick)
            // The search field takes the remaining width after the four buttons. The search
            // action submits the current text.
            SearchInputBar(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 10.dp),
                placeholder = "搜索库存",
                text = searchText,
                inputBarHeight = 32f,
                inputFontSize = 14f,
                placeholderFontSize = 14f,
                placeholderColor = colorResource(R.color.color_C40000),
                onTextChange = onSearchTextChange,
                onTextSubmit = { onSearchSubmit(it) }
            )
        }
        // The chip strip is shown only while at least one filter is selected, so the bar's height
        // grows by 30.dp exactly then.
        if (selectedFilters.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the scrolling chips all the width except the fixed 30.dp clear
                // box. rememberScrollState(0) keeps the scroll offset across recompositions and
                // starts it at the left.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(
                            state = rememberScrollState(0),
                            enabled = true,
                            flingBehavior = null,
                            reverseScrolling = false
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each chip captures its own item, so a tap removes exactly that group entry
                    // through onRemoveSelected.
                    selectedFilters.forEach { item ->
                        StockSelectedChip(
                            item = item,
                            onRemove = { onRemoveSelected(item) }
                        )
                    }
                    // Adds 30.dp of empty scroll space after the last chip.
                    Spacer(modifier = Modifier.width(30.dp))
                }
                // The clear control sits outside the scrolling row, so it stays in place whatever
                // the chip scroll position.
                Box(
                    modifier = Modifier
                        .width(30.dp)
                        .height(30.dp)
                        .background(colorResource(R.color.color_F0F0F0))
                        .clickable(onClick = onClearSelected),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.delete_old),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        }
    }
}

// JSON and reflection helpers for turning values into maps and lists, state accessors
// and setters, and the restart entry points that call the stock screens again.
internal fun toJsonValue(value: Any?): Any? = when (value) {
    // JSONObject.NULL becomes Kotlin null, and nested objects and arrays are converted
    // recursively. For example, {"a":[1,null]} turns into map a to list [1, null]. Other values
    // pass through unchanged.
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMapValue()
    is JSONArray -> value.toListValue()
    else -> value
}

/**
 * linkedMapOf keeps keys in the order the iterator from keys() returns them.
 */
internal fun JSONObject.toMapValue(): Map<String, Any?> {
    val mapped = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        mapped[key] = toJsonValue(opt(key))
    }
    return mapped
}

/**
 * Builds a list of exactly length() entries, converting each element by index through toJsonValue.
 */
internal fun JSONArray.toListValue(): List<Any?> = List(length()) { index ->
    toJsonValue(opt(index))
}

// Reads all non-static fields of the receiver; null when it has none or reading fails.
internal fun Any.toFieldMap(): Map<String, Any?>? = runCatching {
    // Only fields declared on the runtime class are read; fields inherited from superclasses are
    // not included. The return inside runCatching is non-local because runCatching is inline, so
    // it ends toFieldMap itself.
    val fields = this@toFieldMap.javaClass.declaredFields.filter { field ->
        !java.lang.reflect.Modifier.isStatic(field.modifiers)
    }
    if (fields.isEmpty()) return null

    buildMap {
        fields.forEach { field ->
            field.isAccessible = true
            // Field values go through toJsonValue, so only JSON types are converted. Other
            // objects, including nested data classes, are put into the map as they are, and any
            // exception while reading turns the whole result into null through getOrNull.
            put(field.name, toJsonValue(field.get(this@toFieldMap)))
        }
    }
}.getOrNull()

/**
 * These readers return the lambda held in the State at the moment of the call, so a caller invokes
 * whatever callback is current then, not one captured earlier.
 */
internal fun readShareBillsCallback(state: State<(StockStockShareBillsPayload) -> Unit>): (StockStockShareBillsPayload) -> Unit = state.value

internal fun readBillsChangeCallback(state: State<(StockBillsChangePayload) -> Unit>): (StockBillsChangePayload) -> Unit = state.value

private fun readFirstBillCallback(state: State<(Bill) -> Unit>): (Bill) -> Unit = state.value

internal fun readNavigateCallback(state: State<(String, Map<String, Any?>) -> Unit>): (String, Map<String, Any?>) -> Unit = state.value

private fun readSecondBillCallback(state: State<(Bill) -> Unit>): (Bill) -> Unit = state.value

internal fun readFilterParamsCallback(state: State<(StockFilterParams) -> Unit>): (StockFilterParams) -> Unit = state.value

/**
 * These setters write the holder directly. Readers of that state, such as composables, see the new
 * value on their next read.
 */
internal fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setThirdTextState(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setSecondTextState(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setConditionState(state: MutableState<StockCondition>, value: StockCondition) {
    state.value = value
}

internal fun setIdListState(state: MutableState<List<Long>>, value: List<Long>) {
    state.value = value
}

internal fun setFilterParamsState(state: MutableState<StockFilterParams>, value: StockFilterParams) {
    state.value = value
}

internal fun setBillsState(state: MutableState<List<Bill>>, value: List<Bill>) {
    state.value = value
}

internal fun setFirstTextState(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Returns the flag's current value at the moment of the call.
 */
private fun readTopBarButtonFlag(state: State<Boolean>): Boolean = state.value
