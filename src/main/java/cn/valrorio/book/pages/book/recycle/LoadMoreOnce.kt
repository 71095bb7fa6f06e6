/*
 * Fetches the next page of recycle items by passing the shared loading flags, page counter,
 * filters and lists straight to loadMore.
 */
package cn.valrorio.book.pages.book.recycle

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Unlike AutoLoadMoreCollector, it calls loadMore without checking scroll position or the
 * auto-load flag.
 */
internal suspend fun loadMoreOnce(
    showLoading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
    sourceRecycles: MutableState<List<RecycleItemData>>,
    currentPage: MutableIntState,
    searchText: MutableState<String>,
    selectVal: MutableState<String>,
    recycles: MutableState<List<RecycleItemData>>
) = loadMore(
    showLoading,
    refreshing,
    loadingMore,
    noMore,
    sourceRecycles,
    currentPage,
    searchText,
    selectVal,
    recycles
)
