package cn.valrorio.payment.pages.payment.contract

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.components.payfor.PayFor
import cn.valrorio.payment.components.payfor.PayForOptions
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.ContractItem
import cn.valrorio.payment.models.ContractOmitSetting
import cn.valrorio.payment.models.asLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"
private const val CONTRACT_OMIT_REFRESH_EVENT = "payment.contract.omit.refresh"
private const val CONTRACT_OMIT_ROUTE = "pages/payment/contract/omit"
private const val DEFAULT_SELECTED_INDEX = 1
private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"
private const val RECORDS_ROUTE = "pages/payment/records/records"

private val ContractRed = Color(0xFFC40000)
private val ContractGold = Color(0xFFF6E0C7)
private val ContractWhite = Color(0xFFFFFFFF)
private val ContractRecordTightSides = setOf(PressSide.Left)

private val logger = Logger("PaymentContract")

/**
 * Entry screen for buying contract packages. `params` must carry a positive "target"; otherwise
 * the page shows a toast and calls onBack before doing any loading.
 */
@Composable
fun ContractPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = { }, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    val scope = rememberCoroutineScope()
    val scrollState = androidx.compose.foundation.rememberScrollState()
    val target = remember(params) { params["target"].asLong() }
    val targetId = remember(params) { params["targetId"].asLong() }
    var currentUserId by remember { mutableLongStateOf(getUserService().runtimeUserId) }
    var pageVisitId by remember { mutableIntStateOf(0) }
    var remainingCount by remember { mutableIntStateOf(0) }
    // This starts at 1, the same value as DEFAULT_SELECTED_INDEX. selectedItem() uses getOrNull,
    // so an index past the list yields null and keeps payment disabled until items exist.
    var selectedIndex by remember { mutableIntStateOf(1) }
    var contractItems by remember { mutableStateOf(emptyList<ContractItem>()) }
    var omits by remember { mutableStateOf(emptyList<ContractOmitSetting>()) }
    var payConfirmVisible by remember { mutableStateOf(false) }
    var payStatusText by remember { mutableStateOf("待付款") }
    var paymentMessage by remember { mutableStateOf("") }
    var selectedOrder by remember { mutableStateOf(CashierOrderInfo()) }
    var shakeDistance by remember { mutableFloatStateOf(0f) }
    var shakeDurationMs by remember { mutableIntStateOf(100) }
    var contractAgreed by remember { mutableStateOf(false) }
    var payForVisible by remember { mutableStateOf(false) }
    var payForOptions by remember { mutableStateOf<PayForOptions?>(null) }
    val shakeOffset by animateDpAsState(
        targetValue = shakeDistance.dp, animationSpec = tween(durationMillis = shakeDurationMs), label = "contractAgreeShake",
    )
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorBlack = colorResource(R.color.color_000000)
    val colorGrayLight = colorResource(R.color.color_A9A9A9)
    val colorGray = colorResource(R.color.color_606060)
    val colorGrayDivider = colorResource(R.color.color_DCDCDC)
    val colorGray27 = colorResource(R.color.color_272727)
    val density = LocalDensity.current
    // The status bar inset is converted from pixels to dp so the header can pad below it.
    val statusBarHeight = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
    // Bumped on every reload so that results of older loads can be told apart
    var reloadVersion by remember { mutableIntStateOf(0) }
    // Results tagged with an older reloadVersion can be discarded. The first reload happens only
    // after the target check passes.
    fun doFullReload() {
        reloadVersion += 1
    }
    fun selectedItem(): ContractItem? {
        val items = contractItems
        return items.getOrNull(selectedIndex)
    }

    LaunchedEffect(Unit) {
        if (target <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // This runs only when the target is valid. The behavior log and visit registration follow
        // the reload.
        doFullReload()
        val systemService = getSystemService()
        systemService.reportBehaviorLog("查看", "电子合同充值")
        pageVisitId = systemService.visitPage(68)
    }
    DisposableEffect(Unit) {
        onDispose {
            // Setting -1 marks that the visit has ended, so later updates can tell the page is
            // gone.
            pageVisitId = -1
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(colorWhite),
        contentAlignment = Alignment.TopStart,
    ) {
        // The top padding of 195 dp leaves room for the overlaid header. The bottom padding and
        // the 110 dp spacer keep content clear of the bottom bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 195.dp)
                .verticalScroll(scrollState)
                .padding(bottom = 112.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(20.dp))
            ContractPackageGrid(
                items = contractItems,
                selectedIndex = selectedIndex,
                accent = ContractRed,
                colorWhite = colorWhite,
                colorBlack = colorBlack,
                colorGrayLight = colorGrayLight,
                colorGrayDivider = colorGrayDivider,
                onSelect = { selectedIndex = it },
            )
            ContractRechargeInstructions(
                colorGray27 = colorGray27,
                colorGray = colorGray,
            )
            Spacer(Modifier.height(110.dp))
        }

        // The header's openCount counts only the omit settings whose `open` flag is set.
        // sameTarget compares the page target with the current user.
        ContractHeader(
            remainingCount = remainingCount,
            openCount = omits.count { it.open },
            sameTarget = target == currentUserId,
            statusBarHeight = statusBarHeight,
            onBack = onBack,
            onNavigate = { onNavigate(CONTRACT_OMIT_ROUTE, emptyMap()) },
            onDetail = { onNavigate(RECORDS_ROUTE, mapOf("tab" to "contracts", "target" to target)) },
            modifier = Modifier.align(Alignment.TopCenter),
        )
        ContractBottomBar(
            payConfirmShown = payConfirmVisible,
            payText = selectedItem()?.money?.let { "充值支付 ${formatContractMoney(it)}元" } ?: "充值支付 ",
            payEnabled = selectedItem() != null,
            shakeOffset = shakeOffset,
            colorWhite = colorWhite,
            colorBlack = colorBlack,
            accent = ContractRed,
            onPayClick = {
                payConfirmVisible = true
            },
            onNavigateClick = { onNavigate(PROTOCOL_ROUTE, emptyMap()) },
            onConfirmClick = {
                val selected = selectedItem()
                if (selected == null) {
                    paymentMessage = "请选择充值套餐"
                    return@ContractBottomBar
                }
                if (!contractAgreed) {
                    payConfirmVisible = false
                    paymentMessage = "请阅读并勾选协议"
                    shakeDurationMs = 100
                    shakeDistance = 10f
                    // The last assignment must be 0f, or the bar stays offset after the shake
                    // ends.
                    scope.launch {
                        delay(100)
                        shakeDistance = -10f
                        delay(100)
                        shakeDistance = 10f
                        delay(100)
                        shakeDistance = -10f
                        delay(100)
                        shakeDistance = 10f
                        delay(100); shakeDistance = -10f
                        delay(100); shakeDistance = 0f
                    }
                    return@ContractBottomBar
                }
                scope.launch {
                    // The sheet is hidden before validation, so every early return below leaves it
                    // closed with only the message showing.
                    payConfirmVisible = false
                    val paymentAmountText = selected.money
                    val paidAmount = paymentAmountText?.toDoubleOrNull() ?: 0.0
                    val paymentSubject = selected.title?.takeIf { it.isNotBlank() } ?: "电子合同"

                    // Failures update the status text and the inline message and also raise a
                    // toast, so all three stay in sync.
                    fun showPageMessage(message: String) {
                        payStatusText = message
                        paymentMessage = message
                        Uni.showFailToast(message)
                    }

                    // A runtime user id of 0 is treated as signed out. This check comes before the
                    // target comparison so that a signed-out user gets the login message.
                    if (currentUserId == 0L) {
                        showPageMessage("请先登录")
                        return@launch
                    }
                    // Recharging is only allowed when the signed-in user is the target. A nonzero
                    // user who differs from the target is asked to sign out first.
                    if (currentUserId != target) {
                        showPageMessage("请先退出登录，再继续操作给自己充值")
                        return@launch
                    }

                    // An amount that fails to parse, or that is zero or negative, falls back to
                    // 0.0 and is rejected here. For example, "0.00" or "abc" both stop the flow.
                    if (paidAmount <= 0.0 || paymentAmountText.isNullOrBlank()) {
                        showPageMessage("合同金额错误")
                        return@launch
                    }
                    if (paymentSubject.isBlank()) {
                        showPageMessage("章节名称错误")
                        return@launch
                    }
                }
            },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
    PayFor(
        show = payForVisible,
        options = payForOptions,
        onFinished = { payForVisible = it },
    )
}
