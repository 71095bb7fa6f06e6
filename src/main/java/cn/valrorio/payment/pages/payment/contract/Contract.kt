/*
 * Renders a contract top-up screen and drives its purchase flow. ContractPage keeps all screen
 * state in remembered Compose state holders and passes those holders, not their values, to private
 * top-level helpers, which read and write them through small accessor functions. On first
 * composition it checks the target parameter, then starts a versioned reload that fetches the user
 * id, remaining count, omit settings and package list from paymentService. A pay tap runs checks
 * in the bottom bar, then ContractPage_requestH5Payment opens the PayFor panel. The choice made
 * there creates an order, registers a one-shot event callback and navigates to the cashier route,
 * and that callback updates the trade status and refreshes the counts on success.
 */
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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.payment.models.PayForType
import cn.valrorio.payment.services.getPaymentService
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService

/**
 * Same path that ContractPage_createContractOrder passes as a literal when it opens the cashier.
 */
private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"
private const val CONTRACT_OMIT_REFRESH_EVENT = "payment.contract.omit.refresh"
private const val CONTRACT_OMIT_ROUTE = "pages/payment/contract/omit"
/**
 * Same value as the literal 1 that selectedIndexState starts with and that ensureSelection falls
 * back to when at least two packages exist.
 */
private const val DEFAULT_SELECTED_INDEX = 1
private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"
private const val RECORDS_ROUTE = "pages/payment/records/records"

private val ContractRed = Color(0xFFC40000)
private val ContractGold = Color(0xFFF6E0C7)
private val ContractWhite = Color(0xFFFFFFFF)
/**
 * Passed as the PressSide set to pressEffectClickable in ContractHeaderBody and holds only the
 * left side.
 */
private val ContractRecordTightSides = setOf(PressSide.Left)

private val logger = Logger("PaymentContract")

/**
 * The params map must hold a positive target, or the page shows a toast and calls onBack.
 * onNavigate receives a route path and its argument map, and every move to another screen except
 * going back goes through it.
 */
