/*
 * Draws the scrollable discover list, fills a DiscoverPageState with config, the stored last car
 * and new-car data, and turns row taps into onNavigate calls. A tap runs beginNavigation and then
 * either finishNavigationStart or cancelNavigation. These share one MutableLongState holding the
 * in-flight request id and one MutableState naming the highlighted row, and a matching
 * "main.routeTransition.finished" event from EventUtil resets both. Scroll offsets go to the state
 * and to DiscoverScrollPositionCache on each change and on dispose. Loading runs once per state
 * and again on each "discover.onTab" event, guarded by the state's loading flag.
 */
package cn.valrorio.discover.pages.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.getUserService
import cn.valrorio.discover.R
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.discover.services.NewCarData
import cn.valrorio.discover.services.citywideService
import cn.valrorio.discover.services.wholesaleService
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getSystemService
import cn.valrorio.core.services.getConfigService
import cn.valrorio.discover.services.getCitywideService
import cn.valrorio.discover.services.getWholesaleService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.configService
import cn.valrorio.core.services.httpManager
import org.json.JSONObject

private const val BATTERY_REPORT_ROUTE = "pages/discover/battery_report/battery_report/battery_report"
private const val BREAK_RULES_ROUTE = "pages/discover/break_rules2/break_rules"
private const val CALCULATOR_ROUTE = "pages/discover/calculator/calculator"

/**
 * Keeps one DiscoverPageState per composition position, so loaded data, the initialized flag and
 * the last scroll value survive recomposition; a state passed in by the caller can also outlive
 * the page.
 */
@Composable
fun rememberDiscoverPageState(): DiscoverPageState = remember { DiscoverPageState() }

/**
 * multiPane and detailVisible describe a layout with a detail pane beside the list: while both are
 * true, the tapped row keeps its highlight after the navigation finishes. onNavigate receives a
 * route and its parameters, and the default does nothing.
 */
@Composable
fun DiscoverPage(
    state: DiscoverPageState = rememberDiscoverPageState(),
    multiPane: Boolean = false,
    detailVisible: Boolean = false,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Navigation and reload coroutines run in this scope, so they are cancelled when DiscoverPage
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // Wrapped so that the listener registered once in DisposableEffect(state) reads the current
    // multiPane value rather than the value captured when it was registered.
    val multiPaneState = rememberUpdatedState(multiPane)
    // userId is also passed to every helper below as the pageKey for the scroll-position cache.
    val userId = getUserService().user.userId
    // Restore the scroll position: the in-memory value first, then the per-user cache.
    val initialScroll = remember(userId) {
        // For example, a fresh state (scrollValue 0) whose user has 320 cached starts at 320,
        // while a state already at 150 starts at 150 and ignores the cache.
        state.scrollValue.takeIf { it > 0 } ?: DiscoverScrollPositionCache.read(userId)
    }
    val scrollState = rememberScrollState(initialScroll)
    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val hideTrade = getUserService().user.hideTrade
    // Holds the title of the row drawn as pressed while its navigation is pending; an empty value
    // means no row.
    val navigationPressedKey = remember { mutableStateOf("") }
    // Holds the System.nanoTime id of the navigation in flight, with 0 meaning idle; the rows
    // below share it, so only one navigation can start at a time.
    val detailLockUntil = remember { mutableLongStateOf(0L) }

    // reload only launches work on scope and returns, so initialized becomes true at once, before
    // the load finishes and even if it later fails; later refreshes come from the discover.onTab
    // event.
    LaunchedEffect(state) {
        if (!state.initialized) {
            reload(state, scope)
            state.initialized = true
        }
    }
    // distinctUntilChanged drops repeated offsets, so unchanged frames do not rewrite the cache.
    // The effect restarts when userId changes, so offsets are stored under the current user's key.
    LaunchedEffect(scrollState, userId) {
        snapshotFlow { scrollState.value }
            .distinctUntilChanged()
            .collect { value ->
                state.scrollValue = value
                DiscoverScrollPositionCache.update(userId, value)
            }
    }
    // Clear the pressed navigation key once no detail pane is shown beside the list.
    LaunchedEffect(multiPane, detailVisible) {
        if (!multiPane || !detailVisible) {
            navigationPressedKey.value = ""
        }
    }
    // Keyed on state only, so the listeners stay registered across recompositions; scrollState and
    // userId are captured at registration and used for the save in onDispose.
    DisposableEffect(state) {
        disposable(state, scope, detailLockUntil, multiPaneState, navigationPressedKey, scrollState, userId)
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(backgroundColor)) {
        Column(modifier = Modifier
            .fillMaxSize()
            .verticalScroll(state = scrollState)
            .background(backgroundColor)) {
            // Pushes the first section below the status bar plus a further 44dp.
            Spacer(modifier = Modifier
                .statusBarsPadding()
                .height(44.dp))
            // Optional sections follow state.config, which reloadDiscover replaces on each load;
            // hideTrade is read from the user record instead.
            if (state.config.living) {
                SectionBlock(bottom = 10.dp) {
                    livingCell(state, scrollState, userId, scope, onNavigate, navigationPressedKey, detailLockUntil)
                }
            }
            SectionBlock {
                carServiceSection(hideTrade, state, scrollState, userId, scope, onNavigate, navigationPressedKey, detailLockUntil)
            }
            SectionBlock(top = 10.dp) {
                wholesaleSection(state, scrollState, userId, scope, onNavigate, navigationPressedKey, detailLockUntil)
            }
            // Requires both conditions: the user must not hide trade entries, and the config
            // qimoyiBuy switch must be on.
            if (!hideTrade && state.config.qimoyiBuy) {
                SectionBlock(top = 10.dp) {
                    buyAndQimoyiCells(state, scope, onNavigate, detailLockUntil, scrollState, userId, navigationPressedKey)
                }
            }
            // Shown only for a non-blank shopUrl, which is the same test onShopClick repeats on
            // tap.
            if (state.config.shopUrl.isNotBlank()) {
                SectionBlock(top = 10.dp) {
                    shopCell(state, scope, onNavigate, detailLockUntil, scrollState, userId, navigationPressedKey)
                }
            }
            SectionBlock(top = 10.dp) {
                calculatorCells(state, scope, onNavigate, detailLockUntil, scrollState, userId, navigationPressedKey)
            }
            if (state.config.breakrules) {
                SectionBlock(top = 10.dp) {
                    breakRulesCell(state, scrollState, userId, scope, onNavigate, navigationPressedKey, detailLockUntil)
                }
            }
            Spacer(modifier = Modifier.height(25.dp))
        }
    }
}

