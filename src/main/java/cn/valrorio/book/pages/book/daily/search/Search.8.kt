package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Callbacks are remembered so the header gets stable lambdas across recompositions. They capture
 * the state holders, not their values, so they read current values when invoked. Only plain values
 * captured by copy appear as remember keys.
 */
@Composable
private fun DailySearchHeaderItem(
    labelPickerController: LabelPickerController,
    scope: CoroutineScope,
    previousDate: String,
    bookId: String,
    baseParams: DailyFilterParams,
    listState: LazyListState,
    listScrolledState: State<Boolean>,
    nextDate: String,
    statisticsState: MutableState<DailyStatisticsData>,
    filterParamsState: MutableState<DailyFilterParams>,
    keywordState: MutableState<String>,
    selectedTagsState: MutableState<List<SearchDailySelectedTag>>,
    searchTokenState: MutableIntState,
    itemsState: MutableState<List<DailyItemData>>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageState: MutableIntState,
    hasMoreState: MutableState<Boolean>,
    noMoreInDateState: MutableState<Boolean>,
    cursorDateState: MutableState<String?>,
    dateNavigatingState: MutableState<Boolean>,
    pendingScrollState: MutableState<Boolean>,
    dateFieldState: MutableState<DateField?>,
) {
    // Values are read here rather than inside the header, so this item recomposes whenever
    // statistics, filters, keyword or tags change.
    DailySearchHeader(
        statisticsState.value,
        filterParamsState.value,
        keywordState.value,
        selectedTagsState.value,
        remember(labelPickerController, scope) {
            {
                openLabelPicker(
                    labelPickerController, filterParamsState, keywordState, selectedTagsState, searchTokenState,
                    scope, itemsState, loadingState, refreshingState, pageState, hasMoreState, statisticsState,
                    noMoreInDateState, cursorDateState
                )
            }
        },
        remember(scope, previousDate, bookId, baseParams, listState, listScrolledState) {
            {
                // previousDate, bookId and baseParams are captured as values, so they are keys.
                // Without them the lambda would keep navigating from a stale date.
                showPreviousDate(
                    scope, previousDate, filterParamsState, keywordState, selectedTagsState, searchTokenState,
                    itemsState, loadingState, refreshingState, pageState, hasMoreState, statisticsState,
                    noMoreInDateState, cursorDateState, dateNavigatingState, bookId, baseParams, listState,
                    pendingScrollState, listScrolledState
                )
            }
        },
        remember(scope, nextDate, bookId, baseParams, listState, listScrolledState) {
            {
                showNextDate(
                    scope, nextDate, filterParamsState, keywordState, selectedTagsState, searchTokenState,
                    itemsState, loadingState, refreshingState, pageState, hasMoreState, statisticsState,
                    noMoreInDateState, cursorDateState, dateNavigatingState, bookId, baseParams, listState,
                    pendingScrollState, listScrolledState
                )
            }
        },
        remember { { keyword: String -> keywordState.value = keyword } },
        remember(scope) {
            {
                // The keyword callback above only updates keywordState. The search itself starts
                // here, using whatever keyword is in the state at submit time.
                submitKeyword(
                    keywordState, filterParamsState, selectedTagsState, searchTokenState, scope, itemsState,
                    loadingState, refreshingState, pageState, hasMoreState, statisticsState, noMoreInDateState,
                    cursorDateState
                )
            }
        },
        remember { { dateFieldState.value = DateField.START } },
        remember { { dateFieldState.value = DateField.END } },
        remember(scope) {
            { tag: SearchDailySelectedTag ->
                removeSelected(
                    filterParamsState, keywordState, selectedTagsState, searchTokenState, scope, itemsState,
                    loadingState, refreshingState, pageState, hasMoreState, statisticsState, noMoreInDateState,
                    cursorDateState, tag.type
                )
            }
        },
        remember(scope) {
            {
                resetFilters(
                    filterParamsState, keywordState, selectedTagsState, searchTokenState, scope, itemsState,
                    loadingState, refreshingState, pageState, hasMoreState, statisticsState, noMoreInDateState,
                    cursorDateState
                )
            }
        },
    )
}

@Composable
private fun DailySearchEmptyItem(initialLoadingState: MutableState<Boolean>) {
    DailySearchEmpty(initialLoadingState.value)
}

// The search token is part of the key so that rows from an older search never share keys with the new one.
private fun dailySearchListKey(searchTokenState: MutableIntState, index: Int, item: DailyItemData): Any =
    item.dailySearchItemKey(index, searchTokenState.intValue)

@Composable
private fun DailySearchLoadMoreItem(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    itemsState: MutableState<List<DailyItemData>>,
    hasMoreState: MutableState<Boolean>,
    pageState: MutableIntState,
    cursorDateState: MutableState<String?>,
    noMoreInDateState: MutableState<Boolean>,
) {
    // Clicks are disabled while a page load or a refresh is running, so repeated taps cannot start
    // overlapping page requests.
    Box(
        Modifier.clickable(
            enabled = !loadingState.value && !refreshingState.value,
            onClick = remember(scope) {
                {
                    loadMore(
                        scope, itemsState, hasMoreState, loadingState, refreshingState, pageState,
                        cursorDateState, noMoreInDateState
                    )
                }
            }
        )
    ) {
        // The second text depends on noMoreInDateState, so its wording follows the cursor state
        // rather than a fixed message.
        LoadMore(
            loadingState.value,
            texts = listOf("正在拼命拉取...", searchLoadingText(noMoreInDateState.value))
        )
    }
}

/**
 * animateScrollToItem is a suspend call, so it runs in the given scope. The scroll is animated,
 * not an immediate jump.
 */
private fun scrollToTop(scope: CoroutineScope, listState: LazyListState) {
    scope.launch { listState.animateScrollToItem(0) }
}

/**
 * isStart picks which bound of the range result.date replaces. The other bound is left to the
 * update function.
 */
private fun onDatePicked(
    isStart: Boolean,
    filterParamsState: MutableState<DailyFilterParams>,
    keywordState: MutableState<String>,
    selectedTagsState: MutableState<List<SearchDailySelectedTag>>,
    searchTokenState: MutableIntState,
    scope: CoroutineScope,
    itemsState: MutableState<List<DailyItemData>>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageState: MutableIntState,
    hasMoreState: MutableState<Boolean>,
    statisticsState: MutableState<DailyStatisticsData>,
    noMoreInDateState: MutableState<Boolean>,
    cursorDateState: MutableState<String?>,
    dateFieldState: MutableState<DateField?>,
    result: DatePickerSingleResult,
) {
    if (isStart) {
        updateStartDate(
            filterParamsState, keywordState, selectedTagsState, searchTokenState, scope, itemsState, loadingState,
            refreshingState, pageState, hasMoreState, statisticsState, noMoreInDateState, cursorDateState,
            result.date
        )
    } else {
        updateEndDate(
            filterParamsState, keywordState, selectedTagsState, searchTokenState, scope, itemsState, loadingState,
            refreshingState, pageState, hasMoreState, statisticsState, noMoreInDateState, cursorDateState,
            result.date
        )
    }
    // The field is cleared only after the update call returns, so neither date stays marked as
    // being picked once a date is chosen.
    dateFieldState.value = null
}

/**
 * Dismissing and cancelling both just clear the field. Neither touches the filters or starts a
 * search.
 */
private fun dismissDatePicker(dateFieldState: MutableState<DateField?>) {
    dateFieldState.value = null
}

private fun cancelDatePicker(dateFieldState: MutableState<DateField?>) {
    dateFieldState.value = null
}
