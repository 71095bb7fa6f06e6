package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.bookManagerService

/**
 * Named handler for the filter screen; all work is in onDatePickerBothConfirm.
 */
fun stockFilterDatePickerConfirm(
    params: StockFilterParams,
    value1: MutableState<String>,
    value2: MutableState<String>,
    datePickerVersion: MutableIntState,
    datePickerResetKey: MutableIntState,
    result: DatePickerBothResult
) {
    onDatePickerBothConfirm(params, value1, value2, datePickerVersion, datePickerResetKey, result)
}

// Dismissing the date picker needs no action.
fun stockFilterDatePickerDismiss() {
}

fun stockFilterSearchChange(state: MutableIntState, searchText: String) {
    // The text goes straight into the shared stock params rather than a local copy;
    // recompose(state) follows so the UI picks up the change.
    bookManagerService.book.stockParams.search = searchText;
    recompose(state)
}
fun stockFilterPickFirstDate(
    params: StockFilterParams,
    editParams: (StockFilterParams.() -> Unit) -> Unit,
    value1: MutableState<String>,
    value2: MutableState<String>,
    pickerExpand: MutableState<String>,
    datePickerVersion: MutableIntState,
    datePickerResetKey: MutableIntState
) {
    // Index 0 opens the shared two-date picker on the first field; stockFilterPickSecondDate
    // passes 1 for the second.
    openDatePickerBothByField(
        params,
        editParams,
        value1,
        value2,
        pickerExpand,
        datePickerVersion,
        datePickerResetKey,
        0
    )
}

fun stockFilterPickSecondDate(
    params: StockFilterParams,
    editParams: (StockFilterParams.() -> Unit) -> Unit,
    value1: MutableState<String>,
    value2: MutableState<String>,
    pickerExpand: MutableState<String>,
    datePickerVersion: MutableIntState,
    datePickerResetKey: MutableIntState
) {
    openDatePickerBothByField(
        params,
        editParams,
        value1,
        value2,
        pickerExpand,
        datePickerVersion,
        datePickerResetKey,
        1
    )
}

/**
 * The edit runs before the reload, so the reload sees the cleared values.
 */
fun stockFilterClearParams(state: MutableIntState) {
    editParams(state, ::stockFilterClearEdit);
    triggerReload(state)
}
/**
 * Restores the filter defaults. Page goes back to 1 so the reload after clearing starts from the
 * first page.
 */
fun stockFilterClearEdit(params: StockFilterParams) {
    params.page = 1;
    params.start = "";
    params.end = "";
    params.handlingType = "all";
    params.brandId = "";
    params.storeId = 0
}

/**
 * One 35dp row: three fixed buttons on the left, then the search bar.
 */
@Composable
private fun StockFilterTopRow(
    searchText: String,
    onGetcarPersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchTextChange: (String) -> Unit,
    onSearchFocus: () -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchBlur: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.height(35.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the end corners are rounded on this button, unlike the two after it.
            StockFilterButton(
                title = "收车人",
                marginStart = 10.dp,
                marginEnd = 5.dp,
                shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                onClick = onGetcarPersonClick
            )
            StockFilterButton(
                title = "排序",
                marginStart = 5.dp,
                marginEnd = 5.dp,
                shape = RoundedCornerShape(3.dp),
                onClick = onSortClick
            )
            StockFilterButton(
                title = "筛选",
                marginStart = 5.dp,
                marginEnd = 5.dp,
                shape = RoundedCornerShape(3.dp),
                onClick = onFilterClick
            )
        }
        // weight(1f) lets the search bar take whatever width the three buttons leave. A fling is
        // handled the same as losing focus, since both go to onSearchBlur.
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp, end = 10.dp),
            placeholder = "搜索库存",
            value = searchText,
            focusedBorderColor = Color(0XFFC40000),
            singleLine = false,
            onValueChange = onSearchTextChange,
            onFocus = onSearchFocus,
            onSubmit = onSearchSubmit,
            onFling = onSearchBlur,
            onBlur = onSearchBlur
        )
    }
}