private fun ignoreNavigation(route: String, params: Map<String, Any?>) = Unit

internal fun saveScrollPosition(
    state: DiscoverPageState,
    scrollState: ScrollState,
    pageKey: Long,
) {
    // Writes the same offset to the in-memory state and to the cache under pageKey; every caller
    // here passes the user id as pageKey.
    state.scrollValue = scrollState.value
    DiscoverScrollPositionCache.update(pageKey, scrollState.value)
}

/**
 * Returns null and does nothing while another request is in flight, so a second tap before the
 * first finishes is ignored. Otherwise it saves the scroll position, highlights the tab and stores
 * and returns a System.nanoTime id. Example: when idle, a tap on 同行求购 saves the scroll, sets
 * selectedTab to 同行求购, and stores and returns 5012345678; a second tap then gets null.
 */
private fun beginNavigation(
    navigationRequestId: MutableLongState,
    state: DiscoverPageState,
    scrollState: ScrollState,
    pageKey: Long,
    selectedTab: MutableState<String>,
    tab: String,
): Long? {
    if (navigationRequestId.longValue != 0L) return null
    saveScrollPosition(state, scrollState, pageKey)
    val requestId = System.nanoTime()
    selectedTab.value = tab
    // Until cancelNavigation or a matching main.routeTransition.finished event puts 0 back, later
    // taps on any row sharing this state return null.
    navigationRequestId.longValue = requestId
    return requestId
}

/**
 * Starts the real navigation for requestId only if it is still the current request. The id is
 * added to params under __routeTransitionRequestId so the finished-event listener in disposable
 * can match it and reset the shared state.
 */
