/*
 * Builds a four-tab share page for a shop: a tab bar and a horizontal pager show the link, multi,
 * poster and qrcode components, and a bottom share layout holds the actions. Each page has a
 * remembered controller, and the page calls that controller for reloads and shares on the active
 * tab. Before each sub-page navigation, the selected tab, poster tick, language flags and loaded
 * tabs are saved to ShareShopPageStateCache, and consume() reads them back when the page is
 * composed again. Shop data, identity status and the share-auth flag are reloaded on first launch
 * and on every resume, and that flag gates tab changes and sharing. The helpers at the end coerce
 * loosely typed route params and stored config values.
 */
package cn.valrorio.shop.pages.shop.share.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.ShareLayout
import cn.valrorio.common.components.ShareLayoutActionItem
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.components.StandardTabItem
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.getShareLayoutTotalHeight
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getConfigService
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.share.shop.components.link.ShareShopLinkComponent
import cn.valrorio.shop.pages.shop.share.shop.components.link.ShareShopLinkController
import cn.valrorio.shop.pages.shop.share.shop.components.muti.ShareShopMutiComponent
import cn.valrorio.shop.pages.shop.share.shop.components.muti.ShareShopMutiController
import cn.valrorio.shop.pages.shop.share.shop.components.poster.ShareShopPosterComponent
import cn.valrorio.shop.pages.shop.share.shop.components.poster.ShareShopPosterController
import cn.valrorio.shop.pages.shop.share.shop.components.qrcode.ShareShopQrcodeComponent
import cn.valrorio.shop.pages.shop.share.shop.components.qrcode.ShareShopQrcodeController
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Passed unchanged as shareName to all four tab components.
 */
private const val SHARE_NAME = "微店"

private const val IDCARD_ROUTE = "pages/payment/idcard/idcard"
private const val LIVE_STREAMING_ROUTE = "pages/payment/live-streaming/liveStreaming"

private const val STATISTICS_ROUTE = "pages/shop/popularize/statistics/statistics/statistics"

/**
 * The pager page order, the when branches and normalizeTabIndex all depend on these being 0 to 3
 * with no gaps; shareShopActionItems and downloadActionTitle compare against the raw literals 0, 1
 * and 2, so renumbering means changing those too.
 */
private const val TAB_LINK = 0
private const val TAB_MUTI = 1
private const val TAB_POSTER = 2
private const val TAB_QRCODE = 3

/**
 * Keys read from the params map, public so callers can build the map under the same names.
 */
const val SHARE_SHOP_PARAM_CARS_FILTER = "shareShopCarsFilter"
const val SHARE_SHOP_PARAM_STORE_ID = "shareShopStoreId"
const val SHARE_SHOP_PARAM_CARS_STATUS = "shareShopCarsStatus"

private val logger = Logger("ShareShopPage")

