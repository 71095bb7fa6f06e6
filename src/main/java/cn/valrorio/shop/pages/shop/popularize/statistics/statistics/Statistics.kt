/*
 * Builds a statistics screen: a nav bar with an optional permission button, then one lazy list
 * whose first item holds menu rows and a summary table and whose second item hosts the cars page
 * at the height of the visible area. StatisticsPageState supplies the data and the flags that
 * decide which parts show. Before each navigation the list position is saved in
 * PageReturnStateStore under a key built from the runtime user, userId and storeId; it is read
 * back when the page is composed again and removed on back. Pressed-row navigation highlights the
 * row, waits two frames, then navigates with a request id that a later route-transition-finished
 * event must echo to clear the highlight. Once the top item scrolls away, a copy of the cars
 * filter bar is drawn over the list, driven by the same controller as the embedded cars page.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.popularize.statistics.cars.PopularizeCarsController
import cn.valrorio.shop.pages.shop.popularize.statistics.cars.PopularizeCarsFilterBar
import cn.valrorio.shop.pages.shop.popularize.statistics.cars.ShopPopularizeStatisticsCarsPage
import cn.valrorio.shop.services.PopularizeStatisticsItem

import kotlinx.coroutines.launch

/**
 * Route constants handed to onNavigate by the menu rows below.
 */
private const val LIVE_STATISTICS_ROUTE = "pages/shop/popularize/statistics/live/live/live"
private const val PAGE_VISIT_ID = 26
private const val PERMISSION_ROUTE = "pages/shop/popularize/statistics/permission/permission"
private const val PREVIEW_ROUTE = "pages/shop/popularize/statistics/preview/preview/preview"
private const val RANKLIST_ROUTE = "pages/shop/popularize/statistics/ranklist/ranklist"

/**
 * Builds three placeholder rows, one each for today, this week and this month, with a dash and
 * zero values in the other fields.
 */
internal fun createDefaultSummaryList(): List<PopularizeStatisticsItem> {
    return listOf(
        PopularizeStatisticsItem("今日", "-", "0", "0", "0%"),
        PopularizeStatisticsItem("本周", "-", "0", "0", "0%"),
        PopularizeStatisticsItem("本月", "-", "0", "0", "0%")
    )
}

/**
 * The page takes userId and storeId from params for the scroll key, and every navigation goes out
 * through onNavigate as a route plus a parameter map.
 */
