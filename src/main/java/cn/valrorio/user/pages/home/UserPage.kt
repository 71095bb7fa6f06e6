package cn.valrorio.user.pages.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.getConfigService
import cn.valrorio.user.BuildConfig
import cn.valrorio.user.R

private const val DEFAULT_PORTRAIT_URL =
    "https://download.app.example/app/46aeda5af72f44ba818423c6cb54799a.png"
/**
 * 2 * 60 * 1000 = 120000 ms, that is two minutes. The Long suffix keeps the product in Long.
 */
private const val LOCAL_USER_PATCH_TTL_MS = 2 * 60 * 1000L
private const val SHARE_LINK_CHANNEL = 16

/**
 * Plain remember keeps the state across recompositions only. It is not saved across configuration
 * changes or process death.
 */
@Composable
fun rememberUserPageState(): UserPageState = remember { UserPageState() }

/**
 * Renders the user centre: a stretchable header backdrop with the profile and trade card drawn
 * over it, optional service cards, the menu cards and a footer that copies the desktop address.
 * Every tap is routed through onNavigate or the helper click builders, and this function itself
 * never navigates.
 */
@Composable
fun UserPage(
    state: UserPageState = rememberUserPageState(),
    multiPane: Boolean = false,
    detailVisible: Boolean = false,
    shareDrawerController: ShareDrawerController? = null,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Wrapped so callbacks created once by the observer effect always read the current multiPane
    // value.
    val latestMultiPane = rememberUpdatedState(multiPane)
    // Remembered even when a controller is passed in, so switching between the two cases keeps one
    // stable fallback instance.
    val fallbackShareDrawerController = remember { ShareDrawerController() }
    val shareController = shareDrawerController ?: fallbackShareDrawerController
    val user = state.user
    val myCoin = state.myCoin
    val contractCount = state.contractCount
    val smsCount = state.smsCount
    val corps = state.corps
    val invoices = state.invoices
    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val secondaryText = colorResource(R.color.color_606060)
    val menuDivider = colorResource(R.color.color_F0F0F0)
    // showFinance is read under a different local name. Both it and hideTrade drive the header
    // height and which cards appear.
    val showFingering = user.showFinance
    val hideTrade = user.hideTrade
    val showDyshop = getConfigService().getConfig().showDyshop
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // Example: 220dp at a density of 2.75 gives a 605px maximum stretch.
    val maxHeaderPullDownPx = with(density) { HeaderPullDownMaxDp.dp.toPx() }
    // Held in raw pixels because NestedScrollConnection deltas arrive in pixels.
    var headerPullDownPx by remember { mutableStateOf(0f) }
    val animatedHeaderPullDownPx = animateFloatAsState(
        targetValue = headerPullDownPx,
        animationSpec = spring(),
        label = "UserHeaderPullDown",
    ).value
    // The spring-animated pixel value is converted back to dp for the height and padding
    // modifiers, so a reset to 0 eases back rather than jumping.
    val headerPullDownDp = with(density) { animatedHeaderPullDownPx.toDp() }
    // The backdrop height follows the content drawn over it. hideTrade is checked first, so it
    // wins over showFingering when both are set.
    val headerHeight = when {
        hideTrade -> 172.dp
        showFingering -> 192.5.dp
        else -> 233.dp
    }

    // Pulling down at the top of the page stretches the header image; scrolling up shrinks it back first.
    val headerNestedScrollConnection = remember(scrollState, maxHeaderPullDownPx) {
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Only finger drags (UserInput) that move upward while the header is stretched are
                // handled here. Flings, downward drags and an unstretched header pass through
                // untouched.
                if (source != NestedScrollSource.UserInput || headerPullDownPx <= 0f || available.y >= 0f) {
                    return Offset.Zero
                }

                // Takes no more than the current stretch. Example: with a stretch of 30px and a
                // drag of -50px, it consumes -30px, the stretch drops to 0, and the remaining
                // -20px reaches verticalScroll in the same frame.
                val consumedY = available.y.coerceAtLeast(-headerPullDownPx)
                headerPullDownPx = (headerPullDownPx + consumedY).coerceAtLeast(0f)
                // Reporting the consumed amount stops the column from scrolling while the header
                // shrinks back. The header always returns to its normal height before the content
                // moves up.
                return Offset(x = 0f, y = consumedY)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Stretching starts only from leftover downward delta after verticalScroll has
                // taken its share, and only at scroll offset 0. Mid-page overscroll and fling
                // sources never stretch the header.
                if (source != NestedScrollSource.UserInput || available.y <= 0f || scrollState.value != 0) {
                    return Offset.Zero
                }

                // The 0.55 factor makes the header lag the finger. Example: 100px of leftover drag
                // adds 55px of stretch. The total is capped at maxHeaderPullDownPx.
                headerPullDownPx = (
                    headerPullDownPx + available.y * HeaderPullDownDragFactor
                        ).coerceAtMost(maxHeaderPullDownPx)
                // All of the leftover y is reported as consumed, even when the cap cut the stretch
                // short. So no downward overscroll reaches an outer scroll parent while the page
                // sits at the top.
                return Offset(x = 0f, y = available.y)
            }

            /**
             * Any fling that starts with the header stretched snaps the stretch back to 0, and the
             * spring animates it. The whole vertical velocity is consumed, so the column does not
             * fling on release.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (headerPullDownPx <= 0f) {
                    return Velocity.Zero
                }

                headerPullDownPx = 0f
                return Velocity(x = 0f, y = available.y)
            }
        }
    }

    // Keyed on state, so this runs once per state instance. The locally posted user-info patch is
    // applied before refreshUserData starts, so the page shows the local change without waiting
    // for the refresh.
    LaunchedEffect(state) {
        // A null result means no update was posted, and then only the refresh runs.
        val localUserInfo = EventUtil.consumeSticky("user.info.updated")
        if (localUserInfo != null) {
            state.syncRuntimeUserToState(
                scope,
                state.rememberLocalUserPatch(localUserInfo),
            )
        }
        state.refreshUserData(scope)
    }

    // The pressed navigation key only stays set while both multi-pane layout and the detail pane
    // are showing. Leaving either mode clears it to "".
    LaunchedEffect(multiPane, detailVisible) {
        if (!multiPane || !detailVisible) {
            state.navigationPressedKey = ""
        }
    }

    // Registered once per state. Observers read multiPane through latestMultiPane, so a layout
    // change does not tear down and re-register them. The helper's return value is the dispose
    // result of the effect.
    DisposableEffect(state) {
        observeUserInfoEffect(
            state = state,
            scope = scope,
            latestMultiPane = latestMultiPane,
            disposableEffectScope = this,
        )
    }

    // The outer Box lets the fallback ShareDrawer, added last, draw over the scrolling column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground),
    ) {
        // nestedScroll must come before verticalScroll so the connection acts as the scroll
        // parent. Otherwise it would not see the pre- and post-scroll deltas that drive the header
        // stretch.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .nestedScroll(headerNestedScrollConnection)
                .verticalScroll(scrollState)
                .background(pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // FillBounds lets the backdrop stretch vertically by the pull-down amount instead
                // of cropping or letterboxing.
                Image(
                    painter = painterResource(R.drawable.ucenter_bar),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(headerHeight + headerPullDownDp),
                    contentScale = ContentScale.FillBounds,
                )

                // Top padding equal to the stretch shifts the header content down with the growing
                // image. statusBarsPadding is applied inside that padding, so the inset is kept at
                // any stretch.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            top = headerPullDownDp,
                        )
                        .statusBarsPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    UserHeader(
                        user,
                        hideTrade,
                        shouldOpenProfile(onNavigate),
                    )

                    if (!hideTrade) {
                        UserTradeCard(
                            user,
                            myCoin,
                            corps,
                            invoices,
                            showFingering,
                            shouldOpenTradeInfo(user, onNavigate),
                            shouldRefreshTradeInfo(user, scope, onNavigate),
                            shouldOpenTradeDetail(onNavigate),
                            shouldOpenTradeWallet(onNavigate),
                            shouldOpenCoinSettings(user, scope, onNavigate),
                        )
                    }
                }
            }

            // The douyin and kuaishou cards need both trade to be visible and the showDyshop
            // config flag. They use weight 1 each, so the two split the row equally with a 15dp
            // gap.
            if (!hideTrade && showDyshop) {
                Row(
                    modifier = Modifier
                        .padding(
                            start = 15.dp,
                            top = 15.dp,
                            end = 15.dp,
                        )
                        .fillMaxWidth()
                        .height(50.dp),
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    LiveServiceCard(
                        "抖音微店",
                        liveStatusImage(user.dyStatus),
                        R.drawable.dy_icon,
                        Brush.linearGradient(
                            listOf(
                                Color(0xFF3824C4),
                                Color(0xFF9E28C8),
                            )
                        ),
                        Modifier.weight(1f),
                        shouldOpenLiveDouyin(user, scope, onNavigate),
                    )
                    LiveServiceCard(
                        "快手微店",
                        liveStatusImage(user.ksStatus),
                        R.drawable.ks_icon,
                        Brush.linearGradient(
                            listOf(
                                Color(0xFFFE2A41),
                                Color(0xFFFF6C0D),
                            )
                        ),
                        Modifier.weight(1f),
                        shouldOpenLiveKuaishou(user, scope, onNavigate),
                    )
                }
            }

            // The finance cards share showFingering, the same flag that selects the 192.5dp header
            // height.
            if (!hideTrade && showFingering) {
                Row(
                    modifier = Modifier
                        .padding(
                            start = 15.dp,
                            top = 15.dp,
                            end = 15.dp,
                        )
                        .fillMaxWidth()
                        .height(50.dp),
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    LiveServiceCard(
                        "代账会计",
                        if (user.finance.status == "已开通") {
                            R.drawable.ucenter_zb3
                        } else {
                            R.drawable.ucenter_zb1
                        },
                        R.drawable.cs_icon,
                        Brush.linearGradient(
                            listOf(
                                Color(0xFFA77C3B),
                                Color(0xFFECC585),
                            )
                        ),
                        Modifier.weight(1f),
                        shouldOpenAccounting(user, scope, onNavigate),
                    )
                    LiveServiceCard(
                        "开票宝",
                        if (user.invoice.status == "已开通") {
                            R.drawable.ucenter_zb3
                        } else {
                            R.drawable.ucenter_zb1
                        },
                        R.drawable.menu_piao,
                        Brush.linearGradient(
                            listOf(
                                Color(0xFF606060),
                                Color(0xFFC4C4C4),
                            )
                        ),
                        Modifier.weight(1f),
                        shouldOpenTicket(user, scope, onNavigate),
                    )
                }
            }

            // The wallet, contract and message entries are hidden along with the trade card
            // whenever hideTrade is set.
            if (!hideTrade) {
                UserMenuCard(
                    15.dp,
                    cardBackground,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(MenuRowHeight)
                                .padding(horizontal = MenuRowEdgePadding)
                                .weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            MenuEntry(
                                isFirst = true,
                                icon = R.drawable.menu_qianb,
                                title = "我的钱包",
                                click = menuPortraitUrl(state, scope, shouldOpenCoinSettings()),
                            )
                            // The count is shown raw with its unit, so a zero count reads "0份".
                            MenuEntry(
                                isFirst = false,
                                icon = R.drawable.menu_hetong,
                                title = "我的合同",
                                subTitle = "${contractCount}份",
                                hasMore = true,
                                click = menuOpenWebview(
                                    multiPane = state.multiPane.value,
                                    numericMine = state.numericMine,
                                    mine = state.mine,
                                    menuPressedKey = state.menuPressedKey,
                                    navigationPressedKey = state.navigationPressedKey,
                                    onNavigate = shouldOpenCoinSettings(),
                                    title = "我的合同",
                                    jiebuUrl = state.jiebuUrl,
                                    userInfo = user,
                                    pressedKey = "title",
                                ),
                            )
                            MenuEntry(
                                isFirst = false,
                                icon = R.drawable.menu_xinxi,
                                title = "互动消息",
                                subTitle = "${smsCount}条",
                                hasMore = true,
                                click = menuOpenWebview(
                                    multiPane = state.multiPane.value,
                                    numericMine = state.numericMine,
                                    mine = state.mine,
                                    menuPressedKey = state.menuPressedKey,
                                    navigationPressedKey = state.navigationPressedKey,
                                    onNavigate = shouldOpenTicket(),
                                    title = "互动消息",
                                    jiebuUrl = state.jiebuUrl,
                                    userInfo = user,
                                    pressedKey = "title",
                                ),
                            )
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(0.5.dp)
                                .background(menuDivider)
                                .padding(horizontal = MenuDividerPadding),
                        )
                    }
                }
            }

            UserMenuCard(
                15.dp,
                cardBackground,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The "Theone" page always receives firm 12533 as its only parameter.
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_phone,
                            title = "原酒宝",
                            hasMore = true,
                            click = menuOpenNative(
                                multiPane = state.multiPane.value,
                                numericMine = state.numericMine,
                                mine = state.mine,
                                menuPressedKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = onNavigate,
                                title = "原酒宝",
                                page = "Theone",
                                params = mapOf("firm" to 12533),
                            ),
                        )
                    }
                    UserMenuRowDivider(MenuDividerPadding)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_book,
                            title = "示例智能电话公海版",
                            hasMore = true,
                            click = menuOpenUrl(
                                multiPane = state.multiPane.value,
                                numericMine = state.numericMine,
                                mine = state.mine,
                                menuPressedKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                title = "示例智能电话公海版",
                                url = BuildConfig.GOPHONE_URL + "gophone?suid=YOUR_SUID",
                            ),
                        )
                    }
                    UserMenuRowDivider(MenuDividerPadding)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_more,
                            title = "更多服务",
                            hasMore = true,
                            click = shouldOpenMoreServices(),
                        )
                    }
                }
            }

            UserMenuCard(
                15.dp,
                cardBackground,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding)
                            .weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_helpCenter,
                            title = "帮助中心",
                            hasMore = true,
                            click = menuOpenHelpCenter(
                                multiPane = state.multiPane.value,
                                numericMine = state.numericMine,
                                mine = state.mine,
                                menuPressedKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                            ),
                        )
                        MenuEntry(
                            isFirst = false,
                            icon = R.drawable.menu_setting,
                            title = "设置",
                            hasMore = true,
                            click = menuOpenSetup(
                                multiPane = state.multiPane.value,
                                selectedTabKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                            ),
                        )
                        MenuEntry(
                            isFirst = false,
                            icon = R.drawable.menu_aboutUs,
                            title = "关于我们",
                            hasMore = true,
                            click = menuOpenAboutUs(
                                multiPane = state.multiPane.value,
                                selectedTabKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                            ),
                        )
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(menuDivider)
                            .padding(horizontal = MenuDividerPadding),
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding)
                            .weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_tuichu,
                            title = "退出登录",
                            hasMore = true,
                            click = menuConfirmLogOut(
                                multiPane = state.multiPane.value,
                                selectedTabKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                        MenuEntry(
                            isFirst = false,
                            icon = R.drawable.menu_helpCenter,
                            title = "注销账号",
                            hasMore = true,
                            click = menuAccountDelete(
                                multiPane = state.multiPane.value,
                                selectedTabKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                        Spacer(Modifier.weight(1f))
                    }
                }
            }

            UserMenuCard(
                15.dp,
                cardBackground,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = 15.dp)
                            .weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.share,
                            title = "分享APP",
                            click = menuOpenAppShareChannels(
                                controllerKey = state.numericMine,
                                userInterfaceAvatar = state.mine,
                                controller = shareController,
                                scope = scope,
                            ),
                        )
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(menuDivider)
                            .padding(horizontal = 45.dp),
                    )
                }
            }

            UserMenuCard(
                15.dp,
                cardBackground,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_yin,
                            title = "银行卡融资",
                            hasMore = true,
                            click = openBankCardFinance(
                                multiPane = state.multiPane.value,
                                userInterfaceAvatar = state.numericMine,
                                userTransfer = state.mine,
                                userUri = state.menuPressedKey,
                                navigationRefreshKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                    }
                    UserMenuRowDivider(MenuDividerPadding)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_yin,
                            title = "车款购买",
                            hasMore = true,
                            click = openCarBuyFinance(
                                multiPane = state.multiPane.value,
                                userInterfaceAvatar = state.numericMine,
                                userTransfer = state.mine,
                                userUri = state.menuPressedKey,
                                navigationRefreshKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                    }
                    UserMenuRowDivider(MenuDividerPadding)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_yin,
                            title = "车款回购",
                            hasMore = true,
                            click = openBuyBaskFinance(
                                multiPane = state.multiPane.value,
                                userInterfaceAvatar = state.numericMine,
                                userTransfer = state.mine,
                                userUri = state.menuPressedKey,
                                navigationRefreshKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                    }
                    UserMenuRowDivider(MenuDividerPadding)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_yin,
                            title = "车行垫资",
                            hasMore = true,
                            click = openCarShopFinance(
                                multiPane = state.multiPane.value,
                                userInterfaceAvatar = state.numericMine,
                                userTransfer = state.mine,
                                userUri = state.menuPressedKey,
                                navigationRefreshKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                    }
                }
            }

            // The whole footer column is the click target, so tapping either line triggers
            // shouldCopyWebsite.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 0.dp,
                        top = 20.dp,
                        end = 0.dp,
                        bottom = 50.dp,
                    )
                    .clickable(onClick = shouldCopyWebsite()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 12sp base size passes through the display service before use, so the footer
                // text follows that service's scaling.
                val secondaryFontSize = getDisplayService()
                    .getFontSize(12f)
                    .sp
                // includeFontPadding is off to drop Android's extra font padding, keeping the two
                // footer lines tight.
                val secondaryTextStyle = TextStyle(
                    fontSize = secondaryFontSize,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                )
                Text(
                    text = "示例应用电脑版网址: www.desktop-app.example",
                    fontSize = secondaryFontSize,
                    color = secondaryText,
                    style = secondaryTextStyle,
                )
                Text(
                    text = "(点击复制)",
                    fontSize = secondaryFontSize,
                    color = secondaryText,
                    style = secondaryTextStyle,
                )
            }
        }

        // The drawer is hosted here only when the caller gave no controller. A caller that passes
        // one is expected to render its own ShareDrawer for it.
        if (shareDrawerController == null) {
            ShareDrawer(fallbackShareDrawerController)
        }
    }
}

/**
 * Upper limit of the header stretch in dp. It is converted to pixels per density before use.
 */
private const val HeaderPullDownMaxDp = 220f
/**
 * Fraction of leftover downward drag that becomes header stretch. Values below 1 make the header
 * move more slowly than the finger.
 */
private const val HeaderPullDownDragFactor = 0.55f
