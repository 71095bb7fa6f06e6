/*
 * Draws a scrollable user-centre screen from a UserPageState: the header, the trade card, the
 * service cards and the menu cards all read user, counts, corps, invoices and the pressed-row key
 * from that state. syncRuntimeUserToState and refreshCounts write those fields, merging
 * short-lived local profile patches onto the runtime user and then loading the counts on IO
 * threads. A nested-scroll connection turns a downward drag at the top into a springy stretch of
 * the header image, and takes that stretch back before the content scrolls up. Menu rows hand a
 * label and a route to navigateMenu, and the same label is compared with navigationPressedKey to
 * highlight the pressed row. Other actions open pages through onNavigate after a network check,
 * open a share drawer, or copy text to the clipboard.
 */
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
import cn.valrorio.user.R
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.userService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.utils.Uni
import androidx.annotation.DrawableRes
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage
import androidx.compose.foundation.shape.RoundedCornerShape
import cn.valrorio.common.components.DividerLine
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.offset
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService

private const val DEFAULT_PORTRAIT_URL =
    "https://download.app.example/app/46aeda5af72f44ba818423c6cb54799a.png"
private const val LOCAL_USER_PATCH_TTL_MS = 2 * 60 * 1000L
/**
 * Channel number placed in the channelID query parameter of the share link that openShareDrawer
 * builds.
 */
private const val SHARE_LINK_CHANNEL = 16

/**
 * Holds one UserPageState per composition position, so the user, the counts and the pressed-row
 * key survive recomposition but are lost when the page leaves the composition.
 */
@Composable
fun rememberUserPageState(): UserPageState = remember { UserPageState() }

/**
 * When shareDrawerController is null, the page uses its own controller and also draws a
 * ShareDrawer for it at the end of the outer Box; for a controller passed in, this page draws no
 * drawer. onNavigate receives a route path and an optional parameter map.
 */
