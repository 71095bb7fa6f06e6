/*
 * Builds the app home: the bottom tab bar with the selected tab's page, the overlays the book and
 * shop tabs open (more menu, drawers, label picker and date picker), and the stack of route pages
 * drawn over all of them. The tab list comes from the user's saved tabbar setting. EventUtil
 * events can reload it, switch tabs, open routes or recheck the clipboard; these listeners are
 * registered once and their ids go to MainPageCleanupEffect. Back goes to the top route page while
 * one is pushed, and otherwise to the home-root handling. Each pushed page gets its own lifecycle
 * owner, which reports STARTED rather than RESUMED while another page covers it.
 */
package cn.valrorio.valrorio.pages

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.pages.home.BookPage
import cn.valrorio.book.pages.home.components.BooksDrawer
import cn.valrorio.book.pages.home.components.MenusPanel
import cn.valrorio.book.services.menusService
import cn.valrorio.book.pages.home.BookPageState
import cn.valrorio.book.pages.home.rememberBookPageState
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.models.minishopSharedState
import cn.valrorio.common.services.VinClipboardContext
import cn.valrorio.common.services.VinHomeScene
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.services.vinService
import cn.valrorio.common.constants.Events
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.pages.home.DiscoverPage
import cn.valrorio.msg.pages.home.MsgPage
import cn.valrorio.shop.pages.home.ShopPage
import cn.valrorio.shop.pages.home.components.ShopsDrawer
import cn.valrorio.shop.pages.home.navigateFromDrawer
import cn.valrorio.shop.pages.home.ShopPageState
import cn.valrorio.shop.pages.home.rememberShopPageState
import cn.valrorio.user.pages.home.UserPage
import cn.valrorio.user.services.accountService
import cn.valrorio.valrorio.R
import cn.valrorio.valrorio.router.ConvertedRouteRegistry
import cn.valrorio.valrorio.router.Navigator
import cn.valrorio.valrorio.router.RouteActions
import cn.valrorio.valrorio.router.RouteEntry
import cn.valrorio.valrorio.router.UnknownRoutePage
import cn.valrorio.valrorio.router.AppRouteRegistry
import cn.valrorio.valrorio.router.rememberNavigator
import cn.valrorio.valrorio.util.RouterUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The default tab order, used when the user has saved no tabbar list; each title matches one entry
 * of allMainTabs.
 */
internal val defaultMainTabTexts = listOf("账本", "店铺", "发现", "消息", "我的")

/**
 * Every tab the home can show, each with a normal, a dark-mode and an active icon; readMainTabs
 * picks tabs from this list by title.
 */
private val allMainTabs = listOf(
    TabItem("账本", R.drawable.tabbar_book, R.drawable.tabbar_book_dark, R.drawable.tabbar_book_active),
    TabItem("店铺", R.drawable.tabbar_minishop, R.drawable.tabbar_minishop_dark, R.drawable.tabbar_minishop_active),
    TabItem("发现", R.drawable.tabbar_discover, R.drawable.tabbar_discover_dark, R.drawable.tabbar_discover_active),
    TabItem("消息", R.drawable.tabbar_msg, R.drawable.tabbar_msg_dark, R.drawable.tabbar_msg_active),
    TabItem("我的", R.drawable.tabbar_ucenter, R.drawable.tabbar_ucenter_dark, R.drawable.tabbar_ucenter_active),
)

/**
 * The window in which a second back press on the home root leaves the app.
 */
private const val HOME_EXIT_BACK_INTERVAL_MS = 2000L

/**
 * The tabs the user chose on the tabbar setting page (user.tabbars), in that order; the default
 * five when none are saved. "账套" is the bookset name of the book tab.
 */
internal fun readMainTabs(): List<TabItem> {
    // Example: a saved list ["账套", "我的"] becomes ["账本", "我的"], and an empty saved list becomes the
    // five defaults.
    val texts = userService.user.tabbars.map { if (it == "账套") "账本" else it }.ifEmpty { defaultMainTabTexts }
    // Titles with no matching tab are dropped and repeats are removed. If nothing valid is left,
    // all five tabs are shown, so the result is never empty.
    return texts.mapNotNull { text -> allMainTabs.firstOrNull { it.title == text } }.distinct().ifEmpty { allMainTabs }
}

/**
 * True only when the shared minishop state holds a shop whose market flag is true; no shop counts
 * as false.
 */
internal fun isCurrentMinishopMarket(): Boolean = minishopSharedState.shop?.market == true

