package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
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
import kotlinx.coroutines.launch

@Composable
fun ReportRecordsMaintainRecord(
    bookId: Long = 0L,
    showBattery: Boolean = true,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Read once per bookId; the list position, filters and loaded rows below all start from this
    // snapshot when it exists.
    val restoredState = remember(bookId) { MaintainRecordReturnCache.restore(bookId) }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restoredState?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restoredState?.listOffset ?: 0
    )
    val selectedScrollState = rememberScrollState(restoredState?.selectedScroll ?: 0)
    // The bottom inset is converted to dp so it can pad the list and lift the to-top button above
    // the navigation bar.
    val navigationBarHeight = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
    // Keyed on bookId, so switching books drops the old rows unless a cached list exists for the
    // new book.
    val dataList = remember(bookId) { mutableStateOf<List<MaintainRecordItem>>(restoredState?.dataList ?: emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLastPage = remember(bookId) { mutableStateOf(restoredState?.isLastPage ?: false) }
    val search = remember(bookId) { mutableStateOf(restoredState?.search ?: "") }
    val selectedPerson = remember(bookId) {
        mutableStateOf(restoredState?.person ?: MaintainRecordPerson())
    }
    // Paging starts at 1 when no cached page index exists.
    val pageIndex = remember(bookId) { mutableIntStateOf(restoredState?.pageIndex ?: 1) }
    val errIndex = remember(bookId) { mutableIntStateOf(0) }
    val inputQuery = remember { mutableStateOf("") }
    val pendingPersonId = remember { mutableLongStateOf(0L) }
    val showToTop by remember {
        derivedStateOf {
            // True as soon as the list moves at all, including a partly scrolled first item.
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
        }
    }

    // 初始化数据
    LaunchedEffect(bookId) {
        // A restored list already holds its loaded pages, page index and last-page flag, so the
        // first load runs only when nothing was cached for this bookId.
        if (restoredState == null) {
            reportRecordsMaintainRecordReload(
                pageIndex = pageIndex,
                isLastPage = isLastPage,
                isRefreshing = isRefreshing,
                scope = scope,
                isLoading = isLoading,
                errIndex = errIndex,
                bookId = bookId,
                person = selectedPerson,
                search = search,
                dataList = dataList
            )
        }
    }

    // Keep the list position and filters so they can be restored on return
    DisposableEffect(bookId) {
        // Runs when the screen leaves composition or bookId changes, so it records the state as it
        // was at that moment, scroll positions included.
        onDispose {
            MaintainRecordReturnCache.save(
                bookId,
                MaintainRecordReturnState(
                    dataList = dataList.value,
                    isLastPage = isLastPage.value,
                    search = search.value,
                    person = selectedPerson.value,
                    pageIndex = pageIndex.intValue,
                    listIndex = listState.firstVisibleItemIndex,
                    listOffset = listState.firstVisibleItemScrollOffset,
                    selectedScroll = selectedScrollState.value
                )
            )
        }
    }

    // Load the next page once the last visible item reaches the end of the list
    LaunchedEffect(dataList.value.size, isLastPage.value, isLoading.value) {
        // The effect restarts whenever the list size, the last-page flag or the loading flag
        // changes, so a fresh collector re-checks the end condition even if the last visible index
        // has not moved. Example: 20 items and last visible index 19 trigger the next page.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        }.distinctUntilChanged().collect { lastVisibleIndex ->
            if (dataList.value.isNotEmpty() &&
                !isLastPage.value &&
                !isLoading.value &&
                lastVisibleIndex >= dataList.value.size - 1) {
                reportRecordsMaintainRecordGetData(
                    pageIndex = pageIndex,
                    isLastPage = isLastPage,
                    isRefreshing = isRefreshing,
                    scope = scope,
                    isLoading = isLoading,
                    errIndex = errIndex,
                    bookId = bookId,
                    person = selectedPerson,
                    search = search,
                    dataList = dataList
                )
            }
        }
    }

    // 主界面
    Column(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.color_F0F0F0))) {
        // 筛选栏
        MaintainRecordFilterBar(
            bookId,
            search.value,
            { onNavigate("back", mapOf("bookId" to bookId, "person" to selectedPerson.value)) },
            { showBattery },
            { search.value = it },
            { keyword ->
                reportRecordsMaintainRecordOnSearchSubmit(
                    search = search,
                    pageIndex = pageIndex,
                    isLastPage = isLastPage,
                    isRefreshing = isRefreshing,
                    scope = scope,
                    isLoading = isLoading,
                    errIndex = errIndex,
                    bookId = bookId,
                    person = selectedPerson,
                    dataList = dataList,
                    keyword = keyword
                )
            }
        )

        // A userId of 0 counts as no person selected, and the selected-person bar is hidden.
        if (selectedPerson.value.userId != 0L) {
            // 已选人员层
            MaintainRecordSelectedPersonBar(
                person = selectedPerson.value,
                scrollState = selectedScrollState,
                onRemove = {
                    reportRecordsMaintainRecordOnRemoveSelected(
                        person = selectedPerson,
                        pageIndex = pageIndex,
                        isLastPage = isLastPage,
                        isRefreshing = isRefreshing,
                        scope = scope,
                        isLoading = isLoading,
                        errIndex = errIndex,
                        bookId = bookId,
                        search = search,
                        dataList = dataList
                    )
                }
            )
        }

        // 列表
        Box(modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .background(colorResource(R.color.color_F0F0F0))) {
            // The empty placeholder is shown only when no load is running, so the first fetch
            // keeps the Refresher visible instead of flashing the empty view.
            if (dataList.value.isEmpty() && !isLoading.value) {
                MaintainRecordEmpty(modifier = Modifier.fillMaxSize())
            } else {
                // 列表
                Refresher(
                    isRefreshing = isRefreshing.value,
                    onRefresh = {
                        reportRecordsMaintainRecordReload(
                            pageIndex = pageIndex,
                            isLastPage = isLastPage,
                            isRefreshing = isRefreshing,
                            scope = scope,
                            isLoading = isLoading,
                            errIndex = errIndex,
                            bookId = bookId,
                            person = selectedPerson,
                            search = search,
                            dataList = dataList
                        )
                    },
                    modifier = Modifier.fillMaxSize()
                ) {
                    MaintainRecordList(
                        listState = listState,
                        dataList = dataList.value,
                        bookId = bookId,
                        navigationBarHeight = navigationBarHeight,
                        onNavigate = onNavigate
                    )
                }
            }

            // 回顶按钮
            if (showToTop) {
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(bottom = navigationBarHeight + 50.dp, end = 10.dp)
                        .size(42.dp)
                        .clickable { scope.launch { listState.animateScrollToItem(0) } }
                )
            }
        }

    }
}
