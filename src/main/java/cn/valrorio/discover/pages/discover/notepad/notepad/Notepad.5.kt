package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import kotlinx.coroutines.launch

/**
 * Top offset for the empty-state icon and text; the loading variant uses a larger offset so the
 * spinner sits lower.
 */
private const val NOTEPAD_EMPTY_CONTENT_TOP_APP_BAR_SPACE_DP = 80

private const val NOTEPAD_EMPTY_CONTENT_LOADING_TOP_APP_BAR_SPACE_DP = 120

private fun onNotepadSearchRequested(
    scope: kotlinx.coroutines.CoroutineScope,
    isSearching: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    onItemClick: (Int, NotepadUiItem) -> Unit,
    loadState: MutableState<Boolean>,
    keyword: String,
    listState: LazyListState,
    hasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    page: MutableIntState,
    notepads: MutableState<List<NotepadUiItem>>,
) {
    // A search already in flight makes this a no-op, so repeated taps never start overlapping
    // loads.
    if (isNotepadSearching(isSearching)) return
    // Both flags are set before launching so the guard above and the refresh indicator take effect
    // on this frame, not after the coroutine first runs.
    setNotepadSearching(isSearching, true)
    setNotepadRefreshing(refreshing, true)
    scope.launch {
        notepadSearchAndLoad(
            keyword = keyword,
            loadState = loadState,
            hasMore = hasMore,
            page = page,
            notepads = notepads,
            listState = listState,
            loadingMore = loadingMore,
            onItemClick = onItemClick,
            isSearching = isSearching,
        )
    }
}

private fun onNotepadSearchChanged(
    keyword: MutableState<String>,
    value: String,
) {
    setNotepadKeyword(keyword, value)
}

private fun onNotepadSearchImeDone(
    query: String,
    searchVersion: MutableIntState,
    scope: kotlinx.coroutines.CoroutineScope,
    refreshing: MutableState<Boolean>,
    loadState: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    notepads: MutableState<List<NotepadUiItem>>,
    listState: LazyListState,
    page: MutableIntState,
) {
    // The query argument is not forwarded; the search reads its keyword from state elsewhere, so
    // Done and Send behave identically.
    notepadSubmitSearch(
        searchVersion,
        scope,
        refreshing,
        loadState,
        hasMore,
        loadingMore,
        notepads,
        listState,
        page,
    )
}

private fun onNotepadSearchImeSend(
    query: String,
    searchVersion: MutableIntState,
    scope: kotlinx.coroutines.CoroutineScope,
    refreshing: MutableState<Boolean>,
    loadState: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    notepads: MutableState<List<NotepadUiItem>>,
    listState: LazyListState,
    page: MutableIntState,
) {
    notepadSubmitSearch(
        searchVersion,
        scope,
        refreshing,
        loadState,
        hasMore,
        loadingMore,
        notepads,
        listState,
        page,
    )
}

private fun onNotepadRefresh(
    scope: kotlinx.coroutines.CoroutineScope,
    refreshing: MutableState<Boolean>,
    notepads: MutableState<List<NotepadUiItem>>,
    loadingMore: MutableState<Boolean>,
    loadState: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    listState: LazyListState,
    page: MutableIntState,
    searchVersion: MutableIntState,
) {
    // Both trailing flags are true here, unlike other callers, so pull-to-refresh always reloads
    // from the start.
    notepadLoadNotepads(
        scope,
        refreshing,
        notepads,
        loadingMore,
        loadState,
        hasMore,
        listState,
        page,
        searchVersion,
        true,
        true,
    )
}

@Composable
private fun BoxScope.NotepadRefreshContent(
    listState: LazyListState,
    notepads: MutableState<List<NotepadUiItem>>,
    loadState: MutableState<Boolean>,
    keyword: String,
    lastId: MutableLongState,
    isRefreshing: MutableState<Boolean>,
    page: MutableIntState,
    loadMoreVisible: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    onItemClick: (Int, NotepadUiItem) -> Unit,
    searchActive: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    bottomInset: Float,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding =
            PaddingValues(
                start = 15.dp,
                end = 15.dp,
                top = 0.dp,
                bottom = (bottomInset + 80f).dp,
            ),
    ) {
        // Keys must stay unique within the list; two items sharing a positive id would make
        // Compose throw.
        itemsIndexed(
            items = notepadItemList(notepads),
            key = ::notepadItemKey,
        ) { index, item ->
            NotepadListItem(
                item = item,
                index = index,
                lastId = lastId,
                loadState = loadState,
                keyword = keyword,
                notepads = notepads,
                isRefreshing = isRefreshing,
                page = page,
                loadMoreVisible = loadMoreVisible,
                listState = listState,
                scope = scope,
                onItemClick = onItemClick,
                searchActive = searchActive,
            )
        }
        // The footer is always emitted as the last item; its own arguments decide whether it shows
        // a spinner, an end marker or nothing.
        item {
            NotepadLoadMoreView(
                notepadLoadMoreVisible(loadMoreVisible),
                notepadLoadingMore(loadingMore),
                notepadHasMore(hasMore),
            )
        }
    }
}

// Items without a positive id fall back to an index-based key.
private fun notepadItemKey(
    index: Int,
    item: NotepadUiItem,
): Any = if (item.id > 0L) item.id else "notepad-$index"

private fun onNotepadScrollToTop(
    scope: kotlinx.coroutines.CoroutineScope,
    listState: LazyListState,
) {
    // Scrolling is a suspend animation, so it needs a coroutine; the caller's scope cancels it if
    // the screen leaves composition.
    scope.launch {
        notepadScrollToTop(listState)
    }
}

@Composable
private fun NotepadEmptyView(isLoading: Boolean) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(
                    top =
                        if (isLoading) {
                            NOTEPAD_EMPTY_CONTENT_LOADING_TOP_APP_BAR_SPACE_DP.dp
                        } else {
                            NOTEPAD_EMPTY_CONTENT_TOP_APP_BAR_SPACE_DP.dp
                        },
                ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(34.dp),
                color = colorResource(R.color.color_8B8B8B),
                strokeWidth = 3.dp,
            )
        } else {
            Icon(
                text = "\uEC89",
                size = 58f,
                color = colorResource(R.color.color_C4C4C4),
            )
            Text(
                text = "暂无笔记",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(R.color.color_C4C4C4),
                fontSize =
                    getDisplayService()
                        .getFontSize(15f)
                        .sp,
                lineHeight =
                    getDisplayService()
                        .getFontSize(17f)
                        .sp,
            )
        }
    }
}
