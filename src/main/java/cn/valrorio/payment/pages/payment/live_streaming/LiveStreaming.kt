/*
 * Renders a two-tab payment page for dy and ks live-streaming shops, with a header tab bar, a
 * horizontal pager and a bottom action overlay for the active tab. Page state is seeded from a
 * LiveStreamingRuntimeStore entry keyed by a session string and copied back into that entry when
 * the page is disposed, so returning to the same session restores tab, scroll offsets and loaded
 * data. A LaunchedEffect keyed on a shared integer counter reads button config and starts the data
 * loads. A lifecycle observer bumps the same counter on later resumes, so passing that counter to
 * payment code links reloads to payment outcomes. Taps go through thin dy and ks wrappers into
 * onBuyClick and onFlow, which check config flags, status strings, agreement and real-name state
 * in a fixed order before calling requestPayment or navigating.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.ScrollState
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.payment.R
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.PaymentZhiboParam
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asText
import kotlinx.coroutines.supervisorScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.payment.models.DyAuthConfig
import cn.valrorio.payment.models.KsConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.RowScope
import cn.valrorio.core.services.getConfigService
import cn.valrorio.payment.models.PaymentZhiboItem
import cn.valrorio.payment.models.asMap
import kotlin.random.Random

/**
 * Route paths of the screens this page links to; the handlers below write their route strings
 * inline as literals.
 */
private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"
private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"
private const val CONTRACT_AUTH_ROUTE = "pages/book/contract/setting/info/auth/auth"
private const val FLOW_ROUTE = "pages/payment/live-streaming/flow"
private const val USER_SERVICES_ROUTE = "pages/user/services/services"

private const val KS_INFO_ROUTE = "pages/payment/live-streaming/ksInfo"
private const val DY_INFO_ROUTE = "pages/payment/live-streaming/dyInfo"

private const val DY_INTRO_URL = "https://download.liveapp.example/app/dyzb-intro2.png?t=2"
private const val KS_INTRO_URL = "https://download.liveapp.example/app/kszb-intro2.png?t=3"
/**
 * Fixed palette: LiveRed drives the dy buttons, the selected tab and the protocol link, LiveOrange
 * drives the ks state button, and LiveWhite is the button text color.
 */
private val LiveRed = Color(0xFFC40000)
private val LiveOrange = Color(0xFFF68B00)
private val LiveWhite = Color(0xFFFFFFFF)

/**
 * Logger tagged with this page's name, shared by the whole file.
 */
private val logger = Logger("PaymentLiveStreamingPage")

/**
 * Entry composable; reads only "index" and "sessionId" from params, and passes route strings plus
 * argument maps to onNavigate.
 */
