/*
 * Renders the shop prize screen: a nav bar, a scrollable tab row and a five-page horizontal pager.
 * Each page hosts an activity component driven by a controller held in PrizePageState. The
 * starting tab comes from the route params, or from a JSON string under "data", and falls back to
 * the value cached by setPrizePageTabIndex; it is then clamped to the tab range. A tab click
 * changes the state's current index, and an effect animates the pager and tab row toward it; when
 * a swipe settles, another effect pushes the settled page back into the state, so both directions
 * stay in step. While the page is composed, event-bus listeners forward add, records and
 * button-visibility events to the state, and the parsing helpers at the end coerce loosely typed
 * maps, JSON text, numbers and strings into tab indices, booleans and ints.
 */
package cn.valrorio.shop.pages.shop.prize.prize

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.prize.prize.components.like_activity.LikeActivity
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct.PrizeDirect
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLike
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.PrizeRecord
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_setting.PrizeSetting

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the index unclamped; ShopPrizePage reads it back as the starting tab only when params
 * carry none of the index keys, and clamps it at that point.
 */
fun setPrizePageTabIndex(index: Int) {
    PrizePageTabCache.set(index)
}

/**
 * Length in milliseconds of the pager animation that runs when the tab index changes from state
 * rather than from a swipe.
 */
private const val PRIZE_PAGE_ANIMATION_DURATION_MS = 260

/**
 * List position is the tab index and must match the page numbers in the pager's when block below;
 * a tab added here without a matching branch shows an empty page. indicatorWidth is the width in
 * dp of the bar drawn under the title.
 */
private val PRIZE_TABS = listOf(
    PrizeTabMeta("点赞活动", indicatorWidth = 50),
    PrizeTabMeta("抽奖活动", indicatorWidth = 30),
    PrizeTabMeta("先点赞后抽奖", indicatorWidth = 50),
    PrizeTabMeta("活动记录", indicatorWidth = 50),
    PrizeTabMeta("活动设置", indicatorWidth = 50)
)

