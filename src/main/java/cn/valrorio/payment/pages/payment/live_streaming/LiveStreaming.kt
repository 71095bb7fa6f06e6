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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBackIos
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

private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"
private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"
private const val CONTRACT_AUTH_ROUTE = "pages/book/contract/setting/info/auth/auth"
private const val FLOW_ROUTE = "pages/payment/live-streaming/flow"
private const val USER_SERVICES_ROUTE = "pages/user/services/services"

private const val KS_INFO_ROUTE = "pages/payment/live-streaming/ksInfo"
private const val DY_INFO_ROUTE = "pages/payment/live-streaming/dyInfo"

private const val DY_INTRO_URL = "https://download.liveapp.example/app/dyzb-intro2.png?t=2"
private const val KS_INTRO_URL = "https://download.liveapp.example/app/kszb-intro2.png?t=3"
private val LiveRed = Color(0xFFC40000)
private val LiveOrange = Color(0xFFF68B00)
private val LiveWhite = Color(0xFFFFFFFF)

private val logger = Logger("PaymentLiveStreamingPage")

@Composable
fun LiveStreamingPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // Clamped to the two pager pages, so an index of 5 opens page 1 and -1 opens page 0.
    val initialPage = remember(params) { asInt(params["index"]).coerceIn(0, 1) }
    // 使用页面会话级 key 隔离直播运行时状态。
    val pageSession = remember(params) { asText(params["sessionId"]).ifBlank { "legacy-${userService.runtimeUserId}-${params.hashCode()}" } }
    // The store entry is keyed by the session string, and remember(pageSession) asks for it again
    // whenever the session changes.
    val runtimeState = remember(pageSession) { LiveStreamingRuntimeStore.obtain(pageSession, params, initialPage) }

    // The page count of 2 must match the clamp on initialPage and the tab indices 0 and 1 in
    // LiveTopTabs.
    val pagerState = rememberPagerState(runtimeState.activePage) { 2 }
    val dyScroll = rememberScrollState(runtimeState.dyScroll)
    val ksScroll = rememberScrollState(runtimeState.ksScroll)
    // These holders are keyed on pageSession, so a new session starts them from that session's
    // stored runtime values.
    var agreeState = remember(pageSession) { mutableStateOf(runtimeState.isAgree) }
    var configState = remember(pageSession) { mutableStateOf(runtimeState.config) }
    var dyParamState = remember(pageSession) { mutableStateOf(runtimeState.dyParam) }
    var ksParamState = remember(pageSession) { mutableStateOf(runtimeState.ksParam) }
    var dyListState = remember(pageSession) { mutableStateOf(runtimeState.dyList) }
    var ksListState = remember(pageSession) { mutableStateOf(runtimeState.ksList) }
    val identityStatusState = remember(pageSession) { mutableStateOf(runtimeState.identityStatus) }
    // Unlike the holders above, the tips, the dialog flag and selectedIndex are not keyed, so they
    // keep their values when pageSession changes.
    val dyTip = remember { mutableStateOf("") }
    val ksTip = remember { mutableStateOf("") }
    var showDialog = remember { mutableStateOf(false) }
    val selectedIndex = remember { mutableIntStateOf(0) }
    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val topBackgroundColor = colorResource(R.color.color_FFFFFF)
    val topActiveTabColor = colorResource(R.color.color_000000)
    val topInactiveTabColor = colorResource(R.color.color_333333)
    val topIndicatorColor = colorResource(R.color.color_DCDCDC)
    val currentPage = pagerState.currentPage
    // This is an exact string match, so any other status text, including blank, counts as not
    // verified.
    val identityDone = identityStatusState.value == "已实名"
    // The last list entry is treated as the current account. It is null when the list is empty.
    val dyRecord = dyListState.value.lastOrNull()
    val ksRecord = ksListState.value.lastOrNull()
    // The overlay is hidden only when the status is exactly "已开通" and at least one account exists.
    // A paid status with an empty list still shows it.
    val showDy = dyParamState.value.status != "已开通" || dyListState.value.isEmpty()
    val showKs = ksParamState.value.status != "已开通" || ksListState.value.isEmpty()
    val liveLoadKey = selectedIndex.intValue
    
    // Keyed only on selectedIndex, so writing a new value to it cancels any load in flight and
    // reloads the config and account data. The first composition always runs it once.
    LaunchedEffect(liveLoadKey) {
        // The config is assigned before the data load starts, so it is updated even if the load
        // below throws.
        configState.value = readLiveButtonConfig()
        // Under supervisorScope, the failure of one child launched inside the load does not cancel
        // its siblings. An exception thrown by the load itself still propagates.
        supervisorScope {
            loadLiveStreamingData(identityStatusState, dyParamState, ksParamState, dyListState, ksListState)
        }
    }
    // Restarts when the lifecycle owner or the session's runtime state changes. The previous
    // registration is disposed first.
    DisposableEffect(owner, runtimeState) {
        liveStreamingLifecycleEffect(owner, selectedIndex, runtimeState, pagerState, dyScroll, ksScroll, agreeState, configState, dyParamState, ksParamState, dyListState, ksListState, identityStatusState, showDialog, dyTip, ksTip, this)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(topBackgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Remembered so the tab row gets the same lambda instance across recompositions. It is
        // rebuilt only if the scope or pager state changes.
        val onTabSelected = remember(scope, pagerState) { { it: Int -> selectLivePage(scope, pagerState, it) } }
        LiveTopTabs(
            currentPage,
            topBackgroundColor,
            topActiveTabColor,
            topInactiveTabColor,
            topIndicatorColor,
            onBack,
            onTabSelected
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(backgroundColor),
            contentAlignment = Alignment.TopStart,
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor)
            ) { page ->
                LivePageContent(showDy, backgroundColor, dyScroll, onNavigate, currentPage, dyParamState, ksParamState, scope, showKs, ksScroll, selectedIndex, dyListState, configState, dyTip, ksTip, showDialog, ksListState, this, page)
            }

            // The Douyin sheet is drawn only on page 0. It is placed over the pager at the bottom,
            // so it covers the lower part of the page content.
            if (currentPage == 0 && showDy) {
                val paymentState = dyParamState.value
                val agreed = agreeState.value
                val onToggleAgree = remember(agreeState) { { toggleDyAgree(agreeState) } }
                val onNavigateProtocol = remember(currentPage, onNavigate) { { openDyProtocol(onNavigate, currentPage) } }
                // The tip, dialog and selectedIndex holders are left out of the keys because they
                // are unkeyed remembered objects that stay the same instance for this composition.
                val onPaymentAction = remember(currentPage, configState, dyParamState, ksParamState, agreeState, scope, onNavigate) {
                    {
                        startDyPayment(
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
                val onNavigateDyInfo = remember(scope, onNavigate) { { openDyInfo(scope, onNavigate) } }
                val onNavigateFlow = remember(onNavigate) { { openDyFlow(onNavigate) } }
                // Keyed on dyRecord so the handler always opens the current last account rather
                // than one captured earlier.
                val onViewRecord = remember(dyRecord, onNavigate) { { openDyRecord(dyRecord, onNavigate) } }
                LiveDyBottomOverlay(
                    paymentState,
                    dyRecord,
                    agreed,
                    identityDone,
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

            // The Kuaishou sheet is drawn only on page 1, mirroring the Douyin block above.
            if (currentPage == 1 && showKs) {
                val paymentState = ksParamState.value
                val agreed = agreeState.value
                val onToggleAgree = remember(agreeState) { { toggleKsAgree(agreeState) } }
                val onNavigateProtocol = remember(currentPage, onNavigate) { { openKsProtocol(onNavigate, currentPage) } }
                val onPaymentAction = remember(currentPage, configState, dyParamState, ksParamState, agreeState, scope, onNavigate) {
                    {
                        startKsPayment(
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
                val onNavigateKsInfo = remember(scope, onNavigate) { { openKsInfo(scope, onNavigate) } }
                val bindingRecord = ksRecord
                // Keyed on the current last Kuaishou account, so unbinding targets the record
                // shown right now.
                val onUnbind = remember(bindingRecord, onNavigate) { { unbindKsAccount(bindingRecord, onNavigate) } }
                val bindingRecordForContract = bindingRecord
                // Keyed on identityDone and both records, so a change in verification or accounts
                // produces a fresh withdraw handler.
                val onSelectContract = remember(currentPage, configState, dyParamState, identityDone, dyRecord, onNavigate, ksParamState, bindingRecordForContract) {
                    {
                        startKsWithdraw(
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

@Composable
private fun LiveTopTabs(
    currentPage: Int,
    backgroundColor: Color,
    activeColor: Color,
    inactiveColor: Color,
    indicatorColor: Color,
    onBack: () -> Unit,
    onSelect: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(backgroundColor)
            .padding(start = 4.dp, top = 2.dp, end = 18.dp, bottom = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        SquircleClickableBox(radius = 50, modifier = Modifier.size(42.dp), onClick = onBack) {
            Icon(
                imageVector = Icons.Rounded.ArrowBackIos,
                contentDescription = "返回",
                tint = activeColor,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(22.dp)
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.Top) {
                    // The indices passed here are the pager page numbers: 0 for Douyin and 1 for
                    // Kuaishou.
                    TabText("抖音", currentPage == 0, activeColor, inactiveColor) { onSelect(0) }
                    Spacer(Modifier.width(22.dp))
                    TabText("快手", currentPage == 1, activeColor, inactiveColor) { onSelect(1) }
                }
                Spacer(Modifier.height(1.dp))
                // The indicator has a fixed width and sits centred under both tabs. It does not
                // depend on currentPage.
                Box(
                    modifier = Modifier
                        .width(28.dp)
                        .height(1.dp)
                        .background(indicatorColor)
                )
            }
        }
    }
}

@Composable
private fun TabText(text: String, selected: Boolean, activeColor: Color, inactiveColor: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(indication = null, interactionSource = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text,
            color = if (selected) activeColor else inactiveColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun LiveDyBottomOverlay(
    paymentState: PaymentZhiboParam,
    record: DyAccount?,
    agreed: Boolean,
    identityDone: Boolean,
    sheetContentColor: Color,
    sheetTitleColor: Color,
    sheetButtonColor: Color,
    onToggleAgree: () -> Unit,
    onNavigateProtocol: () -> Unit,
    onPayment: () -> Unit,
    onApplyInfo: () -> Unit,
    onViewFlow: () -> Unit,
    onViewRecord: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Since showDy hides the overlay once the status is "已开通" and a record exists, this paid
    // branch is reached only while the Douyin account list is empty.
    val isPaid = paymentState.status == "已开通"
    val remindText = if (identityDone) paymentState.contTip.ifBlank { "提现将默认使用最近授权的合同，您也可以选择其他合同进行提现" } else "为保障您的收益及合规性，请先完实名验证创建，避免因缺少合同导致无法提现"
    if (isPaid) {
        Row(modifier = modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            SquircleClickableBox(radius = 50, 4, modifier = Modifier.weight(1f).height(44.dp), color = LiveOrange, borderColor = Color.Transparent, borderWidth = 0.dp, onClick = onViewRecord) {
                Text(text = "授权使用记录", color = LiveWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            }
            Spacer(Modifier.width(16.dp))
            SquircleClickableBox(radius = 50, 4, modifier = Modifier.weight(1f).height(44.dp), color = LiveRed, borderColor = Color.Transparent, borderWidth = 0.dp, onClick = onViewFlow) {
                Text(text = "合同发起提现", color = LiveWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            }
        }
        // The early return skips the agreement sheet entirely once the account is paid.
        return
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(sheetContentColor)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val square = 14.dp
            Box(
                modifier = Modifier.size(square)
                    .clip(RoundedCornerShape(2.dp))
                    .background(white)
                    .border(0.5.dp, MyBlueDark, RoundedCornerShape(2.dp))
                    .clickable(indication = null, interactionSource = null, onClick = onToggleAgree),
                contentAlignment = Alignment.Center) {
                if (agreed) Text("√", fontSize = 12.sp, fontWeight = FontWeight.Black, color = MyBlueDark, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.width(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.weight(7f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The label calls the same toggle as the checkbox, so tapping the text also
                    // flips agreement.
                    Text(
                        text = "同意“授权使用合同信息” ",
                        color = MyBlueDark,
                        modifier = Modifier.clickable(indication = null, interactionSource = null, onClick = onToggleAgree)
                    )
                }

                Box(
                    modifier = Modifier.weight(3f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(text = "《委托协议》", color = sheetTitleColor, modifier = Modifier.clickable(indication = null, interactionSource = null, onClick = onNavigateProtocol))
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        Box(
            modifier = Modifier
                .width(158.dp)
                .client(ScrollState(0)),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = "取消点击“同意并支付”开通",
                fontSize = 12.sp,
                color = Color(0xFF999999),
                textAlign = TextAlign.Start
            )
        }

        Spacer(Modifier.height(6.dp))
        val amount = paymentState.amount
        // Only the "￥" sign is stripped. Any other non-numeric text stays in the string.
        val originalAmount = paymentState.orgAmount.replace("￥","")
        // Both strings must parse as plain decimals once the currency sign is removed, or
        // toBigDecimal throws while composing. BigDecimal keeps the scale, so an orgAmount of
        // "￥99.00" and an amount of "69.00" give "已立减30.00，原价".
        val originalAmount2 = "已立减" + (originalAmount.toBigDecimal() - amount.toBigDecimal()).toString() + "，原价"
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ){
            Box(
                contentAlignment = Alignment.CenterEnd,
                modifier = Modifier.weight(1f).padding(top = 8.dp)
            ) {
                Text(
                    text = "￥ ",
                    color = LiveRed,
                    fontSize = 14.sp
                )
            }
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.weight(3f)
            ) {
                SquircleClickableBox(
                    radius = 4,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    color = sheetButtonColor,
                    borderColor = Color(0xFF0094FF),
                    borderWidth = 0.dp,
                    onClick = onPayment
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = amount,
                            color = LiveRed,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                        Text(
                            text = originalAmount2,
                            color = LiveRed.copy(alpha = 0.75f),
                            fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                    }
                    // The struck-through original price is aligned to the bottom end of the
                    // button, over the centred amount column.
                    Text(
                        text = "￥${originalAmount}",
                        color = Color(0xFF999999),
                        fontSize = 11.sp,
                        textDecoration = TextDecoration.LineThrough,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(end = 35.dp, bottom = 5.dp)
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // This box has no content, so the 18dp tap target alone triggers onApplyInfo.
        SquircleClickableBox(
            radius = 4,
            modifier = Modifier.size(18.dp),
            onClick = onApplyInfo
        ) {
        }
    }
}

@Composable
private fun LiveKsBottomOverlay(
    paymentState: KsParam,
    record: KsAccount?,
    agreed: Boolean,
    identityDone: Boolean,
    sheetContentColor: Color,
    sheetTitleColor: Color,
    sheetButtonColor: Color,
    onToggleAgree: () -> Unit,
    onNavigateProtocol: () -> Unit,
    onPayment: () -> Unit,
    onApplyInfo: () -> Unit,
    onUnbind: () -> Unit,
    onSelectContract: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same rule as the Douyin sheet applies: this paid branch shows only when the Kuaishou
    // account list is empty, because showKs hides the overlay otherwise.
    val isPaid = paymentState.status == "已开通"
    val remindText = if (identityDone) paymentState.contTip.ifBlank { "提现将默认使用最近授权的合同，您也可以选择其他合同进行提现" } else "为保障您的收益及合规性，请先完实名验证创建，避免因缺少合同导致无法提现"
    if (isPaid) {
        Row(modifier = modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            SquircleClickableBox(radius = 50, 4, modifier = Modifier.weight(1f).height(44.dp), color = MyOrange, borderColor = Color.Transparent, borderWidth = 0.dp, onClick = onUnbind) {
                Text(text = "解除授权", color = MyWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            }
            Spacer(Modifier.width(16.dp))
            SquircleClickableBox(radius = 50, 4, modifier = Modifier.weight(1f).height(44.dp), color = MyRed, borderColor = Color.Transparent, borderWidth = 0.dp, onClick = onSelectContract) {
                Text(text = "合同发起提现", color = MyWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            }
        }
        return
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(sheetContentColor)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(14.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(white)
                    .border(0.5.dp, MyBlueDark, RoundedCornerShape(2.dp))
                    .clickable(indication = null, interactionSource = null, onClick = onToggleAgree),
                contentAlignment = Alignment.Center) {
                if (agreed) Text("√", fontSize = 12.sp, fontWeight = FontWeight.Black, color = MyBlueDark, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.width(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.weight(7f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // As in the Douyin sheet, tapping the label toggles agreement just like the
                    // checkbox.
                    Text(
                        text = "同意“授权使用合同信息” ",
                        color = MyBlueDark,
                        modifier = Modifier.clickable(indication = null, interactionSource = null, onClick = onToggleAgree)
                    )
                }

                Box(
                    modifier = Modifier.weight(3f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(text = "《委托协议》", color = sheetTitleColor, modifier = Modifier.clickable(indication = null, interactionSource = null, onClick = onNavigateProtocol))
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        Box(
            modifier = Modifier
                .width(158.dp)
                .client(ScrollState(0)),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = "取消点击“同意并支付”开通",
                fontSize = 12.sp,
                color = Color(0xFF999999),
                textAlign = TextAlign.Start
            )
        }

        Spacer(Modifier.height(6.dp))

        val amount = paymentState.amount
        val originalAmount = paymentState.orgAmount.replace("￥","")
        // Same parsing rule as the Douyin sheet: both values must be plain decimals once "￥" is
        // removed. For example, "￥50.0" against "29.9" gives "已立减20.1，原价".
        val originalAmount2 = "已立减" + (originalAmount.toBigDecimal() - amount.toBigDecimal()).toString() + "，原价"
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ){
            Box(
                contentAlignment = Alignment.CenterEnd,
                modifier = Modifier.weight(1f).padding(top = 8.dp)
            ) {
                Text(
                    text = "￥ ",
                    color = LiveRed,
                    fontSize = 14.sp
                )
            }
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.weight(3f)
            ) {
                SquircleClickableBox(
                    radius = 4,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    color = sheetButtonColor,
                    borderColor = Color(0xFF0094FF),
                    borderWidth = 0.dp,
                    onClick = onPayment
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = amount,
                            color = LiveRed,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                        Text(
                            text = originalAmount2,
                            color = LiveRed.copy(alpha = 0.75f),
                            fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                    }
                    Text(
                        text = "￥${originalAmount}",
                        color = Color(0xFF999999),
                        fontSize = 11.sp,
                        textDecoration = TextDecoration.LineThrough,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(end = 35.dp, bottom = 5.dp)
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // This box has no content, so the 18dp tap target alone triggers onApplyInfo.
        SquircleClickableBox(
            radius = 4,
            modifier = Modifier.size(18.dp),
            onClick = onApplyInfo
        ) {
        }
    }
}
