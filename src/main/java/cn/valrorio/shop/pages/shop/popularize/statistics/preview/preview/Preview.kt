/*
 * Renders the customer browsing-record screen, which has a nav bar, a three-cell visitor summary
 * and a pull-to-refresh list of visit records grouped by date, with load-more paging and a
 * back-to-top button. All data lives in a remembered PreviewPageState. The page calls initPage
 * when params change, loadMore when scrolling reaches the end of the list, and refresh on pull,
 * then reads the counts, the sections, refreshing, loadingMore and isLastPage back from it. Each
 * record row shows an avatar, nickname, time and content, plus a car row when present. The car's
 * model string is split into two display lines by carSystemText. Image paths go through
 * toImageUrl, and a blank result becomes null so Coil draws the bundled fallback drawable.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PreviewRecord
import cn.valrorio.shop.services.PreviewRecordCar

import coil.compose.AsyncImage

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Prefix that toImageUrl puts before image paths that lack an http or https scheme.
 */
private const val IMAGE_HOST = "https://download.assets.example/img/"
/**
 * Route handed to onNavigate when a record row is tapped, together with the map built by
 * state.detailsParams(record).
 */
private const val PREVIEW_DETAILS_ROUTE = "pages/shop/popularize/statistics/preview/details/details"

/**
 * Preview 页面：
 * 客户浏览记录列表页
 */
@Composable
fun ShopPopularizeStatisticsPreviewPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Held with remember, so the state survives recomposition, but a fresh PreviewPageState is
    // created if this composable leaves and re-enters the composition.
    val state = remember { PreviewPageState() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Wrapped in derivedStateOf so the page recomposes only when the boolean flips, not on every
    // scroll pixel. It becomes true once the first item is scrolled past, or scrolled by at least
    // 100 px.
    val showToTop by remember {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset >= 100
        }
    }

    // 进入页面时初始化
    LaunchedEffect(params) {
        // Keyed on params, so the effect restarts, and initialization runs again, only when a
        // params map that is unequal by equals arrives. Recompositions with an equal map do not
        // rerun it.
        state.initPage(params)
    }

    // 列表滚动到倒数第二项及之后时触发加载更多
    LaunchedEffect(listState) {
        // distinctUntilChanged makes loadMore fire once per entry into the near-end zone, not on
        // every scroll frame.
        snapshotFlow { isNearEnd(listState) }
            .distinctUntilChanged()
            .collect { nearEnd ->
                if (nearEnd) {
                    state.loadMore()
                }
            }
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "客户浏览记录",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_333333),
            backIconColor = colorResource(R.color.color_333333),
            onBackClick = {
                Uni.hideLoading()
                onBack()
            },
        )

        PreviewSummaryRow(
            today = state.today,
            recently = state.recently,
            all = state.all,
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            Refresher(
                refreshing = state.refreshing,
                onRefresh = {
                    scope.launch {
                        // refresh runs in the composition's coroutine scope, so it is cancelled if
                        // the page leaves the composition mid-request.
                        state.refresh()
                    }
                },
                modifier = Modifier.fillMaxSize()
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.color_F0F0F0)),
                    state = listState
                ) {
                    // When the list is empty, only the placeholder item is emitted, so no footer
                    // appears even while loadingMore is set.
                    if (state.list.isEmpty()) {
                        item {
                            PreviewEmptyRecord()
                        }
                    } else {
                        // Flattens each date section into one header item followed by its record
                        // items, all in a single lazy list. The near-end check in isNearEnd
                        // therefore counts headers and the footer as items too.
                        state.list.forEach { section ->
                            item(key = "date_${section.date}") {
                                // The key is built from section.date alone, so the sections in
                                // state.list need distinct dates; LazyColumn throws on duplicate
                                // keys.
                                PreviewDateHeader(section.date)
                            }
                            // Keys combine the section date, record id and position. This keeps
                            // them unique even when the same id appears twice in a section or in
                            // several sections.
                            itemsIndexed(
                                items = section.records,
                                key = { index, record -> "${section.date}_${record.id}_$index" }
                            ) { index, record ->
                                PreviewVisitRecordItem(record = record) {
                                    onNavigate(PREVIEW_DETAILS_ROUTE, state.detailsParams(record))
                                }
                            }
                        }

                        // The footer is added only while a page is loading or after the last page
                        // is reached. Otherwise the list ends at the last record.
                        if (state.loadingMore || state.isLastPage) {
                            item {
                                PreviewLoadMoreFooter(
                                    loadingMore = state.loadingMore,
                                    isLastPage = state.isLastPage,
                                )
                            }
                        }
                    }
                }
            }

            // 返回顶部按钮
            if (showToTop) {
                // Uses its own interaction source with indication set to null, so tapping the
                // button draws no ripple.
                val source = remember { MutableInteractionSource() }
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 70.dp)
                        .size(42.5.dp)
                        .clip(CircleShape)
                        .alpha(0.8f)
                        .clickable(
                            interactionSource = source,
                            indication = null,
                        ) {
                            // Jumps straight to item 0 without animating. runCatching swallows any
                            // exception the scroll throws, for example when the coroutine is
                            // cancelled mid-scroll.
                            scope.launch {
                                runCatching {
                                    listState.scrollToItem(0)
                                }
                            }
                        },
                )
            }
        }
    }
}