@Composable
fun UserPage(
    state: UserPageState = rememberUserPageState(),
    multiPane: Boolean = false,
    detailVisible: Boolean = false,
    shareDrawerController: ShareDrawerController? = null,
    onNavigate: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Wrapped in rememberUpdatedState so that the long-lived effect set up in
    // DisposableEffect(state) can read the current multiPane value without being restarted each
    // time that value changes.
    val latestMultiPane = rememberUpdatedState(multiPane)
    // Always created because remember calls must run on every composition, but only used, and only
    // drawn, when the caller passes no controller.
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
    // Together with hideTrade, this flag picks the header height, the trade card height, whether
    // the two finance cards appear and whether the invoice row sits inside the trade card.
    val showFingering = user.showFinance
    val hideTrade = user.hideTrade
    // Read from the config service on every recomposition, so a config change shows up at the next
    // recomposition of this page.
    val showDyshop = getConfigService().getConfig().showDyshop
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // The stretch limit is 220dp converted to pixels for the current density, for example 660px at
    // density 3.
    val maxHeaderPullDownPx = with(density) { HeaderPullDownMaxDp.dp.toPx() }
    // Raw stretch in pixels, written only by the nested-scroll handlers below; the layout reads
    // the spring-animated copy, so a reset to 0 on release eases back instead of jumping.
    var headerPullDownPx by remember { mutableStateOf(0f) }
    val animatedHeaderPullDownPx = animateFloatAsState(
        targetValue = headerPullDownPx,
        animationSpec = spring(),
        label = "UserHeaderPullDown",
    ).value
    // Converted back to dp because the Image height and the column padding below are given in dp.
    val headerPullDownDp = with(density) { animatedHeaderPullDownPx.toDp() }
    // Base header heights are fixed per layout: 172dp when trade content is hidden, 192.5dp with
    // the shorter finance-style trade card, and 233dp with the taller card that holds the invoice
    // row.
    val headerHeight = when {
        hideTrade -> 172.dp
        showFingering -> 192.5.dp
        else -> 233.dp
    }

    // Pulling down at the top of the page stretches the header image; scrolling up shrinks it back first.
    val headerNestedScrollConnection = remember(scrollState, maxHeaderPullDownPx) {
        // Rebuilt only when the scroll state or the pixel limit changes. headerPullDownPx is a
        // delegated state variable, so the handlers read and write its current value on every call
        // rather than a value frozen at creation.
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Acts only on touch drags, only while the header is stretched, and only when the
                // finger moves content upward (negative y); flings and downward drags pass through
                // untouched.
                if (source != NestedScrollSource.UserInput || headerPullDownPx <= 0f || available.y >= 0f) {
                    return Offset.Zero
                }

                // The header takes back as much of the upward delta as it is stretched, for
                // example with 100px of stretch a -30px delta leaves 70px, while a -150px delta is
                // clamped to -100, leaves 0 and lets -50px reach the column scroll.
                val consumedY = available.y.coerceAtLeast(-headerPullDownPx)
                headerPullDownPx = (headerPullDownPx + consumedY).coerceAtLeast(0f)
                return Offset(x = 0f, y = consumedY)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Runs after the column has scrolled, so a non-zero leftover downward delta only
                // happens once the content hits its top; the scrollState.value check makes sure
                // the stretch starts only at the very top.
                if (source != NestedScrollSource.UserInput || available.y <= 0f || scrollState.value != 0) {
                    return Offset.Zero
                }

                // Only 55 percent of the drag becomes stretch, so a leftover 100px drag adds 55px,
                // and the total never grows past maxHeaderPullDownPx.
                headerPullDownPx = (
                    headerPullDownPx + available.y * HeaderPullDownDragFactor
                        ).coerceAtMost(maxHeaderPullDownPx)
                // All of the remaining vertical delta is reported as consumed, so no outer
                // scrollable gets the same drag.
                return Offset(x = 0f, y = available.y)
            }

            /**
             * Called when the finger lifts with velocity; an unstretched header lets the fling go
             * on to the column as normal.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (headerPullDownPx <= 0f) {
                    return Velocity.Zero
                }

                // Releasing a stretched header resets the target to 0 for the spring to animate
                // back, and swallows the vertical velocity so the content does not fling at the
                // same time.
                headerPullDownPx = 0f
                return Velocity(x = 0f, y = available.y)
            }
        }
    }

    // Runs once per state instance. A pending profile update from the sticky event is merged and
    // applied first, so edited fields appear before refreshUserData runs.
    LaunchedEffect(state) {
        val localUserInfo = EventUtil.consumeSticky("user.info.updated")
        if (localUserInfo != null) {
            syncRuntimeUserToState(
                state,
                scope,
                rememberLocalUserPatch(state, localUserInfo),
            )
        }
        refreshUserData(state, scope)
    }

    // When the page is not in two-pane mode, or the detail pane is hidden, no row should stay
    // highlighted, so the pressed key is cleared; an empty key matches no row label.
    LaunchedEffect(multiPane, detailVisible) {
        if (!multiPane || !detailVisible) {
            state.navigationPressedKey = ""
        }
    }

    // The value returned by userPageEffect is this effect's dispose result, so its cleanup runs
    // when state changes or the page leaves the composition.
    DisposableEffect(state) {
        userPageEffect(
            state = state,
            scope = scope,
            navigating = latestMultiPane,
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground),
    ) {
        // nestedScroll is placed outside verticalScroll, so the column's scroll reports to the
        // header connection as its parent: pre-scroll lets the header shrink before the content
        // moves, and post-scroll sees what is left once the content is at its top.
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
                // FillBounds makes the bitmap fill the base height plus the current stretch, so
                // the header image visibly grows as the user pulls.
                Image(
                    painter = painterResource(R.drawable.ucenter_bar),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(headerHeight + headerPullDownDp),
                    contentScale = ContentScale.FillBounds,
                )

                // The top padding equals the stretch, so the header text and the trade card slide
                // down by the same amount the image grows, before the status-bar inset is added.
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
                    // The whole header row is the click target, and it calls openUserInfoRoute
                    // with the page's onNavigate.
                    UserHeader(
                        user,
                        hideTrade,
                        { openUserInfoRoute(onNavigate) },
                    )

                    if (!hideTrade) {
                        // The click lambdas capture the user of this composition, so each handler
                        // acts on the profile shown at the time of the tap.
                        UserTradeCard(
                            user,
                            myCoin,
                            corps,
                            invoices,
                            showFingering,
                            { openIdcardClick(user, onNavigate) },
                            { openCorpClick(user, scope, onNavigate) },
                            { openMyCoinClick(onNavigate) },
                            { openVipClick(onNavigate) },
                            { openInvoiceClick(user, scope, onNavigate) },
                        )
                    }
                }
            }

            // Both service cards need trade content shown and the showDyshop config flag on;
            // weight(1f) on each card splits the row evenly beside the 15dp gap.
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
                    // The badge comes from liveStatusImage; the click passes platform index 0
                    // through liveStreamingFirst to openLiveStreamingPage, and the next card
                    // passes index 1.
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
                        { liveStreamingFirst(user, scope, onNavigate) },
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
                        { liveStreamingSecond(user, scope, onNavigate) },
                    )
                }
            }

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
                    // Unlike liveStatusImage there are only two badge states here: "已开通" gives
                    // ucenter_zb3, and every other status, including an expired one, gives
                    // ucenter_zb1.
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
                        { financeAction(user, scope, onNavigate) },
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
                        { invoiceAction(user, scope, onNavigate) },
                    )
                }
            }

            // Each UserMenuCard adds a 15dp top gap and its own rounded white background; only the
            // contract and SMS card depends on hideTrade, and the other four cards always show.
            if (!hideTrade) {
                UserMenuCard(15, cardBackground) {
                    ElectronicContractAndSmsRows(user, scope, state, onNavigate, menuDivider, contractCount, smsCount)
                }
            }
            UserMenuCard(15, cardBackground) {
                ManagementRow(state, scope, onNavigate)
            }
            UserMenuCard(15, cardBackground) {
                ServiceAndTutorialRows(state, scope, onNavigate, menuDivider)
            }
            UserMenuCard(15, cardBackground) {
                SettingsGroup(user, scope, state, onNavigate, menuDivider, shareController)
            }
            UserMenuCard(15, cardBackground) {
                SettingsRow(state, scope, onNavigate)
            }

            // The whole footer column is the click target, so tapping either line triggers
            // copyWebsiteAndToast.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 0.dp,
                        top = 20.dp,
                        end = 0.dp,
                        bottom = 50.dp,
                    )
                    .clickable(onClick = ::copyWebsiteAndToast),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Both footer lines share one font size, scaled by the display service from 12,
                // and turn off platform font padding so the two lines sit close together.
                val secondaryFontSize = getDisplayService()
                    .getFontSize(12f)
                    .sp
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

        // Drawn last inside the outer Box, so the fallback drawer is layered above the scrolling
        // column.
        if (shareDrawerController == null) {
            ShareDrawer(fallbackShareDrawerController)
        }
    }
}

/**
 * Maximum header stretch in dp; UserPage converts it to pixels with the current density.
 */
private const val HeaderPullDownMaxDp = 220f
/**
 * Share of a leftover downward drag that becomes header stretch; values below 1 make the header
 * resist the pull.
 */
private const val HeaderPullDownDragFactor = 0.55f

private fun onPatchUnused(key: String, patch: Map<String, String>) = Unit

private fun sliderValue(state: MutableState<Float>): Float = state.value

private fun setSliderValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Loads the coin, contract and SMS counts and the corp and invoice lists for value's user id into
 * state. An id of 0 or below clears them at once without any request.
 */
internal fun refreshCounts(state: UserPageState, scope: CoroutineScope, value: UserInfo) {
    val uid = value.userId
    if (uid <= 0L) {
        state.myCoin = 0
        state.contractCount = 0
        state.smsCount = 0
        state.corps = emptyList()
        state.invoices = emptyList()
        return
    }
    // The five fetches run one after another on the IO dispatcher inside one coroutine, and state
    // is written only after all of them return, so the page never shows a mix of old and new
    // counts.
    scope.launch {
        val coin = withContext(Dispatchers.IO) { fetchCoinCount(uid) }
        val contracts = withContext(Dispatchers.IO) { fetchContractCount(uid) }
        val smsRemaining = withContext(Dispatchers.IO) { fetchSmsCount(uid) }
        val corpTotal = withContext(Dispatchers.IO) { fetchCorpsList(uid) }
        val invoicePending = withContext(Dispatchers.IO) { fetchInvoicesList(uid) }
        // Drop the results if another user signed in while loading.
        if (userService.getUser().userId == uid) {
            state.myCoin = coin
            state.contractCount = contracts
            state.smsCount = smsRemaining
            state.corps = corpTotal
            state.invoices = invoicePending
        }
    }
}

// A local patch is only honoured for two minutes after it was recorded.
internal fun activeLocalUserPatch(state: UserPageState): Map<String, String> {
    // A negative age, for example after the device clock moves back, also counts as expired. For
    // instance, a patch recorded at 1,000,000 ms is used at 1,090,000 ms (age 90,000) but ignored
    // at 1,130,000 ms (age 130,000).
    val age = System.currentTimeMillis() - state.localUserPatchAt
    return if (state.localUserPatch.isEmpty() || age !in 0..120_000) emptyMap() else state.localUserPatch
}

/**
 * Turns an event payload into a patch and stores it on state; it returns the patch that should
 * apply now.
 */
internal fun rememberLocalUserPatch(state: UserPageState, source: Any?): Map<String, String> {
    val patch = source.asUserInfoPatch()
    if (patch.isNotEmpty()) {
        // Fields still active are kept and new fields override them, so an active nickname plus a
        // new phone gives both. The timestamp is renewed, which restarts the window for the older
        // fields too.
        state.localUserPatch = activeLocalUserPatch(state) + patch
        state.localUserPatchAt = System.currentTimeMillis()
    }
    // A payload with no usable fields changes nothing and returns whatever patch is still inside
    // its window, which may be empty.
    return if (patch.isNotEmpty()) state.localUserPatch else activeLocalUserPatch(state)
}

/**
 * Rebuilds state.user from the best available base user plus the active local patch, then reloads
 * the counts for that user.
 */
internal fun syncRuntimeUserToState(
    state: UserPageState,
    scope: CoroutineScope,
    patch: Map<String, String> = activeLocalUserPatch(state),
) {
    // The base is the runtime user when there is one, else the stored user if its id is positive,
    // else the user already in state, so a signed-out stored user never replaces what is shown.
    val base = userService.getRuntimeUserInfo()
        ?: userService.getUser().takeIf { it.userId > 0L }
        ?: state.user
    val merged = base.withUserInfoPatch(patch)
    // A fresh copy is stored, so state.user is a new instance even when the patch is empty and
    // withUserInfoPatch returns the base unchanged.
    state.user = merged.copy()
    // The counts are keyed by merged.userId; a merged user with an id of 0 or below clears them.
    refreshCounts(state, scope, merged)
}

/**
 * Applies the patch to base and, only when the patch has fields and the user id is positive, saves
 * the result as the local user and sets it as the runtime user on the IO dispatcher. The patched
 * user is returned in every case.
 */
internal suspend fun publishPatchedRuntimeUser(base: UserInfo, patch: Map<String, String>): UserInfo {
    val current = base.withUserInfoPatch(patch)
    if (patch.isNotEmpty() && current.userId > 0L) {
        withContext(Dispatchers.IO) {
            userService.saveLocalUser(current)
            userService.setRuntimeUser(current)
        }
    }
    return current
}

/**
 * Platform index 0 for the first service card; liveStreamingSecond below passes 1.
 */
private fun liveStreamingFirst(
    user: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    openLiveStreamingPage(user, 0, scope, onNavigate)
}
private fun liveStreamingSecond(
    user: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    openLiveStreamingPage(user, 1, scope, onNavigate)
}
private fun financeAction(
    user: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    openFinancePage(user, scope, onNavigate)
}

private fun invoiceAction(
    user: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    openInvoicePage(user, scope, onNavigate)
}

@Composable
private fun ElectronicContractAndSmsRows(
    user: UserInfo,
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    dividerColor: Color,
    contractCount: Int,
    smsCount: Int
) {
    // The label string serves as both the row text and the pressed key, so the value passed to
    // navigateMenu must match it exactly for the row to highlight.
    MenuRow(R.drawable.menu_contract, "电子合同余量", "$contractCount 份", navigationPressed = state.navigationPressedKey == "电子合同余量") {
        contractNavigation(user, scope, state, onNavigate)
    }
    MenuHorizontalDivider(dividerColor)
    MenuRow(R.drawable.ucenter_sms, "短信余量", "$smsCount 条", navigationPressed = state.navigationPressedKey == "短信余量") {
        smsNavigation(user, scope, state, onNavigate)
    }
}

private fun contractNavigation(
    user: UserInfo,
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    // The contract page gets the profile's user id as target, with targetId fixed at 0.
    navigateMenu(scope, state, onNavigate, "电子合同余量", "pages/payment/contract/contract", mapOf("target" to user.userId, "targetId" to 0L))
}

private fun smsNavigation(
    user: UserInfo,
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    // Fall back to the runtime user when the profile has no valid id
    val targetId = user.userId.takeIf { it > 0L } ?: userService.getRuntimeUserId()
    // The SMS page receives the same parameter keys as the contract page, with the resolved id as
    // target.
    navigateMenu(scope, state, onNavigate, "短信余量", "pages/payment/sms/sms", mapOf("target" to targetId, "targetId" to 0L))
}

@Composable
private fun ManagementRow(
    state: UserPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    MenuRow(R.drawable.hierarchical, "管理企业", navigationPressed = state.navigationPressedKey == "管理企业") {
        managementNavigation(scope, state, onNavigate)
    }
}

private fun managementNavigation(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    // The management page always opens with index 0.
    navigateMenu(scope, state, onNavigate, "管理企业", "pages/manager/manager", mapOf("index" to 0))
}

@Composable
private fun ServiceAndTutorialRows(
    state: UserPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    dividerColor: Color
) {
    MenuRow(R.drawable.my_services, "我的客服", navigationPressed = state.navigationPressedKey == "我的客服") {
        serviceNavigation(scope, state, onNavigate)
    }
    MenuHorizontalDivider(dividerColor)
    MenuRow(R.drawable.setting_tutorials, "使用教程", navigationPressed = state.navigationPressedKey == "使用教程") {
        tutorialNavigation(scope, state, onNavigate)
    }
}

private fun serviceNavigation(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    navigateMenu(scope, state, onNavigate, "我的客服", "pages/user/services/services")
}

private fun tutorialNavigation(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    navigateMenu(scope, state, onNavigate, "使用教程", "pages/user/course/course/course")
}

@Composable
private fun SettingsGroup(
    user: UserInfo,
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    dividerColor: Color,
    controller: ShareDrawerController
) {
    // This row opens the share drawer instead of routing, so it takes no onNavigate.
    MenuRow(R.drawable.setting_share, "推荐给朋友", navigationPressed = state.navigationPressedKey == "推荐给朋友") {
        shareAction(user, scope, controller = controller, state = state)
    }
    MenuHorizontalDivider(dividerColor)
    MenuRow(R.drawable.setting_feedback, "反馈问题或建议", navigationPressed = state.navigationPressedKey == "反馈问题或建议") {
        feedbackNavigation(scope, state, onNavigate)
    }
}

private fun shareAction(
    user: UserInfo,
    scope: CoroutineScope,
    controller: ShareDrawerController,
    state: UserPageState
) {
    // A null result from beginMenuAction ends the tap here without opening the drawer; otherwise
    // the returned id is kept for finishMenuAction.
    val shareId = beginMenuAction(state, "推荐给朋友") ?: return
    // finishMenuAction runs from the onClosed callback, which each drawer item calls when tapped.
    openShareDrawer(user, scope, controller) {
        finishMenuAction(state, shareId)
    }
}

private fun feedbackNavigation(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    navigateMenu(scope, state, onNavigate, "反馈问题或建议", "pages/user/feedback/feedback")
}

@Composable
private fun SettingsRow(
    state: UserPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    MenuRow(R.drawable.personal, "设置", navigationPressed = state.navigationPressedKey == "设置") {
        settingsNavigation(scope, state, onNavigate)
    }
}

private fun settingsNavigation(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    navigateMenu(scope, state, onNavigate, "设置", "pages/user/uinfo/uinfo/uinfo")
}

/**
 * Copies a fixed site address to the clipboard and shows a success toast; the footer column in
 * UserPage is the only caller.
 */
private fun copyWebsiteAndToast() {
    Uni.setClipboardData("www.mysite.example")
    Uni.showSuccessToast("已复制网址")
}

// Header row: avatar with VIP frame, nickname, real-name badge, phone line and settings icon.
@Composable
private fun UserHeader(info: UserInfo, hideTrade: Boolean, onSettingClick: () -> Unit) {
    // The whole row is clickable with no ripple (indication null), so the settings icon at its end
    // has no click of its own and shares this handler.
    Row(
        modifier = Modifier
            .padding(start = 20.dp, top = 40.dp, end = 25.dp)
            .fillMaxWidth()
            .height(65.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onSettingClick
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(60.dp),
            contentAlignment = Alignment.Center
        ) {
            // The placeholder and the error image are the same local portrait, so a slow or failed
            // load still shows an avatar inside the 58dp circle.
            AsyncImage(
                model = portraitImageSource(info),
                contentDescription = null,
                modifier = Modifier
                    .size(58.dp)
                    .clip(CircleShape),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop
            )
            // The round frame is always drawn over the avatar; the small VIP badge sits
            // bottom-right only for VIP users when trade content is shown.
            Image(
                painter = painterResource(R.drawable.ucenter_vip_c),
                contentDescription = null,
                modifier = Modifier.size(60.dp),
                contentScale = ContentScale.FillBounds
            )
            if (vipStatus(info) && !hideTrade) {
                Image(
                    painter = painterResource(R.drawable.ucenter_vip),
                    contentDescription = null,
                    modifier = Modifier
                        .size(21.dp)
                        .align(Alignment.BottomEnd)
                        .padding(end = 0.dp, bottom = 0.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank nickname falls back to a fixed label, and the line height equals the
                // font size to keep the name line tight.
                Text(
                    text = info.nickname.ifBlank { "车商记用户" },
                    color = Color.White,
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = displayService.getFontSize(16f).sp
                )
                // The badge shows the real-name image only for the exact status "已实名"; any other
                // value shows the not-verified image.
                Image(
                    painter = painterResource(if (info.identity.status == "已实名") R.drawable.ucenter_realname else R.drawable.ucenter_no_realname),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = 9.dp)
                        .width(45.dp)
                        .height(16.dp),
                    contentScale = ContentScale.FillBounds
                )
            }
            // A blank phone shows a fixed "not bound" message instead of an empty line.
            Text(
                text = info.phone.ifBlank { "未绑定手机号" },
                modifier = Modifier.padding(top = 2.5.dp),
                color = Color.White,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold
            )
        }

        Image(
            painter = painterResource(R.drawable.ucenter_setting),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            contentScale = ContentScale.Fit
        )
    }
}

// Trade summary card: lays out the real-name, corporate, coin and VIP metrics,
// plus the invoice row when finance is not shown.
@Composable
private fun UserTradeCard(
    user: UserInfo,
    myCoin: Int,
    corps: List<Map<String, Any?>>,
    invoices: List<Map<String, Any?>>,
    showFinance: Boolean,
    onIdcardClick: () -> Unit,
    onCorpClick: () -> Unit,
    onCoinClick: () -> Unit,
    onVipClick: () -> Unit,
    onInvoiceClick: () -> Unit
) {
    // The card is 97.5dp when finance is shown, since the metrics row fills it, and 138dp
    // otherwise, leaving room under the 90dp metrics row for the divider and the 42.5dp invoice
    // row.
    val shape = RoundedCornerShape(10.dp)

    Box(
        modifier = Modifier
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .fillMaxWidth()
            .height(if (showFinance) 97.5.dp else 138.dp)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFFAEAC4),
                        Color(0xFFEFC47C),
                    )
                ),
                shape = shape
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (showFinance) 97.5.dp else 90.dp)
                    .padding(start = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                RealNameMetric(
                    verified = user.identity.status == "已实名",
                    onClick = onIdcardClick,
                    modifier = Modifier.weight(1f)
                )

                // The corp metric counts as authenticated when any corp in the list has status 1,
                // whatever the other entries say.
                CorpMetric(
                    statusText = corpStatusText(corps),
                    authenticated = corps.any { it["status"].asInt() == 1 },
                    onClick = onCorpClick,
                    modifier = Modifier.weight(1f)
                )

                CoinMetric(
                    myCoin = myCoin,
                    onClick = onCoinClick,
                    modifier = Modifier.weight(1f)
                )

                VipMetric(
                    info = user,
                    onClick = onVipClick,
                    modifier = Modifier.weight(1f)
                )
            }

            // The invoice row only lives inside this card when the finance cards are not shown;
            // with finance shown, the invoice entry point is the card below the header.
            if (!showFinance) {
                Box(
                    modifier = Modifier.fillMaxWidth(0.92f),
                    contentAlignment = Alignment.TopStart
                ) {
                    DividerLine(
                        paddingLeft = 20.dp,
                        dividerColor = Color(0xFFFFEAC4).copy(alpha = 0.5f)
                    )
                }

                InvoiceRow(
                    info = user,
                    invoices = invoices,
                    onClick = onInvoiceClick
                )
            }
        }
    }
}