/**
 * Checks the clipboard for a VIN once the home page is shown, with the scene of the selected tab.
 */
internal fun scheduleHomeClipboardVinCheck(
    coroutineScope: CoroutineScope,
    clipboardVinCheckJob: MutableState<Job?>,
    mainTabs: MutableState<List<TabItem>>,
    selectedTab: MutableIntState,
    navigator: Navigator,
    bookPageState: BookPageState,
    shopPageState: ShopPageState,
    currentShopIsMarket: MutableState<Boolean>,
    delayMillis: Long,
) {
    // Cancelling the earlier job keeps only the latest request, so the first composition and
    // foreground events do not stack up several checks.
    clipboardVinCheckJob.value?.cancel()
    clipboardVinCheckJob.value = coroutineScope.launch {
        delay(delayMillis)
        // Only the home itself offers the VIN; a page pushed over it keeps the clipboard alone.
        if (navigator.canGoBack()) return@launch
        // getOrNull keeps an out-of-range index from throwing. A market shop counts as Other
        // rather than Shop.
        val title = mainTabs.value.getOrNull(selectedTab.intValue)?.title
        val scene = when {
            title == "账本" -> VinHomeScene.Book
            title == "店铺" && !currentShopIsMarket.value -> VinHomeScene.Shop
            else -> VinHomeScene.Other
        }
        // bookMainTabIndex is the book tab's position in the current tab list. When the user has
        // hidden that tab, indexOfFirst gives -1, which is raised to 0.
        vinService.checkClipboard(
            VinClipboardContext(
                scene = scene,
                bookTabIndex = bookPageState.currentTabIndex,
                bookMainTabIndex = mainTabs.value.indexOfFirst { it.title == "账本" }.coerceAtLeast(0),
            )
        )
    }
}

/**
 * Back on the home root closes what is open (label picker, more overlay, date picker) first; with
 * nothing open, a second back within two seconds leaves the app.
 */
internal fun handleHomeRootBack(
    bookLabelPickerController: LabelPickerController,
    moreOverlayController: MoreOverlayController,
    bookDatePickerBothConfig: MutableState<DatePickerBothConfig?>,
    lastHomeBackPressedAt: MutableState<Long>,
) {
    // Read first so that the config's own onHide below still runs after the state has been
    // cleared.
    val datePicker = bookDatePickerBothConfig.value
    // Only the first open overlay in this order closes on each press, and leaving the app is
    // considered only when none is open.
    when {
        bookLabelPickerController.isVisible -> bookLabelPickerController.close()
        moreOverlayController.visible -> moreOverlayController.hide()
        datePicker != null -> {
            bookDatePickerBothConfig.value = null
            datePicker.onHide()
        }
        // Example: lastHomeBackPressedAt starts at 0, so the first press only shows the toast and
        // stores the time. A press 1500 ms later finishes the activity; a press 2500 ms later
        // shows the toast again and restarts the window.
        System.currentTimeMillis() - lastHomeBackPressedAt.value < HOME_EXIT_BACK_INTERVAL_MS -> Uni.currentActivity?.finish()
        else -> {
            lastHomeBackPressedAt.value = System.currentTimeMillis()
            Uni.showToast("再按一次退出程序")
        }
    }
}

/**
 * 首页：底部页签（账本、店铺、发现、消息、我的）与其上打开的页面栈。
 */
