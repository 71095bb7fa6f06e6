/*
 * Shows a paged list of coin records with their gain and expiry dates, fetched from paymentService
 * twenty at a time. ExpiredPage keeps the records, the page number and the loading, refreshing,
 * last-page and failure flags in remembered state. A local load function starts a coroutine that
 * fetches one page and then either replaces the list or merges into it. One effect loads page 1 on
 * entry, another requests the next page as scrolling nears the end, and pull-to-refresh reloads
 * from page 1. Each row is drawn by ExpiredRecordRow, whose status text and colours come from
 * small helpers that read the status and tip fields.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.expired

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
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.ExpiredCoinItem
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Sent as the page size on every request; paging stops on the server's isLastPage flag, not on a
 * short page.
 */
private const val PAGE_SIZE = 20
/**
 * Colour for coin values and status text of rows that the helpers below do not grey out.
 */
private val ExpiredRed = Color(0xFFC40000)

@Composable
fun ExpiredPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    val records = remember { mutableStateOf<List<ExpiredCoinItem>>(emptyList()) }
    // Last page that loaded successfully, starting at 1; it only advances after a fetch succeeds,
    // so a failed request is retried with the same page number.
    val pageIndex = remember { mutableIntStateOf(1) }
    // Acts as the lock in load so only one fetch runs at a time, and drives the spinner in the
    // empty state and footer.
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val lastPage = remember { mutableStateOf(false) }
    // Set on a failed fetch so the paging effect does not retry in a loop while the list stays at
    // its end.
    val pageFailed = remember { mutableStateOf(false) }

    val pageBackgroundColor = colorResource(R.color.color_F0F0F0)
    val contentBackgroundColor = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_000000)
    val secondaryTextColor = colorResource(R.color.color_A9A9A9)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    // derivedStateOf recomposes only when the boolean flips, not on every scrolled pixel; for
    // example, item 0 scrolled by 150 px gives true.
    val showGoTop by remember {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 100
        }
    }
    // The footer spinner needs rows already on screen; during the first load the empty state shows
    // its GIF instead.
    val showLoadMore = loading.value && records.value.isNotEmpty() && !lastPage.value
    val showNoMore = lastPage.value && !loading.value && records.value.isNotEmpty()
    // Triggers paging once the last visible row is within two rows of the end of the list.
    val shouldLoadMore by remember {
        derivedStateOf {
            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Example: with 20 records lastIndex is 19, so the check turns true once row 17 or
            // later is visible; the footer item has index 20 and also satisfies it.
            records.value.isNotEmpty() && lastVisibleIndex >= records.value.lastIndex - 2
        }
    }

    // reset fetches page 1 and replaces the list; otherwise it fetches pageIndex + 1 and merges. A
    // call made while another fetch is running returns at once, so a pull-to-refresh during paging
    // is dropped.
    fun load(reset: Boolean, isRefreshing: Boolean = false) {
        if (loading.value) return
        val nextPage = if (reset) 1 else pageIndex.intValue + 1
        loading.value = true
        // Only pull-to-refresh passes true, so the Refresher indicator stays hidden for the first
        // load and for paging.
        refreshing.value = isRefreshing
        scope.launch {
            try {
                val result = paymentService.getExpiredCoinRecords(nextPage, PAGE_SIZE)
                // Replacing on reset drops rows that the server no longer returns; paging merges
                // so repeated ids update in place.
                records.value = if (reset) result.list else mergeRecords(records.value, result.list)
                lastPage.value = result.isLastPage
                pageIndex.intValue = nextPage
                pageFailed.value = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Records, pageIndex and lastPage keep their old values on failure.
                pageFailed.value = true
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                // Runs on success, failure and cancellation alike, so the loading lock is always
                // released.
                loading.value = false
                refreshing.value = false
            }
        }
    }

    // The Unit key runs this once each time the page enters composition.
    LaunchedEffect(Unit) {
        load(reset = true)
    }

    // The size, loading and lastPage keys make this check run again after every load ends. This
    // matters when shouldLoadMore stays true, for example when a short first page fits on the
    // screen, which could otherwise stop paging early.
    // After a failed load, paging waits until the list scrolls away from the end or a load succeeds.
    LaunchedEffect(shouldLoadMore, records.value.size, loading.value, lastPage.value) {
        if (!shouldLoadMore) pageFailed.value = false
        if (shouldLoadMore && !loading.value && !lastPage.value && !pageFailed.value) {
            load(reset = false)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackgroundColor),
        contentAlignment = Alignment.TopEnd
    ) {
        // Pulling down reloads from page 1 with the refresh indicator shown.
        Refresher(
            refreshing = refreshing.value,
            onRefresh = { load(reset = true, isRefreshing = true) },
            modifier = Modifier
                .fillMaxSize()
                .background(contentBackgroundColor)
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .background(contentBackgroundColor)
                    .padding(horizontal = 15.dp)
            ) {
                // Read once so the empty check and the items below use the same list.
                val currentRecords = records.value
                if (currentRecords.isEmpty()) {
                    // fillParentMaxSize lets the placeholder centre its content in the whole
                    // viewport.
                    item(key = "empty") {
                        EmptyExpiredState(
                            loading = loading.value,
                            textColor = secondaryTextColor,
                            modifier = Modifier.fillParentMaxSize()
                        )
                    }
                } else {
                    itemsIndexed(
                        items = currentRecords,
                        key = { index, item -> stableKey(item, index) }
                    ) { _, item ->
                        ExpiredRecordRow(
                            item = item,
                            primaryTextColor = primaryTextColor,
                            secondaryTextColor = secondaryTextColor,
                            dividerColor = dividerColor
                        )
                    }
                    // The footer is added only when there are records, so an empty list shows just
                    // the placeholder.
                    item(key = "footer") {
                        LoadMore(
                            loading = showLoadMore,
                            showNoMore = showNoMore,
                            loadingText = listOf("正在拼命拉取...", "-- 没有更多了 --"),
                        )
                    }
                }
            }
        }

        if (showGoTop) {
            // Aligned to BottomEnd, which overrides the Box's TopEnd default; tapping scrolls back
            // to the first row with animation.
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 22.dp, bottom = 44.dp)
                    .align(Alignment.BottomEnd)
                    .size(42.5.dp)
                    .shadow(10.dp, CircleShape, clip = false)
                    .clip(CircleShape)
                    .alpha(0.8f)
                    .clickable { scope.launch { listState.animateScrollToItem(0) } }
            )
        }
    }
}