@Composable
fun LiveStreamingPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Coroutine scope tied to this composition; tab animations and payment calls launched on it
    // are cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // "index" is clamped to the pager's two pages, so 5 becomes 1 and -3 becomes 0; it only
    // changes when params change.
    val initialPage = remember(params) { asInt(params["index"]).coerceIn(0, 1) }
    // 使用页面会话级 key 隔离直播运行时状态。
    val pageSession = remember(params) { asText(params["sessionId"]).ifBlank { "legacy-${userService.runtimeUserId}-${params.hashCode()}" } }
    // Obtained again only when pageSession changes; initialPage is passed to the store, and the
    // pager below starts from the returned activePage.
    val runtimeState = remember(pageSession) { LiveStreamingRuntimeStore.obtain(pageSession, params, initialPage) }

    // Page count is fixed at 2, matching the 0..1 clamp above.
    val pagerState = rememberPagerState(runtimeState.activePage) { 2 }
    // Each intro page keeps its own scroll state, seeded from the saved offset, so each tab
    // reopens where it was left.
    val dyScroll = rememberScrollState(runtimeState.dyScroll)
    val ksScroll = rememberScrollState(runtimeState.ksScroll)
    // These seven states are seeded once per pageSession and handed in this order to
    // resumeObserverEffect, whose onDispose casts them by position; reordering the arguments would
    // make those casts fail at dispose time.
    var agreeState = remember(pageSession) { mutableStateOf(runtimeState.isAgree) }
    var configState = remember(pageSession) { mutableStateOf(runtimeState.config) }
    var dyParamState = remember(pageSession) { mutableStateOf(runtimeState.dyParam) }
    var ksParamState = remember(pageSession) { mutableStateOf(runtimeState.ksParam) }
    var dyListState = remember(pageSession) { mutableStateOf(runtimeState.dyList) }
    var ksListState = remember(pageSession) { mutableStateOf(runtimeState.ksList) }
    val identityStatusState = remember(pageSession) { mutableStateOf(runtimeState.identityStatus) }
    // The tip, dialog and counter states are remembered without a key and are never saved into
    // runtimeState, so they start fresh every time the page enters composition.
    val dyTip = remember { mutableStateOf("") }
    val ksTip = remember { mutableStateOf("") }
    var showDialog = remember { mutableStateOf(false) }
    // Counter passed as refreshState and refreshTick; the load LaunchedEffect is keyed on its
    // value, so any change to it starts a full reload.
    val selectedIndex = remember { mutableIntStateOf(0) }
    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val topBackgroundColor = colorResource(R.color.color_FFFFFF)
    val topActiveTabColor = colorResource(R.color.color_000000)
    val topInactiveTabColor = colorResource(R.color.color_333333)
    val topIndicatorColor = colorResource(R.color.color_DCDCDC)
    // Reading currentPage here makes the page recompose when the pager settles on another tab,
    // which switches the overlay below.
    val currentPage = pagerState.currentPage
    // Real-name counts as done only when the status string is exactly "已实名"; any other value,
    // blank included, counts as not done.
    val identityDone = identityStatusState.value == "已实名"
    // The last entry of each account list is taken as the current record; an empty list gives
    // null.
    val dyRecord = dyListState.value.lastOrNull()
    val ksRecord = ksListState.value.lastOrNull()
    // The intro and overlay stay visible unless the shop is "已开通" and at least one account exists;
    // for example "已开通" with an empty list still gives true, which leads the dy overlay to its
    // submit-info button.
    val showDy = dyParamState.value.status != "已开通" || dyListState.value.isEmpty()
    val showKs = ksParamState.value.status != "已开通" || ksListState.value.isEmpty()
    val liveLoadKey = selectedIndex.intValue
    
    // Config is read synchronously before the loads, so the buttons reflect the latest flags.
    // supervisorScope waits for every child started inside it, and one child's failure does not
    // cancel its siblings.
    LaunchedEffect(liveLoadKey) {
        configState.value = readLiveButtonConfig()
        supervisorScope {
            startLiveStreamingLoads(identityStatusState, dyParamState, ksParamState, dyListState, ksListState)
        }
    }
    // Re-runs whenever the lifecycle owner or the runtime object changes; the old observer is
    // removed and the state saved before the new one is registered.
    DisposableEffect(owner, runtimeState) {
        resumeObserverEffect(owner, selectedIndex, runtimeState, pagerState, dyScroll, ksScroll, agreeState, configState, dyParamState, ksParamState, dyListState, ksListState, identityStatusState, showDialog, dyTip, ksTip)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(topBackgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Remembered so the tab callback keeps the same identity across recompositions; each tap
        // animates the pager to that tab.
        val onTabSelected = remember(scope, pagerState) { { it: Int -> scrollToPage(scope, pagerState, it) } }
        LiveTopTabs(
            currentPage,
            topBackgroundColor,
            topActiveTabColor,
            topInactiveTabColor,
            topIndicatorColor,
            onBack,
            onTabSelected
        )

        // weight(1f) gives this box all the height below the tab bar; overlays are aligned to its
        // bottom and drawn on top of the pager.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(backgroundColor),
            contentAlignment = Alignment.TopStart,
        ) {
            // Both pages compose through pagerPageContent; the page index goes last and picks the
            // tab, while currentPage is passed separately as the payment type.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor)
            ) { page ->
                pagerPageContent(showDy, backgroundColor, dyScroll, onNavigate, currentPage, dyParamState, ksParamState, scope, showKs, ksScroll, selectedIndex, dyListState, configState, dyTip, ksTip, showDialog, ksListState, page)
            }

            // This overlay appears only on the dy page while showDy holds; otherwise the dy page
            // shows DyAuth with its own pay action.
            if (currentPage == 0 && showDy) {
                val paymentState = dyParamState.value
                val agreed = agreeState.value
                // The tip, dialog and counter states are left out of the remember keys because
                // they are remembered once and their references never change.
                val onToggleAgree = remember(agreeState) { { toggleDyAgreement(agreeState) } }
                // currentPage is 0 in this branch, so onProtocol sends "9" as the protocol index.
                val onNavigateProtocol = remember(currentPage, onNavigate) { { openDyProtocol(onNavigate, currentPage) } }
                val onPaymentAction = remember(currentPage, configState, dyParamState, ksParamState, agreeState, scope, onNavigate) {
                    {
                        // Passing currentPage, 0 here, makes onBuyClick check the dyBuy flag and
                        // send type 0 to requestPayment.
                        buyDy(
                            currentPage,
                            configState,
                            dyParamState,
                            ksParamState,
                            agreeState,
                            scope,
                            onNavigate,
                            dyTip,
                            ksTip,
                            showDialog,
                            selectedIndex
                        )
                    }
                }
                val onNavigateDyInfo = remember(scope, onNavigate) { { identityAuthDy(scope, onNavigate) } }
                val onNavigateFlow = remember(onNavigate) { { goServiceDy(onNavigate) } }
                // Keyed on dyRecord, so the callback is rebuilt whenever the last dy account
                // changes and never opens a stale record.
                val onViewRecord = remember(dyRecord, onNavigate) { { onDyInfoDy(dyRecord, onNavigate) } }
                // The validity message is built here for the dy overlay, while the ks overlay
                // builds its own from param.endTime.
                LiveDyBottomOverlay(
                    paymentState,
                    dyRecord,
                    agreed,
                    identityDone,
                    "抖音直播微店有效期至 ${paymentState.endTime}",
                    topBackgroundColor,
                    topActiveTabColor,
                    topIndicatorColor,
                    onToggleAgree,
                    onNavigateProtocol,
                    onPaymentAction,
                    onNavigateDyInfo,
                    onNavigateFlow,
                    onViewRecord,
                    Modifier.align(Alignment.BottomCenter)
                )
            }

            // ks counterpart of the dy overlay; the differences are orange buttons, a ks info
            // action and an extra flow button.
            if (currentPage == 1 && showKs) {
                val paymentState = ksParamState.value
                val agreed = agreeState.value
                val onToggleAgree = remember(agreeState) { { toggleKsAgreement(agreeState) } }
                // currentPage is 1 in this branch, so the protocol index sent is "10".
                val onNavigateProtocol = remember(currentPage, onNavigate) { { openKsProtocol(onNavigate, currentPage) } }
                val onPaymentAction = remember(currentPage, configState, dyParamState, ksParamState, agreeState, scope, onNavigate) {
                    {
                        buyKs(
                            currentPage,
                            configState,
                            dyParamState,
                            ksParamState,
                            agreeState,
                            scope,
                            onNavigate,
                            dyTip,
                            ksTip,
                            showDialog,
                            selectedIndex
                        )
                    }
                }
                val onNavigateKsInfo = remember(scope, onNavigate) { { identityAuthKs(scope, onNavigate) } }
                val bindingRecord = ksRecord
                // The latest ks account feeds both the info action and the flow action; a null
                // record still reaches onKsInfo.
                val onUnbind = remember(bindingRecord, onNavigate) { { onKsInfoKs(bindingRecord, onNavigate) } }
                val bindingRecordForContract = bindingRecord
                // onFlow runs with tab 1 here, so it follows the ks checks; dyRecord is passed
                // along but only the tab 0 path reads it.
                val onSelectContract = remember(currentPage, configState, dyParamState, identityDone, dyRecord, onNavigate, ksParamState, bindingRecordForContract) {
                    {
                        onFlowClick(
                            currentPage,
                            identityDone,
                            dyRecord,
                            onNavigate,
                            bindingRecordForContract,
                            configState,
                            dyParamState,
                            ksParamState
                        )
                    }
                }
                LiveKsBottomOverlay(
                    paymentState,
                    bindingRecordForContract,
                    agreed,
                    identityDone,
                    topBackgroundColor,
                    topActiveTabColor,
                    topIndicatorColor,
                    onToggleAgree,
                    onNavigateProtocol,
                    onPaymentAction,
                    onNavigateKsInfo,
                    onUnbind,
                    onSelectContract,
                    Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}

/**
 * Modal result handler: only a confirm opens the service page, and a cancel does nothing.
 */
private fun onKsInfoServiceResult(navigate: (String, Map<String, Any>) -> Unit, result: UniShowModalResult) {
    if (result.confirm) {
        goService(navigate)
    }
}

/**
 * On confirm, opens the ks info route with the account serialized by toRouteMap under the "info"
 * key.
 */
private fun onKsInfoAccountResult(navigate: (String, Map<String, Any>) -> Unit, ksAccount: KsAccount, result: UniShowModalResult) {
    if (result.confirm) {
        navigate(
            "pages/payment/live-streaming/ksInfo",
            mapOf("info" to ksAccount.toRouteMap()),
        )
    }
}

/**
 * Maps the tab to a protocol index string: 1 gives "10", and every other value, including 0, gives
 * "9".
 */
private fun onProtocol(navigate: (String, Map<String, Any>) -> Unit, protocolIndex: Int) {
    navigate("pages/common/protocol/protocol", mapOf("index" to if (protocolIndex == 1) "10" else "9"))
}

/**
 * Checks run in a fixed order: tab config flag, then agreement, then payment. For example, tab 0
 * with dyBuy off and status "已开通" shows the no-renewal toast and returns before agreement is
 * checked. A tabIndex outside 0 and 1 skips both flag checks.
 */
private fun onBuyClick(tabIndex: Int, buttonConfigState: MutableState<LiveButtonConfig>, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>, agreedState: MutableState<Boolean>, scope: CoroutineScope, navigate: (String, Map<String, Any>) -> Unit, firstTextState: MutableState<String>, secondTextState: MutableState<String>, flagState: MutableState<Boolean>, refreshState: MutableIntState) {
    if (tabIndex == 0 && !readButtonConfig(buttonConfigState).dyBuy) {
        // The toast text depends only on whether the status is "已开通" (renewal) or anything else
        // (new opening).
        val t = if (readZhiboParam(zhiboParamState).status == "已开通") "抖音微店暂时不接收续费" else "抖音微店暂时不接收新开"
        Uni.showToast(t)
        return
    }
    if (tabIndex == 1 && !readButtonConfig(buttonConfigState).ksBuy) {
        val t = if (readKsParam(ksParamState).status == "已开通") "快手微店暂时不接收续费" else "快手微店暂时不接收新开"
        Uni.showToast(t)
        return
    }
    // Agreement is checked after the flags, so a disabled-flag toast takes priority over the
    // agreement prompt.
    if (!isProtocolAgreed(agreedState)) {
        Uni.showToast("请阅读并同意服务协议")
        return
    }
    // The state holders themselves are passed so requestPayment can write tips, its processing
    // flag and the refresh counter back into this page.
    requestPayment(
        scope = scope,
        type = tabIndex,
        zhiboParam = zhiboParamState,
        ksParam = ksParamState,
        navigate = navigate,
        callbackKey = firstTextState,
        callbackSubscription = secondTextState,
        isPayProcessing = flagState,
        refreshTick = refreshState,
    )
}

/**
 * Guards the flow button for each tab in order: config flag, "已开通" status, real-name, then account
 * status. An account with status 1 goes to the flow route for that tab; every other case, null
 * account included, goes to the info handler.
 */
private fun onFlow(tabIndex: Int, realNameDone: Boolean, dyAccount: DyAccount?, navigate: (String, Map<String, Any>) -> Unit, ksAccount: KsAccount?, buttonConfigState: MutableState<LiveButtonConfig>, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>) {
    if (tabIndex == 0) {
        if (!readButtonConfig(buttonConfigState).dyBuy) {
            val t = if (readZhiboParam(zhiboParamState).status == "已开通") "抖音微店暂时不接收续费" else "抖音微店暂时不接收新开"
            Uni.showToast(t)
            return
        }
        if (readZhiboParam(zhiboParamState).status != "已开通") {
            Uni.showToast("您暂未开通抖音微店")
            return
        }
        if (!realNameDone) {
            Uni.showToast("请先实名认证")
            return
        }
        // A null account makes the safe call yield null, which is not equal to 1, so it falls
        // through to onDyInfo.
        if (dyAccount?.status == 1) {
            navigate("pages/payment/live-streaming/flow", mapOf("index" to 0))
            return
        }
        onDyInfo(dyAccount, navigate)
        return
    }
    // Any tabIndex other than 0 reaches the ks checks.
    if (!readButtonConfig(buttonConfigState).ksBuy) {
        val t = if (readKsParam(ksParamState).status == "已开通") "快手微店暂时不接收续费" else "快手微店暂时不接收新开"
        Uni.showToast(t)
        return
    }
    if (readKsParam(ksParamState).status != "已开通") {
        Uni.showToast("您暂未开通快手微店")
        return
    }
    if (!realNameDone) {
        Uni.showToast("请先实名认证")
        return
    }
    if (ksAccount?.status == 1) {
        navigate("pages/payment/live-streaming/flow", mapOf("index" to 1))
        return
    }
    onKsInfo(ksAccount, navigate)
}

/**
 * Registers a resume observer for the page and, on dispose, writes the page's state into
 * runtimeState. The ten state arguments are positional: 1 agreement, 2 config, 3 dy param, 4 ks
 * param, 5 dy list, 6 ks list, 7 identity status, then dialog and the two tips.
 */
private fun DisposableEffectScope.resumeObserverEffect(owner: LifecycleOwner, refreshState: MutableIntState, runtimeState: LiveStreamingRuntimeState, pagerState: PagerState, dyScroll: ScrollState, ksScroll: ScrollState, disposeState1: MutableState<*>, disposeState2: MutableState<*>, disposeState3: MutableState<*>, disposeState4: MutableState<*>, disposeState5: MutableState<*>, disposeState6: MutableState<*>, disposeState7: MutableState<*>, disposeState8: MutableState<*>, disposeState9: MutableState<*>, disposeState10: MutableState<*>, ): DisposableEffectResult {
    // The first resume is skipped; only later resumes refresh the page.
    var first = true
    // Adding an observer to a lifecycle that is already resumed replays events up to the current
    // state, ON_RESUME included. The first resume is therefore the page's own entry, which the
    // LaunchedEffect already covers.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            if (first) {
                first = false
            } else {
                // Hands over the same counter that keys the load effect, so a return to this
                // screen triggers a reload through it.
                refreshAll(refreshState)
            }
        }
    }
    // Observer registration happens during the effect, so it lasts exactly as long as this
    // effect's keys stay the same.
    owner.lifecycle.addObserver(observer)
    // The observer is removed first so no refresh can fire after disposal. The current page, both
    // scroll offsets and the data states are then snapshotted for the next obtain of this session.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        runtimeState.activePage = pagerState.currentPage
        runtimeState.dyScroll = dyScroll.value
        runtimeState.ksScroll = ksScroll.value
        // Only states 1 to 7 are copied back, so the dialog flag and the tips are not restored on
        // re-entry.
        @Suppress("UNCHECKED_CAST")
        run {
            runtimeState.isAgree = disposeState1.value as Boolean
            runtimeState.config = disposeState2.value as LiveButtonConfig
            runtimeState.dyParam = disposeState3.value as PaymentZhiboParam
            runtimeState.ksParam = disposeState4.value as KsParam
            runtimeState.dyList = disposeState5.value as List<DyAccount>
            runtimeState.ksList = disposeState6.value as List<KsAccount>
            runtimeState.identityStatus = disposeState7.value as String
        }
    }
}

