package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun onKeywordChanged(state: MutableState<PublishedParam>, value: String) {
    // Only the keyword is replaced. Every other field of the current param is kept.
    setParam(state, currentParam(state).copy(keyword = value))
}

internal fun onRefreshRequested(
    scope: CoroutineScope,
    param: MutableState<PublishedParam>,
    rows: MutableState<List<PublishedCarRow>>,
    loadError: MutableState<String?>,
    loadEmptyReason: MutableState<EmptyReason?>,
    isRefreshing: MutableState<Boolean>,
    isLoadingInitial: MutableState<Boolean>,
    pageNum: MutableIntState,
    hasMore: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    listState: LazyListState,
) {
    // Launched so a UI callback can start the refresh without suspending. The same scope is also
    // passed into the refresh.
    scope.launch {
        publishedRefreshLaunch(
            param,
            rows,
            loadError,
            loadEmptyReason,
            isRefreshing,
            isLoadingInitial,
            pageNum,
            hasMore,
            isLoadingMore,
            scope,
            listState,
        )
    }
}

@Composable
private fun publishedRefreshContent(
    bottomPadding: Dp,
    listState: LazyListState,
    itemState: MutableState<*>,
    listScrollState: ScrollState,
    onRowAction: (PublishedCarRow, Int) -> Unit,
    rows: MutableState<List<PublishedCarRow>>,
    label: String,
    isLoadingInitial: MutableState<Boolean>,
    endReached: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshScope: BoxScope,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = bottomPadding + 8.dp),
        content = remember<LazyListScope.() -> Unit>(itemState, listState, listScrollState, onRowAction) {
            {
                publishedListContent(
                    rows,
                    itemState,
                    listState,
                    listScrollState,
                    onRowAction,
                    label,
                    isLoadingInitial,
                    endReached,
                    loadingMore,
                    this,
                )
            }
        },
    )
}

private fun publishedListContent(
    rows: MutableState<List<PublishedCarRow>>,
    itemState: MutableState<*>,
    listState: LazyListState,
    listScrollState: ScrollState,
    onRowAction: (PublishedCarRow, Int) -> Unit,
    label: String,
    isLoadingInitial: MutableState<Boolean>,
    endReached: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    lazyColumn: LazyListScope,
) {
    val itemList = currentRows(rows)
    lazyColumn.items(
        itemList,
        key = { publishedItemKey(it) },
    ) { row ->
        publishedItemContent(
            row,
            itemState,
            listState,
            listScrollState,
            onRowAction,
            label,
            isLoadingInitial,
            rows,
            endReached,
        )
    }
    // The footer appears only after at least one row, so an empty list shows no loading or end
    // marker.
    if (currentRows(rows).isNotEmpty()) {
        lazyColumn.item {
            publishedLoadMoreItem(loadingMore, endReached)
        }
    }
}

// Rows without a positive id are keyed by the hash of their raw data.
private fun publishedItemKey(row: PublishedCarRow): Any {
    // Keys must be unique within the list, because Compose throws on a duplicate key. A
    // non-positive id falls back to the hash of the raw data.
    val id = row.id.takeIf { it > 0L }
    if (id == null) {
        return row.raw.hashCode().toLong()
    }
    return id
}

@Composable
private fun publishedLoadMoreItem(
    loadingMoreState: MutableState<Boolean>,
    endReachedState: MutableState<Boolean>,
) {
    PublishedLoadMoreFooter(
        isLoadingMore(loadingMoreState),
        isEndReached(endReachedState),
    )
}

private fun launchScrollToTop(
    scope: CoroutineScope,
    listState: LazyListState,
    showBackToTop: MutableState<Boolean>,
) {
    // Launched so a click handler can start the scroll without suspending.
    scope.launch {
        publishedScrollToTopLaunch(listState, showBackToTop)
    }
}