private fun CoroutineScope.finishNavigationStart(
    navigationRequestId: MutableLongState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    requestId: Long,
    route: String,
    params: Map<String, Any?>,
) {
    // Checked before launching and again after the frame waits, because cancelNavigation or a
    // finished transition may reset the id at either point.
    if (navigationRequestId.longValue != requestId) return
    launch {
        // 等待两帧后再发起导航，期间请求被取消或替换则放弃
        withFrameNanos {}
        withFrameNanos {}
        if (navigationRequestId.longValue != requestId) return@launch
        // params + mapOf builds a new map, so the caller's params stay as given; a caller entry
        // with the same key would be replaced by the request id.
        onNavigate(route, params + mapOf("__routeTransitionRequestId" to requestId))
    }
}

/**
 * Undoes beginNavigation for requestId: it clears the highlight and returns the shared id to 0 so
 * taps are accepted again. A stale requestId is ignored, so a late failure of an old request
 * cannot clear a newer request's state.
 */
private fun cancelNavigation(
    navigationRequestId: MutableLongState,
    selectedTab: MutableState<String>,
    requestId: Long,
) {
    if (navigationRequestId.longValue != requestId) return
    selectedTab.value = ""
    navigationRequestId.longValue = 0L
}

/**
 * Begin and finish in one call, for rows whose route is known at tap time; a tap while busy
 * returns at the elvis with no side effects. The live-room row, which first fetches its route,
 * calls the two steps separately.
 */
internal fun navigateWithTransition(
    navigationRequestId: MutableLongState,
    state: DiscoverPageState,
    scrollState: ScrollState,
    pageKey: Long,
    selectedTab: MutableState<String>,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    tab: String,
    route: String,
    params: Map<String, Any?> = emptyMap()
) {
    val requestId = beginNavigation(navigationRequestId, state, scrollState, pageKey, selectedTab, tab) ?: return
    scope.finishNavigationStart(navigationRequestId, onNavigate, requestId, route, params)
}

private fun reload(pageState: DiscoverPageState, scope: CoroutineScope) {
    pageState.reloadDiscover(scope)
}

/**
 * Registers two EventUtil listeners while the page holds this state and removes them on dispose.
 * DiscoverPage supplies detailLockUntil as navigationRequestId, multiPaneState as isTabVisible and
 * navigationPressedKey as selectedTab.
 */
private fun DisposableEffectScope.disposable(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    navigationRequestId: MutableLongState,
    isTabVisible: State<Boolean>,
    selectedTab: MutableState<String>,
    scrollState: ScrollState,
    pageKey: Long
): DisposableEffectResult {
    // Each discover.onTab event reloads the data; reloadDiscover drops the event if a load is
    // already running.
    val tabOff = EventUtil.on("discover.onTab") { reload(pageState, scope) }
    // The payload may be a Map, a JSONObject or a JSON string, and asMap accepts all three. An id
    // given as the Long 5012345678 or the string "5012345678" parses to 5012345678; a missing or
    // unparsable id becomes 0 and is ignored.
    val transitionOff = EventUtil.on("main.routeTransition.finished") { payload ->
        val id = asString(asMap(payload)?.get("__routeTransitionRequestId")).toLongOrNull() ?: 0L
        // 仅处理本页发起的转场完成事件
        if (id != 0L && id == navigationRequestId.longValue) {
            // In single-pane mode the highlight is dropped once the new page is up. In multi-pane
            // mode it stays to mark the row whose detail is shown, and the LaunchedEffect on
            // detailVisible clears it later.
            if (!isTabVisible.value) selectedTab.value = ""
            navigationRequestId.longValue = 0L
        }
    }
    // Unsubscribes both listeners so a disposed page no longer reloads or touches its request
    // state, then stores the final scroll offset.
    return onDispose {
        EventUtil.off(tabOff)
        EventUtil.off(transitionOff)
        saveScrollPosition(pageState, scrollState, pageKey)
    }
}

/**
 * Splits navigation around a network call. beginNavigation reserves the request and the highlight,
 * and onLiving fetches the live-room URI. Then finishNavigationStart opens it if the request is
 * still current, or cancelNavigation releases the reservation.
 */
