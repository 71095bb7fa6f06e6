package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun DisposableEffectScope.registerShenpiEvents(
    condition: State<SelectCondition>,
    items: MutableState<List<SelectListItem>>,
    scope: CoroutineScope,
    listState: LazyListState,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<SelectCondition>,
    keyword: MutableState<String>,
    total: MutableState<Int>,
    error: MutableState<String>,
    showSheet: MutableState<Boolean>,
    reloadToken: MutableState<Int>,
    loaded: MutableState<Boolean>,
): DisposableEffectResult {
    // Each event handler receives every state holder, so a payload can change the list, the
    // paging, the search and the sheet state together.
    val proposerSub = EventUtil.on<Any>("select-shenpi.proposer") { payload ->
        proposerEventHandler(condition, items, scope, listState, isLoadingMore, isRefreshing, page, hasMore, keyword, total, error, showSheet, reloadToken, loaded, payload)
    }
    val approverSub = EventUtil.on<Any>("select-shenpi.approver") { payload ->
        approverEventHandler(condition, items, scope, listState, isLoadingMore, isRefreshing, page, hasMore, keyword, total, error, showSheet, reloadToken, loaded, payload)
    }
    // Both subscriptions are removed when the effect leaves composition. Otherwise the handlers
    // would keep writing into state holders that are no longer shown.
    return onDispose {
        EventUtil.off(proposerSub)
        EventUtil.off(approverSub)
    }
}

private fun proposerEventHandler(
    condition: State<SelectCondition>,
    items: MutableState<List<SelectListItem>>,
    scope: CoroutineScope,
    listState: LazyListState,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<SelectCondition>,
    keyword: MutableState<String>,
    total: MutableState<Int>,
    error: MutableState<String>,
    showSheet: MutableState<Boolean>,
    reloadToken: MutableState<Int>,
    loaded: MutableState<Boolean>,
    payload: Any?,
) {
    applyProposerPayload(condition, items, scope, listState, isLoadingMore, isRefreshing, page, hasMore, keyword, total, error, showSheet, reloadToken, loaded, payload)
}

private fun approverEventHandler(
    condition: State<SelectCondition>,
    items: MutableState<List<SelectListItem>>,
    scope: CoroutineScope,
    listState: LazyListState,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<SelectCondition>,
    keyword: MutableState<String>,
    total: MutableState<Int>,
    error: MutableState<String>,
    showSheet: MutableState<Boolean>,
    reloadToken: MutableState<Int>,
    loaded: MutableState<Boolean>,
    payload: Any?,
) {
    applyApproverPayload(condition, items, scope, listState, isLoadingMore, isRefreshing, page, hasMore, keyword, total, error, showSheet, reloadToken, loaded, payload)
}

private fun refreshAll(
    scope: CoroutineScope,
    items: MutableState<List<SelectListItem>>,
    listState: LazyListState,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<SelectCondition>,
    keyword: MutableState<String>,
    total: MutableState<Int>,
    error: MutableState<String>,
    showSheet: MutableState<Boolean>,
    reloadToken: MutableState<Int>,
    loaded: MutableState<Boolean>,
) {
    refresh(scope, items, listState, isLoadingMore, isRefreshing, page, hasMore, keyword, total, error, showSheet, reloadToken, loaded, false, null, true)
}

@Composable
internal fun BoxScope.shenpiList(
    listState: LazyListState,
    items: MutableState<List<SelectListItem>>,
    selection: MutableState<*>,
    condition: MutableState<SelectCondition>,
    isLoadingMore: MutableState<Boolean>,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        state = listState,
        content = {
            listContent(items, selection, isLoadingMore, condition)
        },
    )
}

private fun LazyListScope.listContent(
    items: MutableState<List<SelectListItem>>,
    selection: MutableState<*>,
    isLoadingMore: MutableState<Boolean>,
    condition: MutableState<SelectCondition>,
) {
    // Read the list once so the count, the key lambda and the row lambda all index the same
    // snapshot. A later change to items then cannot make rows[index] go out of bounds.
    val rows = items.value
    items(
        count = rows.size,
        key = { index -> itemKey(index, rows[index]) },
        itemContent = { index -> ItemRow(item = rows[index], index = index) },
    )
    // The footer is always appended after the rows, even when the list is empty. This keeps the
    // loading and last-page indicator visible.
    item { loadMoreFooterItem(isLoadingMore, condition) }
}

private fun itemKey(index: Int, item: SelectListItem): Any {
    // The index keeps keys unique even when two rows share an id and click value, since LazyColumn
    // rejects duplicate keys. It also means a row that moves gets a new key, so its remembered
    // item state does not follow it.
    return "${item.id}-${item.click}-$index"
}

@Composable
private fun LazyItemScope.loadMoreFooterItem(
    isLoadingMore: MutableState<Boolean>, condition: MutableState<SelectCondition>,
) {
    SelectLoadMoreFooter(
        isLoadingMore = isLoadingMore.value,
        isLastPage = condition.value.isLastPage,
    )
}

private fun scrollToTop(scope: CoroutineScope, listState: LazyListState) {
    // scrollToItem suspends, so it needs a coroutine. Item 0 is the first row, or the footer when
    // there are no rows.
    scope.launch { listState.scrollToItem(0) }
}

/**
 * Hides the sheet by clearing the flag that controls it.
 */
private fun dismissSheet(showSheet: MutableState<Boolean>) {
    showSheet.value = false
}

@Composable
fun CashbookShenpiSelectPageBuilder(
    params: Map<String, Any> = emptyMap(),
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onBack: () -> Unit = {},
) {
    // The route parameters are passed through unchanged. Navigation and back handling are
    // delegated to the caller.
    ShenpiSelect(
        map = params,
        navigateTo = onNavigate,
        onBack = onBack,
    )
}