@Composable
private fun CoinMetric(
    myCoin: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so the same interaction source lasts across recompositions; with indication null
    // the tap shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .height(90.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.height(43.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both texts carry the same 15dp top padding, so the number and its unit move down
            // together inside the 43dp row.
            Text(
                text = myCoin.toString(),
                modifier = Modifier.padding(top = 15.dp),
                color = Color(0xffc40000),
                fontSize = getDisplayService().getFontSize(17f).sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "分",
                modifier = Modifier.padding(start = 2.5.dp, top = 15.dp),
                color = Color(0xff783a18),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
        }
        MetricLabel(text = "积分")
    }
}

@Composable
internal fun MetricLabel(text: String, color: Color = Color.Black) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 5.dp),
        color = color,
        fontSize = getDisplayService().getFontSize(10f).sp,
        lineHeight = getDisplayService().getFontSize(10f).sp,
        textAlign = TextAlign.Center,
        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
    )
}

// Draws the VIP metric card, with its icon, version or expiry text and membership-centre label.
@Composable
private fun VipMetric(info: UserInfo, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A user is treated as VIP when the status is anything but "未开通", and days is read straight
    // from the profile.
    val isVip = vipStatus(info)
    val days = vipDays(info)
    val textSizeSp = getDisplayService().getFontSize(10f) // 返回 sp 字号
    val textSpDp = with(LocalDensity.current) { textSizeSp.sp.toDp() } // 第二行的纵向偏移用 dp
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .height(90.dp)
            .clickable(interactionSource = source, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // 图标区（无 VIP：43dp 高的行，内部 25dp 标识；有 VIP：43dp VIP 徽标），都靠上排列
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            if (isVip) {
                Box(modifier = Modifier.size(43.dp), contentAlignment = Alignment.Center) {
                    Image(
                        painter = painterResource(id = R.drawable.ucenter_vip_bg),
                        contentDescription = null,
                        modifier = Modifier.size(43.dp),
                        contentScale = ContentScale.FillBounds
                    )
                    // VIP 版本文字：居中显示，字号由显示服务换算
                    Text(
                        text = vipVersion(info),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                        color = androidx.compose.ui.graphics.Color(0xFFC59339)
                    )
                }
            } else {
                // 43dp 高的行，标识带 15dp 顶部留白并水平居中
                Row(
                    modifier = Modifier
                        .height(43.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ucenter_no_vip),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top=15.dp)
                            .size(25.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // 文字区：顶部留白 5dp，内容顶部居中
            Box(
                modifier = Modifier.padding(top = 5.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // The first and second lines share one Box, so they start at the same top; the
                // second line's y offset of one text height plus 2dp is what places it below the
                // first, for example 10sp at font scale 1 gives 12dp.
                val payTextTop = textSizeSp.sp
                val textStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                Text(
                    text = "会员中心",
                    color = androidx.compose.ui.graphics.Color.Black,
                    fontSize = payTextTop,
                    style = textStyle,
                    lineHeight = payTextTop
                )
                // 第二行：会员剩余不超过 7 天时显示到期提示，向下偏移一行字高加 2dp
                if (days <= 7 && isVip) {
                    // With 0 days left the line shows a fixed "expiring soon" text; from 1 to 7
                    // the day count is put into the message.
                    val secondLine = if(days==0) "即将到期" else "剩余${days}天到期"
                    Text(
                        text = secondLine,
                        modifier = Modifier.offset(y = textSpDp + 2.dp),
                        color = androidx.compose.ui.graphics.Color(0xFFC40000),
                        fontSize = payTextTop,
                        lineHeight = payTextTop,
                        style = textStyle
                    )
                }
            }
        }
    }
}

// Clickable row with the invoice label on the left and the invoice status text plus an icon on the right.
@Composable
private fun InvoiceRow(
    info: UserInfo,
    invoices: List<Map<String, Any?>>,
    onClick: () -> Unit,
) {
    // The row has no ripple, and its right side shows the status text and colour from the invoice
    // helpers followed by an icon-font glyph.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.5.dp)
            .clickable(interactionSource, null, onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.menu_piao),
                contentDescription = null,
                modifier = Modifier.padding(start = 13.dp).size(20.dp),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = "开票宝",
                modifier = Modifier.padding(start = 11.dp),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
        }
        Row(
            modifier = Modifier.padding(end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // invoiceStatusText and invoiceColor receive the same profile and list, so the text
            // and its colour are worked out from the same data.
            val statusText = invoiceStatusText(info, invoices)
            Text(text = statusText, modifier = Modifier.padding(end = 2.5.dp), color = invoiceColor(info, invoices), fontSize = getDisplayService().getFontSize(13f).sp)
            // The first argument is a glyph code for the shared Icon component, drawn at size 13
            // in a grey resource colour.
            Icon("\ueac3", 13f, colorResource(R.color.color_A9A9A9))
        }
    }
}

/**
 * statusImage and icon are drawable resource ids. Unlike the metrics, the card uses the default
 * click indication, and clipping before background and clickable keeps the ripple inside the
 * rounded corners.
 */
@Composable
private fun LiveServiceCard(
    title: String,
    statusImage: Int,
    icon: Int,
    brush: Brush,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(50.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(brush)
            .clickable(
                onClick = onClick
            )
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 20.dp),
        ) {
            // Long titles are cut to one line with an ellipsis, so the status badge below keeps
            // its place in the 50dp card.
            Text(
                text = title,
                fontSize = getDisplayService().getFontSize(15F).sp,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(15F).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Image(
                painter = painterResource(id = statusImage),
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier
                    .padding(top = 0.5.dp)
                    .width(32.dp)
                    .height(16.dp)
            )
        }
        Image(
            painter = painterResource(id = icon),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 20.dp)
                .size(29.dp)
        )
    }
}

