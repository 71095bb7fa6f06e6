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

// Loads the first page of the common stock list. Each call takes a new request id;
// responses and state resets belonging to an older request are ignored.
private fun loadFirstPage(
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
	// Unless forced, a load already in flight wins; a pull-to-refresh that is dropped here still
	// has its indicator cleared.
	if (!force && (isLoading.value || isLoadingMore.value)) {
		if (isRefresh) isRefreshing.value = false
		return
	}

	val requestId = nextRequestSerial(requestSerial)

	isLoading.value = true
	isRefreshing.value = isRefresh
	isLoadingMore.value = false
	// Page number is reset before the params so both report page 1.
	pageNum.intValue = 1
	applyStockParams(
		paramsKey,
		stockParams,
		lastParamsKey,
		paramsVersion,
		latestOnStockParamChange,
		stockParams.value.copy(pageNum = 1),
		false
	)
	if (showLoading) Uni.showLoading()
	scope.launch {
		try {
			val result = withContext(Dispatchers.IO) {
				fetchCommonStockFirstPage()
			}
			// A newer request has taken the serial while this one was fetching; its result must
			// not overwrite the newer list or state.
			if (requestId != requestSerial.value) return@launch

			stockCondition.value = result.condition
			val filtered = applyCommonStockLocalSort(result.list, stockParams.value.positive)

			billList.value = filtered
			pageNum.intValue = 1
			// A short page also ends paging, e.g. 7 items with pageSize 20 sets noMore even if
			// lastPage is false.
			noMore.value = result.lastPage || filtered.size < result.pageSize
			if (resetScroll) listState.scrollToItem(0)

			// Initial target selection runs before the selected ids are synced against the new
			// list.
			applyInitialTargetSelection(
				initialTargetApplied = initialTargetApplied,
				selected = selected,
				wholesale = wholesale,
				targetId = targetId,
				selectedBillIds = selectedBillIds,
				billList = billList,
				latestOnShareBillsChange = latestOnShareBillsChange,
				list = filtered
			)
			syncCommonStockSelectedIds(
				selected = selected,
				wholesale = wholesale,
				selectedBillIds = selectedBillIds,
				billList = billList,
				latestOnShareBillsChange = latestOnShareBillsChange,
				list = filtered
			)
			emitBillsChange(billList, latestOnBillsChange, filtered.size)
			emitStockParamChange(latestOnStockParamChange, stockParams)
		} catch (t: Throwable) {
			if (requestId == requestSerial.value) {
				logger.error("[CommonStock] loadFirstPage error", t.message ?: "")
				billList.value = emptyList()
				// On error noMore stays false so paging is not marked finished.
				noMore.value = false
				emitBillsChange(billList, latestOnBillsChange, 0)
			}
		} finally {
			// Only the current request clears the loading flags, so an older request finishing
			// late cannot end a newer load's spinner.
			if (requestId == requestSerial.value) {
				isLoading.value = false
				isRefreshing.value = false
				isLoadingMore.value = false
			}
			// Hidden regardless of request id, so every showLoading call is paired with one
			// hideLoading.
			if (showLoading) Uni.hideLoading()
		}
	}
}