/**
 * Each tap launches a separate animation; a newer pager scroll interrupts one already running, so
 * the last tap wins.
 */
private fun scrollToPage(scope: CoroutineScope, pagerState: PagerState, tabIndex: Int) {
    scope.launch {
        pagerState.animateScrollToPage(tabIndex)
    }
}

/**
 * Index 0 is the dy page and any other index is the ks page. Each page shows either the scrollable
 * intro image or the auth component, depending on its flag.
 */
@Composable
private fun PagerScope.pagerPageContent(showDyIntro: Boolean, introValue: Color, dyIntroScroll: ScrollState, navigate: (String, Map<String, Any?>) -> Unit, tabIndex: Int, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>, scope: CoroutineScope, showKsIntro: Boolean, ksIntroScroll: ScrollState, refreshState: MutableIntState, dyAccountsState: MutableState<List<DyAccount>>, buttonConfigState: MutableState<LiveButtonConfig>, firstTextState: MutableState<String>, secondTextState: MutableState<String>, flagState: MutableState<Boolean>, ksAccountsState: MutableState<List<KsAccount>>, index: Int, ) {
    if (index == 0) {
        if (showDyIntro) {
            LiveIntroContent(
                url = "https://download.mall.example/app/dyzb-intro2.png?t=2",
                pageBackground = introValue,
                scrollState = dyIntroScroll,
            )
        } else {
            // DyAuthConfig gets dyAdd and dyBuy from the button config, reading the state twice
            // within one composition pass.
            DyAuth(
                onNavigate = navigate,
                dyList = readDyAccounts(dyAccountsState),
                dyParam = readZhiboParam(zhiboParamState),
                config = DyAuthConfig(readButtonConfig(buttonConfigState).dyAdd, readButtonConfig(buttonConfigState).dyBuy, ),
                onPay = remember(tabIndex, zhiboParamState, ksParamState, scope, navigate) {
                    {
                        requestPayment(
                            scope = scope,
                            type = tabIndex,
                            zhiboParam = zhiboParamState,
                            ksParam = ksParamState,
                            navigate = navigate,
                            callbackKey = firstTextState,
                            callbackSubscription = secondTextState,
                            isPayProcessing = flagState,
                            refreshTick = refreshState,
                        )
                    }
                },
            )
        }
    } else {
        if (showKsIntro) {
            LiveIntroContent(
                url = "https://download.mall.example/app/kszb-intro2.png?t=3",
                pageBackground = introValue,
                scrollState = ksIntroScroll,
            )
        } else {
            // KsConfig takes only the ksBuy flag.
            KsAuthPage(
                onNavigate = navigate,
                ksList = readKsAccounts(ksAccountsState),
                ksParam = readKsParam(ksParamState),
                config = KsConfig(readButtonConfig(buttonConfigState).ksBuy, ),
                onPay = remember(tabIndex, zhiboParamState, ksParamState, scope, navigate) {
                    {
                        requestPayment(
                            scope = scope,
                            type = tabIndex,
                            zhiboParam = zhiboParamState,
                            ksParam = ksParamState,
                            navigate = navigate,
                            callbackKey = firstTextState,
                            callbackSubscription = secondTextState,
                            isPayProcessing = flagState,
                            refreshTick = refreshState,
                        )
                    }
                },
            )
        }
    }
}

