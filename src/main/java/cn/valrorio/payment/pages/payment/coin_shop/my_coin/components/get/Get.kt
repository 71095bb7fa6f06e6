/*
 * Shows a paged list of coin-earning records with pull-to-refresh, automatic loading of the next
 * page near the end of the list, and a floating scroll-to-top button. GetPage keeps the list, page
 * number and loading flags in remembered state and fills them through its local loadData, which
 * calls getPaymentService().getCoinRecords and either replaces the list or merges new items into
 * it. Two effects drive loading: one fetches page 1 once, and one fetches the next page whenever
 * the list nears its end. Each record is drawn by GetRecordRow, whose label and colours come from
 * the private GetCoinItem extensions at the end of the file.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.get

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
import androidx.compose.runtime.getValue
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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.GetCoinItem
import cn.valrorio.payment.services.getPaymentService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Number of records requested per page from getCoinRecords.
 */
private const val PAGE_SIZE = 20

/**
 * Red used for the coin amount and status of records that are not expired; expired or redeemed
 * ones fall back to the weak text colour.
 */
private val GetRecordRed = Color(0xFFC40000)

@Composable
fun GetPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // pageIndex holds the last page that loaded successfully, and isLoading serves as the single
    // in-flight guard. isRefreshing is true only for a pull-to-refresh, and loadFailed stops
    // automatic paging from retrying at once.
    val records = remember { mutableStateOf(emptyList<GetCoinItem>()) }
    val pageIndex = remember { mutableIntStateOf(1) }
    val isLastPage = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val contentBackground = colorResource(R.color.color_FFFFFF)
    val primaryText = colorResource(R.color.color_000000)
    val weakText = colorResource(R.color.color_A9A9A9)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    // The footer shows its spinner only while a later page is loading into a non-empty list, and
    // shows the no-more text only once the last page has arrived and nothing is loading.
    val isLoadingMore = isLoading.value && records.value.isNotEmpty() && !isLastPage.value
    val isNoMore = isLastPage.value && !isLoading.value && records.value.isNotEmpty()
    val showToTop by remember {
        derivedStateOf {
            // Shows the button once the first item has scrolled out of view or has moved more than
            // 100 px.
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 100
        }
    }

    val reachBottom by remember {
        derivedStateOf {
            // Index -1 when nothing is laid out, so an empty layout never counts as the bottom.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Counts as the bottom once one of the last three records is visible; with 20 records,
            // lastIndex is 19, so it becomes true when item 17 is visible.
            records.value.isNotEmpty() && lastVisible >= records.value.lastIndex - 2
        }
    }

    // Starts at most one request at a time and runs it in the composition scope. A refresh asks
    // for page 1 and replaces the list; otherwise it asks for the page after pageIndex and merges
    // the results with mergeWith.
    fun loadData(isRefresh: Boolean, loadingWithRefresh: Boolean = false) {
        if (isLoading.value) return
        // With pageIndex at 3, a load-more requests page 4, while a refresh always requests 1.
        val targetPage = if (isRefresh) 1 else pageIndex.intValue + 1
        isLoading.value = true
        // The refresher indicator is shown only for a pull-to-refresh; the first load shows the
        // spinner in EmptyGetState instead.
        isRefreshing.value = loadingWithRefresh

        scope.launch {
            try {
                val result = getPaymentService().getCoinRecords(targetPage, PAGE_SIZE)
                records.value = if (isRefresh) {
                    result.list
                } else {
                    records.value.mergeWith(result.list)
                }
                isLastPage.value = result.isLastPage
                // pageIndex moves forward only after success, so a failed page-4 request is
                // retried as page 4.
                pageIndex.intValue = targetPage
                loadFailed.value = false
            } catch (e: CancellationException) {
                // Cancellation, for example when the screen leaves composition, is rethrown so
                // that it is not reported as a network failure; the finally block still clears
                // both flags.
                throw e
            } catch (_: Exception) {
                loadFailed.value = true
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                // Clearing the flags here in every outcome lets the paging effect restart and
                // allows a later refresh.
                isLoading.value = false
                isRefreshing.value = false
            }
        }
    }

    // Loads page 1 once when the screen enters composition.
    LaunchedEffect(Unit) {
        loadData(isRefresh = true)
    }

    LaunchedEffect(reachBottom, records.value.size, isLoading.value, isLastPage.value) {
        // This check repeats the guard inside loadData, so an effect restart caused only by state
        // changes does not fire a request.
        // After a failed load, the next page is requested again only once the list has been
        // scrolled away from the end and back, or after a successful load.
        if (!reachBottom) loadFailed.value = false
        if (reachBottom && !isLoading.value && !isLastPage.value && !loadFailed.value) {
            loadData(isRefresh = false)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground),
        contentAlignment = Alignment.TopEnd,
    ) {
        Refresher(
            refreshing = isRefreshing.value,
            onRefresh = { loadData(isRefresh = true, loadingWithRefresh = true) },
            modifier = Modifier
                .fillMaxSize()
                .background(contentBackground),
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .background(contentBackground)
                    .padding(horizontal = 15.dp),
            ) {
                // With no records, a single item fills the viewport with either the loading
                // spinner or the empty text, and the footer is left out.
                if (records.value.isEmpty()) {
                    item(key = "empty") {
                        EmptyGetState(
                            isLoading = isLoading.value,
                            weakTextColor = weakText,
                            modifier = Modifier.fillParentMaxSize(),
                        )
                    }
                } else {
                    // Keys come from stableKey, which appends the index so that each key stays
                    // unique even when two records share an id.
                    itemsIndexed(
                        items = records.value,
                        key = { index, item -> item.stableKey(index) },
                    ) { _, item ->
                        GetRecordRow(
                            item = item,
                            primaryTextColor = primaryText,
                            weakTextColor = weakText,
                            dividerColor = dividerColor,
                        )
                    }
                    item(key = "footer") {
                        // Receives the loading text and the no-more text; which one appears is
                        // decided by isLoadingMore and isNoMore.
                        LoadMore(
                            loading = isLoadingMore,
                            showNoMore = isNoMore,
                            loadingText = listOf("正在拼命拉取...", "-- 没有更多了 --"),
                        )
                    }
                }
            }
        }

        if (showToTop) {
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 22.dp, bottom = 44.dp)
                    .align(Alignment.BottomEnd)
                    .size(42.5.dp)
                    .shadow(elevation = 10.dp, shape = CircleShape, clip = false)
                    .clip(CircleShape)
                    .alpha(0.8f)
                    .clickable { scope.launch { listState.animateScrollToItem(0) } },
            )
        }
    }
}

