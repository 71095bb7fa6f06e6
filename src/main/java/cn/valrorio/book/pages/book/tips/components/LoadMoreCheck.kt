package cn.valrorio.book.pages.book.tips.components

import androidx.compose.foundation.lazy.LazyListState

// Requests the next page once the given index reaches the last three items and nothing is loading.
internal suspend fun checkLoadMore(
    index: Int,
    listState: LazyListState,
    state: TipsCarsPanelState,
    onLoadMore: () -> Unit
) {
    val totalCount = listState.layoutInfo.totalItemsCount
    // The totalCount > 0 guard stops an empty list from triggering a load. With 20 items, indexes
    // 17 to 19 qualify. Any loading, refreshing or noMore flag blocks duplicate requests.
    if (totalCount > 0 && index >= totalCount - 3 &&
        !state.isLoading && !state.loadingMore && !state.refreshing && !state.noMore
    ) {
        onLoadMore()
    }
}
