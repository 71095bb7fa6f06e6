package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.DatePickerBothResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The spacer is a list item, so it scrolls away with the content.
 */
fun LazyListScope.topSpacerItem(height: Dp, color: Color) {
    item { Spacer(Modifier.fillMaxWidth().height(height).background(color)) }
}

private fun LazyListScope.emptyRecordItem(color: Color) {
    item { EmptyRecord(color) }
}

// Falls back to name and date when the record has no id.
private fun recordItemKey(item: RecordItemState): Any = item.id.ifBlank { "${item.name}_${item.date}" }

/**
 * Footer item below the record list, driven by the loading-more and no-more flags.
 */
private fun LazyListScope.loadMoreFooterItem(
    list: SnapshotStateList<RecordItemState>,
    color: Color,
    loadingMore: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
) {
    // hasItems is read from the live list so the footer can render differently when no records are
    // loaded.
    item {
        LoadMoreFooter(
            hasItems = list.isNotEmpty(),
            loadingMore = isLoadingMore(loadingMore),
            noMore = isNoMore(noMore),
            textColor = color,
        )
    }
}

private fun LazyListScope.bottomSpacerItem(height: Dp, color: Color) {
    item { Spacer(Modifier.fillMaxWidth().height(-height).background(color)) }
}

private fun scrollToTop(scope: CoroutineScope, state: LazyListState) {
    // scrollToItem suspends, so it runs in the given scope and jumps to the first item without
    // animation.
    scope.launch { state.scrollToItem(0) }
}

private fun onDateTypeChange(
    pickerText: MutableState<String>,
    dateType: MutableState<String>,
    keyword: MutableState<String>,
    list: SnapshotStateList<RecordItemState>,
    scope: CoroutineScope,
    pageNo: MutableIntState,
    loading: MutableState<Boolean>,
    listState: LazyListState,
    loadingMore: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
    totalAmount: MutableLongState,
    total: MutableIntState,
    refreshing: MutableState<Boolean>,
    i: Int,
    sortField: MutableState<String>,
    sortOrder: MutableState<String>,
    value: String,
) {
    val t = resolvePickerDateType(value)
    writePickerDateType(pickerText, t)
    // Picker text is always rewritten, but the list reloads only when the resolved date type
    // actually differs, so picking the same type again does not trigger a fetch.
    if (readDateType(dateType) != t) {
        writeDateType(dateType, t)
        // The keyword is cleared before refreshList runs, so the reload for the new date type uses
        // an empty query rather than the previous search.
        writeQuery(keyword, "")
        refreshList(
            list,
            scope,
            pageNo,
            loading,
            listState,
            loadingMore,
            noMore,
            totalAmount,
            total,
            refreshing,
            i,
            dateType,
            sortField,
            sortOrder,
            keyword,
        )
    }
}

private fun onDatePickerConfirmed(
    pickerText: MutableState<String>,
    dateType: MutableState<String>,
    pageNo: MutableIntState,
    pickerFrom: MutableState<String>,
    pickerTo: MutableState<String>,
    rangeFrom: MutableState<String>,
    rangeTo: MutableState<String>,
    showPicker: MutableState<Boolean>,
    list: SnapshotStateList<RecordItemState>,
    scope: CoroutineScope,
    totalCount: MutableIntState,
    loading: MutableState<Boolean>,
    listState: LazyListState,
    loadingMore: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
    totalAmount: MutableLongState,
    total: MutableIntState,
    refreshing: MutableState<Boolean>,
    i: Int,
    it: DatePickerBothResult,
) {
    // All state is passed through unchanged; the order must match the confirmDatePickerBoth
    // signature.
    confirmDatePickerBoth(
        pickerText,
        dateType,
        pageNo,
        pickerFrom,
        pickerTo,
        rangeFrom,
        rangeTo,
        showPicker,
        list,
        scope,
        totalCount,
        loading,
        listState,
        loadingMore,
        noMore,
        totalAmount,
        total,
        refreshing,
        i,
        it,
    )
}

/**
 * Only visibility changes here; the picker's from/to values are not passed in, so they stay as
 * they were.
 */
private fun dismissDatePicker(showPicker: MutableState<Boolean>) {
    setDatePickerVisible(showPicker, false)
}

@Composable
fun CashbookManageCloseAcctRecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookManageCloseAcctRecordPage(
        params,
        onBack,
        onNavigate,
    )
}
