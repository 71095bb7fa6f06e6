/*
 * Keeps an editable local copy of the sold-list filter params and the search text in remembered
 * state, and resyncs both whenever the caller passes a new soldParams. Most click handlers receive
 * the MutableState holders themselves rather than their current values, so the helper functions
 * can read and replace the active params and search text, then report through onParamsChange,
 * onPersistDateSelection and onReloadNeeded. The selected-conditions row is derived from the local
 * params and shown only when it has entries. Navigation and the date and label pickers are left to
 * caller-supplied callbacks.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.getBookManagerService

/**
 * Filter bar for the sold-vehicle list: keeps the active filter params and search text,
 * syncs them from [soldParams], and lays out the search, date and selected-condition rows.
 */
@Composable
fun LocalSoldFilter(
    bookId: Long = 0L,
    carType: String = "私家车",
    soldParams: SoldFilterParams = createDefaultSoldParams(),
    condition: SoldCondition = defaultSoldFilterCondition(),
    modifier: Modifier = Modifier,
    onParamsChange: (SoldFilterParams) -> Unit = {},
    onReloadNeeded: () -> Unit = {},
    onPersistDateSelection: (SoldFilterParams) -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {},
) {
    // Scope tied to this composition, passed to the person, filter and profit handlers; coroutines
    // launched in it are cancelled when the composable leaves composition.
    val scope = rememberCoroutineScope()
    // A non-positive book id falls back to the currently opened book.
    val resolvedBookId = if (bookId > 0L) bookId else getBookManagerService().getCurrentBookId()

    // The state holder is kept alongside the delegate below so helper functions can write back
    // into it; with no remember key, soldParams only seeds it on first composition and later
    // values arrive through the LaunchedEffect.
    val localParamsState = remember { mutableStateOf(soldParams) }
    var localParams by localParamsState
    // Search text lives apart from localParams.search, so typing changes only this value; the
    // params are not touched until a handler such as onSearchSubmit runs.
    val searchTextState = remember { mutableStateOf(soldParams.search) }
    var searchText by searchTextState
    // This and the three cond values below are passed only to openDatePickerBothByField and are
    // not read anywhere else in this composable.
    val soldDateType = remember { mutableStateOf("销售日期") }

    // Starts empty, as does condLoan, while condGps starts at 0.
    val condSort = remember { mutableStateOf("") }
    val condLoan = remember { mutableStateOf("") }
    val condGps = remember { mutableIntStateOf(0) }

    // Keyed on localParams, so the chip list is rebuilt only when a params value unequal to the
    // previous one is stored, not on every recomposition.
    val selectedList = remember(localParams) {
        buildSelectedList(localParams)
    }

    // Restarts whenever soldParams changes, overwriting local edits and any unsubmitted search
    // text with the caller's values; on first composition it just reassigns the values already
    // seeded.
    LaunchedEffect(soldParams) {
        localParams = soldParams
        searchText = soldParams.search
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // onSearchTextChange only updates the text field state, while submission and the four
        // buttons go through helpers that may replace the active params.
        SoldFilterTopRow(
            searchText = searchText,
            onGetcarPersonClick = {
                onGetcarPersonClick(
                    scope,
                    onNavigate,
                    resolvedBookId,
                    localParamsState,
                    onParamsChange,
                    onPersistDateSelection,
                    onReloadNeeded,
                    searchTextState,
                )
            },
            onSalePersonClick = {
                onSalePersonClick(
                    scope,
                    onNavigate,
                    resolvedBookId,
                    localParamsState,
                    onParamsChange,
                    onPersistDateSelection,
                    onReloadNeeded,
                    searchTextState,
                )
            },
            onSortClick = {
                onSortClick(
                    condition,
                    onNavigate,
                    localParamsState,
                    onParamsChange,
                    onPersistDateSelection,
                    onReloadNeeded,
                    searchTextState,
                )
            },
            onFilterClick = {
                localSoldFilterOnFilterClick(
                    scope,
                    onNavigate,
                    condition,
                    carType,
                    resolvedBookId,
                    localParamsState,
                    onParamsChange,
                    onPersistDateSelection,
                    onReloadNeeded,
                    searchTextState,
                )
            },
            onSearchTextChange = { newText -> searchText = newText },
            onSearchSubmit = { query ->
                onSearchSubmit(
                    onParamsChange,
                    onPersistDateSelection,
                    onReloadNeeded,
                    localParamsState,
                    searchTextState,
                    query,
                )
            },
        )

        // The displayed dates come from localParams, so they follow every replacement of the
        // params; start and end clicks share openDatePickerBothByField and differ only by the last
        // argument, 0 for start and 1 for end.
        SoldFilterDateRow(
            dateType = resolveDateType(localParams.dateType),
            startDate = getDisplayStartDate(localParams),
            endDate = getDisplayEndDate(localParams),
            onDateTypeClick = {
                localSoldFilterOnDateTypeClick(
                    onShowLabelPicker,
                    localParamsState,
                    onParamsChange,
                    onPersistDateSelection,
                    onReloadNeeded,
                    searchTextState,
                )
            },
            onStartDateClick = {
                openDatePickerBothByField(
                    onShowDatePickerBoth,
                    localParamsState,
                    soldDateType,
                    condSort,
                    condLoan,
                    condGps,
                    onParamsChange,
                    onPersistDateSelection,
                    onReloadNeeded,
                    searchTextState,
                    0,
                )
            },
            onEndDateClick = {
                openDatePickerBothByField(
                    onShowDatePickerBoth,
                    localParamsState,
                    soldDateType,
                    condSort,
                    condLoan,
                    condGps,
                    onParamsChange,
                    onPersistDateSelection,
                    onReloadNeeded,
                    searchTextState,
                    1,
                )
            },
            onProfitClick = {
                onProfitClick(
                    onNavigate,
                    scope,
                    resolvedBookId,
                    localParamsState,
                    onParamsChange,
                    onPersistDateSelection,
                    onReloadNeeded,
                    searchTextState,
                )
            },
        )

        // When no condition is selected the row is omitted, so remove and clear are not offered.
        if (selectedList.isNotEmpty()) {
            // The removal handler gets the same selectedList used for rendering, so the index it
            // receives refers to the displayed entry.
            SoldFilterSelectedRow(
                selectedList = selectedList,
                currentLoan = localParams.loan,
                onRemoveSelectedClick = { index ->
                    onRemoveSelectedClick(
                        selectedList,
                        localParamsState,
                        onParamsChange,
                        onPersistDateSelection,
                        onReloadNeeded,
                        searchTextState,
                        index,
                    )
                },
                onClearClick = {
                    // Clearing every selected condition restores the default params.
                    commitParams(
                        onParamsChange = onParamsChange,
                        onPersistDateSelection = onPersistDateSelection,
                        onReloadNeeded = onReloadNeeded,
                        activeParams = localParamsState,
                        searchText = searchTextState,
                        params = createDefaultSoldParams(),
                    )
                },
            )
        }
    }

}