/**
 * topMargin is a plain Int read as dp. Clipping comes before background, so the white fill follows
 * the 5dp rounded corners.
 */
@Composable
private fun UserMenuCard(
    topMargin: Int,
    cardBackground: Color,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .padding(start = 15.dp, end = 15.dp, top = topMargin.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .background(cardBackground)
    ) {
        content()
    }
}

private const val DefaultPortraitUrl = "https://download.sample.example/app/46aeda5af72f44ba818423c6cb54799a.png"

@Composable
private fun MenuHorizontalDivider(dividerColor: Color) {
    // Both ends are inset by 52dp, which keeps the line clear of the row icons, and the height is
    // 0.5dp.
    DividerLine(paddingLeft = 52.dp, paddingRight = 52.dp, dividerHeight = 0.5.dp, dividerColor = dividerColor)
}

/**
 * Passes the route and parameters straight to onNavigate, with an empty map instead of null when
 * none are given.
 */
internal fun openUserRoute(
    routeName: String,
    params: Map<String, Any?> = emptyMap(),
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    onNavigate(routeName, params)
}

/**
 * Surrounding spaces are trimmed, and an empty or blank portrait URL falls back to
 * DefaultPortraitUrl.
 */
private fun portraitImageSource(user: UserInfo): String =
    user.portraitUrl.trim().ifBlank { DefaultPortraitUrl }