@Composable
fun ShopShareShopPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val pageBackground = colorResource(R.color.color_FFFFFF)
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Non-null only when a snapshot saved by navigateToSubPage is still in the cache, and it
    // drives hasSnapshot below, which switches several components into restore mode.
    val snapshot = remember { ShareShopPageStateCache.consume() }
    // The page index is reset to 1 so a filter handed over mid-pagination starts from the first
    // page; a missing or differently typed value gives the default filter.
    val carsFilter = remember(params) {
        (params[SHARE_SHOP_PARAM_CARS_FILTER] as? ShopCarQueryParams)?.copy(pageIndex = 1) ?: ShopCarQueryParams()
    }
    val hasCarsFilter = remember(carsFilter) { hasActiveShareShopFilter(carsFilter) }
    val sourceCarsStatus = remember(params) {
        // Any value other than exactly "已售", including a missing param or a number, becomes "库存".
        asString(params[SHARE_SHOP_PARAM_CARS_STATUS]).let { status ->
            if (status == "已售") "已售" else "库存"
        }
    }
    // Only a positive Number is used; 0, a negative value or a numeric String such as "12" falls
    // back to the shop service's store id.
    val entryStoreId = remember(params) {
        (params[SHARE_SHOP_PARAM_STORE_ID] as? Number)?.toLong()
            ?.takeIf { it > 0L }
            ?: getShopService().getStoreId()
    }

    // Remembered once so the pager pages and the share actions below always talk to the same
    // controller instances.
    val linkController = remember { ShareShopLinkController() }
    val mutiController = remember { ShareShopMutiController() }
    val posterController = remember { ShareShopPosterController() }
    val qrcodeController = remember { ShareShopQrcodeController() }

    // Set just before onNavigate; ON_RESUME uses it to tell a return from a sub-page apart from
    // other resumes, and onDispose uses it to keep the cache alive.
    val navigatingToSubPage = remember { mutableStateOf(false) }
    // Initial tab precedence: the snapshot's tab, then TAB_MUTI when an active cars filter was
    // passed in, otherwise TAB_LINK.
    val currentTabIndex = remember { mutableIntStateOf(snapshot?.currentTabIndex ?: if (hasCarsFilter) TAB_MUTI else TAB_LINK) }
    // The page count of 4 must match the number of TAB_ constants.
    val pagerState = rememberPagerState(
        initialPage = currentTabIndex.intValue,
        pageCount = { 4 }
    )
    val shopState = remember { mutableStateOf<Shop?>(null) }
    val identityStatus = remember { mutableStateOf(getUserService().getUser().identity.status) }
    // Starts at 0, which never blocks, until refreshShareAuth reads the stored config.
    val shareAuth = remember { mutableIntStateOf(0) }
    val posterTick = remember { mutableIntStateOf(snapshot?.posterRefreshTick ?: 0) }
    // The route's showLang goes through asBoolean, so true, 1, "yes" or "是" all count; a snapshot
    // value takes priority.
    val showLangFromRoute = remember(params) { mutableStateOf(snapshot?.showLang ?: asBoolean(params["showLang"], false)) }
    val language = remember { mutableStateOf(snapshot?.shareLanguageCode ?: ShareLayoutLanguageCode.Zh) }
    // A plain set rather than Compose state: changing it triggers no recomposition and only
    // decides whether a tab still needs its first reload.
    val loadedTabs = remember {
        snapshot?.loadedTabs?.toMutableSet() ?: mutableSetOf<Int>()
    }

    val hasSnapshot = snapshot != null

    // loadedTabs is copied with toSet, so later additions do not change a snapshot that is already
    // saved.
    fun savePageSnapshot() {
        ShareShopPageStateCache.save(
            ShareShopPageSnapshot(
                currentTabIndex = currentTabIndex.intValue,
                posterRefreshTick = posterTick.intValue,
                showLang = showLangFromRoute.value,
                shareLanguageCode = language.value,
                loadedTabs = loadedTabs.toSet(),
            )
        )
    }

    // Clearing the cache keeps the next fresh open of this page from restoring stale tab state.
    fun onBackPress() {
        ShareShopPageStateCache.clear()
        navigatingToSubPage.value = false
        onBack()
    }

    // Keeps the page state so it can be restored when the child page returns.
    fun navigateToSubPage(path: String, pageParams: Map<String, Any?>) {
        savePageSnapshot()
        // The flag is set before onNavigate, so if navigation disposes this composable, onDispose
        // already sees true and keeps the saved snapshot.
        navigatingToSubPage.value = true
        onNavigate(path, pageParams)
    }

    // The poster tab refreshes through refreshFromState, while the other tabs call reload; indices
    // outside 0 to 3 do nothing.
    fun reloadActiveTab(index: Int) {
        when (index) {
            TAB_LINK -> linkController.reload()
            TAB_MUTI -> mutiController.reload()
            TAB_POSTER -> posterController.refreshFromState()
            TAB_QRCODE -> qrcodeController.reload()
            else -> Unit
        }
    }

    // Only the first visit to a tab reloads it; for example, opening tab 2, leaving and returning
    // skips the second reload, while reloadTabForced always reloads.
    fun reloadTabIfNeeded(index: Int) {
        if (index in loadedTabs) return
        loadedTabs.add(index)
        reloadActiveTab(index)
    }

    fun reloadTabForced(index: Int) {
        loadedTabs.add(index)
        reloadActiveTab(index)
    }

    // A null shop or a shop whose market is not true gives "店铺".
    val typeName = remember(shopState.value) {
        if (shopState.value?.market == true) "市场" else "店铺"
    }

    // Clamps out-of-range indices, for example 7 to 3 and -1 to 0.
    fun Int.normalizeTabIndex(): Int = coerceIn(TAB_LINK, TAB_QRCODE)

    // Blocks only when shareAuth is exactly 1 and the identity status differs from "已实名"; a
    // shareAuth of 2, for example, never blocks.
    fun isShareAuthBlocked(): Boolean = shareAuth.intValue == 1 && identityStatus.value != "已实名"

    // Poster and qrcode tabs reload on every return from a sub-page even when already loaded.
    fun Int.shouldForceReloadOnResume(): Boolean = this == TAB_POSTER || this == TAB_QRCODE

    fun showLinkActionSet(): Boolean = currentTabIndex.intValue == TAB_LINK || currentTabIndex.intValue == TAB_MUTI

    fun downloadActionTitle(): String {
        return if (currentTabIndex.intValue == 2) "下载海报" else "下载二维码"
    }

    // Every code other than Zh is sent to the tabs as "en".
    fun currentLanguageCode(): String {
        return if (language.value == ShareLayoutLanguageCode.Zh) "zh" else "en"
    }

    // Any one of three sources is enough: the route or snapshot flag, the app config, or the
    // shop's switchLang.
    fun showLanguageSelector(): Boolean {
        return showLangFromRoute.value || getConfigService().getConfig().showShareLang || shopState.value?.switchLang == true
    }

    fun languageSelectorVisible(): Boolean {
        // The height reserved for the language row follows the same condition that shows the
        // selector.
        return showLanguageSelector()
    }

    val pageTitle = remember(shopState.value) {
        "分享$typeName"
    }

    // The storage read runs on the IO dispatcher, and the result is assigned back on the caller's
    // context.
    suspend fun refreshShareAuth() {
        shareAuth.intValue = withContext(Dispatchers.IO) {
            readShareAuth(StorageUtil.getInstance(context))
        }
    }

    // The steps run in order: shop, identity, share auth, and the tab reload last, so a reload
    // sees the updated gating state; any exception in the shop lookup sets shopState to null and
    // drops the shop shown before.
    suspend fun refreshPageContext(reloadCurrentTab: Boolean, onResume: Boolean = false) {
        shopState.value = withContext(Dispatchers.IO) {
            runCatching {
                val shopService = getShopService()
                val stored = shopService.getShop(entryStoreId) ?: shopService.getCurrentShop()
                // If the live refresh returns null, the stored shop is kept.
                shopService.refreshCurrentShopLiving(stored) ?: stored
            }.getOrNull()
        }
        identityStatus.value = getUserService().getUser().identity.status
        refreshShareAuth()
        if (reloadCurrentTab) {
            // Example: returning to the poster tab with onResume true forces a reload, while the
            // link tab reloads only if it never loaded.
            if (onResume && currentTabIndex.intValue.shouldForceReloadOnResume()) {
                reloadTabForced(currentTabIndex.intValue)
            } else {
                reloadTabIfNeeded(currentTabIndex.intValue)
            }
        }
    }

    // Confirming goes through navigateToSubPage, so the page state is saved before leaving.
    fun showRealnameGuard() {
        Uni.showModal(
            title = "提示",
            content = "请先实名认证之后再操作，认证之后解锁更多功能。",
            showCancel = true,
            cancelText = "取消",
            confirmText = "去认证",
        ) { result ->
            if (result.confirm) {
                navigateToSubPage(IDCARD_ROUTE, emptyMap())
            }
        }
    }

    // index is forwarded as the route's "index" param; handleShare passes 0 for the share index 5
    // case and 1 for the share index 6 case.
    fun showLiveGuard(message: String, index: Int) {
        Uni.showModal(
            title = "提示",
            content = message,
            showCancel = true,
            cancelText = "取消",
            confirmText = "去开通",
        ) { result ->
            if (result.confirm) {
                navigateToSubPage(LIVE_STREAMING_ROUTE, mapOf("index" to index))
            }
        }
    }

    // Returns true when the action must stop, so callers return early on true; with showDialog
    // false, only the check runs.
    fun checkShareAuth(showDialog: Boolean = true): Boolean {
        if (isShareAuthBlocked()) {
            if (showDialog) showRealnameGuard()
            return true
        }
        return false
    }

    // A failed user refresh is only logged, and navigation still happens once the refresh attempt
    // finishes.
    fun openStatistics() {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { getUserService().refreshUserInfo() } }
                .onFailure { logger.warn("[ShareShopPage] refresh permissions failed", it.message) }
            navigateToSubPage(STATISTICS_ROUTE, emptyMap())
        }
    }

    // When blocked, the tab stays unchanged; otherwise the index is set before the scroll
    // animation, so the pager's LaunchedEffect later finds the index already matching and does not
    // reload again.
    fun handleTabClick(index: Int) {
        if (checkShareAuth()) return
        currentTabIndex.intValue = index.normalizeTabIndex()
        reloadTabIfNeeded(currentTabIndex.intValue)
        scope.launch {
            pagerState.animateScrollToPage(currentTabIndex.intValue)
        }
    }

    // Share indices come from shareShopActionItems; 5 and 6 are checked for live access before the
    // auth check, so the live guard can appear even for a user the realname guard would block.
    fun handleShare(index: Int) {
        if (index == 5 && shopState.value?.dyLive != true) {
            showLiveGuard("您暂未开通抖音直播功能", 0)
            return
        }
        if (index == 6 && shopState.value?.ksLive != true) {
            showLiveGuard("您暂未开通快手直播功能", 1)
            return
        }
        if (checkShareAuth()) return
        when (currentTabIndex.intValue) {
            TAB_LINK -> linkController.toShare(index)
            TAB_MUTI -> mutiController.toShare(index)
            TAB_POSTER -> posterController.toShare(index)
            TAB_QRCODE -> qrcodeController.toShare(index)
        }
    }

    PromptBlockEffect(rememberPromptBlockOwner("shop-share-shop"), true, "分享店铺页面")

    // The spacer below uses this height so the pager content ends above the ShareLayout, which is
    // drawn over the bottom of the Box; showing the language row makes it taller.
    val shareLayoutHeight = getShareLayoutTotalHeight(bottomInset.value, showLanguageBar = languageSelectorVisible()).dp

    // With a snapshot, onResume is true, so a restored poster or qrcode tab is force-reloaded on
    // first launch.
    LaunchedEffect(Unit) { refreshPageContext(reloadCurrentTab = true, onResume = hasSnapshot) }

    // Covers swipes: once the pager settles on another page, the tab index follows and that tab
    // loads if it is new.
    LaunchedEffect(pagerState.currentPage) {
        val target = pagerState.currentPage.normalizeTabIndex()
        if (currentTabIndex.intValue != target) {
            currentTabIndex.intValue = target
            reloadTabIfNeeded(target)
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Coming back from a child page also refreshes the active tab.
                if (navigatingToSubPage.value) {
                    // The snapshot was already read at composition, so after a return it is
                    // dropped at once.
                    ShareShopPageStateCache.clear()
                    navigatingToSubPage.value = false
                    scope.launch { refreshPageContext(reloadCurrentTab = true, onResume = true) }
                    return@LifecycleEventObserver
                }
                // A plain resume refreshes shop, identity and auth without reloading any tab.
                scope.launch { refreshPageContext(reloadCurrentTab = false) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // When disposal comes from a sub-page navigation, the cache is kept so the recreated page
        // can restore from it.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            if (!navigatingToSubPage.value) {
                ShareShopPageStateCache.clear()
            }
        }
    }

    // Rebuilt on each recomposition from the current tab and shop, so the action set switches with
    // the tab.
    val primaryActionItems = shareShopActionItems(currentTabIndex.intValue, shopState.value, ::handleShare)

    // Focus is requested once after first composition; focusable() lets the Box hold that focus.
    val pageFocusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        pageFocusRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(pageBackground)
            .focusRequester(pageFocusRequester)
            .focusable()
    ) {
        Column(modifier = Modifier.fillMaxSize().background(pageBackground), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            NavBar(
                title = pageTitle,
                titleColor = pageBackground,
                onBackClick = { onBackPress() },
                rightButton = {
                    Box(
                        modifier = Modifier
                            .height(44.dp)
                            .pressEffectClickable(
                                PressPosition.Right,
                                setOf(PressSide.Left, PressSide.Top, PressSide.Bottom),
                                15.dp,
                                minimumPressDurationMillis = 120L,
                                onClick = ::openStatistics,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "查看推广效果",
                            color = colorResource(R.color.color_333333),
                            fontSize = getDisplayService().getFontSize(16f).sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                },
            )
            ShareShopTabBar(
                typeName = typeName,
                selectedIndex = currentTabIndex.intValue,
                onTabClick = ::handleTabClick,
            )
            Box(
                modifier = Modifier
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // A beyond-viewport count of 3 keeps all four pages composed, so each component
                // stays alive while its tab is off-screen; swiping is turned off while blocked, so
                // tab changes go only through handleTabClick and its guard.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 3,
                    userScrollEnabled = !isShareAuthBlocked(),
                ) { index ->
                    when (index) {
                        TAB_LINK -> ShareShopLinkComponent(
                            controller = linkController,
                            shop = shopState.value,
                            shareName = SHARE_NAME,
                            shareLanguageCode = currentLanguageCode(),
                            onNavigate = ::navigateToSubPage,
                        )
                        // With a snapshot, the incoming filter does not replace the restored one;
                        // the component may pass null params, which become an empty map.
                        TAB_MUTI -> ShareShopMutiComponent(
                            controller = mutiController,
                            shop = shopState.value,
                            shareName = SHARE_NAME,
                            shareLanguageCode = currentLanguageCode(),
                            carsStatus = sourceCarsStatus,
                            initialCarsParams = carsFilter,
                            initialCarsStoreId = entryStoreId,
                            replaceCarsFilterOnEntry = !hasSnapshot,
                            onNavigate = { path, pageParams -> navigateToSubPage(path, pageParams.orEmpty()) },
                        )
                        // skipInitialReload avoids a second load when restoring, because the first
                        // launch already forces the poster reload.
                        TAB_POSTER -> ShareShopPosterComponent(
                            controller = posterController,
                            shop = shopState.value,
                            showLang = showLanguageSelector(),
                            shareName = SHARE_NAME,
                            shareLanguageCode = currentLanguageCode(),
                            refreshTick = posterTick.intValue,
                            skipInitialReload = hasSnapshot,
                            onNavigate = ::navigateToSubPage,
                        )
                        TAB_QRCODE -> ShareShopQrcodeComponent(
                            controller = qrcodeController,
                            shop = shopState.value,
                            shareName = SHARE_NAME,
                            shareLanguageCode = currentLanguageCode(),
                            onNavigate = ::navigateToSubPage,
                        )
                    }
                }
            }
            Spacer(
                modifier = Modifier
                    .height(shareLayoutHeight)
            )
        }
        // Language changes flow back through currentLanguageCode into every tab, and onManage goes
        // through navigateToSubPage, so the page state is saved first.
        ShareLayout(
            items = primaryActionItems,
            bottomPaddingPx = bottomInset,
            itemSpacing = 3.dp,
            showLanguageRow = showLanguageSelector(),
            shop = shopState.value,
            onLanguageChange = { language.value = it },
            onManage = { navigateToSubPage("pages/manager/manager", mapOf("index" to 1, "setLang" to true)) },
            modifier = Modifier.align(Alignment.BottomStart),
        )
    }
}