@Composable
fun MainPage() {
    val navigator = rememberNavigator()
    val coroutineScope = rememberCoroutineScope()
    val isDarkMode by displayService.isDarkMode().collectAsState()
    // selectedTab is an index into mainTabs. Reads use getOrNull and the index event clamps with
    // coerceIn, so an index beyond a shorter list does not throw.
    val mainTabs = remember { mutableStateOf(readMainTabs()) }
    val selectedTab = remember { mutableIntStateOf(0) }
    val currentShopIsMarket = remember { mutableStateOf(isCurrentMinishopMarket()) }
    val clipboardVinCheckJob = remember { mutableStateOf<Job?>(null) }
    val vipCheckJob = remember { mutableStateOf<Job?>(null) }
    val bookPageState = rememberBookPageState()
    val shopPageState = rememberShopPageState()
    // A timestamp set on each shop.data.reload event and passed to ShopPage as its change signal.
    val shopChangedSignal = remember { mutableLongStateOf(0L) }
    val moreOverlayController = remember { MoreOverlayController() }
    val bookLabelPickerController = remember { LabelPickerController() }
    val bookDatePickerBothConfig = remember { mutableStateOf<DatePickerBothConfig?>(null) }
    val lastHomeBackPressedAt = remember { mutableStateOf(0L) }
    val showBooksDrawer = remember { mutableStateOf(false) }
    val showShopsDrawer = remember { mutableStateOf(false) }
    // The timestamp of the last tab tap. 0 means no tap yet, and each new value restarts the
    // effect that fires the tapped tab's onTab event.
    val tabTapSignal = remember { mutableLongStateOf(0L) }
    // State holders that always give the latest tab list and index; they are handed to
    // reloadMainTabs from the listener registered once below.
    val latestMainTabs = rememberUpdatedState(mainTabs.value)
    val latestSelectedTab = rememberUpdatedState(selectedTab.intValue)
    // The tab pages, the drawers and the menu panel open routes through this, which uses
    // pushNameFromHome rather than pushName.
    val openFromHome: (String, Map<String, Any?>) -> Unit = { name, params -> RouterUtil.pushNameFromHome(name, params) }

    // RouterUtil and the account service are bound to this navigator and to opening from home;
    // NavigatorDisposeEffect supplies the dispose result.
    DisposableEffect(navigator) {
        RouterUtil.bind(navigator)
        accountService.bindNavigator(openFromHome)
        NavigatorDisposeEffect(navigator)
    }

    // Registered a single time. Every listener id goes to MainPageCleanupEffect, together with the
    // clipboard-check and VIP-check job states.
    DisposableEffect(Unit) {
        val reloadId = EventUtil.on("main.tabbar.reload") {
            coroutineScope.launch {
                reloadMainTabs(
                    latestMainTabs, latestSelectedTab, mainTabs, currentShopIsMarket, selectedTab,
                    coroutineScope, clipboardVinCheckJob, navigator, bookPageState, shopPageState
                )
            }
        }
        val shopDataReloadId = EventUtil.on("shop.data.reload") {
            shopChangedSignal.longValue = System.currentTimeMillis()
            coroutineScope.launch(block = shopDataReloadUpdate(currentShopIsMarket))
        }
        // The payload needs a numeric index and may carry afterRouteName and afterRouteParams.
        // Pushed pages are cleared first, the index is clamped to the tab list, and then the
        // optional route opens from home. Example: index 9 with five tabs selects 4.
        val indexId = EventUtil.on("main.tabbar.index") { data ->
            val payload = data as? Map<*, *> ?: return@on
            val index = (payload["index"] as? Number)?.toInt() ?: return@on
            navigator.clearMainPathStack()
            selectedTab.intValue = index.coerceIn(0, mainTabs.value.lastIndex)
            val afterRouteName = payload["afterRouteName"] as? String
            if (!afterRouteName.isNullOrEmpty()) {
                @Suppress("UNCHECKED_CAST")
                openFromHome(afterRouteName, payload["afterRouteParams"] as? Map<String, Any?> ?: emptyMap())
            }
        }
        // The payload needs a routeName, and params default to empty. Only fromHome == true pushes
        // through openFromHome; any other value uses RouterUtil.pushName.
        val navigateId = EventUtil.on("main.navigate") { data ->
            val payload = data as? Map<*, *> ?: return@on
            val routeName = payload["routeName"] as? String ?: return@on
            @Suppress("UNCHECKED_CAST")
            val params = payload["params"] as? Map<String, Any?> ?: emptyMap()
            if (payload["fromHome"] == true) openFromHome(routeName, params) else RouterUtil.pushName(routeName, params)
        }
        // Each return to the foreground reschedules the clipboard VIN check with an 800 ms delay.
        val foregroundId = EventUtil.on("app.foreground") {
            scheduleHomeClipboardVinCheck(
                coroutineScope, clipboardVinCheckJob, mainTabs, selectedTab, navigator,
                bookPageState, shopPageState, currentShopIsMarket, 800L
            )
        }
        val messageUnreadId = EventUtil.on("message.new-message.updated") {}
        MainPageCleanupEffect(
            reloadId, shopDataReloadId, indexId, navigateId, foregroundId, messageUnreadId,
            removeShopChangeListener = { coroutineScope.launch(block = removeShopChangeListenerUpdate(currentShopIsMarket)) },
            clipboardVinCheckJobState = clipboardVinCheckJob,
            vipCheckJobState = vipCheckJob,
        )
    }

    // The first check on entering the home, with the same 800 ms delay.
    LaunchedEffect(Unit) {
        scheduleHomeClipboardVinCheck(
            coroutineScope, clipboardVinCheckJob, mainTabs, selectedTab, navigator,
            bookPageState, shopPageState, currentShopIsMarket, 800L
        )
    }

    // A tapped tab's page hears its own event once it is drawn (book.onTab, shop.onTab ...).
    LaunchedEffect(tabTapSignal.longValue) {
        // Skips the first run, when the signal is still 0 and no tab has been tapped yet.
        if (tabTapSignal.longValue <= 0L) return@LaunchedEffect
        // Any title other than the first four, including 我的 or no tab at all, fires ME_ON_TAB.
        val event = when (mainTabs.value.getOrNull(selectedTab.intValue)?.title) {
            "账本" -> Events.BOOK_ON_TAB
            "店铺" -> Events.SHOP_ON_TAB
            "发现" -> Events.DISCOVER_ON_TAB
            "消息" -> Events.MSG_ON_TAB
            else -> Events.ME_ON_TAB
        }
        EventUtil.fire(event, emptyMap<String, Any?>())
    }

    // Enabled only while no route page is pushed; otherwise the top route layer's own handler
    // takes back.
    BackHandler(enabled = !navigator.canGoBack()) {
        mainPageHomeRootBack(bookLabelPickerController, moreOverlayController, bookDatePickerBothConfig, lastHomeBackPressedAt)()
    }

    // Children are drawn in order (tab content, then overlays, then route pages), so each later
    // group lies over the earlier ones.
    Box(modifier = Modifier.fillMaxSize().pointerInput(Unit, mainPageTapGestureHandler)) {
        Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Only the selected tab's page is composed; an index with no tab composes nothing
                // here.
                when (mainTabs.value.getOrNull(selectedTab.intValue)?.title) {
                    "账本" -> BookPage(
                        state = bookPageState,
                        onShowDrawer = { showBooksDrawer.value = it },
                        onShowMore = mainPageOverlayVisibility(moreOverlayController),
                        onMoreAnchorCenterXChange = mainPageOverlayAnchorX(moreOverlayController),
                        onShowDatePickerBoth = { bookDatePickerBothConfig.value = it },
                        onHideDatePickerBoth = { bookDatePickerBothConfig.value = null },
                        onShowLabelPicker = { bookLabelPickerController.open(it) },
                        onNavigate = openFromHome,
                    )
                    "店铺" -> ShopPage(state = shopPageState, onShowDrawer = { showShopsDrawer.value = it }, onShopChangedSignal = shopChangedSignal.longValue, onNavigate = openFromHome)
                    "发现" -> DiscoverPage(onNavigate = { name, params -> openFromHome(name, params) })
                    "消息" -> MsgPage(onNavigate = openFromHome)
                    "我的" -> UserPage(onNavigate = { name, params -> openFromHome(name, params.orEmpty()) })
                }
            }
            // The tab bar is white, or a dark color in dark mode, kept above the system navigation
            // bar and 50 dp tall.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(if (isDarkMode) R.color.color_111111 else R.color.color_FFFFFF))
                    .navigationBarsPadding()
                    .height(50.dp),
            ) {
                mainTabs.value.forEachIndexed { index, tab ->
                    val active = index == selectedTab.intValue
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clickable {
                                // A tap, even on the tab already selected, hides the more overlay
                                // and sets a new timestamp, which fires that tab's onTab event
                                // again.
                                selectedTab.intValue = index
                                moreOverlayController.hide()
                                tabTapSignal.longValue = System.currentTimeMillis()
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The active icon takes precedence over the dark-mode icon; the dark icon
                        // shows only on inactive tabs in dark mode.
                        Image(
                            painter = painterResource(if (active) tab.activeIcon else if (isDarkMode) tab.darkIcon else tab.normalIcon),
                            contentDescription = tab.title,
                            modifier = Modifier.size(26.dp),
                        )
                        Text(
                            text = tab.title,
                            fontSize = 10.sp,
                            color = colorResource(if (active) R.color.color_000000 else R.color.color_8B8B8B),
                        )
                    }
                }
            }
        }

        // The more panel's visibility and anchor come from the controller that the book page's
        // callbacks update.
        MenusPanel(
            visible = moreOverlayController.visible,
            anchorCenterXInWindow = moreOverlayController.anchorCenterX,
            onOpenSort = { coroutineScope.launch { menusService.handleMenuClick("sort", onNavigate = openFromHome) } },
            onVisibleChange = mainPageOverlayVisibility(moreOverlayController),
            onNavigate = openFromHome,
        )
        BooksDrawer(
            showDrawer = showBooksDrawer.value,
            onShowDrawerChange = { showBooksDrawer.value = it },
            onClearMainPathStack = { navigator.clearMainPathStack() },
            onNavigate = openFromHome,
        )
        ShopsDrawer(
            showDrawer = showShopsDrawer.value,
            onShowDrawerChange = { showShopsDrawer.value = it },
            onClearMainPathStack = { navigator.clearMainPathStack() },
            onNavigate = navigateFromDrawer(shopPageState, shopPageState.pageScrollState, false, openFromHome),
        )
        LabelPicker(controller = bookLabelPickerController)
        // The date picker exists only while a config is set. Hiding clears the config before
        // calling the config's own onHide, the same order handleHomeRootBack uses.
        bookDatePickerBothConfig.value?.let { config ->
            DatePickerBoth(
                dateTypeOptions = config.dateTypeOptions,
                dateTypeConfigList = config.dateTypeConfigList,
                dateType = config.dateType,
                startYear = config.startYear,
                endYear = config.endYear,
                initialStartDate = config.initialStartDate,
                initialEndDate = config.initialEndDate,
                initialActiveDateField = config.initialActiveDateField,
                supportAvoidance = config.supportAvoidance,
                onConfirm = config.onConfirm,
                onHide = {
                    bookDatePickerBothConfig.value = null
                    config.onHide()
                },
            )
        }

        // Pages are drawn in stack order, with the last on top. Only the current one is marked
        // top, which enables its back handler and lets its lifecycle reach RESUMED.
        navigator.stack.forEach { route ->
            MainRouteLayer(navigator, route, isTop = route == navigator.current)
        }
    }
}