/**
 * Only the exact status "未开通" counts as non-VIP, so a blank or unknown status counts as VIP.
 */
private fun vipStatus(user: UserInfo): Boolean = user.vip.status != "未开通"

private fun vipDays(user: UserInfo): Int = user.vip.vipDays

/**
 * Removes a fixed URL prefix and the ".png" suffix from the trimmed icon URL, leaving the base
 * name as the version text shown in the VIP badge.
 */
private fun vipVersion(user: UserInfo): String =
    user.vip.icon
        .trim()
        .replace("https://download.sample.example/app/vip/level/", "")
        .replace(".png", "")
        .ifEmpty { "" }

/**
 * A null or unrecognised status maps to the same image as the not-opened state.
 */
private fun liveStatusImage(status: String?): Int =
    when (status) {
        "已开通" -> R.drawable.ucenter_zb3
        "已过期" -> R.drawable.ucenter_zb2
        else -> R.drawable.ucenter_zb1
    }

/**
 * Works out the text colour for the invoice status shown on the trade card.
 */
private fun invoiceColor(user: UserInfo, invoices: List<Map<String, Any?>>): Color {
    // A blank status is treated as "未开通", so it always yields black.
    val status = user.invoice.status.trim().ifBlank { "未开通" }
    return if (status == "已开通" && invoices.isNotEmpty()) {
        // Highlight when the latest invoice is still pending or was rejected.
        val invoiceStatus = invoices.last()["status"].asInt()
        // Only the last list entry is checked: a last status of 2 gives red, while 1 gives black
        // even if earlier entries are 0.
        if (invoiceStatus == -1 || invoiceStatus == 0 || invoiceStatus == 2) {
            Color(0xFFC40000)
        } else {
            Color(0xFF000000)
        }
    } else {
        Color(0xFF000000)
    }
}