/**
 * Flips the shared agreement flag; the dy and ks pages use the same state, so agreeing on one tab
 * also counts on the other.
 */
private fun toggleDyAgreement(state: MutableState<Boolean>) {
    setProtocolAgreed(state, !isProtocolAgreed(state))
}

/**
 * Forwards the tab index so onProtocol can map it to a protocol index.
 */
private fun openDyProtocol(navigate: (String, Map<String, Any>) -> Unit, protocolIndex: Int) {
    onProtocol(navigate, protocolIndex)
}

/**
 * dy and ks buy wrappers forward to the same onBuyClick; only tabIndex tells the tabs apart.
 */
private fun buyDy(tabIndex: Int, buttonConfigState: MutableState<LiveButtonConfig>, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>, agreedState: MutableState<Boolean>, scope: CoroutineScope, navigate: (String, Map<String, Any>) -> Unit, firstTextState: MutableState<String>, secondTextState: MutableState<String>, flagState: MutableState<Boolean>, refreshState: MutableIntState) {
    onBuyClick(tabIndex, buttonConfigState, zhiboParamState, ksParamState, agreedState, scope, navigate, firstTextState, secondTextState, flagState, refreshState)
}

/**
 * Both identity wrappers share identityAuth, so dy and ks real-name go through one path.
 */
