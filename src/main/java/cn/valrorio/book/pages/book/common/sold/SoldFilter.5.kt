package cn.valrorio.book.pages.book.common.sold

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope

/**
 * This row holds no state of its own. The search text and every click go through the parameters.
 */
@Composable
private fun SoldFilterTopRow(
    searchText: String,
    sharePageFilterStyle: Boolean,
    onGetcarPersonClick: () -> Unit,
    onSalePersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchTextChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit
) {
    // The outer and inner rows both use 35.dp, so the buttons and the search bar share one
    // vertical centre.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.height(35.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In the share style only the first button rounds its end corners and the others round
            // all four. The other style drops the inner padding, uses 11.dp start spacing and a
            // 13f font.
            SoldFilterButton(
                text = "收车人",
                modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 11.dp),
                horizontalPadding = if (sharePageFilterStyle) 10.dp else 0.dp,
                verticalPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                fontSize = if (sharePageFilterStyle) 14f else 13f,
                shape = if (sharePageFilterStyle) RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp) else RoundedCornerShape(0.dp),
                onClick = onGetcarPersonClick
            )
            SoldFilterButton(
                text = "销售人",
                modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 11.dp),
                horizontalPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                verticalPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                fontSize = if (sharePageFilterStyle) 14f else 13f,
                shape = RoundedCornerShape(if (sharePageFilterStyle) 3.dp else 0.dp),
                onClick = onSalePersonClick
            )
            SoldFilterButton(
                text = "排序",
                modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 11.dp),
                horizontalPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                verticalPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                fontSize = if (sharePageFilterStyle) 14f else 13f,
                shape = RoundedCornerShape(if (sharePageFilterStyle) 3.dp else 0.dp),
                onClick = onSortClick
            )
            // Only the last button adds a 5.dp end gap in the non-share style, which separates it
            // from the search bar.
            SoldFilterButton(
                text = "筛选",
                modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 11.dp, end = 5.dp),
                horizontalPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                verticalPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                fontSize = if (sharePageFilterStyle) 14f else 13f,
                shape = RoundedCornerShape(if (sharePageFilterStyle) 3.dp else 0.dp),
                onClick = onFilterClick
            )
        }
        // weight(1f) gives the search bar whatever width the four buttons leave. Both the keyboard
        // search action and the search icon call onSearchSubmit, so the two behave the same.
        SearchInputBar(
            modifier = Modifier.weight(1f).padding(start = 10.dp, end = 10.dp),
            hint = "搜索已售",
            value = searchText,
            onValueChange = onSearchTextChange,
            onSearch = onSearchSubmit,
            onSearchClick = onSearchSubmit,
            color = colorResource(id = R.color.color_C40000)
        )
    }
}

// Subscribes to the filter events, applies any pending sticky values and unsubscribes on dispose.
private fun DisposableEffectScope.registerSoldFilterEvents(
    getcarKey: String,
    saleKey: String,
    sortKey: String,
    filterKey: String,
    profitKey: String,
    params: MutableState<SoldFilterParams>,
    onCommit: (SoldFilterParams) -> Unit,
    onSearch: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    draft: MutableState<SoldFilterParams>,
    scope: CoroutineScope,
    soldCarGuid: Long
): DisposableEffectResult {
    // Each listener is kept in a local so that onDispose can pass the same instance back to
    // EventUtil.off for its own key.
    val getcarListener = EventUtil.on(getcarKey) { key ->
        applyGetcarPerson(params, onCommit, onSearch, onDismiss, draft, key)
    }
    val saleListener = EventUtil.on(saleKey) { key ->
        applySalePerson(params, onCommit, onSearch, onDismiss, draft, key)
    }
    val sortListener = EventUtil.on(sortKey) { key ->
        applySort(params, onCommit, onSearch, onDismiss, draft, key)
    }
    val filterListener = EventUtil.on(filterKey) { filterParams ->
        applyFilter(params, onCommit, onSearch, onDismiss, draft, filterParams)
    }
    val profitListener = EventUtil.on(profitKey) { profitParams ->
        applyProfit(scope, params, onCommit, onSearch, onDismiss, draft, soldCarGuid, profitParams)
    }

    // consumeSticky yields null when no value is pending, and ?.let then skips it. The listeners
    // are already registered at this point, so both live events and pending values go through the
    // same apply functions.
    EventUtil.consumeSticky(getcarKey)?.let { applyGetcarPerson(params, onCommit, onSearch, onDismiss, draft, it) }
    EventUtil.consumeSticky(saleKey)?.let { applySalePerson(params, onCommit, onSearch, onDismiss, draft, it) }
    EventUtil.consumeSticky(sortKey)?.let { applySort(params, onCommit, onSearch, onDismiss, draft, it) }
    EventUtil.consumeSticky(filterKey)?.let { applyFilter(params, onCommit, onSearch, onDismiss, draft, it) }
    EventUtil.consumeSticky(profitKey)?.let { applyProfit(scope, params, onCommit, onSearch, onDismiss, draft, soldCarGuid, it) }

    // Removing all five listeners on dispose stops events from updating params or draft after this
    // effect leaves composition or restarts with new keys.
    return onDispose {
        EventUtil.off(getcarKey, getcarListener)
        EventUtil.off(saleKey, saleListener)
        EventUtil.off(sortKey, sortListener)
        EventUtil.off(filterKey, filterListener)
        EventUtil.off(profitKey, profitListener)
    }
}

private fun onSearchTextChanged(searchText: MutableState<String>, value: String) {
    searchText.value = value
}

private fun onDateFieldClick(
    showDatePicker: (Boolean) -> Unit,
    params: MutableState<SoldFilterParams>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    pickerTitle: MutableState<String>,
    pickerField: MutableIntState,
    onCommit: (SoldFilterParams) -> Unit,
    onSearch: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    draft: MutableState<SoldFilterParams>,
    index: Int
) {
    openDatePickerBothByField(
        showDatePicker, params, startDate, endDate, pickerTitle, pickerField,
        onCommit, onSearch, onDismiss, draft, index
    )
}

private fun onResetClick(
    onCommit: (SoldFilterParams) -> Unit,
    onSearch: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    params: MutableState<SoldFilterParams>,
    draft: MutableState<SoldFilterParams>
) {
    // Reset goes through commitParams with a fresh createDefaultSoldParams() value, so the same
    // callbacks fire as for any other selection.
    commitParams(onCommit, onSearch, onDismiss, params, draft, createDefaultSoldParams())
}