@Composable
private fun ColumnScope.livingCell(
    pageState: DiscoverPageState,
    scrollState: ScrollState,
    pageKey: Long,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    selectedTab: MutableState<String>,
    navigationRequestId: MutableLongState
) {
    DiscoverCell(
        text = "车商记直播间",
        rightText = "二手车财税知识讲解\n车商记使用教程讲解",
        icon = R.drawable.living_gif,
        navigationPressed = selectedTab.value == "车商记直播间",
        showHot = hasHot(pageState.config, "车商记直播间"),
        rightTextAlign = TextAlign.End,
        onTap = {
            val requestId = beginNavigation(navigationRequestId, pageState, scrollState, pageKey, selectedTab, "车商记直播间") ?: return@DiscoverCell
            onLiving(
                scope,
                onNavigate = { route, params -> scope.finishNavigationStart(navigationRequestId, onNavigate, requestId, route, params) },
                onNavigationCancelled = { cancelNavigation(navigationRequestId, selectedTab, requestId) }
            )
        }
    )
}

// 进入全国批发前先清空批发页的新车数据
internal fun openWholesale(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    // Cleared before navigateWithTransition checks for a busy request, so even a tap ignored
    // because of another navigation still empties the new-car data. lastClickTime is passed on as
    // the request-id state and debounceMs as the scroll-cache key.
    wholesaleService.clearNewCar()
    pageState.newCar2 = NewCarData()
    navigateWithTransition(
        lastClickTime,
        pageState,
        scrollState,
        debounceMs,
        selectedTitle,
        scope,
        onNavigate,
        "全国批发",
        "pages/discover/wholesale/wholesale/wholesale"
    )
}

// 进入同行内网前先清空同城页的新车数据
internal fun openCitywide(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    // Same order as the wholesale entry: the citywide new-car data is cleared even when the tap is
    // then ignored as busy.
    citywideService.clearNewCar()
    pageState.newCar = NewCarData()
    navigateWithTransition(
        lastClickTime,
        pageState,
        scrollState,
        debounceMs,
        selectedTitle,
        scope,
        onNavigate,
        "同行内网",
        "pages/discover/citywide/citywide/citywide"
    )
}

internal fun openMarket(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    // Same path with no data cleared; from=discover is the only parameter given to the market
    // page.
    navigateWithTransition(
        lastClickTime,
        pageState,
        scrollState,
        debounceMs,
        selectedTitle,
        scope,
        onNavigate,
        "同行求购",
        "pages/discover/market/market/market",
        mapOf("from" to "discover")
    )
}

/**
 * The 漆膜仪 row shows the hot mark unconditionally rather than through hasHot. Its right text has a
 * fixed 130dp width, so it is cut to one line with an ellipsis and followed by a 30×30dp image. As
 * elsewhere, lastClickTime and debounceMs carry the request id and the scroll-cache key.
 */
@Composable
internal fun ColumnScope.buyAndQimoyiCells(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    DiscoverCell(
        icon = R.drawable.buy_icon,
        text = "漆膜仪",
        navigationPressed = selectedTitle.value == "漆膜仪",
        showHot = true,
        rightTextWidth = 130.dp,
        rightIconRes = R.drawable.qimoyi,
        rightIconWidth = 30.dp,
        rightIconHeight = 30.dp,
        iconSize = 30.dp,
        rightText = "云途&晨光官方合作",
        onTap = {
            navigateWithTransition(
                lastClickTime,
                pageState,
                scrollState,
                debounceMs,
                selectedTitle,
                scope,
                onNavigate,
                "漆膜仪",
                "pages/discover/qimoyi/qimoyi/qimoyi"
            )
        }
    )
}

/**
 * navigateWithTransition runs only inside onShopClick's callback, so with no signed-in user or a
 * blank shopUrl the tap does nothing and no request or highlight is set.
 */
@Composable
internal fun ColumnScope.shopCell(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    DiscoverCell(
        icon = R.drawable.menu_shop,
        text = "礼品商城",
        navigationPressed = selectedTitle.value == "礼品商城",
        showHot = hasHot(pageState.config, "礼品商城"),
        rightText = "售前售后客户礼品",
        onTap = {
            onShopClick(
                pageState
            ) { route, params ->
                navigateWithTransition(
                    lastClickTime,
                    pageState,
                    scrollState,
                    debounceMs,
                    selectedTitle,
                    scope,
                    onNavigate,
                    "礼品商城",
                    route,
                    params
                )
            }
        }
    )
}

/**
 * The three rows open the same calculator route and differ only in title and in the argument to
 * calculatorRouteParams (0, 1, 2). The first two use shorter hot keywords than their titles;
 * hasHot's containment match lets a hot entry "车贷计算器" still light the 车贷 row.
 */