private fun identityAuthDy(scope: CoroutineScope, navigate: (String, Map<String, Any>) -> Unit) {
    identityAuth(scope, navigate)
}

private fun goServiceDy(navigate: (String, Map<String, Any>) -> Unit) {
    goService(navigate)
}

/**
 * Forwards a possibly null record unchanged.
 */
private fun onDyInfoDy(account: DyAccount?, navigate: (String, Map<String, Any>) -> Unit) {
    onDyInfo(account, navigate)
}

private fun toggleKsAgreement(state: MutableState<Boolean>) {
    setProtocolAgreed(state, !isProtocolAgreed(state))
}

private fun openKsProtocol(navigate: (String, Map<String, Any>) -> Unit, protocolIndex: Int) {
    onProtocol(navigate, protocolIndex)
}

private fun buyKs(tabIndex: Int, buttonConfigState: MutableState<LiveButtonConfig>, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>, agreedState: MutableState<Boolean>, scope: CoroutineScope, navigate: (String, Map<String, Any>) -> Unit, firstTextState: MutableState<String>, secondTextState: MutableState<String>, flagState: MutableState<Boolean>, refreshState: MutableIntState) {
    onBuyClick(tabIndex, buttonConfigState, zhiboParamState, ksParamState, agreedState, scope, navigate, firstTextState, secondTextState, flagState, refreshState)
}

private fun identityAuthKs(scope: CoroutineScope, navigate: (String, Map<String, Any>) -> Unit) {
    identityAuth(scope, navigate)
}

