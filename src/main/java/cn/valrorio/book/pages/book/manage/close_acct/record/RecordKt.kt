/*
 * Drives a close-account record list page: renaming a record, keyword search, switching the date
 * type, a two-ended date range picker, and the rows of the lazy list. All state lives in Compose
 * mutable states that the caller passes in. Search, date-type toggle and picker confirm all end in
 * bookManageCloseAcctRecordPageRefreshList, which receives the same list, paging and filter state
 * objects. Renaming goes from the modal to a blank check, then a coroutine that sends the request
 * on the IO dispatcher, then replaces the item in the list. Opening the picker writes the pending
 * start, pending end and focus index, and confirming reads them back, so an open must come before
 * its confirm.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the rename body from the record id as a string, the new name and a value derived from
 * bookId. The name is sent exactly as typed, because the caller trims only to test for blankness.
 */
private suspend fun bookManageCloseAcctRecordPageRenameResponse(
    item: RecordItemState,
    newName: String,
    bookId: MutableLongState
): Map<*, *> {
    return apiService.bookManageCloseAcctRecordRename(
        mapOf(
            "recordId" to item.id.toString(),
            "name" to newName,
            "bookId" to bookManageCloseAcctRecordPageLambda15(bookId)
        )
    )
}

/**
 * Rejects blank input at once. Otherwise it launches the request and, on success, patches the
 * single changed item in place instead of reloading the list.
 */