@Composable
fun ContractPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = { }, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    val scope = rememberCoroutineScope()
    val scrollState = androidx.compose.foundation.rememberScrollState()
    // target and targetId are read again only when a different params map arrives. target is the
    // account being topped up, and paying requires it to equal the signed-in user.
    val target = remember(params) { params["target"].asLong() }
    val targetId = remember(params) { params["targetId"].asLong() }
    // Seeded from the user service at first composition and written again by every full reload.
    // The pay handler treats 0 as not logged in.
    val currentUserIdState = remember { mutableLongStateOf(getUserService().runtimeUserId) }
    var currentUserId by currentUserIdState
    // Receives the id that visitPage returns and is set to -1 when the page leaves composition.
    var pageVisitId by remember { mutableIntStateOf(0) }
    val remainingCountState = remember { mutableIntStateOf(0) }
    var remainingCount by remainingCountState
    // ensureSelection replaces this value once packages load, and -1 there means no package can be
    // chosen.
    val selectedIndexState = remember { mutableIntStateOf(1) }
    var selectedIndex by selectedIndexState
    val contractItemsState = remember { mutableStateOf(emptyList<ContractItem>()) }
    var contractItems by contractItemsState
    val omitsState = remember { mutableStateOf(emptyList<ContractOmitSetting>()) }
    var omits by omitsState
    var payConfirmVisible by remember { mutableStateOf(false) }
    // Reset to 待付款 when an order is created, and overwritten by the tradeStatus that the payment
    // callback delivers.
    val payStatusTextState = remember { mutableStateOf("待付款") }
    var payStatusText by payStatusTextState
    var paymentMessage by remember { mutableStateOf("") }
    val selectedOrderState = remember { mutableStateOf(CashierOrderInfo()) }
    // shakeDistance and shakeDurationMs feed animateDpAsState below. Each new distance animates
    // the agreement row toward it over the duration in force at that moment.
    val shakeDistanceState = remember { mutableFloatStateOf(0f) }
    var shakeDistance by shakeDistanceState
    val shakeDurationMsState = remember { mutableIntStateOf(100) }
    var shakeDurationMs by shakeDurationMsState
    val contractAgreedState = remember { mutableStateOf(false) }
    var contractAgreed by contractAgreedState
    val payForVisibleState = remember { mutableStateOf(false) }
    var payForVisible by payForVisibleState
    // ContractPage_requestH5Payment fills this before it sets payForVisible to true, so PayFor
    // opens with the options of the chosen package.
    val payForOptionsState = remember { mutableStateOf<PayForOptions?>(null) }
    val payForOptions by payForOptionsState
    // Event name of the payment callback currently registered with EventUtil. An empty value means
    // none is registered, so unregisterPaymentCallback has nothing to do.
    val paymentCallbackIdState = remember { mutableStateOf("") }
    // Set true when a payment callback is registered and false when that callback fires.
    val pendingPaymentState = remember { mutableStateOf(false) }
    // Turns the shake distance into an animated Dp offset. For example, a distance of 10 with a
    // duration of 100 moves the agreement row 10 dp over 100 ms.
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
    // The top status-bar inset comes in pixels and is converted to dp. ContractHeader adds it to
    // the 44 dp navigation height.
    val statusBarHeight = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
    // Bumped on every reload so that results of older loads can be told apart
    val reloadVersion = remember { mutableIntStateOf(0) }
    // Local wrapper that binds this composition's target and state holders, so the call sites need
    // no arguments.
    fun doFullReload() {
        doFullReload(target, scope, reloadVersion, targetId, currentUserIdState, remainingCountState, omitsState, contractItemsState, selectedIndexState)
    }
    // getOrNull turns -1 or a stale index into null. The bottom bar then shows nothing selected,
    // and the pay handler rejects the tap.
    fun selectedItem(): ContractItem? {
        val items = contractItems
        return items.getOrNull(selectedIndex)
    }

    // Runs once when the page enters composition. An invalid target leaves before any reload or
    // visit report starts.
    LaunchedEffect(Unit) {
        if (target <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // The reload only launches a coroutine and returns at once, so the behaviour log and the
        // visit report do not wait for the data.
        doFullReload()
        val systemService = getSystemService()
        systemService.reportBehaviorLog("查看", "电子合同充值")
        pageVisitId = systemService.visitPage(68)
    }
    // On leaving composition, any payment event registration still pending is removed, so a later
    // payment result no longer writes into this page's state.
    DisposableEffect(Unit) {
        onDispose {
            pageVisitId = -1
            unregisterPaymentCallback(paymentCallbackIdState)
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(colorWhite),
        contentAlignment = Alignment.TopStart,
    ) {
        // The top padding equals the 195 dp header height, so scrolled content starts below the
        // header, which the Box draws on top afterwards. The bottom padding and the trailing
        // spacer keep the last lines clear of the bottom bar.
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
                selectedColor = ContractRed,
                cardBackground = colorWhite,
                primaryTextColor = colorBlack,
                secondaryTextColor = colorGrayLight,
                dividerColor = colorGrayDivider,
                onSelect = { selectedIndex = it },
            )
            ContractRechargeInstructions(
                titleColor = colorGray27,
                textColor = colorGray,
            )
            Spacer(Modifier.height(110.dp))
        }

        // The header's bookCount counts only the omit settings whose `open` flag is set.
        // canSetOmit compares the page target with the current user.
        ContractHeader(
            remainingCount = remainingCount,
            bookCount = omits.count { it.open },
            canSetOmit = target == currentUserId,
            statusBarTop = statusBarHeight,
            onBack = onBack,
            onSettingClick = { onNavigate(CONTRACT_OMIT_ROUTE, mapOf("target" to target)) },
            onRecord = { onNavigate(RECORDS_ROUTE, mapOf("tab" to "contracts", "target" to target)) },
            modifier = Modifier.align(Alignment.TopCenter),
        )
        // Drawn last in the Box, so the bar overlays the bottom of the scrolling content.
        ContractBottomBar(
            isAgree = contractAgreed,
            payText = selectedItem()?.money?.let { "充值支付 ${formatContractMoney(it)}元" } ?: "充值支付 ",
            selected = selectedItem() != null,
            agreeOffset = shakeOffset,
            cardBackground = colorWhite,
            primaryTextColor = colorBlack,
            selectedColor = ContractRed,
            onToggleAgree = { contractAgreed = !contractAgreed },
            onProtocolClick = { onNavigate(PROTOCOL_ROUTE, emptyMap()) },
            onPayClick = {
                val selected = selectedItem()
                if (selected == null) {
                    // Checks run in this order: selection, agreement, then inside a coroutine
                    // login, account match, amount and subject. The first failure sets a message,
                    // shows a toast and stops the handler.
                    paymentMessage = "请选择充值套餐"
                    Uni.showToast(paymentMessage)
                    return@ContractBottomBar
                }
                if (!contractAgreed) {
                    payConfirmVisible = false
                    paymentMessage = "请阅读并勾选协议"
                    Uni.showToast(paymentMessage)
                    // The shake sets +10 at once, then switches sign every 100 ms: -10, +10, -10,
                    // +10, -10, and finally 0 after about 600 ms. Each step animates over the 100
                    // ms tween set here.
                    shakeDurationMs = 100
                    shakeDistance = 10f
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
                    payConfirmVisible = false
                    val paymentAmountText = selected.money
                    // Money text that does not parse, such as "abc", becomes 0.0 and fails the
                    // amount check below. "12.5" becomes 12.5 and passes.
                    val paidAmount = paymentAmountText?.toDoubleOrNull() ?: 0.0
                    // A null or blank package name falls back to 电子合同.
                    val paymentSubject = selected.name?.takeIf { it.isNotBlank() } ?: "电子合同"

                    // Writes the same text to both payStatusText and paymentMessage before showing
                    // the failure toast.
                    fun showPageMessage(message: String) {
                        payStatusText = message
                        paymentMessage = message
                        Uni.showFailToast(message)
                    }

                    // A user id of 0 stands for no signed-in user.
                    if (currentUserId == 0L) {
                        showPageMessage("请先登录")
                        return@launch
                    }
                    // Payment goes ahead only when the signed-in user is the target account
                    // itself.
                    if (currentUserId != target) {
                        showPageMessage("请先退出登录，再继续操作给自己充值")
                        return@launch
                    }

                    if (paidAmount <= 0.0 || paymentAmountText.isNullOrBlank()) {
                        showPageMessage("合同金额错误")
                        return@launch
                    }
                    if (paymentSubject.isBlank()) {
                        showPageMessage("章节名称错误")
                        return@launch
                    }
                    // All state holders are handed over. The callee checks the selection and
                    // agreement again, stores the PayFor options and opens the panel. An order is
                    // only created after the user confirms a choice in PayFor.
                    ContractPage_requestH5Payment(target, targetId, contractItemsState, selectedIndexState, contractAgreedState, scope, shakeDurationMsState, shakeDistanceState, currentUserIdState, onNavigate, selectedOrderState, payStatusTextState, paymentCallbackIdState, pendingPaymentState, remainingCountState, omitsState, payForOptionsState, payForVisibleState)
                }
            },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
    // Placed after the Box, so the panel draws over the whole page. Closing it goes through
    // onVisibleChange, which writes payForVisible.
    PayFor(
        isShow = payForVisible,
        options = payForOptions,
        onVisibleChange = { payForVisible = it },
    )
}

private fun onUnusedEvent(eventName: String, data: Map<*, *>) = Unit

/**
 * Thin accessors over Compose state holders. Helpers outside the composable receive the holders
 * themselves and read or write through these, so each write reaches the state the page observes
 * and triggers recomposition.
 */
private fun getCurrentUserId(state: MutableLongState) = state.longValue
private fun setCurrentUserId(state: MutableLongState, value: Long) { state.longValue = value }

private fun getRemainingCount(state: MutableIntState) = state.intValue
private fun setRemainingCount(state: MutableIntState, value: Int) { state.intValue = value }

private fun getPageIndex(state: MutableIntState) = state.intValue
private fun getSelectedIndex(state: MutableIntState) = state.intValue
private fun setSelectedIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun getContractItems(state: MutableState<List<ContractItem>>) = state.value
private fun setContractItems(state: MutableState<List<ContractItem>>, value: List<ContractItem>) { state.value = value }

private fun getOmits(state: MutableState<List<ContractOmitSetting>>) = state.value
private fun setOmits(state: MutableState<List<ContractOmitSetting>>, value: List<ContractOmitSetting>) { state.value = value }

private fun isBusy(state: MutableState<Boolean>) = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getStatusText(state: MutableState<String>) = state.value
private fun setStatusText(state: MutableState<String>, value: String) { state.value = value }

private fun getCashierOrderInfo(state: MutableState<CashierOrderInfo>) = state.value
private fun setCashierOrderInfo(state: MutableState<CashierOrderInfo>, value: CashierOrderInfo) { state.value = value }

private fun getProgress(state: MutableFloatState) = state.floatValue

private fun getTabIndex(state: MutableIntState) = state.intValue

private fun getCallbackEventName(state: MutableState<String>) = state.value
private fun setCallbackEventName(state: MutableState<String>, value: String) { state.value = value }

private fun isWaitingPayment(state: MutableState<Boolean>) = state.value
private fun setWaitingPayment(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isPanelVisible(state: MutableState<Boolean>) = state.value
private fun setPanelVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getPayForOptions(state: MutableState<PayForOptions>) = state.value
private fun getReloadVersion(state: MutableIntState) = state.intValue
private fun setReloadVersion(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Same lookup as the local selectedItem in ContractPage, but it reads the holders directly, so a
 * missing or out-of-range index yields null.
 */
private fun selectedItem(contractItems: MutableState<List<ContractItem>>, selectedIndex: MutableIntState) =
    getContractItems(contractItems).getOrNull(getSelectedIndex(selectedIndex))

/**
 * The rules are: an empty list gives -1, and an index still in range is kept. Otherwise the result
 * is 1 when at least two items exist, else 0. For example, index 4 with three items (lastIndex 2)
 * becomes 1, and index 1 with a single item becomes 0.
 */
private fun ensureSelection(selectedIndex: MutableIntState, items: List<ContractItem>) {
    val target = when {
        items.isEmpty() -> -1
        getSelectedIndex(selectedIndex) in items.indices -> getSelectedIndex(selectedIndex)
        items.lastIndex >= 1 -> 1
        else -> 0
    }
    setSelectedIndex(selectedIndex, target)
}

/**
 * Repeated calls are harmless: a blank name returns at once, and the stored name is cleared after
 * EventUtil.off. It is called before each new registration, inside the callback itself and when
 * the page is disposed.
 */
internal fun unregisterPaymentCallback(callbackEventName: MutableState<String>) {
    val eventName = callbackEventName.value
    if (eventName.isBlank()) {
        return
    }
    EventUtil.off(eventName)
    setCallbackEventName(callbackEventName, "")
}

/**
 * Returns at once for a non-positive target. Otherwise it increments the version, captures the new
 * value and launches a coroutine that fetches, in order, the user id, remaining count, omit
 * settings and package list.
 */
private fun doFullReload(
    target: Long,
    scope: CoroutineScope,
    reloadVersion: MutableIntState,
    targetId: Long,
    currentUserId: MutableLongState,
    remainingCount: MutableIntState,
    omits: MutableState<List<ContractOmitSetting>>,
    contractItems: MutableState<List<ContractItem>>,
    selectedIndex: MutableIntState
) {
    if (target <= 0L) return
    // Each reload bumps the version; an older coroutine stops as soon as a newer reload has started.
    setReloadVersion(reloadVersion, getReloadVersion(reloadVersion) + 1)
    val localVersion = getReloadVersion(reloadVersion)
    scope.launch {
        // The version is compared before each step, and once more after the package fetch returns
        // but before the list is written. For example, a reload captures 1, a second call raises
        // the version to 2, and the first coroutine returns at its next comparison.
        if (getReloadVersion(reloadVersion) != localVersion) return@launch
        setCurrentUserId(currentUserId, userService.runtimeUserId)
        if (getReloadVersion(reloadVersion) != localVersion) return@launch
        // The count is narrowed with toInt, which keeps only the low 32 bits of a Long outside the
        // Int range.
        setRemainingCount(remainingCount, paymentService.getContractCount(target, targetId).toInt())
        if (getReloadVersion(reloadVersion) != localVersion) return@launch
        setOmits(omits, paymentService.getContractOmitSettings(target))
        if (getReloadVersion(reloadVersion) != localVersion) return@launch
        val freshItems = paymentService.getContractItems()
        if (getReloadVersion(reloadVersion) != localVersion) return@launch
        // The list is stored first so that ensureSelection checks the selection against these same
        // items.
        setContractItems(contractItems, freshItems)
        ensureSelection(selectedIndex, freshItems)
    }
}

/**
 * Data that is not a map becomes an empty payload. A full reload runs only when the payload's
 * target equals this page's target, so payloads for other accounts leave the page unchanged.
 */
private fun handleOmitRefresh(
    target: Long,
    scope: CoroutineScope,
    reloadVersion: MutableIntState,
    targetId: Long,
    currentUserId: MutableLongState,
    remainingCount: MutableIntState,
    omits: MutableState<List<ContractOmitSetting>>,
    contractItems: MutableState<List<ContractItem>>,
    selectedIndex: MutableIntState,
    data: Any?
) {
    val payload = data.asMap() ?: emptyMap()
    val nextId = payload["target"].asLong()
    if (nextId == target) {
        doFullReload(target, scope, reloadVersion, targetId, currentUserId, remainingCount, omits, contractItems, selectedIndex)
    }
}

/**
 * Lighter refresh with no version guard. It rewrites only the count and the omit settings and
 * leaves the user id, package list and selection as they are. The payment callback calls it after
 * a successful trade.
 */
private fun loadCountAndSettings(
    target: Long,
    scope: CoroutineScope,
    targetId: Long,
    remainingCount: MutableIntState,
    omits: MutableState<List<ContractOmitSetting>>
) {
    if (target <= 0L) return
    scope.launch {
        setRemainingCount(remainingCount, paymentService.getContractCount(target, targetId).toInt())
        setOmits(omits, paymentService.getContractOmitSettings(target))
    }
}

private fun registerPaymentCallback(
    callbackEventName: MutableState<String>,
    waitingPayment: MutableState<Boolean>,
    statusText: MutableState<String>,
    cashierOrderInfo: MutableState<CashierOrderInfo>,
    target: Long,
    scope: CoroutineScope,
    targetId: Long,
    remainingCount: MutableIntState,
    omits: MutableState<List<ContractOmitSetting>>,
    eventName: String
) {
    // Any earlier registration is removed first, so this function leaves at most one of its
    // payment handlers active.
    unregisterPaymentCallback(callbackEventName)
    setCallbackEventName(callbackEventName, eventName)
    setWaitingPayment(waitingPayment, true)
    EventUtil.on(eventName) { data ->
        val payload = data.asMap() ?: emptyMap()
        // The current status text is passed to asText as its fallback, for payloads that carry no
        // tradeStatus.
        val text = payload["tradeStatus"].asText(getStatusText(statusText))
        val order = payload["order"].asMap()
        if (order != null) {
            // The new order info is built from the payload map and keeps the pid of the order held
            // before it.
            setCashierOrderInfo(cashierOrderInfo, CashierOrderInfo(order, getCashierOrderInfo(cashierOrderInfo).pid))
        }
        setStatusText(statusText, text)
        // Either a true success flag or the status 已完成 triggers a refresh of the count and
        // settings.
        if (payload["success"].asBool() || text == "已完成") {
            loadCountAndSettings(target, scope, targetId, remainingCount, omits)
        }
        // The handler clears the waiting flag and removes its own registration through
        // unregisterPaymentCallback, so it handles one event per registration.
        setWaitingPayment(waitingPayment, false)
        unregisterPaymentCallback(callbackEventName)
    }
}

private fun noOpAction() = Unit

/**
 * Single-purpose read and write wrappers over one state holder each, called by the payment helpers
 * below.
 */
private fun ContractPage_lambda_7(state: MutableLongState) = state.longValue
private fun ContractPage_lambda_25(state: MutableState<Boolean>) = state.value
private fun ContractPage_lambda_29(state: MutableState<String>, value: String) { state.value = value }
private fun ContractPage_lambda_32(state: MutableState<CashierOrderInfo>, value: CashierOrderInfo) { state.value = value }
private fun ContractPage_lambda_35(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun ContractPage_lambda_38(state: MutableIntState, value: Int) { state.intValue = value }
private fun ContractPage_lambda_47(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun ContractPage_lambda_50(state: MutableState<PayForOptions?>, value: PayForOptions) { state.value = value }



/**
 * [交互处理] 未同意协议时抖动协议勾选区域
 */
private fun ContractPage_runAgreeShake(
    scope: CoroutineScope,
    agreeDurationState: MutableIntState,
    agreeXState: MutableFloatState
) {
    // Amplitudes shrink through 10, 8, 6 and 3 with alternating signs and end at 0. Each step sets
    // the tween duration before the target so that the animation uses the matching time, then
    // waits that long, about 510 ms in total.
    scope.launch {
        val xs = listOf(10f, -10f, 8f, -8f, 6f, -6f, 3f, -3f, 0f)
        val durations = listOf(100, 100, 80, 80, 50, 50, 20, 20, 10)
        xs.forEachIndexed { index, value ->
            ContractPage_lambda_38(agreeDurationState, durations[index])
            ContractPage_lambda_35(agreeXState, value)
            delay(durations[index].toLong())
        }
    }
}

/**
 * [页面操作] 显示订单获取失败弹窗
 */
private fun ContractPage_showOrderFailedAlert() {
    // Modal with a single confirm button. It is shown both when no order comes back and when the
    // order request throws.
    Uni.showModal(title = "提示", content = "获取订单信息失败", showCancel = false, confirmText = "知道了")
}

/**
 * [网络请求] 创建电子合同支付订单
 */
private fun ContractPage_createContractOrder(
    scope: CoroutineScope,
    payerIdState: MutableLongState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    orderState: MutableState<CashierOrderInfo>,
    tradeStatusState: MutableState<String>,
    paymentCallbackIdState: MutableState<String>,
    pendingPaymentState: MutableState<Boolean>,
    target: Long,
    targetId: Long,
    remainingCountState: MutableIntState,
    omitsState: MutableState<List<ContractOmitSetting>>,
    operatorUserId: Long,
    item: ContractItem
) {
    // Uses the page's stored user id when it is positive and otherwise asks the user service. Both
    // the payer and the operator id from PayFor must be positive before any order is requested.
    val currentUserId = ContractPage_lambda_7(payerIdState).takeIf { it > 0L } ?: getUserService().getRuntimeUserId()
    if (currentUserId <= 0L || operatorUserId <= 0L) {
        Uni.showFailToast("账号信息异常，请重新登录后重试")
        return
    }
    scope.launch {
        try {
            Uni.showLoading()
            val order = getPaymentService().unifiedContractOrder(
                currentUserId,
                operatorUserId,
                item
            )
            // Loading is hidden before the null check, so both outcomes clear it. The catch block
            // hides it as well.
            Uni.hideLoading()
            if (order == null) {
                ContractPage_showOrderFailedAlert()
                return@launch
            }
            ContractPage_lambda_32(orderState, order)
            // The status is reset to 待付款 for the new order before the callback is registered, so a
            // callback without tradeStatus keeps that value.
            ContractPage_lambda_29(tradeStatusState, "待付款")
            // The callback is registered before navigating, so a handler already exists when the
            // cashier page opens.
            val paymentCallbackId = buildPaymentCallbackId()
            registerPaymentCallback(
                paymentCallbackIdState,
                pendingPaymentState,
                tradeStatusState,
                orderState,
                target,
                scope,
                targetId,
                remainingCountState,
                omitsState,
                paymentCallbackId
            )
            // The callback id goes to the cashier and is also the event name the handler listens
            // on. The order travels as its route map.
            onNavigate(
                "pages/payment/cashier/cashier",
                mapOf(
                    "type" to "CONTRACT",
                    "order" to order.toRouteMap(),
                    "callbackId" to paymentCallbackId
                )
            )
        } catch (e: Exception) {
            // Any exception from the order call or the steps after it is logged and ends in the
            // same failure alert.
            Uni.hideLoading()
            logger.error("[PaymentContract] requestH5Payment error", e.message)
            ContractPage_showOrderFailedAlert()
        }
    }
}

/**
 * [交互处理] 发起电子合同支付请求
 */
private fun ContractPage_requestH5Payment(
    target: Long,
    targetId: Long,
    itemsState: MutableState<List<ContractItem>>,
    selectedIndexState: MutableIntState,
    agreedState: MutableState<Boolean>,
    scope: CoroutineScope,
    agreeDurationState: MutableIntState,
    agreeXState: MutableFloatState,
    payerIdState: MutableLongState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    orderState: MutableState<CashierOrderInfo>,
    tradeStatusState: MutableState<String>,
    paymentCallbackIdState: MutableState<String>,
    pendingPaymentState: MutableState<Boolean>,
    remainingCountState: MutableIntState,
    omitsState: MutableState<List<ContractOmitSetting>>,
    payForOptionsState: MutableState<PayForOptions?>,
    payForOpenState: MutableState<Boolean>
) {
    // Returns silently when no package is selected.
    val item = selectedItem(itemsState, selectedIndexState) ?: return
    // A missing agreement triggers the decaying shake and a toast instead of opening PayFor.
    if (!ContractPage_lambda_25(agreedState)) {
        ContractPage_runAgreeShake(scope, agreeDurationState, agreeXState)
        Uni.showToast("请阅读并同意服务协议")
        return
    }
    // The lambda captures item at this moment, so the order uses the package selected when the
    // panel opened, even if the selection changes later. The operator id comes from the selection
    // that PayFor reports.
    ContractPage_lambda_50(
        payForOptionsState,
        PayForOptions(
            target,
            targetId,
            item.contractId,
            PayForType.CONTRACT,
            { selection ->
                ContractPage_createContractOrder(
                    scope = scope,
                    payerIdState = payerIdState,
                    onNavigate = onNavigate,
                    orderState = orderState,
                    tradeStatusState = tradeStatusState,
                    paymentCallbackIdState = paymentCallbackIdState,
                    pendingPaymentState = pendingPaymentState,
                    target = target,
                    targetId = targetId,
                    remainingCountState = remainingCountState,
                    omitsState = omitsState,
                    operatorUserId = selection.userId,
                    item = item
                )
            }
        )
    )
    // Visibility is set after the options are stored, so the panel opens with the current package.
    ContractPage_lambda_47(payForOpenState, true)
}

// This part of the contract screen holds the gold and white colours and the
// ContractHeader composable that draws the top banner with its balance and settings link.

@Composable
private fun ContractHeader(
    remainingCount: Int,
    bookCount: Int,
    canSetOmit: Boolean,
    statusBarTop: Dp,
    onBack: () -> Unit,
    onRecord: () -> Unit,
    onSettingClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // For example, a 24 dp status bar gives a 68 dp navigation area and leaves 127 dp for the
    // balance block. coerceAtLeast keeps that height at 0 when the inset exceeds 151 dp.
    val navHeight = 44.dp + statusBarTop
    val headerHeight = 195.dp
    val contentHeight = (headerHeight - navHeight).coerceAtLeast(0.dp)
    Box(modifier = modifier.fillMaxWidth().height(headerHeight)) {
        // FillBounds stretches the background image to the whole 195 dp box without keeping its
        // aspect ratio.
        Image(
            painter = painterResource(R.drawable.contract_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        // Drawn after the image, so it sits on top, and its transparent background lets the image
        // show through.
        NavBar(
            title = "电子合同充值",
            navBackgroundColor = Color.Transparent,
            titleColor = ContractGold,
            backIconColor = ContractWhite,
            onBackClick = onBack,
            rightText = "合同记录",
            rightTextColor = ContractWhite,
            onRightClick = onRecord
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = navHeight)
                .height(contentHeight),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Center) {
                // The unit labels scale through the display service's getFontSize, while the count
                // between them uses a fixed 37.5 sp.
                Text(
                    "剩余",
                    color = ContractGold,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    lineHeight = getDisplayService().getFontSize(17.5f).sp,
                    modifier = Modifier.padding(end = 4.dp, bottom = 5.dp)
                )
                Text(
                    remainingCount.toString(),
                    color = ContractGold,
                    fontSize = 37.5.sp,
                    lineHeight = 37.5.sp,
                    modifier = Modifier.padding(horizontal = 10.dp)
                )
                Text(
                    "份",
                    color = ContractGold,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    lineHeight = getDisplayService().getFontSize(17.5f).sp,
                    modifier = Modifier.padding(bottom = 5.dp)
                )
            }
            // The omit-setting pill appears only when canSetOmit holds, that is, when the page
            // target is the current user.
            if (canSetOmit) {
                Row(
                    modifier = Modifier
                        .padding(top = 15.dp)
                        .height(30.dp)
                        .clip(RoundedCornerShape(22.5.dp))
                        .background(ContractGold)
                        .clickable { onSettingClick() }
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "已设置${bookCount}个账本可使用",
                        color = Color(0xFF272727),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Icon("\ueac3", iconSize = 14f, iconColor = Color(0xFF272727), modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

/**
 * Draws a right-aligned bold 充值记录 text in a 44 dp tall box. Its pressEffectClickable gets
 * PressPosition.Right, the left-only ContractRecordTightSides and 15 dp, and calls onOpenRecords
 * on click.
 */
@Composable
private fun ContractHeaderBody(
    onOpenRecords: () -> Unit
) {
    Box(
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(
                PressPosition.Right,
                ContractRecordTightSides,
                15.dp,
                onClick = onOpenRecords
            ),
        contentAlignment = Alignment.CenterEnd
    ) {
        Text(
            text = "充值记录",
            fontSize = displayService.getFontSize(16f).sp,
            color = ContractWhite,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * Lays out package cards in rows of three and marks the card whose index equals selectedIndex, so
 * -1 marks none.
 */
@Composable
private fun ContractPackageGrid(
    items: List<ContractItem>,
    selectedIndex: Int,
    selectedColor: Color,
    cardBackground: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onSelect: (Int) -> Unit
) {
    val columnCount = 3
    val gap = 10.dp
    val tileHeight = 70.dp

    Column(
        modifier = Modifier.fillMaxWidth(0.8667f),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Indices are grouped in threes. For example, five items give rows [0, 1, 2] and [3, 4],
        // and the second row receives one weighted spacer.
        items.indices.chunked(columnCount).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { index ->
                    ContractPackageCard(
                        items[index],
                        index == selectedIndex,
                        selectedColor,
                        cardBackground,
                        primaryTextColor,
                        secondaryTextColor,
                        dividerColor,
                        { onSelect(index) },
                        Modifier.weight(1f)
                    )
                }
                // Pad a short last row so its cards keep the same width as full rows.
                repeat(columnCount - row.size) {
                    Spacer(modifier = Modifier.weight(1f).height(tileHeight))
                }
            }
        }
    }
}

@Composable
private fun ContractRechargeInstructions(titleColor: Color, textColor: Color) {
    // The block is 83% of the available width and sits 30 dp below the package grid.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.83f)
            .padding(top = 30.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "充值说明",
            color = titleColor,
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ContractInstructionText(
                text = "1.充值的电子合同为APP内虚拟内容，不是实物商品。",
                textColor = textColor,
            )
            ContractInstructionText(
                text = "2.每笔充值的电子合同份数有效期为一年，过期将自动失效并清除；请合理适当充值，建议少量多次、用完再充。",
                textColor = textColor,
            )
            ContractInstructionText(
                text = "3.充值的电子合同份数为虚拟商品消费，无法提现、退订或转赠他人。",
                textColor = textColor,
            )
            ContractInstructionText(
                text = "4.如有其他疑问请联系示例应用客服咨询。",
                textColor = textColor,
            )
        }
    }
}

@Composable
private fun ContractInstructionText(text: String, textColor: Color) {
    // Each line gets 3 dp of top padding and a fixed 16 sp line height, while its font size scales
    // through displayService.
    Text(
        text = text,
        modifier = Modifier.padding(top = 3.dp),
        color = textColor,
        fontSize = displayService.getFontSize(11f).sp,
        lineHeight = 16.sp,
    )
}
