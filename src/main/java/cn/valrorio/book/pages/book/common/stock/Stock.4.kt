package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun loadMore(
	scope: kotlinx.coroutines.CoroutineScope,
	loading: androidx.compose.runtime.MutableState<Boolean>,
	refreshing: androidx.compose.runtime.MutableState<Boolean>,
	loadingMore: androidx.compose.runtime.MutableState<Boolean>,
	noMore: androidx.compose.runtime.MutableState<Boolean>,
	pageNum: androidx.compose.runtime.MutableIntState,
	requestSerial: androidx.compose.runtime.MutableState<Long>,
	stockParams: androidx.compose.runtime.MutableState<StockFilterParams>,
	sceneKey: String,
	bookRole: androidx.compose.runtime.MutableState<String>,
	currentBookId: androidx.compose.runtime.MutableState<Long>,
	onStockParamsChange: androidx.compose.runtime.State<(StockFilterParams) -> Unit>,
	logger: Logger,
	stockCondition: androidx.compose.runtime.MutableState<StockCondition>,
	billList: androidx.compose.runtime.MutableState<List<Bill>>,
	selectMode: androidx.compose.runtime.MutableState<Boolean>,
	wholesaleMode: androidx.compose.runtime.MutableState<Boolean>,
	selectedBillIds: androidx.compose.runtime.MutableState<List<Long>>,
	onShareBillsChange: androidx.compose.runtime.State<(StockStockShareBillsPayload) -> Unit>,
	onBillsChange: androidx.compose.runtime.State<(StockBillsChangePayload) -> Unit>,
) {
	// Any load already running, or an exhausted list, makes this a no-op, so scroll events firing
	// repeatedly cannot stack page requests.
	if (isLoading(loading) || isRefreshing(refreshing) || isLoadingMore(loadingMore) || isNoMore(noMore)) return
	val nextPage = pageNumOf(pageNum) + 1
	val requestId = nextRequestSerial(requestSerial)
	setLoadingMore(loadingMore, true)
	// The page is recorded in the filter params before the request, but with syncPage off so the
	// stored scene params are not tied to the paged offset.
	applyStockParams(sceneKey, stockParams, bookRole, currentBookId, onStockParamsChange, stockParamsOf(stockParams).copy(page = nextPage), syncPage = false)
	scope.launch {
		try {
			val result = withContext(Dispatchers.IO) { loadStockBillPage(nextPage) }
			// A newer load, refresh or book switch bumps the serial after this request started;
			// its result is dropped so a stale page never lands in the current list.
			if (requestId != requestSerialOf(requestSerial)) return@launch
			setStockCondition(stockCondition, result.condition)
			val incoming = result.list
			if (incoming.isNotEmpty()) {
				// Keep the latest copy of each bill while preserving the list order.
				val merged =
					(billListOf(billList) + incoming)
						.asReversed()
						.distinctBy { it.billId }
						.asReversed()
				// Merging can append bills out of order relative to the active sort, so the whole
				// list is re-sorted locally after each page.
				val sorted = applyCommonStockLocalSort(merged, stockParamsOf(stockParams).positive)
				setBillList(billList, sorted)
				// Selected ids are reconciled against the new list so the share payload matches
				// what is shown.
				syncCommonStockSelectedIds(selectMode, wholesaleMode, selectedBillIds, billList, onShareBillsChange, sorted)
				emitBillsChange(billList, onBillsChange, sorted.size)
			}
			// The page number advances even when the page came back empty, so the next call asks
			// for the following page rather than repeating this one.
			setPageNum(pageNum, nextPage)
			// A short page also ends paging even when the server does not flag lastPage; for
			// example 7 rows against a page size of 20 means nothing is left.
			val reachedEnd = incoming.size < result.pageSize
			setNoMore(noMore, result.lastPage || reachedEnd)
		} catch (error: Throwable) {
			if (requestId == requestSerialOf(requestSerial)) {
				logger.error("[CommonStock] loadMore error", error.message ?: "")
			}
		} finally {
			// Only the request that still owns the serial clears the flag, so a stale request
			// finishing late cannot end the spinner of a newer load that set it.
			if (requestId == requestSerialOf(requestSerial)) setLoadingMore(loadingMore, false)
		}
	}
}