private fun bookManageCloseAcctRecordPageRunRenameRequest(
    scope: CoroutineScope,
    bookId: MutableLongState,
    list: SnapshotStateList<RecordItemState>,
    item: RecordItemState,
    newName: String
) {
    // Both "" and "   " fail this check and show a toast without any network call.
    if (newName.trim().isBlank()) {
        Uni.showToast("标题不能为空")
        return
    }
    // Launching in the given scope lets the modal callback return at once while the request runs
    // asynchronously.
    scope.launch {
        Uni.showLoading("正在修改...")
        try {
            // Only the request itself runs on Dispatchers.IO. The toasts and the list update run
            // on the scope's own dispatcher.
            val resp = withContext(Dispatchers.IO) {
                bookManageCloseAcctRecordPageRenameResponse(item, newName, bookId)
            }
            // The loading indicator is hidden before branching so that success and server failure
            // both close it. The catch block hides it too, because a thrown exception skips this
            // line.
            Uni.hideLoading()
            if (responseCode(resp) == 200) {
                Uni.showSuccessToast("修改成功")
                // The replacement is a copy with only the name changed, so every other field of
                // the record stays as it was.
                bookManageCloseAcctRecordPageUpdateItem(list, item, item.copy(name = newName))
            } else {
                // Shows the message taken from the response, with "修改失败" as the fallback text.
                Uni.showFailToast(responseMessage(resp, "修改失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常")
        }
    }
}

/**
 * Opens an editable modal prefilled with the current name and limited to 20 characters. Only a
 * confirm starts the request; cancelling does nothing.
 */
fun bookManageCloseAcctRecordPageOpenRename(
    scope: CoroutineScope,
    bookId: MutableLongState,
    list: SnapshotStateList<RecordItemState>,
    item: RecordItemState
) {
    Uni.showModal(
        title = "修改封账标题",
        showCancel = true,
        editable = true,
        cancelText = "取消",
        confirmText = "确定",
        content = item.name,
        placeholderText = "请输入封账标题",
        maxLength = 20,
        success = { result: UniShowModalResult ->
            if (result.confirm) {
                // A null content becomes "", which the blank check then turns into a toast.
                val newName = result.content ?: ""
                bookManageCloseAcctRecordPageRunRenameRequest(
                    scope,
                    bookId,
                    list,
                    item,
                    newName
                )
            }
        }
    )
}

/**
 * Hides the keyboard and reloads using whatever keyword, date type and range are currently held in
 * the states.
 */
private fun bookManageCloseAcctRecordPageOnSearch(
    list: SnapshotStateList<RecordItemState>,
    scope: CoroutineScope,
    page: MutableIntState,
    offset: MutableState<Float>,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    bookId: MutableLongState,
    total: MutableIntState,
    hasMore: MutableState<Boolean>,
    pageSize: Int,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    keyword: MutableState<String>
) {
    // 收起键盘并刷新
    Uni.hideKeyboard()
    bookManageCloseAcctRecordPageRefreshList(
        list = list,
        scope = scope,
        page = page,
        offset = offset,
        listState = listState,
        loading = loading,
        refreshing = refreshing,
        bookId = bookId,
        total = total,
        hasMore = hasMore,
        pageSize = pageSize,
        dateType = dateType,
        startDate = startDate,
        endDate = endDate,
        keyword = keyword
    )
}

// 在「创建日期」与「封账日期」之间切换，清空关键字后刷新列表
private fun bookManageCloseAcctRecordPageToggleDateType(
    dateType: MutableState<String>,
    pickerDateType: MutableState<String>,
    keyword: MutableState<String>,
    list: SnapshotStateList<RecordItemState>,
    scope: CoroutineScope,
    page: MutableIntState,
    offset: MutableState<Float>,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    bookId: MutableLongState,
    total: MutableIntState,
    hasMore: MutableState<Boolean>,
    pageSize: Int,
    startDate: MutableState<String>,
    endDate: MutableState<String>
) {
    // Reads the current type and moves to the other one. Any value except "创建日期", including blank
    // or unknown text, becomes "创建日期".
    Uni.hideKeyboard()
    val nextType = if (bookManageCloseAcctRecordPageLambda18(dateType) == "创建日期") {
        "封账日期"
    } else {
        "创建日期"
    }
    // The date type and the picker's type are set to the same value, so the picker opens on the
    // newly chosen type.
    bookManageCloseAcctRecordPageLambda19(dateType, nextType)
    bookManageCloseAcctRecordPageLambda53(pickerDateType, nextType)
    // The keyword is cleared before the refresh call, which receives this same state object.
    bookManageCloseAcctRecordPageLambda28(keyword, "")
    bookManageCloseAcctRecordPageRefreshList(
        list = list,
        scope = scope,
        page = page,
        offset = offset,
        listState = listState,
        loading = loading,
        refreshing = refreshing,
        bookId = bookId,
        total = total,
        hasMore = hasMore,
        pageSize = pageSize,
        dateType = dateType,
        startDate = startDate,
        endDate = endDate,
        keyword = keyword
    )
}

/**
 * Normalizes picker text: it trims and turns slashes into dashes, so "yyyy/MM/dd " becomes
 * "yyyy-MM-dd". Blank text, or text containing "----", yields the fallback instead.
 */
private fun bookManageCloseAcctRecordPageResolvePickerDate(raw: String, fallback: String): String {
    val cleaned = raw.trim().replace('/', '-')
    return when {
        cleaned.isBlank() -> fallback
        cleaned.contains("----") -> fallback
        else -> cleaned
    }
}

/**
 * Only the exact text "创建日期" is kept. Everything else, blank included, maps to "封账日期", unlike the
 * toggle, whose default goes the other way.
 */
private fun bookManageCloseAcctRecordPageResolvePickerDateType(raw: String): String {
    return when (raw) {
        "创建日期" -> "创建日期"
        else -> "封账日期"
    }
}

/**
 * Prepares the pending picker state from the committed range and then shows the picker. focusStart
 * 1 marks the end side as focused, and any other value marks the start side.
 */
private fun bookManageCloseAcctRecordPageOpenDatePickerBoth(
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    dateType: MutableState<String>,
    pickerDateType: MutableState<String>,
    pendingStart: MutableState<String>,
    pendingEnd: MutableState<String>,
    focusIndex: MutableIntState,
    show: MutableState<Boolean>,
    focusStart: Int
) {
    Uni.hideKeyboard()
    // LocalDate.toString gives zero-padded yyyy-MM-dd text, which stands in for either end that is
    // unset.
    val today = LocalDate.now().toString()
    val start = bookManageCloseAcctRecordPageResolvePickerDate(bookManageCloseAcctRecordPageLambda21(startDate), today)
    val end = bookManageCloseAcctRecordPageResolvePickerDate(bookManageCloseAcctRecordPageLambda24(endDate), today)
    var resolvedStart = start
    var resolvedEnd = end
    // 开始日期晚于结束日期时，以聚焦的一端为准对齐
    if (resolvedStart > resolvedEnd) {
        // The comparison above is on strings, which matches date order only when both sides have
        // the same zero-padded form. Example: if start is day 10 and end is day 5 of one month,
        // focus 1 sets both to day 5, while focus 0 sets both to day 10.
        if (focusStart == 1) resolvedStart = resolvedEnd else resolvedEnd = resolvedStart
    }
    bookManageCloseAcctRecordPageLambda53(
        pickerDateType,
        bookManageCloseAcctRecordPageResolvePickerDateType(bookManageCloseAcctRecordPageLambda18(dateType))
    )
    // Pending values and focus are written before show becomes true, so the picker opens with
    // them.
    bookManageCloseAcctRecordPageLambda56(pendingStart, resolvedStart)
    bookManageCloseAcctRecordPageLambda59(pendingEnd, resolvedEnd)
    // Any focusStart other than 1 is stored as 0.
    bookManageCloseAcctRecordPageLambda62(focusIndex, if (focusStart == 1) 1 else 0)
    bookManageCloseAcctRecordPageLambda50(show, true)
}

/**
 * Applies the picker result. It normalizes and orders the two ends, commits the type and range,
 * and reloads only when something actually changed.
 */
private fun bookManageCloseAcctRecordPageConfirmDatePickerBoth(
    pendingStart: MutableState<String>,
    pendingEnd: MutableState<String>,
    focusIndex: MutableIntState,
    pickerDateType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    keyword: MutableState<String>,
    list: SnapshotStateList<RecordItemState>,
    scope: CoroutineScope,
    page: MutableIntState,
    offset: MutableState<Float>,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    bookId: MutableLongState,
    total: MutableIntState,
    hasMore: MutableState<Boolean>,
    pageSize: Int,
    result: DatePickerBothResult
) {
    // A blank result end falls back to the pending value set when the picker opened, not to the
    // committed range.
    var nextStart = bookManageCloseAcctRecordPageResolvePickerDate(
        result.startDate,
        bookManageCloseAcctRecordPageLambda55(pendingStart)
    )
    var nextEnd = bookManageCloseAcctRecordPageResolvePickerDate(
        result.endDate,
        bookManageCloseAcctRecordPageLambda58(pendingEnd)
    )
    // 开始日期晚于结束日期时，以聚焦的一端为准对齐
    if (nextStart > nextEnd) {
        // Uses the focus index stored at open time to decide which end gives way when the start is
        // later than the end.
        if (bookManageCloseAcctRecordPageLambda61(focusIndex) == 1) nextStart = nextEnd else nextEnd = nextStart
    }
    // A blank result type falls back to the picker's type, and either way the text is normalized
    // to one of the two known types.
    val nextType = bookManageCloseAcctRecordPageResolvePickerDateType(
        if (result.dateType.isBlank()) bookManageCloseAcctRecordPageLambda52(pickerDateType) else result.dateType
    )
    // Both flags are computed before the writes below. After those writes the comparisons would
    // always match.
    val typeChanged = nextType != bookManageCloseAcctRecordPageLambda18(dateType)
    val dateChanged = typeChanged ||
        nextStart != bookManageCloseAcctRecordPageLambda21(startDate) ||
        nextEnd != bookManageCloseAcctRecordPageLambda24(endDate)
    bookManageCloseAcctRecordPageLambda19(dateType, nextType)
    bookManageCloseAcctRecordPageLambda53(pickerDateType, nextType)
    bookManageCloseAcctRecordPageLambda22(startDate, nextStart)
    bookManageCloseAcctRecordPageLambda25(endDate, nextEnd)
    // Only a type change clears the keyword. A change to the range alone keeps the current search
    // text.
    if (typeChanged) {
        bookManageCloseAcctRecordPageLambda28(keyword, "")
    }
    // Confirming the same type and range that are already set causes no reload.
    if (dateChanged) {
        bookManageCloseAcctRecordPageRefreshList(
            list = list,
            scope = scope,
            page = page,
            offset = offset,
            listState = listState,
            loading = loading,
            refreshing = refreshing,
            bookId = bookId,
            total = total,
            hasMore = hasMore,
            pageSize = pageSize,
            dateType = dateType,
            startDate = startDate,
            endDate = endDate,
            keyword = keyword
        )
    }
}

fun bookManageCloseAcctRecordPageLambda108Lambda99Lambda76Lambda75(
    navigate: (String, Map<String, Any>) -> Unit,
    bookId: MutableLongState
) {
    // Opens the create page, passing a value derived from bookId as its parameter.
    navigate(
        "pages/book/manage/close_acct/create/create",
        mapOf("bookId" to bookManageCloseAcctRecordPageLambda15(bookId))
    )
}

fun bookManageCloseAcctRecordPageLambda108Lambda99Lambda78Lambda77(
    keyword: MutableState<String>,
    value: String
) {
    // Writes the typed text into the keyword state without searching. Only the search action
    // reloads the list.
    bookManageCloseAcctRecordPageLambda28(keyword, value)
}

fun bookManageCloseAcctRecordPageLambda108Lambda99Lambda80Lambda79(
    list: SnapshotStateList<RecordItemState>,
    scope: CoroutineScope,
    page: MutableIntState,
    offset: MutableState<Float>,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    bookId: MutableLongState,
    total: MutableIntState,
    hasMore: MutableState<Boolean>,
    pageSize: Int,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    keyword: MutableState<String>
) {
    // Passes its arguments unchanged, in the same order, to the search handler.
    bookManageCloseAcctRecordPageOnSearch(
        list, scope, page, offset, listState, loading, refreshing, bookId, total,
        hasMore, pageSize, dateType, startDate, endDate, keyword
    )
}

fun bookManageCloseAcctRecordPageLambda108Lambda99Lambda82Lambda81(
    dateType: MutableState<String>,
    pickerDateType: MutableState<String>,
    keyword: MutableState<String>,
    list: SnapshotStateList<RecordItemState>,
    scope: CoroutineScope,
    page: MutableIntState,
    offset: MutableState<Float>,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    bookId: MutableLongState,
    total: MutableIntState,
    hasMore: MutableState<Boolean>,
    pageSize: Int,
    startDate: MutableState<String>,
    endDate: MutableState<String>
) {
    // Passes its arguments unchanged to the toggle handler.
    bookManageCloseAcctRecordPageToggleDateType(
        dateType, pickerDateType, keyword, list, scope, page, offset, listState, loading,
        refreshing, bookId, total, hasMore, pageSize, startDate, endDate
    )
}

fun bookManageCloseAcctRecordPageLambda108Lambda99Lambda84Lambda83(
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    dateType: MutableState<String>,
    pickerDateType: MutableState<String>,
    pendingStart: MutableState<String>,
    pendingEnd: MutableState<String>,
    focusIndex: MutableIntState,
    show: MutableState<Boolean>
) {
    // Focus 0 marks the start side, so an inverted range keeps the start and moves the end to
    // match it.
    bookManageCloseAcctRecordPageOpenDatePickerBoth(
        startDate, endDate, dateType, pickerDateType, pendingStart, pendingEnd, focusIndex, show, 0
    )
}

fun bookManageCloseAcctRecordPageLambda108Lambda99Lambda86Lambda85(
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    dateType: MutableState<String>,
    pickerDateType: MutableState<String>,
    pendingStart: MutableState<String>,
    pendingEnd: MutableState<String>,
    focusIndex: MutableIntState,
    show: MutableState<Boolean>
) {
    // Focus 1 marks the end side, so an inverted range keeps the end and moves the start to match
    // it.
    bookManageCloseAcctRecordPageOpenDatePickerBoth(
        startDate, endDate, dateType, pickerDateType, pendingStart, pendingEnd, focusIndex, show, 1
    )
}

/**
 * Emits the list rows in this order: an optional top elastic spacer, then either an empty
 * placeholder or the cards plus a footer, then a fixed bottom spacer, then an optional bottom
 * elastic spacer.
 */
fun LazyListScope.bookManageCloseAcctRecordPageLambda108Lambda99Lambda98Lambda97(
    elasticHeightDp: Dp,
    list: SnapshotStateList<RecordItemState>,
    footerMinHeightPx: Long,
    loading: MutableState<Boolean>,
    footerMinHeightPxPrev: Long,
    spacerMinHeightPx: Long,
    paddingSpacerPx: Long,
    spacerKeyForPadding: Long,
    bottomSpacerKeyForPadding: Long,
    bottomSpacerKey: Long,
    scope: CoroutineScope,
    bookId: MutableLongState,
    listState: LazyListState,
    page: MutableIntState,
    offset: MutableState<Float>,
    refreshing: MutableState<Boolean>,
    total: MutableIntState,
    hasMore: MutableState<Boolean>,
    pageSize: Int,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    keyword: MutableState<String>,
    loadMoreFooterPx: Long
) {
    // Only a positive elastic height adds the top spacer. At zero, neither elastic spacer is
    // added.
    if (elasticHeightDp > 0.dp) {
        item("record_top_elastic_spacer") {
            bookManageCloseAcctRecordPageLambda108Lambda99Lambda98Lambda97Lambda87(
                elasticHeightDp,
                footerMinHeightPx
            )
        }
    }
    // The placeholder appears only when the list is empty and not loading. An empty list that is
    // still loading takes the else branch instead, so no cards are emitted and only the footer
    // shows.
    if (list.isEmpty() && !bookManageCloseAcctRecordPageLambda33(loading)) {
        item {
            bookManageCloseAcctRecordPageLambda108Lambda99Lambda98Lambda97Lambda88(footerMinHeightPxPrev)
        }
    } else {
        // Lazy list keys must be unique, so two records that map to the same key would break the
        // list.
        items(
            items = list,
            key = { bookManageCloseAcctRecordPageLambda108Lambda99Lambda98Lambda97Lambda90(it) }
        ) { item ->
            RecordCard(
                item = item,
                onClick = {
                    navigateByName(
                        "pages/book/manage/close_acct/detail/detail",
                        mapOf("recordId" to item.id.toString())
                    )
                },
                onMoreLongPress = {
                    bookManageCloseAcctRecordShowBottomSheet(
                        item = item,
                        scope = scope,
                        bookId = bookId,
                        listState = listState,
                        list = list,
                        page = page,
                        offset = offset,
                        loading = loading,
                        refreshing = refreshing,
                        total = total,
                        hasMore = hasMore,
                        pageSize = pageSize,
                        dateType = dateType,
                        startDate = startDate,
                        endDate = endDate,
                        keyword = keyword
                    )
                }
            )
        }
        // The footer always follows the cards, and it gets the list, the loading flag and hasMore
        // so it can show the paging status.
        item {
            bookManageCloseAcctRecordPageLambda108Lambda99Lambda98Lambda97Lambda95(
                list,
                loadMoreFooterPx,
                loading,
                hasMore
            )
        }
    }
    // This spacer is always present, with a fixed key, whether the list is empty or not.
    item(key = "record_bottom_spacer") {
        Spacer(
            modifier = Modifier
                .height(
                    RECORD_BOTTOM_CONTENT_SPACER_HEIGHT
                )
        )
    }
    // Only a negative elastic height adds the bottom spacer, so at most one of the two elastic
    // spacers is ever present.
    if (elasticHeightDp < 0.dp) {
        item(key = "record_bottom_elastic_spacer") {
            bookManageCloseAcctRecordPageLambda108Lambda99Lambda98Lambda97Lambda96(
                elasticHeightDp,
                bottomSpacerKey
            )
        }
    }
}