/**
 * Selection is by index comparison, and only the first tab gets the wider start padding and the
 * first flag; the row scrolls horizontally when the titles overflow.
 */
@Composable
private fun ShareShopTabBar(
    typeName: String,
    selectedIndex: Int,
    onTabClick: (Int) -> Unit,
) {
    val items = listOf(
        ShareShopTab(index = TAB_LINK, title = "${typeName}链接", indicatorWidth = 50.dp),
        ShareShopTab(index = TAB_MUTI, title = "分享多辆车", indicatorWidth = 60.dp),
        ShareShopTab(index = TAB_POSTER, title = "${typeName}海报", indicatorWidth = 50.dp),
        ShareShopTab(index = TAB_QRCODE, title = "${typeName}二维码", indicatorWidth = 60.dp),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35f.dp)
            .horizontalScroll(rememberScrollState())
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEach { item ->
            StandardTabItem(
                title = item.title,
                selected = selectedIndex == item.index,
                indicatorWidth = item.indicatorWidth,
                startPadding = if (item.index == 0) 15.dp else 5.dp,
                onClick = { onTabClick(item.index) },
                first = item.index == 0,
            )
        }
    }
}

/**
 * Example: tab 0 gives seven items (wechat, mini program, moments, wxwork, copy, douyin,
 * kuaishou), while tab 2 gives four (wechat, moments, wxwork, download).
 */
