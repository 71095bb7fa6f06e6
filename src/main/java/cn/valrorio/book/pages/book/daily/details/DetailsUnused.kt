/*
 * Builds the daily details list pieces that connect the page's Compose state to shared handlers: a
 * reload subscription with its cleanup, a header item, a load-more footer, and the date-picker
 * result and dismiss steps. None of these functions keeps state of its own. Each one reads and
 * writes the MutableState and MutableIntState holders the caller passes in, so any change a
 * handler makes shows up in every place that renders the same holder. Event subscriptions are
 * paired with removal in the same function, and every date-picker path ends by setting the picker
 * field to null.
 */
package cn.valrorio.book.pages.book.daily.details

import cn.valrorio.common.utils.Logger

/**
 * Logger tagged "DailyDetailsPage", private to this file.
 */
private val dailyDetailsLogger = Logger("DailyDetailsPage")

// The reload listener, list header item, load-more footer and date-picker result of another version of the page
// (request ids, page sizes and date states the page does not have), moved out of Details.kt unchanged.

// Listens for bill reload events while the page is shown and cleans up on dispose
internal fun cashbookDailyDetailsDetailsPageReloadEffect(
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData?>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
    personsCallbackId: String,
    itemCallbackId: String,
    payTypeCallbackId: String,
    backupParams: DailyFilterParams,
    currentBookId: androidx.compose.runtime.MutableState<Long>,
    returnStateKey: String,
    listState: androidx.compose.foundation.lazy.LazyListState,
    childNavigationPending: androidx.compose.runtime.MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // EventUtil.on returns an id for this one subscription; it is kept so the dispose block below
    // can hand it back to EventUtil.off with the event name.
    val reloadListenerId = EventUtil.on("daily.bills.reload") {
        // Each reload event passes its payload (it) to the reload routine along with the loading,
        // load-more and refreshing flags, page number, filter params, search text, selected tags,
        // refresh token, bill list, statistics and the two end-of-data flags.
        cashbookDailyDetailsDetailsPageLambda78Lambda77Lambda75(
            scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList,
            refreshToken, billList, statisticsData, lastPage, noMoreInDate, it
        )
    }
    // effectScope comes from the caller's DisposableEffect block, and the result it builds runs
    // when that effect leaves composition or its keys change.
    return effectScope.onDispose {
        // The three callback listeners are removed by id alone, while the reload listener is
        // removed by event name plus the id saved above.
        EventUtil.off(personsCallbackId)
        EventUtil.off(itemCallbackId)
        EventUtil.off(payTypeCallbackId)
        EventUtil.off("daily.bills.reload", reloadListenerId)
    }
}

/**
 * Header item of the list: it renders DailyDetailsHeader from the current values and routes each
 * header action to a handler along with the holders. Only three callbacks write state themselves:
 * typing changes just the draft search text, and the two date buttons set datePickerField to START
 * or END, which tells the picker which end of the range it fills.
 */