/**
 * One page pushed over the home: drawn by the route registries, or the unknown-route page.
 */
@Composable
private fun MainRouteLayer(navigator: Navigator, route: RouteEntry, isTop: Boolean) {
    // Remembered per route instance; every action goes through RouterUtil rather than calling the
    // navigator directly.
    val actions = remember(route.instanceId) {
        RouteActions(
            onBack = { RouterUtil.navBack() },
            onBackDelta = { delta -> RouterUtil.navBack(delta) },
            onPushName = { name, params -> RouterUtil.pushName(name, params) },
        )
    }
    // Keyed by instance id, so a new page instance gets a fresh effect; RouteReleaseEffect
    // supplies its dispose result.
    DisposableEffect(route.instanceId) { RouteReleaseEffect(navigator, route.instanceId) }
    // Runs once per instance: the transition-finished step first, then auto-focus.
    LaunchedEffect(route.instanceId) {
        RouteTransitionFinished(route)
        RouteAutoFocusReady(route)
    }
    // Only the top page handles back; covered pages leave it to the page above them.
    BackHandler(enabled = isTop) { actions.navBack() }
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        RouteLifecycle(isTop) {
            // The converted registry is tried first, then the app registry. A route that both
            // return false for shows the unknown-route page.
            if (!ConvertedRouteRegistry.Render(route, actions) && !AppRouteRegistry.Render(route, actions)) {
                UnknownRoutePage(route, onBack = { actions.navBack() })
            }
        }
    }
}