/**
 * True when the last visible item is one of the final two items. For example, with total 10 a last
 * visible index of 8 gives 8 >= 8, so true. Total 0 always gives false. With only the empty
 * placeholder shown, total is 1 and index 0 >= -1, so the check is already true.
 */
private fun isNearEnd(listState: LazyListState): Boolean {
    val total = listState.layoutInfo.totalItemsCount
    val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    return total > 0 && lastVisible >= total - 2
}

@Composable
private fun PreviewSummaryRow(
    today: Int,
    recently: Int,
    all: Int,
) {
    // Three equally weighted cells share the 80 dp white bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cells are filled in the order today, recently, all. The third cell shows the value of
        // all under the label shown.
        PreviewSummaryCell(
            value = today,
            label = "今日访问人数",
            modifier = Modifier.weight(1f),
        )
        PreviewSummaryCell(
            value = recently,
            label = "近7天访问人数",
            modifier = Modifier.weight(1f),
        )
        PreviewSummaryCell(
            value = all,
            label = "本月访问人数",
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun PreviewSummaryCell(
    value: Int,
    label: String,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth inside the parent's weight(1f) lets each cell take its full third, so the
    // centred number and label stay centred in that third.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value.toString(),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(18f).sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = label,
            modifier = Modifier.padding(top = 4.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(13f).sp,
        )
    }
}

@Composable
private fun PreviewDateHeader(date: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = date,
            modifier = Modifier.padding(start = 15.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
        )
    }
}

