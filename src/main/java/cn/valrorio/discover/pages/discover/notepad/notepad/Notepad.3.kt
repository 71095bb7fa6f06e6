package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.menusService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val PAGE_SIZE = 10
private const val BOTTOM_THRESHOLD = 100
private const val RETRY_LIMIT = 2

private val NotepadLogger = Logger("DiscoverNotepad")

internal fun getNotepadList(state: MutableState<List<NotepadUiItem>>): List<NotepadUiItem> = state.value

private fun getSearchText(state: MutableState<String>): String = state.value

private fun getPageIndex(state: MutableIntState): Int = state.intValue

internal fun getIsLastPage(state: MutableState<Boolean>): Boolean = state.value

private fun setIsLastPage(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getIsLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setIsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getIsRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setIsRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getRetryIndex(state: MutableIntState): Int = state.intValue

private fun getHasOverviewAuth(state: MutableState<Boolean>): Boolean = state.value

private fun setHasOverviewAuth(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getRetryCount(state: MutableIntState): Int = state.intValue

internal fun getSearchInput(state: MutableState<String>): String = state.value

private fun getStoredId(state: MutableLongState): Long = state.longValue

private fun getIsEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setIsEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getIsSelectMode(state: MutableState<Boolean>): Boolean = state.value

internal fun setIsSelectMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isListScrolled(state: LazyListState): Boolean {
    // The list counts as scrolled once the first item has left the top of the view, or the first
    // item is scrolled by at least 100 px.
    return state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= BOTTOM_THRESHOLD
}

private fun checkOverviewAuth(state: MutableState<Boolean>): Boolean {
    if (getHasOverviewAuth(state)) return true
    Uni.showModal(
        title = "提示",
        content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
        hideCancel = false,
    )
    // Returns false after showing the notice. Callers must then skip the edit.
    return false
}

private fun refreshBookMenuCounts(scope: CoroutineScope) {
    val bookId = bookService.getBookId()
    // A non-positive id means no book is selected, so there are no counts to refresh.
    if (bookId <= 0L) return
    scope.launch(Dispatchers.IO) {
        menusService.refreshCounts(bookId)
    }
}

private fun saveReturnState(
    key: String,
    listState: LazyListState,
    dataList: MutableState<List<NotepadUiItem>>,
    search: MutableState<String>,
    pageIndex: MutableIntState,
    isLastPage: MutableState<Boolean>,
) {
    PageReturnStateStore.put(
        key = key,
        state = NotepadReturnSnapshot(
            dataList = getNotepadList(dataList).toList(),
            searchText = getSearchText(search),
            pageIndex = getPageIndex(pageIndex),
            isLastPage = getIsLastPage(isLastPage),
            scrollIndex = listState.firstVisibleItemIndex,
            scrollOffset = listState.firstVisibleItemScrollOffset,
        ),
    )
}

private fun leavePage(key: String, onLeave: () -> Unit) {
    // Drop the saved snapshot before leaving so a later fresh visit does not restore stale list
    // and scroll state.
    PageReturnStateStore.remove(key)
    onLeave()
}

private fun loadNotepads(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    dataList: MutableState<List<NotepadUiItem>>,
    isRefreshing: MutableState<Boolean>,
    search: MutableState<String>,
    listState: LazyListState,
    pageIndex: MutableIntState,
    retryIndex: MutableIntState,
    reset: Boolean,
    refreshing: Boolean = false,
) {
    // Only one load runs at a time. Any call made while a load is in flight is dropped, not
    // queued, and that includes a reset.
    if (getIsLoading(isLoading)) return
    if (!reset) {
        // Appending needs an existing first page. An empty list can only be filled by a reset
        // load, and nothing is fetched once the last page has been seen.
        if (getIsLastPage(isLastPage) || getNotepadList(dataList).isEmpty()) return
    }

    setIsLoading(isLoading, true)
    // Set to true only for a refresh load, so the refresh indicator does not show during ordinary
    // page appends.
    setIsRefreshing(isRefreshing, refreshing)
    scope.launch {
        // The next page follows from how many items are already loaded.
        val nextPageIndex = if (reset) 1 else ((getNotepadList(dataList).size + PAGE_SIZE - 1) / PAGE_SIZE) + 1
        runCatching {
            fetchNotepadList(nextPageIndex, PAGE_SIZE, getSearchText(search))
        }.onSuccess { result ->
            setPageIndex(pageIndex, nextPageIndex)
            setIsLastPage(isLastPage, result.isLastPage)
            setNotepadList(
                dataList,
                if (reset) result.list else mergeById(getNotepadList(dataList), result.list),
            )
            setRetryIndex(retryIndex, 0)
            setIsLoading(isLoading, false)
            setIsRefreshing(isRefreshing, false)
            if (reset) {
                // Scroll back to the top after a reset so the replaced list is shown from its
                // first item.
                listState.scrollToItem(0)
            }
        }.onFailure { error ->
            NotepadLogger.error("[DiscoverNotepad] load failed", error.message)
            // Clear the loading flag before retrying. The recursive loadNotepads call would
            // otherwise hit the isLoading guard and return at once.
            setIsLoading(isLoading, false)
            setIsRefreshing(isRefreshing, false)
            // With RETRY_LIMIT = 2, a failing request runs at most three times: the first attempt
            // plus two retries 500 ms apart. Only then is the failure toast shown. The counter is
            // reset both here and on success, so the next load starts with a full set of retries.
            if (getRetryIndex(retryIndex) >= RETRY_LIMIT) {
                setRetryIndex(retryIndex, 0)
                Uni.showFailToast("获取笔记列表失败")
            } else {
                setRetryIndex(retryIndex, getRetryIndex(retryIndex) + 1)
                delay(500L)
                loadNotepads(
                    scope = scope,
                    isLoading = isLoading,
                    isLastPage = isLastPage,
                    dataList = dataList,
                    isRefreshing = isRefreshing,
                    search = search,
                    listState = listState,
                    pageIndex = pageIndex,
                    retryIndex = retryIndex,
                    reset = reset,
                    refreshing = refreshing,
                )
            }
        }
    }
}

private fun submitSearch(
    pageIndex: MutableIntState,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    dataList: MutableState<List<NotepadUiItem>>,
    isRefreshing: MutableState<Boolean>,
    search: MutableState<String>,
    listState: LazyListState,
    retryIndex: MutableIntState,
) {
    Uni.hideKeyboard()
    // Searching always restarts from page 1 and replaces the list. If a load is still running,
    // loadNotepads ignores this search.
    setPageIndex(pageIndex, 1)
    loadNotepads(
        scope = scope,
        isLoading = isLoading,
        isLastPage = isLastPage,
        dataList = dataList,
        isRefreshing = isRefreshing,
        search = search,
        listState = listState,
        pageIndex = pageIndex,
        retryIndex = retryIndex,
        reset = true,
    )
}