@Composable
fun ShopPrizePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so a new params map recomputes the start tab, and the cache is read at that
    // moment rather than on every recomposition.
    val initialTabIndex = remember(params) {
        parsePrizeInitialTabIndex(params, defaultValue = PrizePageTabCache.get())
    }
    // A new initial index builds a new state, which also restarts the effects keyed on pageState:
    // listeners are re-registered and getData runs again.
    val pageState = remember(initialTabIndex) { PrizePageState(initialTabIndex) }
    // Starting the pager on the state's index lets the pager and tab row open on the same tab
    // without an animation.
    val pagerState = rememberPagerState(
        initialPage = pageState.currentTabIndex,
        pageCount = { PRIZE_TABS.size }
    )
    val tabListState = rememberLazyListState()
    val pageScope = rememberCoroutineScope()
    // One drawer controller is shared by the first three pages through parentShareDrawerController
    // and drawn once at the end of the outer Box, so it sits above the whole page.
    val shareDrawerController = remember { ShareDrawerController() }
    val focusManager = LocalFocusManager.current
    var previewPressed by remember { mutableStateOf(false) }
    // Guards the preview tap: while the launched coroutine runs, further taps are ignored.
    var previewActionRunning by remember { mutableStateOf(false) }

    // Listeners live as long as this pageState; each token from EventUtil.on is handed to
    // EventUtil.off on dispose, so handlers never outlive the state they write to.
    DisposableEffect(pageState) {
        val addToken = EventUtil.on("prize-add") { data ->
            pageState.onPrizeAdd(data)
        }
        val recordsToken = EventUtil.on("prize-records") {
            pageState.onPrizeRecords()
        }
        val actionButtonsToken = EventUtil.on("prize-action-buttons-visible") { data ->
            pageState.onActionButtonsVisible(data)
        }
        onDispose {
            EventUtil.off(addToken)
            EventUtil.off(recordsToken)
            EventUtil.off(actionButtonsToken)
        }
    }

    // The keyboard is hidden at once, at 100 ms, 200 ms and 400 ms; the two child launches run
    // alongside the body, so getData starts after about 100 ms while the later hides are still
    // pending.
    LaunchedEffect(pageState) {
        focusManager.clearFocus(force = true)
        Uni.hideKeyboard()
        launch {
            delay(200)
            Uni.hideKeyboard()
        }
        launch {
            delay(400)
            Uni.hideKeyboard()
        }
        delay(100)
        focusManager.clearFocus(force = true)
        Uni.hideKeyboard()
        pageState.getData()
    }

    // Keyed on tabAnimationRequest as well as the index, so a request that leaves the index
    // unchanged still restarts this effect and re-aligns the pager.
    LaunchedEffect(pageState.currentTabIndex, pageState.tabAnimationRequest) {
        val targetTabIndex = pageState.currentTabIndex.coerceIn(0, PRIZE_TABS.lastIndex)
        // The tab row scroll runs as a child coroutine, so it moves in parallel with the pager
        // animation instead of before it.
        launch {
            tabListState.animateScrollToItem(targetTabIndex)
        }
        // A pager resting between pages also counts as misaligned; for example, page 2 with offset
        // 0.3 and target 2 still animates, because 0.3 exceeds the 0.001 tolerance.
        val shouldAnimatePager = pagerState.currentPage != targetTabIndex ||
            kotlin.math.abs(pagerState.currentPageOffsetFraction) > 0.001f
        if (shouldAnimatePager) {
            try {
                pagerState.animateScrollToPage(
                    targetTabIndex,
                    pageOffsetFraction = 0f,
                    animationSpec = tween(
                        durationMillis = PRIZE_PAGE_ANIMATION_DURATION_MS,
                        easing = FastOutSlowInEasing
                    )
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a newer request, which cancels this effect,
                // stops the animation instead of falling into the snap below.
                throw e
            } catch (e: Exception) {
                // Any other failure jumps straight to the target without animation.
                pagerState.scrollToPage(targetTabIndex)
            }
            // If the animation ended off target, for example because a drag interrupted it, the
            // pager is snapped exactly onto the page.
            if (
                pagerState.currentPage != targetTabIndex ||
                kotlin.math.abs(pagerState.currentPageOffsetFraction) > 0.001f
            ) {
                pagerState.scrollToPage(targetTabIndex)
            }
        }
    }

    // Once the pager settles, snap to the page and keep the tab row in sync
    LaunchedEffect(pagerState.isScrollInProgress) {
        // The effect restarts each time scrolling starts or stops; only the stop transition does
        // work.
        if (pagerState.isScrollInProgress) return@LaunchedEffect
        val settledPage = pagerState.currentPage.coerceIn(0, PRIZE_TABS.lastIndex)
        // Removes any leftover fraction so the pager rests exactly on a page.
        if (kotlin.math.abs(pagerState.currentPageOffsetFraction) > 0.001f) {
            pagerState.scrollToPage(settledPage)
        }
        // Writing the settled page back can restart the index effect above, but by then the pager
        // has no offset and sits on that page, so only the tab row scroll repeats.
        pageState.syncTabFromPager(settledPage)
        try {
            tabListState.animateScrollToItem(settledPage)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Fallback when the animated tab row scroll fails for a reason other than
            // cancellation.
            tabListState.scrollToItem(settledPage)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title and the preview button both depend on showPreviewButton, so they always
            // switch together.
            val navbarTitle = if (pageState.showPreviewButton) {
                "抽奖活动设置"
            } else {
                "店铺抽奖"
            }
            NavBar(
                title = navbarTitle,
                navBackgroundColor = colorResource(R.color.color_FFFFFF),
                titleColor = colorResource(R.color.color_333333),
                backIconColor = colorResource(R.color.color_333333),
                onBackClick = {
                    Uni.hideKeyboard()
                    onBack()
                },
                rightButton = if (pageState.showPreviewButton) {
                    {
                        // Taps are handled through pressEffectClickable, and previewPressed
                        // supplies the background highlight until the launched work finishes.
                        Box(
                            modifier = Modifier
                                .height(44.dp)
                                .background(
                                    color = if (previewPressed) {
                                        colorResource(R.color.color_pressed)
                                    } else {
                                        Color.Transparent
                                    },
                                    shape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp)
                                )
                                .pressEffectClickable(
                                    position = PressPosition.Right,
                                    tightSides = setOf(PressSide.Left, PressSide.Top, PressSide.Bottom),
                                    edgeContentInset = 15.dp,
                                    minimumPressDurationMillis = 120L,
                                    onClick = {
                                        if (!previewActionRunning) {
                                            // Both flags are set before launching, so a second tap
                                            // arriving before the coroutine starts is already
                                            // ignored.
                                            previewActionRunning = true
                                            previewPressed = true
                                            // Switches the state to tab 0, emits
                                            // "shop-prize-option" with an empty map, then
                                            // navigates to the prize route; finally clears both
                                            // flags even if a step throws or the coroutine is
                                            // cancelled.
                                            pageScope.launch {
                                                try {
                                                    Uni.showLoading()
                                                    // Assigning the index triggers the index effect
                                                    // above, which moves the pager and tab row to the
                                                    // first tab.
                                                    pageState.currentTabIndex = 0
                                                    Uni.hideLoading()
                                                    Uni.emit("shop-prize-option", mapOf<String, Any>())
                                                    Uni.navigateTo("/pages/shop/prize/prize/prize")
                                                } finally {
                                                    previewPressed = false
                                                    previewActionRunning = false
                                                }
                                            }
                                        }
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "预览",
                                color = colorResource(R.color.color_000000),
                                fontSize = getDisplayService().getFontSize(16F).sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                } else {
                    null
                }
            )

            // A click only updates the state through selectTab; the visible scrolling is done by
            // the effect keyed on currentTabIndex and tabAnimationRequest.
            PrizeTabs(
                selectedIndex = pageState.currentTabIndex,
                listState = tabListState,
                onTabClick = { index ->
                    pageState.selectTab(index)
                }
            )

            // weight(1f) gives the pager all the height left below the nav bar and tabs.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0))
            ) { page ->
                when (page) {
                    // Pages 0 to 2 receive the shared drawer and scope for sharing; pages 3 and 4
                    // receive only their controller and onNavigate.
                    0 -> LikeActivity(
                        controller = pageState.likeActivityController,
                        onBack = onBack,
                        onNavigate = onNavigate,
                        parentShareDrawerController = shareDrawerController,
                        parentShareScope = pageScope
                    )
                    1 -> PrizeDirect(
                        controller = pageState.prizeDirectController,
                        onBack = onBack,
                        onNavigate = onNavigate,
                        parentShareDrawerController = shareDrawerController,
                        parentShareScope = pageScope
                    )
                    2 -> PrizeLike(
                        controller = pageState.prizeLikeController,
                        onBack = onBack,
                        onNavigate = onNavigate,
                        parentShareDrawerController = shareDrawerController,
                        parentShareScope = pageScope
                    )
                    3 -> PrizeRecord(controller = pageState.prizeRecordController, onNavigate = onNavigate)
                    4 -> PrizeSetting(controller = pageState.prizeSettingController, onNavigate = onNavigate)
                }
            }
        }

        // The bar is aligned inside the outer Box rather than placed in the Column, so it overlays
        // the bottom of the pager instead of shrinking it.
        if (pageState.showActionButtons) {
            PrizeBottomActions(
                onSave = { pageState.handleSave() },
                onShare = { pageState.handleShare() },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }

        // Placed last in the Box, so it is drawn above the pager and the bottom bar.
        ShareDrawer(controller = shareDrawerController)
    }
}

/**
 * Builds a 31 dp strip: a 30 dp scrollable row of tabs over a 0.5 dp divider. The list state is
 * hoisted so the page's effects can scroll it to the selected tab, and a click reports only the
 * tab index.
 */
@Composable
private fun PrizeTabs(
    selectedIndex: Int,
    listState: LazyListState,
    onTabClick: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(31.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            state = listState,
            verticalAlignment = Alignment.Top
        ) {
            items(PRIZE_TABS.size) { index ->
                val meta = PRIZE_TABS[index]
                val selected = selectedIndex == index
                PrizeTabItem(
                    index = index,
                    meta = meta,
                    selected = selected,
                    onClick = { onTabClick(index) }
                )
            }
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * Draws one tab, with its title at the top and an indicator bar at the bottom. The first tab is
 * rounded only on its right corners, presses from the left and keeps a 15 dp inset on its left
 * edge; every other tab is rounded on all corners. A tap lights the background briefly and then
 * calls onClick at once.
 */
@Composable
private fun PrizeTabItem(
    index: Int,
    meta: PrizeTabMeta,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Keyed on the title, so if this slot shows a different tab, the feedback state starts fresh.
    var tapFeedback by remember(meta.title) { mutableStateOf(false) }
    var tapFeedbackSignal by remember(meta.title) { mutableIntStateOf(0) }
    val shape = if (index == 0) {
        RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp)
    } else {
        RoundedCornerShape(3.dp)
    }
    // Each tap raises the signal and restarts this effect, so the highlight clears 120 ms after
    // the last tap; taps at 0 and 80 ms clear it at 200 ms. The starting value 0 skips the effect
    // on first composition.
    LaunchedEffect(tapFeedbackSignal) {
        if (tapFeedbackSignal <= 0) return@LaunchedEffect
        delay(120)
        tapFeedback = false
    }
    Box(
        modifier = Modifier
            .height(30.dp)
            .background(
                color = if (tapFeedback) colorResource(R.color.color_pressed) else Color.Transparent,
                shape = shape
            )
            .pressEffectClickable(
                position = if (index == 0) PressPosition.Left else PressPosition.Normal,
                tightSides = if (index == 0) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
                edgeContentInset = if (index == 0) 15.dp else 0.dp,
                minimumPressDurationMillis = 120L,
                onClick = {
                    tapFeedback = true
                    tapFeedbackSignal += 1
                    onClick()
                }
            ),
        contentAlignment = Alignment.BottomCenter
    ) {
        Text(
            text = meta.title,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 5.dp),
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14F).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            lineHeight = getDisplayService().getFontSize(14F).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )

        // Unselected tabs keep the bar but paint it white on the white row, so a tab's size never
        // changes when it is selected.
        Box(
            modifier = Modifier
                .width(meta.indicatorWidth.dp)
                .height(6.dp)
                .background(
                    color = if (selected) colorResource(R.color.color_C40000) else colorResource(R.color.color_FFFFFF),
                    shape = RoundedCornerShape(10.dp)
                )
        )
    }
}

/**
 * Lays out two equal-width buttons, save and share, 15 dp apart in a white bordered bar.
 * Background and border are applied before the padding and navigationBarsPadding, so they also
 * cover the system navigation bar inset.
 */
@Composable
private fun PrizeBottomActions(
    onSave: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp)
            .navigationBarsPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PrizeActionButton(
            text = "仅保存",
            backgroundColor = Color(0xFFF59733),
            onClick = onSave,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(15.dp))
        PrizeActionButton(
            text = "保存并分享",
            backgroundColor = colorResource(R.color.color_C40000),
            onClick = onShare,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Draws a 42 dp tall button whose corner radius equals its height, giving a pill shape with
 * centred single-line white text. It uses plain clickable, without the press-effect modifier.
 */
@Composable
private fun PrizeActionButton(
    text: String,
    backgroundColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .background(backgroundColor, RoundedCornerShape(42.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = getDisplayService().getFontSize(15F).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * If params["data"] is a map or JSON object text, only that map is searched and top-level keys are
 * ignored. Keys are tried in order, and the first one present wins even if its value can't be
 * parsed, in which case the default is used. Example: data "{\"tabIndex\":\"3\"}" yields 3, and
 * index 9 is clamped to 4.
 */
private fun parsePrizeInitialTabIndex(params: Map<String, Any?>, defaultValue: Int): Int {
    val source = asMap(params["data"]) ?: params
    val keys = listOf("index", "tabIndex", "currentTabIndex")
    for (key in keys) {
        if (source.containsKey(key)) {
            return normalizePrizeTabIndex(asInt(source[key], default = defaultValue))
        }
    }
    return normalizePrizeTabIndex(defaultValue)
}

/**
 * Clamps to the tab range: -1 becomes 0 and 7 becomes 4.
 */
internal fun normalizePrizeTabIndex(index: Int): Int {
    return index.coerceIn(0, PRIZE_TABS.lastIndex)
}

/**
 * A bare number or string is read directly as an index; "2.7" gives 2 and "abc" gives 0. A string
 * is never parsed as JSON here, so map text also yields 0. For a map, the index keys are tried in
 * order; a map with exactly one entry uses its only value; anything else gives 0.
 */
internal fun parseTabIndexFromEvent(data: Any?): Int {
    if (data is Number || data is String) {
        return normalizePrizeTabIndex(asInt(data, default = 0))
    }
    val map = asMap(data) ?: return 0
    val keys = listOf("index", "tabIndex", "currentTabIndex")
    for (key in keys) {
        if (map.containsKey(key)) {
            return normalizePrizeTabIndex(asInt(map[key], default = 0))
        }
    }
    return if (map.size == 1) {
        normalizePrizeTabIndex(asInt(map.values.firstOrNull(), default = 0))
    } else {
        0
    }
}

/**
 * Booleans pass through, and numbers are truncated before the zero test, so 0.5 counts as false.
 * Unknown strings, null and maps without "visible" all count as visible. A "visible" entry is
 * parsed recursively, so {"visible":"否"} gives false.
 */
internal fun parseActionButtonsVisible(data: Any?): Boolean {
    return when (data) {
        is Boolean -> data
        is Number -> data.toInt() != 0
        is String -> {
            when (data.trim().lowercase()) {
                "1", "y", "yes", "是", "true" -> true
                "0", "n", "no", "否", "false" -> false
                else -> true
            }
        }
        else -> {
            val map = asMap(data)
            map?.get("visible")?.let(::parseActionButtonsVisible) ?: true
        }
    }
}

/**
 * Only trimmed text beginning with { or [ is parsed; on a parse failure, and for every other
 * input, the original value is returned unchanged.
 */
private fun parseJsonValue(value: Any?): Any? {
    if (value !is String) return value
    val text = value.trim()
    if (text.isEmpty()) return value
    if (!text.startsWith("{") && !text.startsWith("[")) return value
    return try {
        if (text.startsWith("{")) JSONObject(text) else JSONArray(text)
    } catch (_: Exception) {
        value
    }
}

/**
 * A JSON object is copied into a LinkedHashMap in the order its keys() iterator yields them, and
 * nested values stay as org.json objects. A JSON array or any other type gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    val parsed = parseJsonValue(value)
    when (parsed) {
        is Map<*, *> -> return parsed as Map<String, Any?>
        is JSONObject -> {
            val map = linkedMapOf<String, Any?>()
            val keys = parsed.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = parsed.opt(key)
            }
            return map
        }
    }
    return null
}

/**
 * Strings are parsed as doubles and then truncated toward zero, so "3.9" gives 3 and "-0.5" gives
 * 0. Double-to-int conversion saturates at Int bounds and maps NaN to 0, while Long keeps only its
 * low 32 bits.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is Float -> value.toInt()
        is Number -> value.toInt()
        is String -> value.toDoubleOrNull()?.toInt() ?: default
        else -> default
    }
}