@Composable
internal fun PreviewVisitRecordItem(
    record: PreviewRecord,
    onClick: () -> Unit
) {
    val source = remember { MutableInteractionSource() }
    // Press feedback comes from swapping the row background colour while pressed, because the
    // clickable below draws no ripple.
    val pressed by source.collectIsPressedAsState()
    val background = colorResource(
        if (pressed) R.color.color_pressed else R.color.color_FFFFFF
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick
            )
            .padding(top = 15.dp, bottom = 15.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank portrait path makes the model null, and Coil then draws the fallback
            // portrait drawable instead of making a request.
            AsyncImage(
                model = toImageUrl(record.portraitUrl).ifBlank { null },
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(40.dp)
                    .clip(CircleShape),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                fallback = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop,
            )

            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = record.nickname,
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(16f).sp,
                        lineHeight = displayService.getFontSize(18f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The grey hint is added after the nickname when the nickname contains the
                    // record's platform string or "游客". Both are treated as not being a real
                    // customer nickname.
                    if (!hasValidNickname(record)) {
                        Text(
                            text = "(无法获取该客户昵称)",
                            modifier = Modifier.padding(start = 5.dp),
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = displayService.getFontSize(11f).sp,
                            lineHeight = displayService.getFontSize(13f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                Text(
                    text = record.date,
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(12f).sp,
                    lineHeight = displayService.getFontSize(14f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // 内容块与头像右侧文字对齐
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 70.dp, top = 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the content text take whatever space the trailing icon leaves,
                // and it is cut to one line with an ellipsis.
                Text(
                    text = record.content,
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon(
                    "\uEAC3",
                    14f,
                    colorResource(R.color.color_000000),
                    modifier = Modifier.padding(start = 5.dp)
                )
            }

            // The car block is shown only when the record carries a car, so rows without one end
            // after the content line.
            if (record.car != null) {
                PreviewRecordCarRow(record.car)
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(top = 15.dp),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * Shows the car's first image at 60×45 dp beside the two lines produced by carSystemText. A blank
 * image path falls back to the empty drawable, as with the portrait.
 */
@Composable
private fun PreviewRecordCarRow(car: PreviewRecordCar) {
    // Computed on every recomposition of this row. carSystemText is pure string work and keeps no
    // state.
    val text = carSystemText(car)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = toImageUrl(car.firstImg).ifBlank { null },
            contentDescription = null,
            modifier = Modifier
                .width(60.dp)
                .height(45.dp)
                .clip(RoundedCornerShape(5.dp)),
            placeholder = painterResource(R.drawable.empty),
            error = painterResource(R.drawable.empty),
            fallback = painterResource(R.drawable.empty),
            contentScale = ContentScale.Crop
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = text.name1,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(16f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = text.name2,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(16f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
internal fun PreviewEmptyRecord() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 190.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "暂无浏览记录",
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(13f).sp
        )
    }
}

/**
 * 加载更多 footer：
 * 加载中显示 "正在拼命拉取..."，否则显示没有更多的提示。
 */
@Composable
private fun PreviewLoadMoreFooter(loadingMore: Boolean, isLastPage: Boolean) {
    // Renders nothing unless loading or on the last page. This repeats the caller's check, so the
    // footer stays empty if it is reused elsewhere.
    if (!loadingMore && !isLastPage) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While loading, the loading message wins, even if isLastPage is also true.
        Text(
            text = if (loadingMore) "正在拼命拉取..." else "-- 没有更多了，以上是最近一年内的消息通知 --",
            color = colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(12f).sp,
        )
    }
}

/**
 * Plain substring tests, not equality, so a nickname that merely embeds the platform string still
 * counts as invalid.
 */
private fun hasValidNickname(record: PreviewRecord): Boolean {
    val nickname = record.nickname
    return !nickname.contains(record.platform) && !nickname.contains("游客")
}

/**
 * name2 defaults to empty for model strings without "款", so the second line of the car row then
 * renders blank.
 */
private data class PreviewCarSystemText(
    val name1: String,
    val name2: String = "",
)

/* ---------------------------------------------------------------------------
 * Utils：
 * 工具函数
 * ------------------------------------------------------------------------- */

private fun carSystemText(car: PreviewRecordCar): PreviewCarSystemText {
    /**
     * Model strings without "款" pass through whole as the first line.
     */
    if (!car.carSystem.contains("款")) {
        return PreviewCarSystemText(car.carSystem)
    }

    /**
     * For example, "ABC 2020款 1.5T 10.98万" splits into "ABC 2020" and " 1.5T 10.98万". Only the
     * first three pieces are ever read.
     */
    val split = car.carSystem.split("款")
    /**
     * The last four characters of the first piece are taken as the model year and removed from the
     * name. "ABC 2020" becomes "ABC ", keeping its trailing space. A first piece of four
     * characters or fewer yields an empty first line.
     */
    val name1 = split.getOrElse(0) { "" }.let { value ->
        if (value.length > 4) value.dropLast(4) else ""
    }
    var name2 = split.getOrElse(1) { "" }
    /**
     * Handles "…款 改款 …", where the split leaves " 改" or "改" as the second piece. The word "改款" is
     * rebuilt and the third piece appended, so "ABC 2020款 改款 1.5T" gives "改款 1.5T".
     */
    if (name2 == " 改" || name2 == "改") {
        name2 = "改款" + split.getOrElse(2) { "" }
    }
    /**
     * Holds the year that name1 dropped. It is put back in front of the second line as "2020款".
     */
    val name1Tail = split.getOrElse(0) { "" }.takeLast(4)

    /**
     * When the trim contains "万", the last space-separated token is dropped. "1.5T 10.98万" yields
     * "2020款 1.5T". If that leaves nothing, as with "10.98万" alone, the trimmed text is kept
     * whole: "2020款 10.98万".
     */
    val secondText = if (name2.contains("万")) {
        val withoutPrice = name2.trim().split(" ").filter { it.isNotBlank() }.dropLast(1)
        if (withoutPrice.isNotEmpty()) {
            "${name1Tail}款 ${withoutPrice.joinToString(" ")}"
        } else {
            "${name1Tail}款 ${name2.trim()}"
        }
    } else {
        "${name1Tail}款 $name2"
    }

    return PreviewCarSystemText(name1, secondText)
}

/** 取日期字符串中第一个空格前的部分（去除时分秒）。 */
internal fun String.splitDate(): String {
    // A string with no space is returned as is. "d t" yields "d". A string starting with a space
    // gives an empty first part, and ifBlank then returns the whole original string.
    if (!this.contains(" ")) return this
    return this.split(" ").firstOrNull().orEmpty().ifBlank { this }
}

private fun toImageUrl(url: String): String {
    // A blank path maps to an empty string, which callers turn into null for Coil's fallback.
    // Absolute http or https URLs pass through unchanged, and anything else is appended to
    // IMAGE_HOST, as in "a.png" becoming the host plus "a.png".
    if (url.isBlank()) return ""
    return if (url.startsWith("https://") || url.startsWith("http://")) url else "$IMAGE_HOST$url"
}

/**
 * 转为 Long：数字取整，字符串按整数或小数解析，布尔 true 为 1、false 为 0，其他返回 defaultValue。
 */
internal fun Any?.asLong(defaultValue: Long = 0): Long =
    when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