@Composable
private fun LazyItemScope.DailyDetailsHeaderItem(
    controller: LabelPickerController,
    scope: CoroutineScope,
    currentRequestId: String,
    searchRequestId: String,
    loadQuery: DailyFilterParams,
    listState: LazyListState,
    loading: State<Boolean>,
    initialLoad: String,
    loadMoreRequestId: String,
    statistics: MutableState<DailyStatisticsData>,
    appliedParams: MutableState<DailyFilterParams>,
    draftSearch: MutableState<String>,
    draftTags: MutableState<List<DetailsDailySelectedTag>>,
    basePageSize: MutableIntState,
    empty: MutableState<Boolean>,
    endReached: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    currentPageSize: MutableIntState,
    atTop: MutableState<Boolean>,
    manualRefresh: MutableState<Boolean>,
    pickForDateRange: MutableState<Boolean>,
    filterApplied: MutableState<Boolean>,
    scrollPending: MutableState<Boolean>,
    datePickerField: MutableState<DateField?>,
) {
    // Values are read with .value here, so the header recomposes when any of them changes, while
    // the handlers get the holders so they can write back. The submit, clear and reset handlers
    // each also get one request-id string (currentRequestId, initialLoad or loadMoreRequestId),
    // plus searchRequestId, listState, loadQuery, scrollPending and loading. The label-picker,
    // date, tag-removal and toggle handlers do not get these.
    DailyDetailsHeader(
        statistics = statistics.value,
        appliedParams = appliedParams.value,
        draftSearch = draftSearch.value,
        draftTags = draftTags.value,
        onSelectLabels = {
            openLabelPicker(
                controller = controller,
                appliedParams = appliedParams,
                draftSearch = draftSearch,
                draftTags = draftTags,
                basePageSize = basePageSize,
                scope = scope,
                empty = empty,
                endReached = endReached,
                noMoreInDate = noMoreInDate,
                currentPageSize = currentPageSize,
                statistics = statistics,
                atTop = atTop,
                manualRefresh = manualRefresh,
                pickForDateRange = pickForDateRange,
            )
        },
        onSubmitFilter = {
            submitFilter(
                scope = scope,
                currentRequestId = currentRequestId,
                appliedParams = appliedParams,
                draftSearch = draftSearch,
                draftTags = draftTags,
                basePageSize = basePageSize,
                empty = empty,
                endReached = endReached,
                noMoreInDate = noMoreInDate,
                currentPageSize = currentPageSize,
                statistics = statistics,
                atTop = atTop,
                manualRefresh = manualRefresh,
                pickForDateRange = pickForDateRange,
                filterApplied = filterApplied,
                listState = listState,
                searchRequestId = searchRequestId,
                loadQuery = loadQuery,
                scrollPending = scrollPending,
                loading = loading,
            )
        },
        onClearFilter = {
            clearFilter(
                initialLoad = initialLoad,
                appliedParams = appliedParams,
                draftSearch = draftSearch,
                draftTags = draftTags,
                basePageSize = basePageSize,
                scope = scope,
                empty = empty,
                endReached = endReached,
                noMoreInDate = noMoreInDate,
                currentPageSize = currentPageSize,
                statistics = statistics,
                atTop = atTop,
                manualRefresh = manualRefresh,
                pickForDateRange = pickForDateRange,
                filterApplied = filterApplied,
                listState = listState,
                searchRequestId = searchRequestId,
                loadQuery = loadQuery,
                scrollPending = scrollPending,
                loading = loading,
            )
        },
        onReset = {
            resetFilter(
                scope = scope,
                loadMoreRequestId = loadMoreRequestId,
                appliedParams = appliedParams,
                draftSearch = draftSearch,
                draftTags = draftTags,
                basePageSize = basePageSize,
                empty = empty,
                endReached = endReached,
                noMoreInDate = noMoreInDate,
                currentPageSize = currentPageSize,
                statistics = statistics,
                atTop = atTop,
                manualRefresh = manualRefresh,
                pickForDateRange = pickForDateRange,
                filterApplied = filterApplied,
                listState = listState,
                searchRequestId = searchRequestId,
                loadQuery = loadQuery,
                scrollPending = scrollPending,
                loading = loading,
            )
        },
        onSearchChange = { draftSearch.value = it },
        onOpenDatePicker = {
            openDatePicker(
                draftSearch = draftSearch,
                appliedParams = appliedParams,
                draftTags = draftTags,
                basePageSize = basePageSize,
                scope = scope,
                empty = empty,
                endReached = endReached,
                noMoreInDate = noMoreInDate,
                currentPageSize = currentPageSize,
                statistics = statistics,
                atTop = atTop,
                manualRefresh = manualRefresh,
                pickForDateRange = pickForDateRange,
            )
        },
        onPickerFrom = { datePickerField.value = DateField.START },
        onPickerTo = { datePickerField.value = DateField.END },
        onRemoveSelectedTag = { tag ->
            removeSelected(
                appliedParams = appliedParams,
                draftSearch = draftSearch,
                draftTags = draftTags,
                basePageSize = basePageSize,
                scope = scope,
                empty = empty,
                endReached = endReached,
                noMoreInDate = noMoreInDate,
                currentPageSize = currentPageSize,
                statistics = statistics,
                atTop = atTop,
                manualRefresh = manualRefresh,
                pickForDateRange = pickForDateRange,
                type = tag.type,
            )
        },
        onToggleFilter = {
            toggleDailyDetailsFilter(
                appliedParams = appliedParams,
                draftSearch = draftSearch,
                draftTags = draftTags,
                basePageSize = basePageSize,
                scope = scope,
                empty = empty,
                endReached = endReached,
                noMoreInDate = noMoreInDate,
                currentPageSize = currentPageSize,
                statistics = statistics,
                atTop = atTop,
                manualRefresh = manualRefresh,
                pickForDateRange = pickForDateRange,
            )
        },
    )
}