private fun shareShopActionItems(
    currentTabIndex: Int,
    shop: Shop?,
    onShare: (Int) -> Unit,
): List<ShareLayoutActionItem> {
    val showLink = currentTabIndex == 0 || currentTabIndex == 1
    val items = mutableListOf<ShareLayoutActionItem>()
    // Only this key carries the tab index, so the first item gets a new identity whenever the tab
    // changes.
    items += ShareLayoutActionItem(
        key = "wechat_$currentTabIndex",
        iconRes = R.drawable.share_wx,
        text = if (currentTabIndex == 0) "微信链接" else "微信好友",
        showBadge = true,
        onClick = { onShare(0) },
    )
    if (showLink) {
        items += ShareLayoutActionItem(
            key = "mini_program",
            iconRes = R.drawable.share_wx,
            text = "微信小程序",
            showBadge = true,
            widthDp = 84f,
            iconPaddingVertical = 2f,
            iconPaddingHorizontal = 2f,
            onClick = { onShare(-1) },
        )
    }
    items += ShareLayoutActionItem(
        key = "moments",
        iconRes = R.drawable.pyq,
        text = "朋友圈",
        onClick = { onShare(1) },
    )
    items += ShareLayoutActionItem(
        key = "wxwork",
        iconRes = R.drawable.wxwork,
        text = "企业微信",
        onClick = { onShare(2) },
    )
    if (showLink) {
        items += ShareLayoutActionItem(
            key = "copy",
            iconRes = R.drawable.copy,
            text = "复制链接",
            onClick = { onShare(4) },
        )
        // The icon only reflects dyLive; tapping still calls onShare(5), and handleShare shows the
        // live guard when dyLive is not true.
        items += ShareLayoutActionItem(
            key = "douyin",
            iconRes = if (shop?.dyLive == true) R.drawable.douyin1 else R.drawable.douyin2,
            text = "抖音",
            onClick = { onShare(5) },
        )
        items += ShareLayoutActionItem(
            key = "kuaishou",
            iconRes = if (shop?.ksLive == true) R.drawable.kuaishou1 else R.drawable.kuaishou2,
            text = "快手",
            onClick = { onShare(6) },
        )
    } else {
        items += ShareLayoutActionItem(
            key = "download",
            iconRes = R.drawable.download_btn,
            text = if (currentTabIndex == 2) "下载海报" else "下载二维码",
            onClick = { onShare(3) },
        )
    }
    return items
}

