/*
 * Asks the tab for more items when the last visible index is near the end of the list and the tab
 * is not loading or exhausted.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

import androidx.compose.foundation.lazy.LazyListState

/** 根据列表位置触发加载更多 */
internal class TabLoadMoreCheck(
    private val listState: LazyListState,
    private val tabState: UnclearedTabState,
    private val onLoadMore: () -> Unit,
) {
    suspend operator fun invoke(lastVisibleIndex: Int) {
        val total = listState.layoutInfo.totalItemsCount
        // An empty list returns here. Otherwise total - 2 would be -2 and index 0 would trigger a
        // load.
        if (total <= 0) return
        // 滚到倒数两项以内时加载更多
        if (lastVisibleIndex >= total - 2
            && !tabState.loading
            && !tabState.loadingMore
            && !tabState.noMore
        ) {
            // For example, with total 20, index 18 or more calls onLoadMore.
            onLoadMore()
        }
    }
}