private fun onKsInfoKs(ksAccount: KsAccount?, navigate: (String, Map<String, Any>) -> Unit) {
    onKsInfo(ksAccount, navigate)
}

/**
 * Forwarder used by the ks overlay's flow button.
 */
private fun onFlowClick(tabIndex: Int, realNameDone: Boolean, dyAccount: DyAccount?, navigate: (String, Map<String, Any>) -> Unit, ksAccount: KsAccount?, buttonConfigState: MutableState<LiveButtonConfig>, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>) {
    onFlow(tabIndex, realNameDone, dyAccount, navigate, ksAccount, buttonConfigState, zhiboParamState, ksParamState)
}

// Top tab bar of the live streaming page: a status-bar-aware column holding the
// tab row with its two selectable tab items, a back control, and a bottom divider.
@Composable
private fun LiveTopTabs(
    activePage: Int,
    navBackground: Color,
    primaryTextColor: Color,
    navTextColor: Color,
    dividerColor: Color,
    onBack: () -> Unit,
    onTabClick: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(navBackground)
            .statusBarsPadding(),
    ) {
        // A 50 dp bar with the tab row centered; the back box is aligned to the start inside the
        // same Box, so it overlaps the bar rather than pushing the tabs aside.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(navBackground),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier.height(50.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LiveTabItem("抖音微店", activePage == 0, primaryTextColor) { onTabClick(0) }
                LiveTabItem("快手微店", activePage == 1, primaryTextColor) { onTabClick(1) }
            }
            // The 44 dp touch target reacts on press through the shared press-effect modifier,
            // anchored on the left.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(44.dp)
                    .height(44.dp)
                    .pressEffectClickable(PressPosition.Left, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph comes from the shared Icon component at size 20 in the nav text color.
                Icon("\ueab4", 20f, navTextColor, FontWeight.Bold)
            }
        }
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
    }
}


/**
 * Each tab is fixed at 125 dp, so the two tabs take 250 dp centered in the bar, whatever the label
 * length.
 */
@Composable
private fun LiveTabItem(
    title: String,
    selected: Boolean,
    primaryTextColor: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(125.dp)
            .height(50.dp)
            .clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The font size is scaled through the display service, and the label is clipped to one
        // line with an ellipsis.
        Text(
            text = title,
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
            color = if (selected) LiveRed else primaryTextColor,
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )

        // Underline indicator, only visible on the selected tab
        Box(
            modifier = Modifier
                .width(65.dp)
                .height(8.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (selected) LiveRed else Color.Transparent)
        )
    }
}

/**
 * Full-width intro image in a vertically scrolling column; the column keeps the scroll state
 * passed in, so the offset survives tab switches.
 */
@Composable
private fun LiveIntroContent(
    url: String,
    pageBackground: Color,
    scrollState: ScrollState
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // FillWidth lets the image height follow its aspect ratio; the null description leaves the
        // image out of accessibility text.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )

        // Leaves room so the bottom overlay does not cover the end of the image
        Spacer(modifier = androidx.compose.ui.Modifier.height(120.dp))
    }
}


/**
 * The top row shows validity when the status is "已开通" and the agreement row otherwise. The button
 * is chosen by the first matching branch; for example, "已开通", verified, with account status 2
 * shows the failed label wired to onRetryClick.
 */
