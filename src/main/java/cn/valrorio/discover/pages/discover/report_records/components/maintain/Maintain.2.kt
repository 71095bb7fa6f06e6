package cn.valrorio.discover.pages.discover.report_records.components.maintain

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.discover.R
import kotlinx.coroutines.flow.distinctUntilChanged

// Maintain records page: filter bar, selected person bar, record list and the
// floating back-to-top button.
@Composable
fun ReportRecordsMaintain(
    bookId: Long = 0L,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // 会话缓存：切到其他页面后再返回，恢复搜索条件、已选人员、列表数据和滚动位置。
    val restored = remember(bookId) { MaintainReturnCache.restore(bookId) }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restored?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restored?.listOffset ?: 0
    )
    val selectedPersonScrollState = rememberScrollState(initial = restored?.selectedScroll ?: 0)
    // The navigation bar inset is read in pixels and converted to dp for padding.
    val bottomPadding = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    val dataList = remember(bookId) { mutableStateOf<List<MaintainRecordItem>>(restored?.dataList ?: emptyList()) }

    // Not keyed on bookId: the loading, refresh, search-text and judgeIndex states carry over when
    // bookId changes.
    val isLoading = remember { mutableStateOf(false) }
    val isRefresh = remember { mutableStateOf(false) }
    val isLastPage = remember(bookId) { mutableStateOf(restored?.isLastPage ?: false) }
    val search = remember(bookId) { mutableStateOf(restored?.search ?: "") }
    val selectedPerson = remember(bookId) { mutableStateOf(restored?.person ?: MaintainPerson()) }
    // Pages count from 1 when nothing was restored.
    val pageIndex = remember(bookId) { mutableIntStateOf(restored?.pageIndex ?: 1) }
    val errIndex = remember(bookId) { mutableIntStateOf(restored?.errIndex ?: 0) }
    val handleSearchText = remember { mutableStateOf("") }
    val judgeIndex = remember { mutableLongStateOf(0L) }

    // derivedStateOf recomposes only when the boolean flips, not on every scroll frame.
    val showToTop by remember {
        derivedStateOf { shouldShowToTop(listState) }
    }

    // A restored session already holds its list, page and scroll position, so no request is made;
    // only a fresh entry loads from the first page.
    LaunchedEffect(bookId) {
        if (restored == null) {
            // 非恢复进入时重新加载列表。
            reportRecordsMaintainReload(
                isLoading = isLoading,
                pageIndex = pageIndex,
                coroutineScope = coroutineScope,
                isRefresh = isRefresh,
                dataList = dataList,
                errIndex = errIndex,
                bookId = bookId,
                selectedPerson = selectedPerson,
                search = search,
                isLastPage = isLastPage
            )
        }
    }

    // The effect scope is passed on so maintainReturnEffect returns the onDispose result for this
    // bookId; a new bookId disposes the old one first.
    DisposableEffect(bookId) {
        maintainReturnEffect(bookId, isLoading, pageIndex, coroutineScope, isRefresh, dataList, errIndex, selectedPerson, search, isLastPage, judgeIndex, handleSearchText, listState, selectedPersonScrollState, this)
    }

    // Watches the last visible list item to decide on loading more records.
    LaunchedEffect(dataList.value.size, isLastPage.value, isLoading.value) {
        // Restarting on list size, last-page and loading changes re-emits the current last visible
        // index. Without the restart, distinctUntilChanged would drop an unchanged index after a
        // load ends, and no further page would be requested while the user stays at the bottom.
        // The index is -1 when nothing is visible.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastIndex ->
                loadMoreIfNeeded(lastIndex, dataList, isLastPage, isLoading, coroutineScope, isRefresh, pageIndex, errIndex, bookId, selectedPerson, search)
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val keyword = search.value

        MaintainFilterBar(
            bookId = bookId,
            keyword = keyword,
            onKeywordChange = { search.value = it },
            onSearch = {
                reportRecordsMaintainOnSearchConfirm(
                    search = search,
                    value = it,
                    isLoading = isLoading,
                    pageIndex = pageIndex,
                    coroutineScope = coroutineScope,
                    isRefresh = isRefresh,
                    dataList = dataList,
                    errIndex = errIndex,
                    bookId = bookId,
                    selectedPerson = selectedPerson,
                    isLastPage = isLastPage
                )
            },
            onRefresh = {
                navigateFromFilterBar(onNavigate, bookId, selectedPerson)
            },
            onClear = { clearFilter() }
        )

        // A userId of 0, as in the default MaintainPerson(), means no person is selected, so the
        // bar is hidden.
        if (selectedPerson.value.userId != 0L) {
            MaintainSelectedPersonBar(
                person = selectedPerson.value,
                scrollState = selectedPersonScrollState,
                onRemove = {
                    reportRecordsMaintainOnRemoveSelected(
                        selectedPerson,
                        isLoading,
                        pageIndex,
                        coroutineScope,
                        isRefresh,
                        dataList,
                        errIndex,
                        bookId,
                        search,
                        isLastPage
                    )
                }
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            // The empty view is shown only when not loading, so the list and refresher stay
            // visible during the first load.
            if (dataList.value.isEmpty() && !isLoading.value) {
                MaintainEmpty(modifier = Modifier.fillMaxSize())
            } else {
                Refresher(
                    refreshing = isRefresh.value,
                    onRefresh = {
                        refreshRecords(isLoading, pageIndex, coroutineScope, isRefresh, dataList, errIndex, bookId, selectedPerson, search, isLastPage)
                    },
                    modifier = Modifier.fillMaxSize()
                ) {
                    MaintainRecordList(bottomPadding, listState, dataList, bookId, onNavigate, isLastPage, handleSearchText, judgeIndex)
                }
            }
            if (showToTop) {
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 60.dp + bottomPadding)
                        .size(42.dp)
                        .clickable {
                            scrollToTop(coroutineScope, listState)
                        }
                )
            }
        }
    }
}