/**
 * Placeholder for an empty list: a loading GIF while a request is running, and otherwise a
 * no-records message.
 */
@Composable
private fun EmptyGetState(
    isLoading: Boolean,
    weakTextColor: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (isLoading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier.size(90.dp, 60.dp),
            )
        } else {
            Text(
                text = "暂无记录",
                color = weakTextColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
        }
    }
}

/**
 * Lays out one record in three rows: name and amount, earned date, then expiry date with status. A
 * thin divider follows as the row separator.
 */
@Composable
internal fun GetRecordRow(
    item: GetCoinItem,
    primaryTextColor: Color,
    weakTextColor: Color,
    dividerColor: Color,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                color = primaryTextColor,
                fontSize = getDisplayService().getFontSize(16f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                modifier = Modifier.padding(start = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = "+${item.allCoin}",
                    modifier = Modifier.padding(end = 6.dp),
                    color = item.coinColor(weakTextColor),
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "积分",
                    color = weakTextColor,
                    fontSize = getDisplayService().getFontSize(13f).sp,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "获得日期：${item.startDate}",
                color = weakTextColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
            // Fills the rest of the row after the date text.
            Spacer(Modifier.weight(1f))
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "到期日期：${item.endDate}",
                color = weakTextColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
            Text(
                text = item.statusText(),
                modifier = Modifier.padding(start = 10.dp),
                color = item.statusColor(weakTextColor),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

/**
 * An expired record with a blank tip shows the expired label; every other record shows its tip as
 * it is, which is blank when tip is blank.
 */
private fun GetCoinItem.statusText(): String {
    return if (status == "已过期" && tip.isBlank()) "已过期" else tip
}

/**
 * The status text is grey for expired records and red for all others.
 */
private fun GetCoinItem.statusColor(weakTextColor: Color): Color {
    return if (status == "已过期") weakTextColor else GetRecordRed
}

/**
 * The amount turns grey when the record is expired or when its tip marks it as redeemed; otherwise
 * it stays red.
 */
private fun GetCoinItem.coinColor(weakTextColor: Color): Color {
    return when {
        status == "已过期" -> weakTextColor
        tip == "已兑换" -> weakTextColor
        else -> GetRecordRed
    }
}

// Items with a positive id replace the existing entry of the same id; all others are appended.
private fun List<GetCoinItem>.mergeWith(newItems: List<GetCoinItem>): List<GetCoinItem> {
    if (newItems.isEmpty()) return this
    val mergedItems = this.toMutableList()
    newItems.forEach { item ->
        val existingIndex = if (item.id > 0L) {
            mergedItems.indexOfFirst { it.id == item.id }
        } else {
            -1
        }
        // A match overwrites in place, so an item already in the list keeps its position when a
        // later page returns it again.
        if (existingIndex >= 0) {
            mergedItems[existingIndex] = item
        } else {
            mergedItems.add(item)
        }
    }
    return mergedItems
}

/**
 * Records with a positive id use their id and index. Others build the key from all displayed
 * fields plus the index; for example, id 5 at index 2 gives id_5_2.
 */
private fun GetCoinItem.stableKey(index: Int): String {
    return if (id > 0L) {
        "id_${id}_$index"
    } else {
        "fallback_${name}_${allCoin}_${startDate}_${endDate}_${tip}_${status}_$index"
    }
}