@Composable
private fun LiveDyBottomOverlay(
    param: PaymentZhiboParam,
    account: DyAccount?,
    isAgree: Boolean,
    isVerified: Boolean,
    statusMsg: String,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    onAgreeToggle: () -> Unit,
    onProtocol: () -> Unit,
    onRenewClick: () -> Unit,
    onIdentityAuth: () -> Unit,
    onSubmitInfo: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    LiveBottomOverlayContainer(
        cardBackground = cardBackground,
        dividerColor = dividerColor,
        modifier = modifier
    ) {
        // Once opened, the agreement row is replaced by the validity message, so renewing through
        // this overlay never shows the toggle.
        if (param.status == "已开通") {
            LiveValidityRow(
                text = statusMsg,
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor
            )
        } else {
            LiveAgreementRow(
                text = "《车商记快手小程序服务协议》",
                isAgree = isAgree,
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor,
                onAgreeToggle = onAgreeToggle,
                onProtocol = onProtocol
            )
        }

        LiveBottomButtonRow(cardBackground = cardBackground, dividerColor = dividerColor) {
            Spacer(modifier = Modifier.width(15.dp))
            // account.status: 0 = under review, 1 = approved, 2 = review failed
            if (param.status == "过期") {
                // "过期" is checked first, so expiry wins over the verification and account states.
                LivePrimaryButton(
                    "已过期 请重新开通",
                    LiveRed,
                    Modifier.weight(1f),
                    onRenewClick
                )
            } else if (param.status == "已开通" && !isVerified) {
                LivePrimaryButton(
                    "请点此处实名认证",
                    LiveRed,
                    Modifier.weight(1f),
                    onIdentityAuth
                )
            } else if (param.status == "已开通" && isVerified && account == null) {
                LivePrimaryButton(
                    "请联系车商记客服提交资料",
                    LiveRed,
                    Modifier.weight(1f),
                    onSubmitInfo
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 0) {
                // The hint is shown as smaller subText after the main label.
                LivePrimaryButton(
                    "等待抖音官方审核中",
                    LiveRed,
                    Modifier.weight(1f),
                    onRetryClick,
                    "（一般3个工作日左右）"
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 1) {
                LivePrimaryButton(
                    "续费",
                    LiveRed,
                    Modifier.weight(1f),
                    onRenewClick
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 2) {
                LivePrimaryButton(
                    "审核失败",
                    LiveRed,
                    Modifier.weight(1f),
                    onRetryClick
                )
            } else {
                // The fallback covers any other status, plus "已开通" with an account status outside
                // 0 to 2.
                LivePrimaryButton(
                    "立即开通",
                    LiveRed,
                    Modifier.weight(1f),
                    onRenewClick
                )
            }
            Spacer(modifier = Modifier.width(15.dp))
        }
    }
}

/**
 * Same status cascade as the dy overlay but in orange; the account-related states open onKsInfo. A
 * second, always-visible red button starts the flow.
 */
@Composable
private fun LiveKsBottomOverlay(
    param: KsParam,
    account: KsAccount?,
    isAgree: Boolean,
    isVerified: Boolean,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    onAgreeToggle: () -> Unit,
    onProtocol: () -> Unit,
    onBuyClick: () -> Unit,
    onIdentityAuth: () -> Unit,
    onKsInfo: () -> Unit,
    onFlow: () -> Unit,
    modifier: Modifier = Modifier
) {
    LiveBottomOverlayContainer(
        cardBackground = cardBackground,
        dividerColor = dividerColor,
        modifier = modifier
    ) {
        if (param.status == "已开通") {
            LiveValidityRow(
                text = "快手直播微店有效期至 ${param.endTime}",
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor
            )
        } else {
            LiveAgreementRow(
                text = "《车商记快手小程序服务协议》",
                isAgree = isAgree,
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                dividerColor = dividerColor,
                onAgreeToggle = onAgreeToggle,
                onProtocol = onProtocol
            )
        }

        // Two weighted buttons share the width equally after the 15 + 10 + 15 dp of spacers.
        LiveBottomButtonRow(cardBackground = cardBackground, dividerColor = dividerColor) {
            Spacer(modifier = Modifier.width(15.dp))
            if (param.status == "过期") {
                LivePrimaryButton(
                    "已过期 请重新开通",
                    LiveOrange,
                    Modifier.weight(1f),
                    onBuyClick
                )
            } else if (param.status == "已开通" && !isVerified) {
                LivePrimaryButton(
                    "请点此处实名认证",
                    LiveOrange,
                    Modifier.weight(1f),
                    onIdentityAuth
                )
            } else if (param.status == "已开通" && isVerified && account == null) {
                LivePrimaryButton(
                    "绑定快手账号",
                    LiveOrange,
                    Modifier.weight(1f),
                    onKsInfo
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 0) {
                LivePrimaryButton(
                    "等待审核中",
                    LiveOrange,
                    Modifier.weight(1f),
                    onKsInfo
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 1) {
                LivePrimaryButton(
                    "续费",
                    LiveOrange,
                    Modifier.weight(1f),
                    onBuyClick
                )
            } else if (param.status == "已开通" && isVerified && account != null && account.status == 2) {
                LivePrimaryButton(
                    "审核失败",
                    LiveOrange,
                    Modifier.weight(1f),
                    onKsInfo
                )
            } else {
                LivePrimaryButton(
                    "立即开通",
                    LiveOrange,
                    Modifier.weight(1f),
                    onBuyClick
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            // Always shown; the gating for this button happens inside onFlow through toasts.
            LivePrimaryButton("快手挂载流程", LiveRed, Modifier.weight(1f), onFlow)
            Spacer(modifier = Modifier.width(15.dp))
        }
    }
}

// Two composable overlay pieces of the live streaming screen: a bottom container
// that hosts slotted content above a divider, and a validity row that shows a
// line of text centred in a tinted strip.
@Composable
private fun LiveBottomOverlayContainer(
    cardBackground: Color,
    dividerColor: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // navigationBarsPadding keeps the slotted content above the system navigation bar; the divider
    // closes the bottom.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBackground)
            .navigationBarsPadding(),
    ) {
        content()
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
    }
}

@Composable
private fun LiveValidityRow(
    text: String,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
) {
    // Fixed at 40 dp with a divider on top; the inner Box fills the rest and centers a single
    // ellipsized line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(cardBackground),
    ) {
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = text,
                color = primaryTextColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}


// Agreement row: a divider, a tappable agree toggle with its label, and a tappable protocol link.
@Composable
private fun LiveAgreementRow(
    text: String,
    isAgree: Boolean,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    onAgreeToggle: () -> Unit,
    onProtocol: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().background(cardBackground)) {
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The check image and its label share one clickable row, so tapping either toggles the
            // agreement.
            Row(
                modifier = Modifier.clickable { onAgreeToggle.invoke() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The drawable switches between the checked and the empty toggle according to
                // isAgree.
                Image(
                    painter = painterResource(if (isAgree) R.drawable.toggle_check else R.drawable.toggle_bg),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 15.dp)
                        .size(17.dp)
                )

                Text(
                    text = "我已阅读并同意",
                    modifier = Modifier.padding(start = 8.dp),
                    color = primaryTextColor,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    maxLines = 1
                )
            }

            // weight(1f) gives the link the remaining width so long names ellipsize while the
            // trailing "。" stays visible.
            Text(
                text = text,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .weight(1f)
                    .clickable { onProtocol.invoke() },
                color = LiveRed,
                fontSize = getDisplayService().getFontSize(13f).sp,
                textDecoration = TextDecoration.Underline,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            Text(text = "。", color = primaryTextColor, fontSize = getDisplayService().getFontSize(14f).sp)
        }
    }
}

// Bottom button bar: a card with a thin divider above a fixed-height row of content.
@Composable
private fun LiveBottomButtonRow(
    cardBackground: Color,
    dividerColor: Color,
    content: @Composable RowScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )
        // 54 dp minus 6 dp padding at top and bottom leaves 42 dp, the exact height of
        // LivePrimaryButton.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(top = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            content()
        }
    }
}


/**
 * A 42 dp pill; a 21 dp corner radius is half the height, which makes the ends fully round. The
 * caller's modifier sets the width, usually through weight.
 */
@Composable
private fun LivePrimaryButton(
    text: String,
    background: Color,
    modifier: Modifier,
    onClick: () -> Unit,
    subText: String = ""
) {
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(background)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = text,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    color = LiveWhite,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // subText is drawn only when it has non-blank content; the default empty string
                // shows the main label alone.
                if (subText.isNotBlank()) {
                    Text(
                        text = subText,
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        color = LiveWhite,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }
            }
        }
    }
}