/**
 * Opens the share drawer with four fixed items; onClosed is called at the start of every item's
 * click.
 */
private fun openShareDrawer(
    user: UserInfo,
    scope: CoroutineScope,
    controller: ShareDrawerController,
    onClosed: () -> Unit,
) {
    // The link carries SHARE_LINK_CHANNEL and the user id, so a user id of 0 still produces a
    // non-empty link.
    val href = "https://www.sample.example/h5/index.html?channelID=$SHARE_LINK_CHANNEL&userId=${user.userId}"
    controller.open(
        ShareDrawerOptions(
            items =
                listOf(
                    ShareDrawerItem(
                        id = "wechat_friend",
                        label = "微信好友",
                        iconRes = R.drawable.wx,
                        onClick = {
                            onClosed()
                            launchShare(scope) { shareWechat(href, 0) }
                        },
                    ),
                    ShareDrawerItem(
                        id = "wechat_moments",
                        label = "朋友圈",
                        iconRes = R.drawable.pyq,
                        onClick = {
                            onClosed()
                            launchShare(scope) { shareWechat(href, 1) }
                        },
                    ),
                    ShareDrawerItem(
                        id = "wechat_work",
                        label = "企业微信",
                        iconRes = R.drawable.wxwork,
                        onClick = {
                            onClosed()
                            launchShare(scope) { shareWxWork(href) }
                        },
                    ),
                    ShareDrawerItem(
                        id = "copy",
                        label = "复制链接",
                        iconRes = R.drawable.copy,
                        onClick = {
                            onClosed()
                            Uni.setClipboardData(href)
                            Uni.showSuccessToast("已复制到剪贴板")
                        },
                    ),
                ),
        ),
    )
}

