package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.discover.R
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

// Battery report list: filter bar, selected person bar, pull-to-refresh list and return-to-top button.
@Composable
fun ReportRecordsBattery(
    bookId: Long = 0,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The cache is read once per bookId. A non-null result skips the first fetch and seeds the
    // list, paging and scroll state below.
    val restore = remember(bookId) { BatteryReturnCache.restore(bookId) }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restore?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restore?.listOffset ?: 0
    )
    val selectedScroll = rememberScrollState(restore?.selectedScroll ?: 0)
    val navBottom: Dp = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }

    val dataList = remember(bookId) { mutableStateOf(restore?.dataList ?: emptyList<BatteryReportItem>()) }
    // The loading and refresh flags have no bookId key, so they carry over when bookId changes.
    val isLoading = remember { mutableStateOf(false) }
    val isRefresh = remember { mutableStateOf(false) }
    val isLastPage = remember(bookId) { mutableStateOf(restore?.isLastPage ?: false) }
    val search = remember(bookId) { mutableStateOf(restore?.search ?: "") }
    val selectedPerson = remember(bookId) { mutableStateOf(restore?.person ?: BatteryPerson()) }
    val pageIndex = remember(bookId) { mutableIntStateOf(restore?.pageIndex ?: 1) }
    val errIndex = remember(bookId) { mutableIntStateOf(restore?.errIndex ?: 0) }
    val selectedKey = remember { mutableStateOf("") }
    val selectedId = remember { mutableLongStateOf(0L) }

    // 没有可恢复的状态时启动拉取一次
    LaunchedEffect(bookId) {
        // The first fetch runs only on a fresh entry, so a restored list is not replaced.
        if (restore == null) {
            reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, selectedPerson, search, isLastPage)
        }
    }

    DisposableEffect(bookId) {
        onDispose {
            // On leaving, the state for this bookId is saved so a return can resume it. The list
            // goes in as a new list, and search is stored under both search and searchKeyword.
            BatteryReturnCache.StoreState(
                bookId = bookId,
                dataList = dataList.value.toMutableList(),
                isLastPage = isLastPage.value,
                search = search.value,
                person = selectedPerson.value,
                pageIndex = pageIndex.value,
                errIndex = errIndex.value,
                selectedKey = selectedKey.value,
                selectedId = selectedId.longValue,
                searchKeyword = search.value,
                listIndex = listState.firstVisibleItemIndex,
                listOffset = listState.firstVisibleItemScrollOffset,
                selectedScroll = selectedScroll.value
            )
        }
    }

    // derivedStateOf recomposes only when this flips, not on every scroll step. It turns true from
    // index 5.
    val shouldTop = remember { derivedStateOf { listState.firstVisibleItemIndex > 4 } }

    // 滚动到列表末尾附近时加载下一页
    LaunchedEffect(dataList.value.size, isLastPage.value, isLoading.value) {
        // The last visible index is -1 when nothing is laid out. The effect restarts whenever the
        // size, the last-page flag or the loading flag changes, so the same index is checked again
        // after a page arrives. Otherwise distinctUntilChanged would drop it.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { idx ->
                if (idx >= dataList.value.size - 2 &&
                    dataList.value.isNotEmpty() &&
                    !isLastPage.value &&
                    !isLoading.value
                ) {
                    reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, selectedPerson, search, isLastPage)
                }
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BatteryFilterBar(
            bookId,
            search.value,
            {
                onNavigate(
                    "report_records/addCar",
                    mapOf(
                        "isElectric" to true,
                        "bookId" to bookId,
                        "userId" to selectedPerson.value.userId
                    )
                )
            },
            {},
            { search.value = it },
            { key ->
                onSearchConfirm(search, isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, selectedPerson, isLastPage, key)
            }
        )

        // The selected person bar appears only for a nonzero userId.
        if (selectedPerson.value.userId != 0L) {
            BatterySelectedPersonBar(selectedPerson.value, selectedScroll) {
                onRemoveSelected(selectedPerson, isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, search, isLastPage)
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The empty view waits for loading to end, so the refresher stays up during a fetch on
            // an empty list.
            if (dataList.value.isEmpty() && !isLoading.value) BatteryEmpty(Modifier.fillMaxSize())
            else {
                Refresher(
                    isRefresh.value,
                    { reload(isLoading, pageIndex, scope, isRefresh, dataList, errIndex, bookId, selectedPerson, search, isLastPage, true) },
                    modifier = Modifier.fillMaxSize()
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(bottom = 80.dp + navBottom)
                    ) {
                        itemsIndexed(dataList.value) { _, entry ->
                            BatteryReportCard(
                                item = entry,
                                bookId = bookId,
                                onNavigate = onNavigate
                            )
                        }
                    }
                }
            }

            if (shouldTop.value) {
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 60.dp + navBottom)
                        .size(42.dp)
                        .clickable { scope.launch { listState.animateScrollToItem(0) } }
                )
            }
        }
    }

}
