/*
 * Shows a paged, pull-to-refresh list of coin-use records, with a footer that loads more and a
 * button that scrolls back to the top. UsePage keeps the list, the page number and the loading,
 * last-page, refreshing and failure flags in remembered state. loadData changes that state, and it
 * is started three ways: once on entry, by the refresher, and by an effect that fires when the
 * user scrolls near the end. Pages after the first go through mergeRecords, and stableKey gives
 * each row its LazyColumn key. UseRecordRow draws one record.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.use

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.UseCoinItem
import cn.valrorio.payment.services.paymentService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 「使用兑换」记录页。
 * 分页、下拉刷新、底部加载更多，含返回顶部悬浮按钮。
 *
 * @param params 路由透传参数，当前未使用
 * @param onBack 返回回调，当前未使用
 */
@Composable
fun UsePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // This scope belongs to the composition, so requests and the scroll animation are cancelled
    // when the page leaves composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    val recordList = remember { mutableStateOf<List<UseCoinItem>>(emptyList()) }
    // Holds the last page that loaded successfully, not the page being requested, so a failed
    // request leaves it unchanged and the same page is tried again.
    val currentPage = remember { mutableIntStateOf(1) }
    val isLoading = remember { mutableStateOf(false) }
    val isLastPage = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }

    val primaryTextColor = colorResource(id = R.color.color_000000)
    val weakTextColor = colorResource(id = R.color.color_A9A9A9)
    val dividerColor = colorResource(id = R.color.color_DCDCDC)

    val pageBgColor = colorResource(id = R.color.color_F0F0F0)
    val contentBgColor = colorResource(id = R.color.color_FFFFFF)

    // —— 分页请求 ——
    fun loadData(isRefresh: Boolean, showRefresh: Boolean = false) {
        // Only one request runs at a time, so a refresh or load-more that arrives during a request
        // is dropped, not queued.
        if (isLoading.value) return
        // A refresh always asks for page 1; load-more asks for the page after the last one that
        // loaded, e.g. 3 after page 2.
        val targetPage = if (isRefresh) 1 else currentPage.intValue + 1
        isLoading.value = true
        // The refresher's spinner shows only for a pull-to-refresh; the first load passes false
        // and relies on the empty-state gif.
        isRefreshing.value = showRefresh
        scope.launch {
            try {
                val response = paymentService.getUseCoinRecords(
                    currentPage = targetPage,
                    pageSize = PAGE_SIZE
                )
                // A refresh replaces the whole list, while load-more merges the new page into the
                // rows already shown.
                recordList.value = if (isRefresh) {
                    response.list
                } else {
                    mergeRecords(recordList.value, response.list)
                }
                isLastPage.value = response.isLastPage
                currentPage.intValue = targetPage
                loadFailed.value = false
            } catch (error: CancellationException) {
                // Cancellation is rethrown, not caught by the generic handler, so leaving the page
                // raises no failure toast or loadFailed flag.
                throw error
            } catch (error: Exception) {
                loadFailed.value = true
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                // Runs on success, failure and cancellation, so the loading flags are always
                // cleared and later requests are not blocked.
                isLoading.value = false
                isRefreshing.value = false
            }
        }
    }

    val loadMoreThreshold = remember {
        derivedStateOf {
            // The footer item sits at index recordList.size, so reaching the footer also counts as
            // near the end.
            val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            val lastVisibleIndex = lastVisibleItem?.index ?: -1
            // True once the last visible index is within the final three records; with 20 rows
            // (lastIndex 19), index 17 or later qualifies.
            recordList.value.isNotEmpty() && lastVisibleIndex >= recordList.value.lastIndex - 2
        }
    }

    // —— 判断是否允许显示"返回顶部"按钮：列表不在第一屏时才允许显示 ——
    val shouldShowToTopButton = remember {
        derivedStateOf {
            val firstVisibleIndex = listState.firstVisibleItemIndex
            val firstVisibleScrollOffset = listState.firstVisibleItemScrollOffset
            // The button appears once the list has scrolled past its first item, or more than 100
            // pixels into it.
            firstVisibleIndex > 0 || firstVisibleScrollOffset > 100
        }
    }

    // 首次进入自动加载第一页
    LaunchedEffect(Unit) { loadData(isRefresh = true) }

    // 滚动到底部附近触发加载更多
    LaunchedEffect(loadMoreThreshold.value, recordList.value.size, isLoading.value, isLastPage.value) {
        // After a failed load, the next page is requested again only once the list has been
        // scrolled away from the end and back, or after a successful load.
        if (!loadMoreThreshold.value) loadFailed.value = false
        // isLoading and the list size are effect keys, so the check runs again when a load
        // finishes; if the user is still near the end after a short page, the next page is
        // requested at once.
        if (loadMoreThreshold.value && !isLoading.value && !isLastPage.value && !loadFailed.value) {
            loadData(isRefresh = false)
        }
    }

    // This uses the shared isLoading flag, so the footer spinner also shows during a refresh while
    // rows are present.
    val isLoadingMore = isLoading.value && recordList.value.isNotEmpty() && !isLastPage.value
    // "No more" shows only after the server reports the last page and no request is running.
    val isNoMore = isLastPage.value && !isLoading.value && recordList.value.isNotEmpty()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBgColor),
        contentAlignment = Alignment.TopEnd
    ) {
        Refresher(
            refreshing = isRefreshing.value,
            onRefresh = { loadData(isRefresh = true, showRefresh = true) },
            modifier = Modifier
                .fillMaxSize()
                .background(contentBgColor)
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(contentBgColor),
                state = listState
            ) {
                // With no rows the only item is the placeholder, which shows the gif while loading
                // and text otherwise; the footer is not added.
                if (recordList.value.isEmpty()) {
                    item(key = "empty") {
                        EmptyUseState(
                            isLoading = isLoading.value,
                            weakTextColor = weakTextColor,
                            modifier = Modifier.fillParentMaxSize()
                        )
                    }
                } else {
                    // Each key includes the index and starts with "id_" or "fallback_", so it
                    // cannot collide with the "empty" and "footer" item keys.
                    itemsIndexed(
                        items = recordList.value,
                        key = { index, item -> stableKey(item, index) }
                    ) { _, item ->
                        UseRecordRow(
                            item = item,
                            primaryTextColor = primaryTextColor,
                            weakTextColor = weakTextColor,
                            dividerColor = dividerColor
                        )
                    }

                    item(key = "footer") {
                        LoadMore(
                            loading = isLoadingMore,
                            showNoMore = isNoMore,
                            loadingText = listOf(
                                "正在拼命拉取...",
                                "-- 没有更多了 --"
                            )
                        )
                    }
                }
            }
        }

        // 仅当列表不在第一屏时显示"返回顶部"按钮，点击回到第一条。
        if (shouldShowToTopButton.value) {
            // The modifier's BottomEnd alignment overrides the Box's TopEnd alignment. The shadow
            // comes before the clip, so both use the circle shape.
            Image(
                painter = painterResource(id = R.drawable.totop),
                modifier = Modifier
                    .padding(
                        start = 0.dp,
                        top = 0.dp,
                        end = 22.dp,
                        bottom = 44.dp
                    )
                    .align(Alignment.BottomEnd)
                    .size(42.5.dp)
                    .shadow(elevation = 10.dp, shape = CircleShape)
                    .clip(CircleShape)
                    .alpha(0.8f)
                    .clickable {
                        scope.launch {
                            // This animates back to the first record; it does not reload data.
                            listState.animateScrollToItem(
                                index = 0
                            )
                        }
                    },
                contentDescription = null
            )
        }
    }
}

