/*
 * Loads the first page of recycle items by forwarding the shared loading flags, search text, page
 * counter and lists to loadFirstPage.
 */
package cn.valrorio.book.pages.book.recycle

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The nine states are forwarded in the same order they are received, followed by a fixed false as
 * the last argument.
 */
internal suspend fun loadFirstPageOnce(
    showLoading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    searchText: MutableState<String>,
    currentPage: MutableIntState,
    sourceRecycles: MutableState<List<RecycleItemData>>,
    selectVal: MutableState<String>,
    recycles: MutableState<List<RecycleItemData>>
) = loadFirstPage(
    showLoading,
    refreshing,
    noMore,
    loadingMore,
    searchText,
    currentPage,
    sourceRecycles,
    selectVal,
    recycles,
    false
)