@Composable
internal fun ColumnScope.calculatorCells(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    DiscoverCell(
        icon = R.drawable.loan_calc,
        text = "车贷计算器",
        navigationPressed = selectedTitle.value == "车贷计算器",
        showHot = hasHot(pageState.config, "车贷"),
        onTap = {
            navigateWithTransition(
                lastClickTime,
                pageState,
                scrollState,
                debounceMs,
                selectedTitle,
                scope,
                onNavigate,
                "车贷计算器",
                "pages/discover/calculator/calculator",
                calculatorRouteParams(0)
            )
        }
    )

    SectionLine()

    DiscoverCell(
        icon = R.drawable.car_insurance,
        text = "车险计算器",
        navigationPressed = selectedTitle.value == "车险计算器",
        showHot = hasHot(pageState.config, "车险"),
        onTap = {
            navigateWithTransition(
                lastClickTime,
                pageState,
                scrollState,
                debounceMs,
                selectedTitle,
                scope,
                onNavigate,
                "车险计算器",
                "pages/discover/calculator/calculator",
                calculatorRouteParams(1)
            )
        }
    )

    SectionLine()

    DiscoverCell(
        icon = R.drawable.calculator,
        text = "普通计算器",
        navigationPressed = selectedTitle.value == "普通计算器",
        showHot = hasHot(pageState.config, "普通计算器"),
        onTap = {
            navigateWithTransition(
                lastClickTime,
                pageState,
                scrollState,
                debounceMs,
                selectedTitle,
                scope,
                onNavigate,
                "普通计算器",
                "pages/discover/calculator/calculator",
                calculatorRouteParams(2)
            )
        }
    )
}

