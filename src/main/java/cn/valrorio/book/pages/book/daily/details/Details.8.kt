package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This item only wires the header's callbacks to the filter actions. It holds no state of its own,
 * so all changes go through the holders passed in.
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
    // The header gets plain snapshots of the state for display, while each handler gets the
    // MutableState holders it needs to write back. The request id strings are captured as they
    // were at the last recomposition.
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
 * Reading empty.value inside this item means a change to the flag recomposes the empty view.
 */
@Composable
private fun LazyItemScope.DailyDetailsEmptyItem(empty: MutableState<Boolean>) {
    DailyDetailsEmpty(empty.value)
}

/**
 * Load-more footer for the list. Its tap target and its loading text both come from the shared
 * loading, refreshing and end-of-date flags.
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
    // Taps are ignored while a load or a refresh is running, so a second tap can't start a request
    // that overlaps one already in flight.
    val loadMoreClickable = !loading.value && !refreshing.value
    Box(
        modifier = Modifier.clickable(enabled = loadMoreClickable) {
            // The state holders are passed rather than their values, so loadMore can write the new
            // items, request id, page size and end flags back, and every composable reading them
            // recomposes.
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
        // The second line of text depends on noMoreInDate, so it changes once the current date has
        // no more items. Which of the two lines LoadMore shows is decided inside LoadMore.
        LoadMore(
            loading = loading.value,
            text = listOf(
                "正在拼命拉取...",
                detailsLoadingText(noMoreInDate.value)
            ),
        )
    }
}

// Lazy-list key for a daily item, combined with the current request token.
private fun DailyItemData.dailyDetailsItemKeyFor(
    requestToken: MutableIntState,
    index: Int,
): Any = dailyDetailsItemKey(index, requestToken.value)

/**
 * animateScrollToItem suspends, so it needs a coroutine. This returns at once and does not wait
 * for the scroll to finish.
 */
private fun scrollToTopAction(scope: CoroutineScope, listState: LazyListState) {
    // The scroll runs in the caller's scope and is cancelled along with it, for example when that
    // scope's composition leaves.
    scope.launch { listState.animateScrollToItem(0) }
}