/**
 * Shows the loading GIF while a fetch runs and the empty text otherwise, which includes after a
 * failed first load.
 */
@Composable
private fun EmptyExpiredState(
    loading: Boolean,
    textColor: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier.size(90.dp, 60.dp)
            )
        } else {
            Text(
                text = "暂无即将过期积分",
                color = textColor,
                fontSize = displayService.getFontSize(14f).sp
            )
        }
    }
}

/**
 * Draws one record as three lines (name with amount, gain date, expiry date with status) followed
 * by a divider; weight(1f) on the name lets a long name shrink with an ellipsis so the amount
 * stays visible.
 */
@Composable
internal fun ExpiredRecordRow(
    item: ExpiredCoinItem,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = item.name,
                color = primaryTextColor,
                fontSize = displayService.getFontSize(16f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.padding(start = 10.dp)
            ) {
                // The amount is always prefixed with a plus sign.
                Text(
                    text = "+${item.allCoin}",
                    color = coinValueColor(item, secondaryTextColor),
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 6.dp)
                )
                Text(
                    text = "积分",
                    color = secondaryTextColor,
                    fontSize = displayService.getFontSize(13f).sp
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "获得日期：${item.startDate}",
                color = secondaryTextColor,
                fontSize = displayService.getFontSize(14f).sp
            )
            Spacer(modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "到期日期：${item.endDate}",
                color = secondaryTextColor,
                fontSize = displayService.getFontSize(14f).sp
            )
            Text(
                text = statusText(item),
                color = statusColor(item, secondaryTextColor),
                fontSize = displayService.getFontSize(14f).sp,
                modifier = Modifier.padding(start = 10.dp)
            )
        }
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
    }
}

/**
 * An expired record with a blank tip shows the status itself; every other record shows its tip,
 * which may be blank.
 */
private fun statusText(item: ExpiredCoinItem): String {
    return if (item.status == "已过期" && item.tip.isBlank()) "已过期" else item.tip
}

/**
 * The caller passes the secondary text colour, so expired records are grey and all others use
 * ExpiredRed.
 */
private fun statusColor(item: ExpiredCoinItem, primaryColor: Color): Color {
    return if (item.status == "已过期") primaryColor else ExpiredRed
}

private fun coinValueColor(item: ExpiredCoinItem, primaryColor: Color): Color {
    // Like statusColor, but a tip equal to the redeemed marker also greys the amount.
    return if (item.status == "已过期" || item.tip == "已兑换") primaryColor else ExpiredRed
}

// Items with a positive id replace an existing entry with the same id; all others are appended.
private fun mergeRecords(oldItems: List<ExpiredCoinItem>, newItems: List<ExpiredCoinItem>): List<ExpiredCoinItem> {
    // An empty page returns the old list unchanged.
    if (newItems.isEmpty()) return oldItems
    val merged = oldItems.toMutableList()
    newItems.forEach { item ->
        val index = if (item.id > 0) merged.indexOfFirst { it.id == item.id } else -1
        if (index >= 0) {
            merged[index] = item
        } else {
            merged.add(item)
        }
    }
    return merged
}

/**
 * The index is part of both forms, which keeps keys unique even when ids or all fields repeat, as
 * LazyColumn requires; a row's key changes when its position shifts. Example: id 42 at index 3
 * gives "id_42_3".
 */
private fun stableKey(item: ExpiredCoinItem, index: Int): String {
    return if (item.id > 0) {
        "id_${item.id}_$index"
    } else {
        "fallback_${item.name}_${item.allCoin}_${item.startDate}_${item.endDate}_${item.tip}_${item.status}_$index"
    }
}