/**
 * 记录为空时的占位 UI，加载中显示 loading2 gif，空数据显示"暂无记录"软提示。
 * 通过外部传入 {@code Modifier.fillParentMaxSize()} 占满可视区域，保证在列表中能居中显示。
 */
@Composable
private fun EmptyUseState(
    isLoading: Boolean,
    weakTextColor: Color,
    modifier: Modifier = Modifier
) {
    // The caller's fillParentMaxSize combined with Arrangement.Center puts the gif or text in the
    // middle of the visible area, not at the top of the list.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (isLoading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier.size(width = 90.dp, height = 60.dp)
            )
        } else {
            Text(
                text = "暂无记录",
                color = weakTextColor,
                fontSize = displayService.getFontSize(14f).sp
            )
        }
    }
}

/**
 * 单条「使用兑换」记录。
 *
 * - 左侧：商品名（弹性占位 + 省略号）
 * - 右侧：负数积分（绿色加粗） + "积分"；下方右对齐显示兑换日期
 */
@Composable
internal fun UseRecordRow(
    item: UseCoinItem,
    primaryTextColor: Color,
    weakTextColor: Color,
    dividerColor: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 12.dp, end = 15.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the name take only the width left after the amount group, so a long
            // name is cut off with an ellipsis instead of pushing the amount off the row.
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                color = primaryTextColor,
                fontSize = displayService.getFontSize(16f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                modifier = Modifier.padding(start = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                // The minus sign is added here, so a coin value of 50 is shown as "-50".
                Text(
                    text = "-${item.coin}",
                    modifier = Modifier.padding(end = 6.dp),
                    color = UseRecordGreen,
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "积分",
                    color = weakTextColor,
                    fontSize = displayService.getFontSize(13f).sp
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted spacer pushes the date to the right edge, under the amount.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "兑换日期：${item.date}",
                color = weakTextColor,
                fontSize = displayService.getFontSize(14f).sp
            )
        }
        // Each row draws its own bottom divider, so the last record also has one above the footer.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )
    }
}

/**
 * 按 id 合并分页数据，同 id 做去重更新防止翻页重复。
 */
private fun mergeRecords(
    oldItems: List<UseCoinItem>,
    nextItems: List<UseCoinItem>
): List<UseCoinItem> {
    // When the page is empty, the existing list is returned unchanged.
    if (nextItems.isEmpty()) return oldItems
    val result = oldItems.toMutableList()
    nextItems.forEach { nextItem ->
        val index = if (nextItem.id > 0L) {
            result.indexOfFirst { it.id == nextItem.id }
        } else {
            -1
        }
        // A known id is replaced where it already is, so the order stays the same. For example,
        // old [1,2] merged with next [2',3] gives [1,2',3].
        if (index >= 0) {
            result[index] = nextItem
        } else {
            // Appended records are also searched by the records that follow, so two items with the
            // same id in one page end up as one entry.
            result.add(nextItem)
        }
    }
    return result
}

/**
 * LazyColumn 的稳定 key。
 * 优先使用 id，否则用字段 + 下标拼装兜底 key。
 */
private fun stableKey(item: UseCoinItem, index: Int): String =
    if (item.id > 0L) "id_${item.id}_$index"
    else "fallback_${item.name}_${item.coin}_${item.date}_$index"

/**
 * Used as the pageSize for every request, both on refresh and on load-more.
 */
private const val PAGE_SIZE = 20

/**
 * This is a fully opaque ARGB color, used only for the amount text.
 */
private val UseRecordGreen = Color(0xFF00B26A)
