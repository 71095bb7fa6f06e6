package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.Refresher
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
private fun VoucherList(
    dataList: List<VoucherItemData>,
    pageInfo: VouchersPageInfo,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    listState: LazyListState,
    screenWidthVp: Float,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onItemClick: (VoucherItemData) -> Unit,
) {

    // 滚动到底部自动加载更多
    LaunchedEffect(listState, dataList.size, pageInfo.lastPage, isLoadingMore) {
        // The keys restart this collector whenever the size, last-page flag or loading flag
        // changes, so the lambda never checks stale values. snapshotFlow emits the current index
        // on restart, so the check reruns after each page even without scrolling.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                val total = dataList.size
                // The footer item sits at index total, so with 20 items this fires once index 18
                // or later is visible. An empty list qualifies as soon as the footer shows.
                if (lastVisible >= total - 2 && !pageInfo.lastPage && !isLoadingMore) {
                    onLoadMore()
                }
            }
    }
    Refresher(
        refreshing = isRefreshing,
        onRefresh  = onRefresh,
        modifier   = Modifier.fillMaxSize()
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            state = listState
        ) {
            // Index is part of the key because LazyColumn needs unique keys and the same id could
            // appear twice across pages.
            itemsIndexed(
                items = dataList,
                key = { idx, item -> "${item.id}_$idx" }
            ) { index, memo ->
                VoucherListItem(dataList, screenWidthVp, onItemClick, index, memo)
            }
            item {
                LoadMore(
                    isLoadingMore,
                    texts =
                        listOf(
                            "正在拼命拉取...",
                            if (pageInfo.lastPage) "-- 没有更多了 --" else ""
                        )
                )
            }
        }
    }
}

@Composable
private fun BoxScope.GoTopButton(listState: LazyListState, safeAreaBottom: Dp) {
    val scope = rememberCoroutineScope()

    // derivedStateOf recomposes only when the boolean flips, not on every scroll pixel. The offset
    // is in pixels.
    val showGoTop by remember {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 ||
                    listState.firstVisibleItemScrollOffset >= 50
        }
    }

    if (showGoTop) {
        Image(
            painter = painterResource(R.drawable.totop),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 10.dp, bottom = 70.dp + safeAreaBottom)
                .size(42.5f.dp)
                .clip(RoundedCornerShape(42.5f.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    // 回到顶部
                    scope.launch { listState.animateScrollToItem(0) }
                }
        )
    }
}