private fun onBillClick(
	selectMode: androidx.compose.runtime.MutableState<Boolean>,
	wholesaleMode: androidx.compose.runtime.MutableState<Boolean>,
	onWholesaleCar: androidx.compose.runtime.State<(Bill) -> Unit>,
	channel: androidx.compose.runtime.MutableState<String>,
	routeBookState: androidx.compose.runtime.MutableState<Long>,
	selectedBillIds: androidx.compose.runtime.MutableState<List<Long>>,
	onBillSelected: androidx.compose.runtime.State<(Bill) -> Unit>,
	billList: androidx.compose.runtime.MutableState<List<Bill>>,
	onShareBillsChange: androidx.compose.runtime.State<(StockStockShareBillsPayload) -> Unit>,
	sceneKey: String,
	listState: LazyListState,
	stockParams: androidx.compose.runtime.MutableState<StockFilterParams>,
	stockCondition: androidx.compose.runtime.MutableState<StockCondition>,
	currentBookId: androidx.compose.runtime.MutableState<Long>,
	bookRole: androidx.compose.runtime.MutableState<String>,
	navSelectMode: androidx.compose.runtime.MutableState<Boolean>,
	pageNum: androidx.compose.runtime.MutableIntState,
	onNavigate: androidx.compose.runtime.State<(String, Map<String, Any?>?) -> Unit>,
	bill: Bill,
) {
	if (isSelectMode(selectMode)) {
		onSelectedBillClick(wholesaleMode, onWholesaleCar, channel, routeBookState, selectedBillIds, onBillSelected, billList, onShareBillsChange, bill)
		return
	}
	onNormalBillClick(sceneKey, listState, stockParams, stockCondition, billList, selectedBillIds, currentBookId, bookRole, navSelectMode, pageNum, onNavigate, bill)
}

private fun onNormalBillClick(
	sceneKey: String,
	listState: LazyListState,
	stockParams: androidx.compose.runtime.MutableState<StockFilterParams>,
	stockCondition: androidx.compose.runtime.MutableState<StockCondition>,
	billList: androidx.compose.runtime.MutableState<List<Bill>>,
	selectedBillIds: androidx.compose.runtime.MutableState<List<Long>>,
	currentBookId: androidx.compose.runtime.MutableState<Long>,
	bookRole: androidx.compose.runtime.MutableState<String>,
	navSelectMode: androidx.compose.runtime.MutableState<Boolean>,
	pageNum: androidx.compose.runtime.MutableIntState,
	onNavigate: androidx.compose.runtime.State<(String, Map<String, Any?>?) -> Unit>,
	bill: Bill,
) {
	Uni.hideKeyboard()
	navigateChild(
		sceneKey,
		listState,
		stockParams,
		stockCondition,
		billList,
		selectedBillIds,
		currentBookId,
		bookRole,
		navSelectMode,
		pageNum,
		onNavigate,
		"pages/book/car/create/create",
		mapOf("title" to "修改车辆", "bill" to bill),
	)
}

private fun onSelectedBillClick(
	wholesaleMode: androidx.compose.runtime.MutableState<Boolean>,
	onWholesaleCar: androidx.compose.runtime.State<(Bill) -> Unit>,
	channel: androidx.compose.runtime.MutableState<String>,
	routeBookState: androidx.compose.runtime.MutableState<Long>,
	selectedBillIds: androidx.compose.runtime.MutableState<List<Long>>,
	onBillSelected: androidx.compose.runtime.State<(Bill) -> Unit>,
	billList: androidx.compose.runtime.MutableState<List<Bill>>,
	onShareBillsChange: androidx.compose.runtime.State<(StockStockShareBillsPayload) -> Unit>,
	bill: Bill,
) {
	Uni.hideKeyboard()
	if (isWholesaleMode(wholesaleMode)) {
		// In wholesale mode a click hands the bill to the callback and fires the wholesale-car
		// event instead of toggling selection.
		wholesaleCarCallback(onWholesaleCar).invoke(bill)
		EventUtil.fire("wholesale-car", mapOf("car" to bill))
		return
	}
	// In this channel a bill without an external bidding price cannot be selected; the toast asks
	// the user to fill in a listed price first.
	if (channelOf(channel) == "微店" && bill.externalBiddingPrice.isBlank()) {
		Uni.showToast("请填写线上店铺标价或线下店铺标价")
		return
	}
	val current = selectedBillIdsOf(selectedBillIds)
	val next =
		if (routeBookIdOf(routeBookState) == -1L) {
			// With no route book (-1) selection is a multi-select toggle; with a route book only
			// one bill can be selected and clicking it again clears the selection.
			if (current.contains(bill.billId)) current.filterNot { it == bill.billId } else current + bill.billId
		} else {
			if (current.contains(bill.billId)) emptyList() else listOf(bill.billId)
		}
	setSelectedBillIds(selectedBillIds, next)
	selectedBillCallback(onBillSelected).invoke(bill)
	// The ids are read back from state after the write, so the shared list reflects the stored
	// selection.
	emitShareList(billList, selectedBillIds, onShareBillsChange, selectedIds = selectedBillIdsOf(selectedBillIds))
}