// The DiscoverCell composable draws one tappable list row with an icon, a title, an optional
// badge and hot mark, and right-hand text, icon and tip.
@Composable
internal fun DiscoverCell(
    icon: Int,
    iconSize: androidx.compose.ui.unit.Dp = 22.dp,
    text: String,
    navigationPressed: Boolean = false,
    showHot: Boolean = false,
    hotIcon: Int = R.drawable.hot,
    badgeCount: Int = 0,
    rightText: String = "",
    rightTextWidth: androidx.compose.ui.unit.Dp = 0.dp,
    rightTextMarginRight: androidx.compose.ui.unit.Dp = 8.dp,
    rightTextAlign: TextAlign = TextAlign.End,
    rightIconUrl: String = "",
    rightIconRes: Int? = null,
    rightIconWidth: androidx.compose.ui.unit.Dp = 34.dp,
    rightIconHeight: androidx.compose.ui.unit.Dp = 25.5.dp,
    rightIconContainerWidth: androidx.compose.ui.unit.Dp = 39.dp,
    rightIconContainerHeight: androidx.compose.ui.unit.Dp = 30.5.dp,
    rightIconMarginRight: androidx.compose.ui.unit.Dp = 8.dp,
    showRightRedDot: Boolean = false,
    showRightPlay: Boolean = false,
    tip: String = "",
    itemHeight: androidx.compose.ui.unit.Dp = 60.dp,
    onTap: () -> Unit
) {
    // A dedicated interaction source lets the row read its own pressed state; with indication =
    // null, the background colour below is the only touch feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    
    // navigationPressed keeps the pressed colour after the finger lifts, while the row's
    // navigation is pending or, in multi-pane mode, while its detail is shown.
    val backgroundColor = if (isPressed || navigationPressed) {
        colorResource(R.color.color_pressed)
    } else {
        colorResource(R.color.color_FFFFFF)
    }
    
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(itemHeight)
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) { onTap() },
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧区域
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 17.5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                AsyncImage(
                    model = icon,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = text,
                    modifier = Modifier
                        .padding(start = 15.dp, bottom = 1.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    maxLines = 1
                )
                // Badges appear only for positive counts, so BadgeText never gets 0 from here; the
                // bottom padding lifts the badge and the hot mark above the title's baseline.
                if (badgeCount > 0) {
                    BadgeText(
                        count = badgeCount,
                        modifier = Modifier.padding(start = 5.dp, bottom = 25.dp)
                    )
                }
                if (showHot) {
                    Image(
                        painter = painterResource(hotIcon),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 5.dp, bottom = 20.dp)
                            .size(30.dp, 15.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            // 右侧区域,不使用flex: 1
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 文字容器
                if (rightText.isNotBlank()) {
                    // With rightTextWidth > 0, the text gets that fixed width and one line with an
                    // ellipsis. At the default 0, it takes its natural width and up to two lines,
                    // which the live-room row uses for its text split by a newline.
                    Text(
                        text = rightText,
                        modifier = Modifier
                            .then(
                                if (rightTextWidth > 0.dp) {
                                    Modifier.width(rightTextWidth)
                                } else Modifier
                            )
                            .padding(end = rightTextMarginRight),
                        color = Color(0xFFA9A9A9),
                        fontSize = displayService.getFontSize(14f).sp,
                        textAlign = rightTextAlign,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (rightTextWidth > 0.dp) 1 else 2
                    )
                }
                // 图片容器
                if (rightIconUrl.isNotBlank() || rightIconRes != null) {
                    // 图层定位容器
                    Box(
                        modifier = Modifier
                            .padding(end = rightIconMarginRight)
                            .size(rightIconContainerWidth, rightIconContainerHeight),
                        contentAlignment = Alignment.Center
                    ) {
                        // 缩略图
                        if (rightIconRes != null) {
                            // rightIconRes wins when both it and rightIconUrl are set. The URL is
                            // loaded only when no resource is given, and it shows the empty
                            // drawable while loading and on error.
                            Image(
                                painter = painterResource(rightIconRes),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(rightIconWidth, rightIconHeight)
                                    .clip(RoundedCornerShape(2.dp)),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            AsyncImage(
                                model = rightIconUrl,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(rightIconWidth, rightIconHeight)
                                    .clip(RoundedCornerShape(2.dp)),
                                placeholder = painterResource(R.drawable.empty),
                                error = painterResource(R.drawable.empty),
                                contentScale = ContentScale.Crop
                            )
                        }
                        // 小喇叭
                        if (showRightPlay) {
                            // The play mark is centred over the thumbnail by the container's
                            // Center alignment.
                            Image(
                                painter = painterResource(R.drawable.audio_play),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                        // 红点（右上角）
                        if (showRightRedDot) {
                            // With default sizes the container is 39×30.5dp around a 34×25.5dp
                            // thumbnail, leaving a 2.5dp margin on each side, so the 10dp dot at
                            // the top-end corner partly overlaps the image.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(top = 0.dp, end = 0.dp)
                                    .size(10.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFFFF0000))
                            )
                        }
                    }
                }
                // The trailing glyph is drawn on every row, whatever the other options.
                Icon(
                    symbol = "\ueac3",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_A9A9A9),
                    modifier = Modifier.padding(end = 15.dp)
                )
            }
        }

        // tip 提示（底部左侧）
        if (tip.isNotBlank()) {
            // The 55dp start padding lines the tip up under the title: 17.5dp row padding + 22dp
            // default icon + 15dp title padding = 54.5dp.
            Text(
                text = tip,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 55.dp, bottom = 2.dp),
                color = Color(0xFFA9A9A9),
                fontSize = displayService.getFontSize(11f).sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Invokes action at once on the calling thread, with no extra handling.
 */
internal fun runDiscoverCellAction(action: () -> Unit) {
  action()
}

/**
 * Counts above 99 show as 99+. Below 10 the badge is a 19dp circle, because the corner radius of
 * 9.5dp is half the height. From 10 it widens to fit: padding before clip leaves 3dp of clear
 * space outside the red shape, and padding after background adds 3dp of red on each side of the
 * text. Example: 7 gives a circle with "7", and 150 gives a pill with "99+".
 */
@Composable
private fun BadgeText(count: Int, modifier: Modifier = Modifier) {
  val text = if (count > 99) "99+" else count.toString()
  // <10 圆形，≥10 胶囊形。
  Box(
    modifier =
      modifier
        .height(19.dp)
        .then(if (count < 10) Modifier.width(19.dp) else Modifier.padding(horizontal = 3.dp))
        .clip(RoundedCornerShape(9.5.dp))
        .background(Color.Red)
        .padding(horizontal = if (count < 10) 0.dp else 3.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text,
      color = Color.White,
      fontSize = getDisplayService().getFontSize(11f).sp,
      fontWeight = FontWeight.Bold,
      lineHeight = 11.sp,
    )
  }
}

/**
 * Loads in a fixed order. initConfig must finish before readDiscoverConfig reads configService,
 * then the stored last car is loaded, then the network data. finally clears loading even when a
 * step throws or the coroutine is cancelled, so later discover.onTab events can reload again.
 */
private fun DiscoverPageState.reloadDiscover(scope: CoroutineScope) {
  // 刷新期间忽略重复触发。
  if (loading) return
  loading = true
  scope.launch {
    try {
      getConfigService().initConfig()
    config = readDiscoverConfig()
    lastCar = loadLastCar()
      refreshDiscoverData()
    } finally {
      loading = false
    }
  }
}

/**
 * Without a positive runtime user id it returns before any fetch, leaving counts, new cars and
 * pageId as they were. Both getNewCar results fall back to an empty NewCarData when null.
 */
private suspend fun DiscoverPageState.refreshDiscoverData() {
  val userId = getUserService().getRuntimeUserId()
  if (userId <= 0L) return
  val wholesale = getWholesaleService().getNewCar(userId)
  val citywide = getCitywideService().getNewCar(userId)
  pendingCount = getCitywideService().getPendingOrdersCount(userId)
  pendingCount2 = getWholesaleService().getPendingOrdersCount(userId)
  newCar2 = wholesale ?: NewCarData()
  newCar = citywide ?: NewCarData()
  // 上报访问日志，记录首次加载发现页
  if (pageId == 0) {
    pageId = getSystemService().visitPage(51)
  }
  getSystemService().reportBehaviorLog("查看", "发现")
}

/**
 * Copies the config fields into DiscoverConfigState by position, so the argument order must match
 * that constructor's parameter order.
 */
private fun readDiscoverConfig(): DiscoverConfigState {
    val config = configService.getConfig()
    return DiscoverConfigState(
        config.living,
        config.hot,
        config.maintainRecord,
        config.batteryReport,
        config.qimoyiBuy,
        config.shopUrl,
        config.breakrules,
    )
}

// A hot entry matches when it equals the keyword or either one contains the other.
internal fun hasHot(config: DiscoverConfigState, keyword: String): Boolean {
    // Examples: hot ["车贷计算器"] with keyword "车贷" matches by contains, and hot ["车"] with "车贷"
    // matches the other way. Blank keywords and blank hot items never match, and one short hot
    // item can light several rows.
    val target = keyword.trim()
    if (target.isEmpty()) return false
    return config.hot.any { item ->
        val normalized = item.trim()
        normalized.isNotEmpty() && (normalized == target || normalized.contains(target) || target.contains(normalized))
    }
}

/**
 * Returns the image only when the car has a non-blank name; otherwise it returns an empty string,
 * whatever img holds.
 */
internal fun newCarPreview(car: NewCarData): String {
    return if (car.name.isBlank()) "" else car.img
}

/**
 * Signed-out users (id ≤ 0) are cancelled at once, with no request and no loading indicator.
 * Otherwise the response's data field, read as a string, is the live-room URI, and it opens in the
 * web page route only when the code is 200 and the URI is non-blank. Every failure path hides the
 * loading indicator and calls onNavigationCancelled, releasing the row's reservation.
 */
private fun onLiving(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onNavigationCancelled: () -> Unit,
) {
    val userId = userService.getRuntimeUserId()
    if (userId <= 0L) {
        onNavigationCancelled()
        return
    }
    Uni.showLoading()
    scope.launch {
        try {
            val response = httpManager.post<Map<String, Any?>>(
                "douyin/getLivingRoom",
                mapOf("userId" to userId),
            )
            // responseCode falls back from code to status, so a response carrying only {"status":
            // 200} also counts as success.
            val code = responseCode(response)
            val uri = asString(response["data"])
            Uni.hideLoading()
            if (code == 200 && uri.isNotBlank()) {
                onNavigate(
                    "pages/common/webpage/webpage",
                    mapOf("uri" to uri),
                )
            } else {
                onNavigationCancelled()
                // The server's msg is shown when it is non-blank; otherwise a fixed fallback text
                // is shown.
                Uni.showToast(asString(response["msg"]).ifBlank { "直播间暂未开放" })
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            onNavigationCancelled()
            throw e
        } catch (e: Exception) {
            Uni.hideLoading()
            onNavigationCancelled()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

internal fun onVinInput(
    state: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // The visit record runs in its own coroutine and is not awaited, so navigation happens at
    // once; the visit is closed with leavePage right after it opens whenever the id is positive.
    scope.launch {
        val uniqueId = systemService.visitPage(49)
        if (uniqueId > 0) {
            systemService.leavePage(uniqueId)
        }
    }
    // A stored car with a non-blank carId is passed with its search data, recognition data and VIN
    // plus isOld and isShow. Otherwise an empty DiscoverPageCarInfo and a blank VIN are passed.
    val hasLastCar = state.lastCar.car.carId.isNotBlank()
    onNavigate(
        "pages/discover/car_details/car_details",
        if (hasLastCar) {
            mapOf(
                "title" to "car",
                "car" to state.lastCar.car.toMap(),
                "searchCar" to state.lastCar.searchCar,
                "recognizeData" to state.lastCar.recognizeData,
                "vin" to state.lastCar.vin,
                "isOld" to true,
                "isShow" to true,
            )
        } else {
            mapOf(
                "title" to "car",
                "car" to DiscoverPageCarInfo().toMap(),
                "vin" to "",
            )
        },
    )
}

/**
 * Appends the runtime user id as a uid query parameter; for example, shopUrl S and user 42 give
 * "S?uid=42". Nothing happens when the id is not positive or shopUrl is blank.
 */
private fun onShopClick(
    state: DiscoverPageState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val userId = userService.getRuntimeUserId()
    if (userId > 0 && state.config.shopUrl.isNotBlank()) {
        onNavigate(
            "pages/common/webpage/webpage",
            mapOf("uri" to "${state.config.shopUrl}?uid=$userId"),
        )
    }
}

/**
 * Reads the JSON stored under last-car. A blank value, or any parse failure caught by runCatching,
 * yields an empty LastCarInfo rather than an error. Missing car fields become empty strings
 * through asString, and searchCar or recognizeData stay null when absent or not an object.
 */
private fun loadLastCar(): LastCarInfo {
    val raw = asString(StorageUtil.getInstance().get("last-car", ""))
    if (raw.isBlank()) return LastCarInfo()
    return runCatching {
        val json = JSONObject(raw).toMap()
        val carMap = asMap(json["car"]).orEmpty()
        LastCarInfo(
            car = DiscoverPageCarInfo(
                carId = asString(carMap["carId"]),
                carSystem = asString(carMap["carSystem"]),
                carMotor = asString(carMap["carMotor"]),
                carGearbox = asString(carMap["carGearbox"]),
            ),
            searchCar = asMap(json["searchCar"]),
            recognizeData = asMap(json["recognizeData"]),
            vin = asString(json["vin"]),
        )
    }.getOrDefault(LastCarInfo())
}

/**
 * Uses the same four keys that loadLastCar reads from the stored car object.
 */
private fun DiscoverPageCarInfo.toMap(): Map<String, Any?> {
    return mapOf(
        "carId" to carId,
        "carSystem" to carSystem,
        "carMotor" to carMotor,
        "carGearbox" to carGearbox,
    )
}

/**
 * Examples: {"code": 200} gives 200 and {"status": "200"} gives 200. {"code": "ok", "status": 200}
 * also gives 200, because asInt of "ok" falls back to the status value. Neither key gives 0.
 */
private fun responseCode(map: Map<String, Any?>): Int {
    return asInt(map["code"], asInt(map["status"], 0))
}

/**
 * Converts one level only: nested objects and arrays stay JSONObject or JSONArray values, which
 * asMap converts on demand, and JSONObject.NULL becomes a Kotlin null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    keys().forEach { key ->
        val item = opt(key)
        result[key] = if (item == JSONObject.NULL) null else item
    }
    return result
}

/**
 * Map keys are turned into strings with toString, so a null key becomes "null". A string that is
 * not a JSON object gives null instead of throwing, and any other type gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to item }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Only strings, numbers and booleans keep a value; null, JSONObject.NULL and any other type, such
 * as maps or lists, give an empty string. A Double prints in Kotlin form, so 1.5E10 becomes
 * "1.5E10", which does not parse as a Long.
 */
private fun asString(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> ""
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * Numbers are truncated toward zero (12.9 gives 12). Strings try an integer, then a decimal
 * ("12.7" gives 12), then fall back to defaultValue. true and false map to 1 and 0, and anything
 * else, including null, returns defaultValue.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}