/**
 * Returns false with a toast when the link is empty or whitespace; otherwise it returns the result
 * of weChatService.shareWeb, with scene passed as shareType and a fixed title, description and
 * thumbnail.
 */
internal suspend fun shareWechat(href: String, scene: Int): Boolean {
    if (href.trim().isEmpty()) {
        Uni.showToast("分享链接为空")
        return false
    }
    return weChatService.shareWeb(
        url = href,
        config = MessageConfig(
            title = "【示例应用】财务办公系统",
            description = "我正在使用示例应用APP，移动办公更高效！协同办公更轻松！",
            thumb = "https://download.sample.example/app/logo.png",
            shareType = scene,
        ),
    )
}

/**
 * Shows a hint toast first, then hands a LINK share to the system share service and returns its
 * result. An empty or whitespace link stops with a toast and false.
 */
internal suspend fun shareWxWork(href: String): Boolean {
    if (href.trim().isEmpty()) {
        Uni.showToast("分享链接为空")
        return false
    }
    Uni.showToast("请在系统分享面板选择企业微信")
    return systemShareService.share(
        ShareContent(
            type = ShareType.LINK,
            title = "【示例应用】财务办公系统",
            summary = "我正在使用示例应用APP，移动办公更高效！协同办公更轻松！",
            href = href,
            imageUrl = "https://download.sample.example/app/logo.png",
        ),
    )
}

