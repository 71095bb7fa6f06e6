package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.StockCondition
import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore

private fun readBookId(state: MutableState<Long>): Long = state.value

private fun writeBookId(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readFilterParams(state: MutableState<StockFilterParams>): StockFilterParams = state.value

private fun readCondition(state: MutableState<StockCondition>): StockCondition = state.value

private fun readSearchInput(state: MutableState<String>): String = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSearchQuery(state: MutableState<String>): String = state.value

private fun readInitialized(state: MutableState<Boolean>): Boolean = state.value

private fun writeInitialized(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readTargetBillId(state: MutableState<Long>): Long = state.value

private fun writeTargetBillId(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun readSelectionLocked(state: MutableState<Boolean>): Boolean = state.value

private fun writeSelectionLocked(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readBills(state: MutableState<List<Bill>>): List<Bill> = state.value

private fun readSelectedIds(state: MutableState<List<Long>>): List<Long> = state.value

private fun readAwaiting(state: MutableState<Boolean>): Boolean = state.value

private fun writeAwaiting(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun writeRefreshing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readHasMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeHasMore(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readEndReached(state: MutableState<Boolean>): Boolean = state.value

private fun writeEndReached(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readFirstLoad(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstLoad(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readPageIndex(state: MutableIntState): Int = state.intValue

private fun readRequestSerial(state: MutableState<Long>): Long = state.value

private fun writeRequestSerial(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun readHandled(state: MutableState<Boolean>): Boolean = state.value

private fun writeHandled(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * Increments first and returns the new value, so the first serial handed out is one more than the
 * stored start value; a caller can compare its serial with the current one to tell whether a newer
 * request has started since.
 */
private fun nextRequestSerial(state: MutableState<Long>): Long {
  writeRequestSerial(state, readRequestSerial(state) + 1)
  return readRequestSerial(state)
}

private fun saveReturnState(
  sceneKey: String,
  listState: LazyListState,
  filterState: MutableState<StockFilterParams>,
  conditionState: MutableState<StockCondition>,
  billsState: MutableState<List<Bill>>,
  selectedIdsState: MutableState<List<Long>>,
  bookIdState: MutableState<Long>,
  searchState: MutableState<String>,
  endReachedState: MutableState<Boolean>,
  pageState: MutableIntState,
) {
  // Bills and selected ids are copied with toList() so later edits to the live lists do not change
  // the stored snapshot; scroll position is captured so the list can be restored where it was.
  PageReturnStateStore.put(
    sceneKey,
    CommonStockReturnSnapshot(
      filterParams = readFilterParams(filterState).copyCommonStockParams(),
      condition = readCondition(conditionState),
      bills = readBills(billsState).toList(),
      selectedIds = readSelectedIds(selectedIdsState).toList(),
      bookId = readBookId(bookIdState),
      searchText = readSearchText(searchState),
      listEndReached = readEndReached(endReachedState),
      pageIndex = readPageIndex(pageState),
      firstVisibleItemIndex = listState.firstVisibleItemIndex,
      firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset,
    ),
  )
}

private fun navigateChild(
  sceneKey: String,
  listState: LazyListState,
  filterState: MutableState<StockFilterParams>,
  conditionState: MutableState<StockCondition>,
  billsState: MutableState<List<Bill>>,
  selectedIdsState: MutableState<List<Long>>,
  bookIdState: MutableState<Long>,
  searchState: MutableState<String>,
  endReachedState: MutableState<Boolean>,
  pageState: MutableIntState,
  navigateState: State<(String, Map<String, Any?>) -> Unit>,
  path: String,
  args: Map<String, Any?>,
) {
  // The snapshot must be stored before navigating; the child page may trigger recomposition or
  // disposal that changes this state.
  saveReturnState(
    sceneKey = sceneKey,
    listState = listState,
    filterState = filterState,
    conditionState = conditionState,
    billsState = billsState,
    selectedIdsState = selectedIdsState,
    bookIdState = bookIdState,
    searchState = searchState,
    endReachedState = endReachedState,
    pageState = pageState,
  )
  navigateCallback(navigateState)(path, args)
}

private fun selectedFilters(filterState: MutableState<StockFilterParams>): List<StockSelectedFilterItem> {
  return buildStockSelectedFilters(readFilterParams(filterState))
}

private fun applyStockParams(
  sceneKey: String,
  filterState: MutableState<StockFilterParams>,
  searchState: MutableState<String>,
  bookIdState: MutableState<Long>,
  callbackState: State<(StockFilterParams) -> Unit>,
  params: StockFilterParams,
  notify: Boolean = true,
) {
  // Order matters: local state is updated first, then the service, and the scene params are
  // written from the already-updated filter state so all three agree.
  setStockParams(filterState, params.copyCommonStockParams())
  setSearchText(searchState, params.search)
  bookStockBillService.editStockParams { it.applyCommonStockParamsFrom(params) }
  // Keyed by scene and the current book id, so a different book in the same scene keeps its own
  // saved params.
  writeStockSceneParams(sceneKey, readBookId(bookIdState), readFilterParams(filterState))
  // notify = false lets callers restore params without firing the change callback, for example
  // when rebuilding the page from saved state.
  if (notify) {
    stockParamChangeCallback(callbackState)(readFilterParams(filterState).copyCommonStockParams())
  }
}

private fun resetStockParams(
  sceneKey: String,
  filterState: MutableState<StockFilterParams>,
  searchState: MutableState<String>,
  bookIdState: MutableState<Long>,
  callbackState: State<(StockFilterParams) -> Unit>,
  conditionState: MutableState<StockCondition>,
  notify: Boolean = true,
) {
  // Resetting is applying a default StockFilterParams, which also clears the search text through
  // params.search.
  applyStockParams(
    sceneKey = sceneKey,
    filterState = filterState,
    searchState = searchState,
    bookIdState = bookIdState,
    callbackState = callbackState,
    params = StockFilterParams(),
    notify = notify,
  )
  // The condition is taken from the service after the reset so it reflects the service's state
  // following the params edit.
  setCondition(conditionState, bookStockBillService.stockCondition)
}

/**
 * The second entry is the end-of-list text; when nomoreInDate is set it tells the user this is
 * every vehicle they may view.
 */
private fun currentLoadingText(conditionState: MutableState<StockCondition>): List<String> = if (
  readCondition(conditionState).nomoreInDate
) {
  listOf("正在拼命拉取...", "-- 没有更多了 以上是您可查看的所有车辆 --")
} else {
  listOf("正在拼命拉取...", "-- 没有更多了 --")
}

/**
 * Count defaults to the current bill list size; callers may pass a different count, such as a
 * server total.
 */
private fun emitBillsChange(
  billsState: MutableState<List<Bill>>,
  callbackState: State<(StockBillsChangePayload) -> Unit>,
  count: Int = readBills(billsState).size,
) {
  billsChangeCallback(callbackState)(StockBillsChangePayload(count = count))
}

private fun emitStockParamChange(
  callbackState: State<(StockFilterParams) -> Unit>,
  filterState: MutableState<StockFilterParams>,
) {
  stockParamChangeCallback(callbackState)(readFilterParams(filterState).copyCommonStockParams())
}

private fun emitShareList(
  billsState: MutableState<List<Bill>>,
  selectedIdsState: MutableState<List<Long>>,
  callbackState: State<(StockStockShareBillsPayload) -> Unit>,
  bills: List<Bill> = readBills(billsState),
  selectedIds: List<Long> = readSelectedIds(selectedIdsState),
) {
  // Keeps list order, not selection order; selected ids with no matching bill are silently left
  // out, so an empty list is possible.
  val list = bills.filter { selectedIds.contains(it.billId) }
  val payload = StockStockShareBillsPayload(list = list)
  shareBillsCallback(callbackState)(payload)
  // The same payload goes both to the callback and out as a global event, so listeners outside
  // this page see the share list too.
  EventUtil.fire(
    "sharebills-list",
    mapOf(
      "type" to payload.type,
      "list" to payload.list,
    ),
  )
}

// Preselects the target bill when it is in the loaded list; runs only once.
private fun applyInitialTargetSelection(
  handledState: MutableState<Boolean>,
  initializedState: MutableState<Boolean>,
  selectionLockedState: MutableState<Boolean>,
  targetBillIdState: MutableState<Long>,
  selectedIdsState: MutableState<List<Long>>,
  billsState: MutableState<List<Bill>>,
  shareCallbackState: State<(StockStockShareBillsPayload) -> Unit>,
  bills: List<Bill>,
) {
  // Runs at most once: the handled flag is set whether or not the target was found, so a target
  // missing from this page is not looked for again on later loads. -1 marks "no target bill".
  if (!readHandled(handledState) && readInitialized(initializedState) &&
    !readSelectionLocked(selectionLockedState) && readTargetBillId(targetBillIdState) != -1L
  ) {
    if (bills.any { it.billId == readTargetBillId(targetBillIdState) }) {
      setSelectedIds(selectedIdsState, listOf(readTargetBillId(targetBillIdState)))
      // The fresh selection is passed in explicitly rather than read back from state, so the share
      // payload always matches the id just set.
      emitShareList(
        billsState = billsState,
        selectedIdsState = selectedIdsState,
        callbackState = shareCallbackState,
        bills = bills,
        selectedIds = listOf(readTargetBillId(targetBillIdState)),
      )
    }
    writeHandled(handledState, true)
  }
}

// Drops selected ids whose bills are no longer in the list.
private fun syncCommonStockSelectedIds(
  initializedState: MutableState<Boolean>,
  selectionLockedState: MutableState<Boolean>,
  selectedIdsState: MutableState<List<Long>>,
  billsState: MutableState<List<Bill>>,
  shareCallbackState: State<(StockStockShareBillsPayload) -> Unit>,
  bills: List<Bill>,
) {
  // Skipped while selection is locked or before initialization, so a locked selection survives
  // list reloads even when its bills disappear.
  if (readInitialized(initializedState) && !readSelectionLocked(selectionLockedState)) {
    val existing = readSelectedIds(selectedIdsState)
    if (existing.isNotEmpty()) {
      // Membership test against a set keeps this linear in the number of bills plus selected ids.
      // Order of the existing selection is preserved.
      val validIds = bills.map { it.billId }.toSet()
      val newIds = existing.filter { it in validIds }
      // Only emits when something was actually dropped, so reloading a list that still holds every
      // selected bill fires no share event.
      if (newIds != existing) {
        setSelectedIds(selectedIdsState, newIds)
        emitShareList(
          billsState = billsState,
          selectedIdsState = selectedIdsState,
          callbackState = shareCallbackState,
          bills = bills,
          selectedIds = newIds,
        )
      }
    }
  }
}

private fun ignoreBill(@Suppress("UNUSED_PARAMETER") it: Bill) = Unit

private fun ignoreShareBillsPayload(@Suppress("UNUSED_PARAMETER") it: StockStockShareBillsPayload) = Unit

private fun ignoreBillsChangePayload(@Suppress("UNUSED_PARAMETER") it: StockBillsChangePayload) = Unit

private fun ignoreBillSelection(@Suppress("UNUSED_PARAMETER") it: Bill) = Unit

private fun ignoreFilterParams(@Suppress("UNUSED_PARAMETER") it: StockFilterParams) = Unit

private fun ignoreBoolean(@Suppress("UNUSED_PARAMETER") value: Boolean) = Unit

private fun ignoreUnit() = Unit

private fun ignoreEvent(@Suppress("UNUSED_PARAMETER") name: String, @Suppress("UNUSED_PARAMETER") params: Map<String, Any?>) = Unit