/**
 * A page's own lifecycle: the activity's, held at STARTED while another page lies over it, so that a page that reads
 * back on ON_RESUME what the page it opened has changed gets ON_PAUSE when covered and ON_RESUME when the user returns.
 */
@Composable
private fun RouteLifecycle(isTop: Boolean, content: @Composable () -> Unit) {
    val parent = LocalLifecycleOwner.current
    val owner = remember { RouteLifecycleOwner() }
    // Registered again whenever the parent owner or the top flag changes. Adding the observer
    // replays the parent's current state, so the page's registry syncs at once.
    DisposableEffect(parent, isTop) {
        val sync = LifecycleEventObserver { source, _ ->
            val state = source.lifecycle.currentState
            // Example: a RESUMED parent with the page covered gives STARTED, and any lower parent
            // state passes through unchanged. When the page becomes top again, the effect restarts
            // and sets RESUMED.
            owner.registry.currentState = if (!isTop && state == Lifecycle.State.RESUMED) Lifecycle.State.STARTED else state
        }
        parent.lifecycle.addObserver(sync)
        onDispose { parent.lifecycle.removeObserver(sync) }
    }
    // Content under this provider sees the page's own lifecycle owner instead of the activity's.
    CompositionLocalProvider(LocalLifecycleOwner provides owner, content = content)
}

/**
 * A lifecycle owner whose state is set only by RouteLifecycle's observer.
 */
private class RouteLifecycleOwner : LifecycleOwner {
    val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
}