/**
 * Footer item that starts loading the next chunk of the list when tapped, and shows the load
 * status.
 */
@Composable
private fun LazyItemScope.DailyDetailsLoadingItem(
    scope: CoroutineScope,
    dailyItems: MutableState<List<DailyItemData>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadMoreRequestId: MutableState<String>,
    currentPageSize: MutableIntState,
    endReached: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
) {
    // Taps are refused while either a load or a refresh is running, so a second load cannot start
    // on top of one in flight; e.g. loading=false with refreshing=true gives false.
    val loadMoreClickable = !loading.value && !refreshing.value
    Box(
        modifier = Modifier.clickable(enabled = loadMoreClickable) {
            // The list, flags, page size and end-of-data flags go in as holders, so any change the
            // handler makes is seen by this footer and the list on the next composition.
            loadMore(
                scope,
                dailyItems,
                loadMoreRequestId,
                loading,
                refreshing,
                currentPageSize,
                endReached,
                noMoreInDate,
            )
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // LoadMore gets the loading flag and two texts: the fixed in-progress message first, then
        // the text detailsLoadingText derives from noMoreInDate.
        LoadMore(
            loading = loading.value,
            text = listOf(
                "正在拼命拉取...",
                detailsLoadingText(noMoreInDate.value)
            ),
        )
    }
}

// Applies the picked date to the start or end of the range, then closes the date picker.
private fun cashbookDailyDetailsDetailsPageDateResult(
  isStartDate: Boolean,
  startDate: MutableState<String>,
  localStartDate: MutableState<String>,
  selectedStartYear: MutableState<String>,
  selectedStartMonth: MutableIntState,
  coroutineScope: CoroutineScope,
  isLoadingStart: MutableState<Boolean>,
  loadedStart: MutableState<Boolean>,
  startLoadingJob: MutableState<Job?>,
  totalCount: MutableIntState,
  allLoading: MutableState<Boolean>,
  allLoaded: MutableState<Boolean>,
  allLoadingJob: MutableState<Job?>,
  allError: MutableState<Boolean>,
  datePickerField: MutableState<DateField?>,
  result: DatePickerSingleResult
): Unit {
  // The result carries only the date, so the caller decides through isStartDate which end of the
  // range it goes to.
  if (isStartDate) {
    updateStartDate(
      startDate,
      localStartDate,
      selectedStartYear,
      selectedStartMonth,
      coroutineScope,
      isLoadingStart,
      loadedStart,
      startLoadingJob,
      totalCount,
      allLoading,
      allLoaded,
      allLoadingJob,
      allError,
      result.date
    )
  } else {
    // The end date is applied with the same bundle of holders as the start date, including the
    // start-date ones; only the handler that is called differs.
    updateEndDate(
      startDate,
      localStartDate,
      selectedStartYear,
      selectedStartMonth,
      coroutineScope,
      isLoadingStart,
      loadedStart,
      startLoadingJob,
      totalCount,
      allLoading,
      allLoaded,
      allLoadingJob,
      allError,
      result.date
    )
  }
  // Runs after either branch, and it is the same step the two dismiss handlers below take.
  setDatePickerField(datePickerField = datePickerField, field = null)
  return Unit
}

/**
 * Dismissing the start picker only clears the field; no date is applied and the range state stays
 * as it was.
 */
private fun cashbookDailyDetailsDetailsPageDismissStart(datePickerField: MutableState<DateField?>): Unit {
  setDatePickerField(datePickerField = datePickerField, field = null)
  return Unit
}

/**
 * Same as the start dismiss: the end picker closes without changing the range.
 */
private fun cashbookDailyDetailsDetailsPageDismissEnd(datePickerField: MutableState<DateField?>): Unit {
  setDatePickerField(datePickerField = datePickerField, field = null)
  return Unit
}