private fun selectRouteBookIfNeeded(
	routeBookId: Long,
	logger: Logger,
	routeMode: Boolean,
	sceneKey: String,
	routeBookState: androidx.compose.runtime.MutableState<Long>,
	hasRouted: androidx.compose.runtime.MutableState<Boolean>,
	currentBookState: androidx.compose.runtime.MutableState<Long>,
	bookRole: androidx.compose.runtime.MutableState<String>,
	stockParamsState: androidx.compose.runtime.MutableState<StockFilterParams>,
	roleFilter: androidx.compose.runtime.MutableState<String>,
	onStockParamsChange: androidx.compose.runtime.State<(StockFilterParams) -> Unit>,
	stockCondition: androidx.compose.runtime.MutableState<StockCondition>,
) {
	// An explicit positive route id wins, then a positive stored route id; 0 means no book switch
	// is requested.
	val targetBookId = routeBookId.takeIf { it > 0L } ?: routeBookIdOf(routeBookState).takeIf { it > 0L } ?: 0L
	if (targetBookId > 0L && targetBookId != bookManagerService.getCurrentBookId()) {
		val changed = bookManagerService.selectBook(targetBookId)
		logger.info("[CommonStock] route book changed=$changed bookId=$targetBookId routeMode=$routeMode")
	}
	val currentBookId = bookManagerService.getCurrentBookId()
	// Params are reloaded on the first routing or when the current book differs from the one last
	// seen, so each book keeps its own stored filters.
	val needReload = !hasRoutedBook(hasRouted) || currentBookIdOf(currentBookState) != currentBookId
	setCurrentBookId(currentBookState, currentBookId)
	val role = bookManagerService.getBook().bookRole
	// A blank role falls back to the member role so role-based filters always have a value.
	setBookRole(bookRole, role.ifBlank { "成员" })
	if (needReload) {
		val stored = readStockSceneParams(sceneKey, currentBookId)
		// Stored scene params for this book are restored when present; otherwise the filters are
		// reset to defaults.
		if (stored != null) applyStockParams(sceneKey, stockParamsState, roleFilter, currentBookState, onStockParamsChange, stored, syncPage = false) else
			resetStockParams(sceneKey, stockParamsState, roleFilter, currentBookState, onStockParamsChange, stockCondition, syncPage = false)
		setHasRoutedBook(hasRouted, true)
	}
}

private fun reloadWithStockParams(
	sceneKey: String,
	stockParams: androidx.compose.runtime.MutableState<StockFilterParams>,
	bookRole: androidx.compose.runtime.MutableState<String>,
	currentBookId: androidx.compose.runtime.MutableState<Long>,
	onStockParamsChange: androidx.compose.runtime.State<(StockFilterParams) -> Unit>,
	scope: kotlinx.coroutines.CoroutineScope,
	loading: androidx.compose.runtime.MutableState<Boolean>,
	refreshing: androidx.compose.runtime.MutableState<Boolean>,
	loadingMore: androidx.compose.runtime.MutableState<Boolean>,
	requestSerial: androidx.compose.runtime.MutableState<Long>,
	pageNum: androidx.compose.runtime.MutableIntState,
	listState: LazyListState,
	logger: Logger,
	stockCondition: androidx.compose.runtime.MutableState<StockCondition>,
	billList: androidx.compose.runtime.MutableState<List<Bill>>,
	selectMode: androidx.compose.runtime.MutableState<Boolean>,
	wholesaleMode: androidx.compose.runtime.MutableState<Boolean>,
	hasRoutedBook: androidx.compose.runtime.MutableState<Boolean>,
	routeLoaded: androidx.compose.runtime.MutableState<Boolean>,
	routeBookState: androidx.compose.runtime.MutableState<Long>,
	selectedBillIds: androidx.compose.runtime.MutableState<List<Long>>,
	onShareBillsChange: androidx.compose.runtime.State<(StockStockShareBillsPayload) -> Unit>,
	onBillsChange: androidx.compose.runtime.State<(StockBillsChangePayload) -> Unit>,
	params: StockFilterParams,
	forceFirstPage: Boolean = false,
) {
	// Changing filters always restarts from page 1 so earlier pages from the old filter are not
	// mixed in.
	applyStockParams(sceneKey, stockParams, bookRole, currentBookId, onStockParamsChange, params.copy(page = 1))
	// forceFirstPage is always true here; the caller's flag only decides whether the page is
	// synced into stored params.
	loadFirstPage(scope, loading, refreshing, loadingMore, requestSerial, pageNum, stockParams, sceneKey, bookRole, currentBookId, onStockParamsChange, listState, logger, stockCondition, billList, selectMode, wholesaleMode, hasRoutedBook, routeLoaded, routeBookState, selectedBillIds, onShareBillsChange, onBillsChange, syncPage = forceFirstPage, forceFirstPage = true, withPageGestureReset = true)
}