/**
 * A verified user goes to the result page with no parameters; everyone else goes to the
 * verification page with vipFree set to false.
 */
internal fun openIdcardPage(user: UserInfo, onNavigate: (String, Map<String, Any?>) -> Unit) {
    if (user.identity.status == "已实名") {
        openUserRoute("pages/payment/idcard/result/result", onNavigate = onNavigate)
    } else {
        openUserRoute("pages/payment/idcard/idcard", mapOf("vipFree" to false), onNavigate)
    }
}

/**
 * Does nothing for a user id of 0 or below. Otherwise it shows a loading indicator, fetches the
 * corps on the IO dispatcher and hides the indicator before checking the response, so a failure
 * shows its toast without a loading overlay.
 */
internal fun openCorpPage(user: UserInfo, scope: CoroutineScope, onNavigate: (String, Map<String, Any?>) -> Unit) {
    val userId = user.userId
    if (userId <= 0) return
    scope.launch {
        Uni.showLoading()
        val res = withContext(Dispatchers.IO) { corpResponse(userId) }
        Uni.hideLoading()
        if (res.responseCode() != 200) {
            Uni.showFailToast(res.errorMessage())
            return@launch
        }
        val corps = res["data"].asMapList()
        // An empty list opens the registration page; exactly one corp with status 1 opens that
        // corp directly; all other cases, such as two corps or one with status 0, open the list
        // page.
        when {
            corps.isEmpty() -> openUserRoute("pages/payment/corp/corp", onNavigate = onNavigate)
            corps.size == 1 && corps.first()["status"].asInt() == 1 ->
                openUserRoute("pages/user/corp/corp/corp", mapOf("corp" to corps.first()), onNavigate)
            else -> openUserRoute("pages/user/corp/corps/corps", mapOf("corps" to corps), onNavigate)
        }
    }
}

/**
 * Follows the same rules as openCorpPage: no action for a user id of 0 or below, loading around
 * the IO request, and a fail toast for a code other than 200. An empty list opens the
 * authorisation page, and any entries open the finance page with the whole list.
 */
private fun openFinancePage(user: UserInfo, scope: CoroutineScope, onNavigate: (String, Map<String, Any?>) -> Unit) {
    val userId = user.userId
    if (userId <= 0) return
    scope.launch {
        Uni.showLoading()
        val res = withContext(Dispatchers.IO) { financeResponse(userId) }
        Uni.hideLoading()
        if (res.responseCode() != 200) {
            Uni.showFailToast(res.errorMessage())
            return@launch
        }
        val finances = res["data"].asMapList()
        if (finances.isEmpty()) {
            openUserRoute("pages/payment/finance/auth/auth", onNavigate = onNavigate)
        } else {
            openUserRoute("pages/payment/finance/finance/finance", mapOf("list" to finances), onNavigate)
        }
    }
}

/**
 * Only a Map payload gives a patch, and only the four profile keys are read; values are
 * stringified, trimmed and dropped when blank, so {"nickname": " abc ", "phone": ""} becomes
 * {"nickname": "abc"}.
 */
private fun Any?.asUserInfoPatch(): Map<String, String> {
    val source = this
    if (source !is Map<*, *>) return emptyMap()
    return buildMap {
        listOf("portraitUrl", "nickname", "phone", "contactPhone").forEach { key ->
            source[key]?.toString()?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { put(key, it) }
        }
    }
}

/**
 * An empty patch returns the same instance. Otherwise each of the four fields takes the patch
 * value when present and not blank, and keeps its current value when it is missing.
 */
private fun UserInfo.withUserInfoPatch(patch: Map<String, String>): UserInfo {
    if (patch.isEmpty()) return this
    return copy(
        portraitUrl = patch["portraitUrl"]?.takeIf { it.isNotBlank() } ?: portraitUrl,
        nickname = patch["nickname"]?.takeIf { it.isNotBlank() } ?: nickname,
        phone = patch["phone"]?.takeIf { it.isNotBlank() } ?: phone,
        contactPhone = patch["contactPhone"]?.takeIf { it.isNotBlank() } ?: contactPhone,
    )
}