// The page number is ignored when comparing against the default filter.
private fun hasActiveShareShopFilter(filter: ShopCarQueryParams): Boolean {
    // Example: a default filter that differs only by pageIndex 3 counts as inactive.
    return filter.copy(pageIndex = 1) != ShopCarQueryParams()
}

/**
 * systemConfig is preferred, and AppConfig is used only when systemConfig is blank; a missing,
 * unparsable or non-numeric shareAuth gives 0.
 */
private fun readShareAuth(storage: StorageUtil): Int {
    val systemConfig = asString(storage.getSync("systemConfig", ""))
    val shopConfig = asMap(if (systemConfig.isBlank()) asString(storage.getSync("AppConfig", "")) else systemConfig)
    return asInt((shopConfig ?: emptyMap())["shareAuth"])
}

/**
 * Accepts maps, JSONObject or JSON text; blank text, invalid JSON and other types give null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> value.toMap()
        is String -> value.trim().takeIf(String::isNotEmpty)?.let {
            runCatching { JSONObject(it).toMap() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Shallow conversion: nested JSONObject or JSONArray values stay as they are, and only
 * JSONObject.NULL becomes null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val item = opt(key)
        result[key] = if (item == JSONObject.NULL) null else item
    }
    return result
}

/**
 * Examples: " 3 " gives 3, "2.7" truncates to 2, true gives 1, and "abc" gives the default.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: value.trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Types other than strings, numbers and booleans, such as maps, give the default rather than their
 * toString.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * String matching ignores case and surrounding spaces; a number is truncated first, so 0.5 becomes
 * 0 and gives false.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "y", "yes", "是", "开启" -> true
            "0", "false", "n", "no", "否", "关闭" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
