/*
 * Provides the Compose pieces of the daily search list: a summary cell, a header item, a load-more
 * footer and the date-picked step. The header and footer bind each user action to a handler that
 * receives the page's holders for filters, keyword, tags, search token, items, paging, cursor date
 * and flags. As a result, every handler updates the same state the list draws from. The callbacks
 * are wrapped in remember, keyed on whatever they capture as plain values. This gives the header
 * the same lambdas across recompositions, while still rebuilding them when a date, book id or
 * scope changes.
 */
package cn.valrorio.book.pages.book.daily.search

import cn.valrorio.common.utils.Logger
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Logger tagged "DailySearchPage", private to this file.
 */
private val dailySearchLogger = Logger("DailySearchPage")

/**
 * HH is the 24-hour field, so three in the afternoon prints as 15. Locale.getDefault() is read
 * once, when this property is initialized.
 */
private val dailySearchTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

/**
 * Right-aligned two-line cell, with the title above the value, that fills the height it is given.
 */
@Composable
private fun DailySearchSummaryCell(
    title: String,
    value: String,
    strokeColorId: Int,
    backgroundId: Int,
    textColorId: Int,
    modifier: Modifier = Modifier,
) {
    // fillMaxHeight is added to the caller's modifier, so the caller controls width while the cell
    // takes the full height.
    Row(
        modifier = modifier.fillMaxHeight(),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // weight(1f) gives the column whatever width is left after the 5.dp start padding and the
        // 5.dp trailing spacer.
        Column(
            modifier = Modifier
                .padding(start = 5.dp)
                .weight(1f)
                .fillMaxHeight(),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Center,
        ) {
            // Title and value use the same color resource and the same 15.sp size, so only their
            // order tells them apart.
            Text(
                text = title,
                color = colorResource(id = strokeColorId),
                fontSize = 15.sp,
            )
            Text(
                text = value,
                color = colorResource(id = strokeColorId),
                fontSize = 15.sp,
            )
        }
        // Trailing 5.dp gap that matches the column's 5.dp start padding.
        Spacer(modifier = Modifier.width(5.dp))
    }
}

// The list header item, load-more footer and date-picker result of another version of the page (a date cursor,
// previous/next date navigation and a header taking fourteen callbacks, which the page does not have), moved out of
// Search.kt unchanged.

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
    // Arguments are passed by position, so this sequence of four values and then the callbacks
    // binds to the header's parameters in order. Reordering two callbacks of the same type would
    // hand one button's action to another without any compile error.
    DailySearchHeader(
        statisticsState.value,
        filterParamsState.value,
        keywordState.value,
        selectedTagsState.value,
        remember(labelPickerController, scope) {
            {
                // Keyed only on the controller and scope; the holders it captures are stable
                // objects whose current values are read when the lambda runs, not when it is
                // created.
                openLabelPicker(
                    labelPickerController, filterParamsState, keywordState, selectedTagsState, searchTokenState,
                    scope, itemsState, loadingState, refreshingState, pageState, hasMoreState, statisticsState,
                    noMoreInDateState, cursorDateState
                )
            }
        },
        remember(scope, previousDate, bookId, baseParams, listState, listScrolledState) {
            {
                // Also keyed on previousDate, bookId, baseParams, listState and listScrolledState,
                // which are captured as plain values; a change to any of them rebuilds the lambda,
                // so navigation never uses a stale date.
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
                // Mirrors the previous-date callback with nextDate; both get the same
                // dateNavigatingState and pendingScrollState holders.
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
                // Typing only writes keywordState through the lambda above; passing the holder
                // here lets the handler read whatever was typed last at the moment of submit.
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
                // Reset gets the same holders as submit and tag removal, and no date-navigation or
                // scroll state.
                resetFilters(
                    filterParamsState, keywordState, selectedTagsState, searchTokenState, scope, itemsState,
                    loadingState, refreshingState, pageState, hasMoreState, statisticsState, noMoreInDateState,
                    cursorDateState
                )
            }
        },
    )
}

/**
 * Footer item that loads more search results when tapped, unless a load or refresh is running.
 */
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
    // enabled is recomputed on each recomposition from the two flags, e.g. loading=true with
    // refreshing=false disables taps.
    Box(
        Modifier.clickable(
            enabled = !loadingState.value && !refreshingState.value,
            onClick = remember(scope) {
                {
                    // pageState, cursorDateState and the end flags go in as holders, so whatever
                    // the handler advances is also seen by the header and the list.
                    loadMore(
                        scope, itemsState, hasMoreState, loadingState, refreshingState, pageState,
                        cursorDateState, noMoreInDateState
                    )
                }
            }
        )
    ) {
        // LoadMore gets the loading flag and two texts: the fixed in-progress message, then the
        // text searchLoadingText picks from noMoreInDateState.
        LoadMore(
            loadingState.value,
            texts = listOf("正在拼命拉取...", searchLoadingText(noMoreInDateState.value))
        )
    }
}

/**
 * Writes a picked date into the start or end of the search range through the matching handler,
 * then closes the picker. The result carries only the date, so isStart comes from the caller.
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
    // Both branches pass the identical set of holders and the date; only the handler chosen by
    // isStart differs.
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
    // Cleared after either update, so the picker closes only once the date has been handed on.
    dateFieldState.value = null
}