/**
 * Builds fresh flags from the config service's current config on each call; the load effect calls
 * it on every refresh.
 */
internal fun readLiveButtonConfig(): LiveButtonConfig {
    val config = getConfigService().getConfig()
    // dyAdd is always on. Each buy option is on for any nonzero config value, so negative
    // values enable it too.
    return LiveButtonConfig(
        dyAdd = true,
        dyBuy = config.dyBuy != 0,
        ksBuy = config.ksBuy != 0
    )
}

/**
 * Blank item fields keep the existing value; price tries money, then the item's price, then the
 * old price. For example, money "", item price "99" and old price "88" give "99". date is always
 * replaced by endTime, even when that is blank.
 */
internal fun PaymentZhiboParam.mergeDy(item: PaymentZhiboItem): PaymentZhiboParam {
    return copy(
        zhiboId = item.zhiboId.ifBlank { zhiboId },
        name = item.name.ifBlank { name },
        price = item.money.ifBlank { item.price.ifBlank { price } },
        date = item.endTime,
        status = item.status.ifBlank { status }
    )
}

/**
 * Same merge rule as mergeDy, applied to a KsParam.
 */
internal fun KsParam.mergeKs(item: PaymentZhiboItem): KsParam {
    return copy(
        zhiboId = item.zhiboId.ifBlank { zhiboId },
        name = item.name.ifBlank { name },
        price = item.money.ifBlank { item.price.ifBlank { price } },
        date = item.endTime,
        status = item.status.ifBlank { status }
    )
}

/**
 * Millisecond timestamp plus a random number from 0 to 9999, so two ids made in the same
 * millisecond match only if the random parts are equal.
 */
internal fun buildPaymentCallbackId(): String {
    return "zhibo-payment-${System.currentTimeMillis()}-${Random.nextInt(10000)}"
}

// Accepts either a plain URI string or a map carrying it under "uri", "url" or "item".
internal fun resolveContractAuthUri(value: Any?): String {
    // The text form is computed first, but it is returned directly only when the input is a
    // String.
    val text = value.asText()
    // A blank string does not return here; it falls through to the map lookup.
    if (value is String && text.isNotBlank()) {
        return text.trim()
    }
    // Any non-map value becomes an empty map, so the result then comes from asText of missing
    // keys. The first non-blank of uri, url and item wins and is trimmed; for example, a blank
    // "uri" with "url" set to " x " gives "x".
    val map = value.asMap().orEmpty()
    return map["uri"].asText()
        .ifBlank { map["url"].asText() }
        .ifBlank { map["item"].asText() }
        .trim()
}

/**
 * Reads and writes of the agreement flag go through these two helpers, which the toggles and
 * onBuyClick share.
 */
private fun isProtocolAgreed(state: MutableState<Boolean>): Boolean = state.value

private fun setProtocolAgreed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Thin setters that only assign the state value; each write makes the composables reading that
 * state recompose.
 */
private fun setLiveButtonConfig(state: MutableState<LiveButtonConfig>, value: LiveButtonConfig) {
    state.value = value
}

internal fun setPaymentParam(state: MutableState<PaymentZhiboParam>, value: PaymentZhiboParam) {
    state.value = value
}

internal fun setKsParam(state: MutableState<KsParam>, value: KsParam) {
    state.value = value
}

internal fun setDyAccounts(state: MutableState<List<DyAccount>>, value: List<DyAccount>) {
    state.value = value
}

internal fun setKsAccounts(state: MutableState<List<KsAccount>>, value: List<KsAccount>) {
    state.value = value
}

/**
 * Shares its body with setKsAuthStatus below; each writes whatever string it receives.
 */
internal fun setDyAuthStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setKsAuthStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTextState(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writes intValue directly; the load effect is keyed on this value, so writing a new one to the
 * page counter starts a reload.
 */
private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}