@Composable
fun ShopPopularizeStatisticsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val state = remember { StatisticsPageState() }
    val scope = rememberCoroutineScope()

    // The key is recomputed only when the params map changes. For example, runtime user 7, userId
    // 12 given as a number, and no storeId give "popularize-statistics|7|12|", because asText
    // turns the missing value into an empty string.
    val scrollStateKey = remember(params) {
        "popularize-statistics|${userService.getRuntimeUserId()}|${params["userId"].asText()}|${params["storeId"].asText()}"
    }
    // Read once per key. A snapshot written by saveReturnState before leaving seeds the list
    // position below; without one the list starts at index 0, offset 0.
    val savedState = remember(scrollStateKey) {
        PageReturnStateStore.take<StatisticsPageReturnSnapshot>(scrollStateKey)
    }
    // These initial values count only when the list state is first created; later changes to
    // savedState do not move the list.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = savedState?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = savedState?.listOffset ?: 0
    )
    // Remembered here so the sticky filter bar and the embedded cars page act on one selection and
    // search state.
    val carsController = remember { PopularizeCarsController() }
    // 列表滚过顶部区域后，筛选栏改为吸顶显示
    val hideFilterState by remember {
        // derivedStateOf makes readers recompose only when this boolean flips, not on every scroll
        // offset change. It becomes true once item 0, the top content, has fully scrolled off.
        derivedStateOf { listState.firstVisibleItemIndex > 0 }
    }

    // Records the first visible item and its pixel offset, the two values used to seed
    // rememberLazyListState on return.
    fun saveReturnState() {
        PageReturnStateStore.put(
            scrollStateKey,
            StatisticsPageReturnSnapshot(
                listIndex = listState.firstVisibleItemIndex,
                listOffset = listState.firstVisibleItemScrollOffset
            )
        )
    }

    // Used for the permission button and the cars page: it saves scroll but sets no press
    // highlight and adds no request id.
    fun navigateKeepingScroll(route: String, routeParams: Map<String, Any?> = emptyMap()) {
        saveReturnState()
        onNavigate(route, routeParams)
    }

    // While a request id is nonzero, further taps are dropped, so only one pressed navigation is
    // in flight at a time until the finished event resets it.
    fun navigatePressedItem(pressKey: String, route: String, routeParams: Map<String, Any?> = emptyMap()) {
        if (state.navigationTransitionRequestId != 0L) return
        saveReturnState()
        // The nanoTime value serves only as a request id that links this tap to its
        // transition-finished event.
        val transitionRequestId = System.nanoTime()
        state.navigationPressedKey = pressKey
        state.navigationTransitionRequestId = transitionRequestId
        // The coroutine belongs to the page's composition scope, so leaving composition during the
        // two-frame wait cancels the navigation.
        scope.launch {
            // 等待两帧，让按压态先完成绘制再跳转
            withFrameNanos { }
            withFrameNanos { }
            // If the stored id changed during the wait, this request is no longer current and
            // nothing is navigated.
            if (state.navigationTransitionRequestId != transitionRequestId) return@launch
            // The id goes out under "__routeTransitionRequestId", the same key the finished
            // listener reads back.
            onNavigate(route, routeParams + mapOf("__routeTransitionRequestId" to transitionRequestId))
        }
    }

    // Removing the snapshot means the next visit after a back press starts at the top instead of
    // the old position.
    fun onPageBack() {
        PageReturnStateStore.remove(scrollStateKey)
        Uni.hideLoading()
        onBack()
    }

    // initPage runs again whenever a new params map arrives.
    LaunchedEffect(params) {
        state.initPage(params)
    }

    DisposableEffect(Unit) {
        onDispose {
            state.cancelDelayedNavigationPressReset()
        }
    }
    // Keyed on scrollStateKey, so the listener is unregistered and registered again when the key
    // changes, and removed when the page leaves composition.
    DisposableEffect(scrollStateKey) {
        // 路由过渡结束后清除对应的按压态
        val finishedListenerId = EventUtil.on("main.routeTransition.finished") { payload ->
            val payloadMap = payload as? Map<*, *>
            // A payload that is not a map, or that lacks the key, yields 0. A string id such as
            // "123" is parsed to 123.
            val finishedRequestId = payloadMap?.get("__routeTransitionRequestId").asLong()
            // Only the event for the current request clears the highlight; a zero id or one left
            // from an earlier transition is ignored.
            if (finishedRequestId != 0L && finishedRequestId == state.navigationTransitionRequestId) {
                state.navigationPressedKey = ""
                state.navigationTransitionRequestId = 0L
            }
        }
        onDispose {
            EventUtil.off(finishedListenerId)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        NavBar(
            title = state.navTitle,
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_333333),
            backIconColor = colorResource(R.color.color_333333),
            onBackClick = {
                onPageBack()
            },
            rightButton = {
                if (!state.hideBtn) {
                    // The state picks the route and params; navigation then goes through
                    // navigateKeepingScroll so the list position is saved first.
                    PermissionTextButton(
                        onClick = {
                            state.onPermissionClick { route, routeParams ->
                                navigateKeepingScroll(route, routeParams)
                            }
                        }
                    )
                }
            }
        )

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // Height left below the nav bar; the cars item takes exactly this height so it fills
            // one screen when scrolled to the top.
            val contentHeight = maxHeight

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_FFFFFF)),
                contentAlignment = Alignment.TopStart
            ) {
                // The same listState drives this list, hideFilterState and the embedded cars page,
                // which all see one scroll position.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.color_FFFFFF)),
                    state = listState
                ) {
                    // Stable item keys let the saved index and offset land on the same items when
                    // the page is rebuilt.
                    item(key = "statistics-top") {
                        StatisticsTopContent(
                            state = state,
                            navigationPressedKey = state.navigationPressedKey,
                            onNavigateItem = { pressKey, route, routeParams ->
                                navigatePressedItem(pressKey, route, routeParams)
                            }
                        )
                    }

                    item(key = "statistics-cars") {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(contentHeight)
                                .background(colorResource(R.color.color_FFFFFF)),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The cars page is composed only once the state reports contextReady;
                            // the fixed-height box is still laid out so the list keeps its size.
                            if (state.contextReady) {
                                // hideFilterState is passed as hideFilter, so the cars page learns
                                // when the sticky copy of the filter bar is showing.
                                ShopPopularizeStatisticsCarsPage(
                                    params = mapOf(
                                        "userId" to state.targetUserId,
                                        "storeId" to state.storeId,
                                        "shop" to state.shop,
                                        "hidebtn" to state.hideBtn,
                                        "allData" to false,
                                        "hideFilter" to hideFilterState
                                    ),
                                    controller = carsController,
                                    listState = listState,
                                    onBack = {
                                        onPageBack()
                                    },
                                    onNavigate = { route, routeParams ->
                                        navigateKeepingScroll(route, routeParams)
                                    },
                                )
                            }
                        }
                    }
                }

                // Drawn after the LazyColumn in the same Box, so it sits above the list at the top
                // edge. Every callback forwards to carsController, the same object the embedded
                // cars page receives.
                if (state.contextReady && hideFilterState) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .background(colorResource(R.color.color_FFFFFF)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        PopularizeCarsFilterBar(
                            selectedList = carsController.selectedList,
                            searchText = carsController.searchText,
                            onSearchTextChange = { carsController.onSearchTextChange(it) },
                            onSearch = { carsController.onSearchSubmit(it) },
                            onKeyboardSearch = { carsController.onSearchSubmit(it) },
                            onTypeClick = { carsController.onTypeClick() },
                            onBrandClick = { carsController.onBrandClick() },
                            onPriceClick = { carsController.onPriceClick() },
                            onSortClick = { carsController.onSortClick() },
                            onChipClose = { carsController.onRemoveSelected(it) },
                            onChipReset = { carsController.onClearSelected() },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The pressed colour comes from this button's own interaction source; indication is null, so the
 * background change is the only touch feedback.
 */
@Composable
private fun PermissionTextButton(onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    Box(
        modifier = Modifier
            .fillMaxHeight()
            .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "设置权限",
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * navigationPressedKey is compared with fixed keys ("menu:statistics", "menu:preview") and
 * "summary:<index>" to decide which row stays highlighted while its navigation is pending.
 */
@Composable
private fun StatisticsTopContent(
    state: StatisticsPageState,
    navigationPressedKey: String,
    onNavigateItem: (String, String, Map<String, Any?>) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both menu rows are hidden when hideBtn is set; the summary header and rows are always
        // shown.
        if (!state.hideBtn) {
            StatisticsMenuRow(
                iconRes = R.drawable.popularize_statistics_icon,
                title = "推广统计",
                navigationPressed = navigationPressedKey == "menu:statistics",
                onClick = {
                    onNavigateItem("menu:statistics", LIVE_STATISTICS_ROUTE, emptyMap())
                }
            )
        }

        if (!state.hideBtn) {
            StatisticsMenuRow(
                iconRes = R.drawable.approval_record,
                title = "客户浏览记录",
                navigationPressed = navigationPressedKey == "menu:preview",
                onClick = {
                    onNavigateItem("menu:preview", PREVIEW_ROUTE, mapOf("storeId" to state.storeId))
                }
            )
        }

        StatisticsSummaryHeader(hideBtn = state.hideBtn)

        // Each summary row gets a key from its list position, so the first row is "summary:0". The
        // state chooses the route through onSummaryClick, and the row key is attached on the way
        // to onNavigateItem.
        state.list.forEachIndexed { index, item ->
            val routeKey = "summary:$index"
            StatisticsSummaryRow(
                item = item,
                hideBtn = state.hideBtn,
                navigationPressed = navigationPressedKey == routeKey,
                onClick = {
                    state.onSummaryClick(item) { route, routeParams ->
                        onNavigateItem(routeKey, route, routeParams)
                    }
                }
            )
        }
    }
}

/**
 * The row is highlighted while touched or while navigationPressed is true, so it stays highlighted
 * through the two-frame wait and the route transition.
 */
@Composable
private fun StatisticsMenuRow(
    iconRes: Int,
    title: String,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(
                colorResource(
                    if (pressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            modifier = Modifier.fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(20.dp)
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 15.dp),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // A glyph drawn through the shared Icon component at the row's trailing edge.
        Icon(
            symbol = "\ueac3",
            iconSize = 16f,
            iconColor = colorResource(R.color.color_A9A9A9),
            modifier = Modifier.padding(end = 15.dp)
        )
    }

    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

/**
 * Width 0.9333f and the divider below match StatisticsSummaryRow, so header cells line up with row
 * cells.
 */
@Composable
private fun StatisticsSummaryHeader(hideBtn: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth(0.9333f)
            .height(50.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The first cell is drawn fully transparent and only fills the name column. When hideBtn
        // is set, labels switch from "我的" (mine) to "TA的" (theirs). The "\n" in each label sends
        // it down SummaryText's two-line path.
        SummaryColumns(
            first = "-------",
            firstInvisible = true,
            second = if (hideBtn) "TA的推\n广排名" else "我的推\n广排名",
            third = if (hideBtn) "TA的推\n广浏览量" else "我的推\n广浏览量",
            fourth = "微店总\n浏览量",
            fifth = if (hideBtn) "TA的推\n广占比" else "我的推\n广占比",
            rankColor = colorResource(R.color.color_272727),
            isHeader = true,
            modifier = Modifier.weight(1f)
        )
        // Always transparent, it takes the same width as the row's trailing icon so the header
        // columns stay aligned with the rows.
        Icon(
            symbol = "\ueac3",
            iconSize = 13f,
            iconColor = colorResource(R.color.color_A9A9A9),
            modifier = Modifier
                .padding(start = 4.dp)
                .alpha(0f)
        )
    }

    HorizontalDivider(
        modifier = Modifier.fillMaxWidth(0.9333f),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

/**
 * When hideBtn is set the row is not clickable and its trailing icon is transparent, but it keeps
 * its width.
 */
@Composable
private fun StatisticsSummaryRow(
    item: PopularizeStatisticsItem,
    hideBtn: Boolean,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth(0.9333f)
            .height(50.dp)
            .background(
                colorResource(
                    if (pressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF
                )
            )
            .clickable(
                interactionSource = interactionSource,
                enabled = !hideBtn,
                indication = null,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // A rank of "3" shows as "第3名"; both counts get the suffix "次"; the last field is shown
        // unchanged.
        SummaryColumns(
            first = item.name,
            firstInvisible = false,
            second = "第${item.rank}名",
            third = "${item.myPersonTime}次",
            fourth = "${item.allPersonTime}次",
            fifth = item.per,
            rankColor = colorResource(R.color.color_C40000),
            isHeader = false,
            modifier = Modifier.weight(1f)
        )
        Icon(
            symbol = "\ueac3",
            iconSize = 13f,
            iconColor = colorResource(R.color.color_A9A9A9),
            modifier = Modifier
                .padding(start = 4.dp)
                .alpha(if (hideBtn) 0f else 1f)
        )
    }

    HorizontalDivider(
        modifier = Modifier.fillMaxWidth(0.9333f),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

/**
 * Cell weights are 0.64, 1, 1, 1, 1, so the first cell gets 0.64 / 4.64, about 13.8 % of the row
 * width. Header cells allow 2 centred lines, row cells 1 line aligned to the start. The first cell
 * is always 1 line aligned to the start.
 */
@Composable
private fun SummaryColumns(
    first: String,
    firstInvisible: Boolean,
    second: String,
    third: String,
    fourth: String,
    fifth: String,
    rankColor: Color,
    isHeader: Boolean,
    modifier: Modifier = Modifier
) {
    val maxLines = if (isHeader) 2 else 1
    val textAlign = if (isHeader) TextAlign.Center else TextAlign.Start
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SummaryText(
            text = first,
            color = colorResource(R.color.color_333333),
            alpha = if (firstInvisible) 0f else 1f,
            maxLines = 1,
            textAlign = TextAlign.Start,
            modifier = Modifier.weight(0.64f)
        )
        SummaryText(
            text = second,
            color = rankColor,
            maxLines = maxLines,
            textAlign = textAlign,
            modifier = Modifier.weight(1f)
        )
        SummaryText(
            text = third,
            color = colorResource(R.color.color_333333),
            maxLines = maxLines,
            textAlign = textAlign,
            modifier = Modifier.weight(1f)
        )
        SummaryText(
            text = fourth,
            color = colorResource(R.color.color_333333),
            maxLines = maxLines,
            textAlign = textAlign,
            modifier = Modifier.weight(1f)
        )
        SummaryText(
            text = fifth,
            color = colorResource(R.color.color_333333),
            maxLines = maxLines,
            textAlign = textAlign,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun SummaryText(
    text: String,
    color: Color,
    alpha: Float = 1f,
    maxLines: Int,
    textAlign: TextAlign = TextAlign.Center,
    modifier: Modifier = Modifier
) {
    // Alpha is set on the colour, not as a modifier, so whatever alpha the given colour had is
    // replaced.
    val textColor = color.copy(alpha = alpha)
    // Text with a newline is split into one non-wrapping line per segment in a 40dp column, and
    // maxLines is ignored on this path. For example, "我的推\n广排名" becomes two lines, while "-------"
    // takes the single-Text path at 22dp because its maxLines is 1.
    if (text.split('\n').size > 1) {
        Column(
            modifier = modifier
                .padding(horizontal = 1.dp)
                .height(40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            text.split('\n').forEach { item ->
                Text(
                    text = item,
                    modifier = Modifier.fillMaxWidth(),
                    color = textColor,
                    fontSize = displayService.getFontSize(13f).sp,
                    textAlign = textAlign,
                    maxLines = 1,
                    softWrap = false,
                    lineHeight = displayService.getFontSize(15f).sp
                )
            }
        }
    } else {
        Text(
            text = text,
            modifier = modifier
                .padding(horizontal = 1.dp)
                .height(if (maxLines > 1) 34.dp else 22.dp),
            color = textColor,
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = textAlign,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            lineHeight = displayService.getFontSize(16f).sp
        )
    }
}

/**
 * Strings pass through unchanged; numbers and booleans use toString, so 12 gives "12"; null or any
 * other type gives defaultValue.
 */
internal fun Any?.asText(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Strings are tried as a whole number first, then as a decimal cut toward zero, so "12.7" gives 12
 * and "abc" gives defaultValue. Numbers convert with toLong, so 3.9 gives 3; true gives 1 and
 * false gives 0.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}
