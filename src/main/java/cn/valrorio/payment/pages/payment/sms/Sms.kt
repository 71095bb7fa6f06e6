/*
 * Renders an SMS recharge screen in Compose: a header with the remaining message count, a grid of
 * SMS packages, recharge notes, and a bottom bar with protocol consent and a pay button. SmsPage
 * keeps all page state in remembered Compose states and passes them by reference to top-level
 * helpers, which read and write them. loadPageData fills in the remaining count, omitted ids,
 * owner shop count and package list. A reload version counter lets only the newest load write its
 * results. Paying runs in a fixed order: consent check, PayFor sheet, order creation, a one-shot
 * result listener under a fresh event name, then navigation to the cashier page, where a success
 * result triggers another load.
 */
package cn.valrorio.payment.pages.payment.sms

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Logger
import cn.valrorio.payment.R
import cn.valrorio.payment.components.payfor.PayForOptions
import cn.valrorio.payment.components.payfor.PayFor
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.SmsItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableFloatState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.paymentService
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.payment.models.PayForType
import cn.valrorio.payment.services.getPaymentService
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextDecoration
import cn.valrorio.common.services.shopService
import java.math.BigDecimal

private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"
/**
 * The initial selection points at the second package. ensureSelection falls back to the same index
 * when the current one leaves the list and at least two packages exist.
 */
private const val DEFAULT_SELECTED_INDEX = 1
/**
 * Route of the protocol page, opened from the consent link with a type and a tip text.
 */
private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"
private const val RECORDS_ROUTE = "pages/payment/records/records"
/**
 * Event name shared with the omit page. SmsPage listens on it while composed, and
 * handleOmitRefresh reloads only when the payload's target matches the page target.
 */
private const val SMS_OMIT_REFRESH_EVENT = "payment.sms.omit.refresh"
/**
 * Route of the omit settings page, opened from the header chip with the current target id.
 */
private const val SMS_OMIT_ROUTE = "pages/payment/sms/omit"
/**
 * Fill and border of the selected package card and the enabled pay button, and the colour of the
 * protocol link.
 */
private val SmsRed = Color(0xFFC40000)
/**
 * Tint of the header texts over the background image, and the fill of the shop setting chip.
 */
private val SmsGold = Color(0xFFF6E0C7)
private val SmsWhite = Color(0xFFFFFFFF)
private val SmsRecordTightSides = setOf(PressSide.Left)
/**
 * Tag for the errors logged by order creation and by shop counting.
 */
private val logger = Logger("PaymentSms")

// 短信充值页：上半部分是短信包选择和充值说明，下半部分是协议与支付入口。
@Composable
/**
 * 显示短信充值页面并按订单参数初始化目标商户和短信包。
 */
fun SmsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // This scope is cancelled when the page leaves composition, so the loads, shakes and order
    // requests launched in it stop with the page.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Recomputed only when params change. A value of 0 means no positive id was found in the route
    // params, and loadPageData then falls back to the logged-in user.
    val routeTargetUserId = remember(params) { resolveSmsTarget(params) }
    // A mutable copy, so loadPageData can store the fallback id it resolves. It is keyed on
    // params, so a new route resets it.
    val targetUserId = remember(params) { mutableLongStateOf(routeTargetUserId) }
    // Second id taken from the route (the targetId, shopId or storeId keys, top level or nested).
    // It is handed unchanged to PayFor as targetId when paying.
    val skipFriendForbiddenUserId = remember(params) { resolveSmsTargetId(params) }
    // Read once at first composition, then refreshed on each resume and by each load.
    val currentUserId = remember { mutableLongStateOf(getUserService().runtimeUserId) }
    // Zero means no visit has been registered yet, which turns reportPageLeave into a no-op.
    val pageVisitId = remember { mutableIntStateOf(0) }

    val shopCount = remember { mutableIntStateOf(0) }
    // A value of -1 means no package is selected; ensureSelection sets it whenever the loaded list
    // is empty.
    val selectedIndex = remember { mutableIntStateOf(DEFAULT_SELECTED_INDEX) }
    val smsItems = remember { mutableStateOf<List<SmsItem>>(emptyList()) }
    // Ids saved on the omit page. Only their count is used here, subtracted from the owner shop
    // count shown in the header chip.
    val omittedUserIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val ownerShopCount = remember { mutableIntStateOf(0) }
    val agreeProtocol = remember { mutableStateOf(false) }
    // Trade status text. It is set to pending when an order is created and replaced by the
    // tradeStatus of each payment result.
    val bottomButtonText = remember { mutableStateOf("待付款") }
    val cashierInfo = remember { mutableStateOf(CashierOrderInfo()) }
    // Horizontal offset in dp written by runAgreeShake; animateDpAsState eases the consent row
    // toward each new value.
    val buttonShakeDp = remember { mutableFloatStateOf(0f) }
    // Tween length for the next swing. runAgreeShake sets it before each offset, so every swing
    // lasts as long as its frame is held.
    val shakeDurationMs = remember { mutableIntStateOf(100) }
    val payPassword = remember { mutableStateOf("") }
    val showProtocol = remember { mutableStateOf(false) }
    val showPayFor = remember { mutableStateOf(false) }
    // Options for the PayFor sheet, built fresh by every pay click that passes the consent check.
    val payForOptions = remember { mutableStateOf<PayForOptions?>(null) }
    // Event name of the outstanding payment listener, blank when there is none. It is cleared when
    // a result arrives and when the page is disposed.
    val paymentCallbackId = remember { mutableStateOf("") }
    val pendingPayment = remember { mutableStateOf(false) }
    val animatedShakeDp by animateDpAsState(
        targetValue = buttonShakeDp.floatValue.dp,
        animationSpec = tween(durationMillis = shakeDurationMs.intValue),
        label = "smsAgreeShake",
    )

    val colorFFFFFF = colorResource(R.color.color_FFFFFF)
    val color000000 = colorResource(R.color.color_000000)
    val colorA9A9A9 = colorResource(R.color.color_A9A9A9)
    val color606060 = colorResource(R.color.color_606060)
    val colorDCDCDC = colorResource(R.color.color_DCDCDC)
    val color272727 = colorResource(R.color.color_272727)
    // Status bar inset converted to dp; SmsHeader adds it to the 44dp nav bar height.
    val statusBarTop = with(LocalDensity.current) {
        WindowInsets.statusBars.getTop(this).toDp()
    }

    // Bumped by every loadPageData call. Each load compares its captured number with this one
    // after every suspension and stops once a newer load has started.
    val reloadVersion = remember { mutableIntStateOf(0) }

    // Runs once per distinct pair of route ids. Only this load shows an error toast and goes back
    // when no target can be resolved.
    LaunchedEffect(routeTargetUserId, skipFriendForbiddenUserId) {
        loadPageData(
            scope = scope,
            reloadVersion = reloadVersion,
            onBack = onBack,
            currentUserId = currentUserId,
            target = targetUserId,
            smsCount = shopCount,
            omits = omittedUserIds,
            ownerShopCount = ownerShopCount,
            smsItems = smsItems,
            selectedIndex = selectedIndex,
            showParamError = true,
        )
        // loadPageData only launches its work and returns, so this log and the visit registration
        // do not wait for the data.
        getSystemService().reportBehaviorLog("查看", "短信")
        // The returned id is kept so the leave can be reported later; reportPageLeave ignores ids
        // of 0 or less.
        pageVisitId.intValue = getSystemService().visitPage(68)
    }

    // Keyed on the lifecycle owner, so the observer and the event listener are registered again if
    // the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // An observer added to an already resumed lifecycle gets ON_RESUME at once, so
                // this load can overlap the one started by LaunchedEffect; the reload version lets
                // the later one win.
                Lifecycle.Event.ON_RESUME -> {
                    scope.launch {
                        // Re-read before the load so the header's owner check reflects the active
                        // account as soon as possible; loadPageData writes the same value again
                        // when its coroutine starts.
                        currentUserId.longValue = getUserService().runtimeUserId
                        // No showParamError here, so a resume with no resolvable target returns
                        // quietly without a toast or navigation.
                        loadPageData(
                            scope = scope,
                            reloadVersion = reloadVersion,
                            onBack = onBack,
                            currentUserId = currentUserId,
                            target = targetUserId,
                            smsCount = shopCount,
                            omits = omittedUserIds,
                            ownerShopCount = ownerShopCount,
                            smsItems = smsItems,
                            selectedIndex = selectedIndex,
                        )
                    }
                }
                Lifecycle.Event.ON_DESTROY -> {
                    // Setting the id back to 0 after reporting means a second ON_DESTROY does not
                    // report the visit twice.
                    reportPageLeave(pageVisitId)
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The omit page's saves reach this page, which stays drawn under it, through this event.
        val omitRefreshId = EventUtil.on(SMS_OMIT_REFRESH_EVENT) { payload ->
            handleOmitRefresh(targetUserId, scope, reloadVersion, onBack, currentUserId, shopCount, omittedUserIds, ownerShopCount, smsItems, selectedIndex, payload)
        }
        // Removing the observer and the event listener stops late callbacks from writing into this
        // page's states. The leave report and the callback removal also cover a page that leaves
        // composition while its lifecycle owner lives on.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            EventUtil.off(SMS_OMIT_REFRESH_EVENT, omitRefreshId)
            reportPageLeave(pageVisitId)
            // Drops any pending cashier-result listener, because its handler writes into this
            // page's states.
            unregisterPaymentCallback(paymentCallbackId)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorFFFFFF),
        contentAlignment = Alignment.TopStart,
    ) {
        // The top padding equals the 195dp header, which is drawn later in the Box and so sits
        // above this column. The bottom padding and the trailing spacer keep the last notes clear
        // of the bottom bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 195.dp)
                .verticalScroll(scrollState)
                .padding(bottom = 112.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(20.dp))
            // onSelect writes the tapped index directly, so tapping the already selected card
            // keeps it selected.
            SmsPackageGrid(
                items = smsItems.value,
                selectedIndex = selectedIndex.intValue,
                selectedColor = SmsRed,
                cardBackground = colorFFFFFF,
                primaryTextColor = color000000,
                secondaryTextColor = colorA9A9A9,
                dividerColor = colorDCDCDC,
                onSelect = { selectedIndex.intValue = it },
            )
            SmsRechargeInstructions(
                titleColor = color272727,
                textColor = color606060,
            )
            Spacer(modifier = Modifier.height(110.dp))
        }

        // Drawn after the scrolling column so it stays on top while the packages scroll beneath
        // it.
        SmsHeader(
            remainingCount = shopCount.intValue,
            shopCount = maxOf(ownerShopCount.intValue - omittedUserIds.value.size, 0),
            canSetOmit = targetUserId.longValue > 0L && targetUserId.longValue == currentUserId.longValue,
            statusBarTop = statusBarTop,
            onBack = onBack,
            onRecord = {
                onNavigate(RECORDS_ROUTE, mapOf(
                    "type" to "sms",
                ))
            },
            onSettingClick = {
                onNavigate(SMS_OMIT_ROUTE, mapOf(
                    "target" to targetUserId.longValue,
                ))
            },
            modifier = Modifier.align(Alignment.TopCenter),
        )
        // Null when the list is empty, or when the index is -1 or out of range; this greys out the
        // pay button.
        val selectedSmsItem = selectedItem(smsItems, selectedIndex)
        // Example: a selected item with money "12.50" gives "充值支付12.5元". With no selection the
        // text is just "充值支付".
        val payButtonText = "充值支付" + selectedSmsItem?.money?.let { "${formatSmsMoney(it)}元" }.orEmpty()
        SmsBottomBar(
            isAgree = agreeProtocol.value,
            payText = payButtonText,
            selected = selectedSmsItem != null,
            agreeOffset = animatedShakeDp,
            cardBackground = colorFFFFFF,
            primaryTextColor = color000000,
            dividerColor = colorDCDCDC,
            selectedColor = SmsRed,
            onToggleAgree = { agreeProtocol.value = !agreeProtocol.value },
            onProtocolClick = {
                onNavigate(PROTOCOL_ROUTE, mapOf("type" to "sms_recharge", "smsTip" to "我已阅读并同意相关协议和规则"))
            },
            onPayClick = {
                onPayClick(skipFriendForbiddenUserId, smsItems, selectedIndex, agreeProtocol, scope, shakeDurationMs, buttonShakeDp, targetUserId, currentUserId, onNavigate, cashierInfo, bottomButtonText, paymentCallbackId, pendingPayment, reloadVersion, onBack, shopCount, omittedUserIds, ownerShopCount, payForOptions, showPayFor)
            },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }

    // The sheet opens when requestH5Payment sets showPayFor; its own visibility changes are
    // written back into the same state.
    PayFor(
        isShow = showPayFor.value,
        options = payForOptions.value,
        onVisibleChange = { showPayFor.value = it },
    )
}


/**
 * Failure toast shown by the first load when neither the route params nor the logged-in user give
 * a positive target id.
 */
private const val LOAD_PARAM_ERROR = "\u9875\u9762\u53c2\u6570\u9519\u8bef"
/**
 * handlePaymentResult treats a tradeStatus equal to this as a completed payment, even when the
 * success flag is absent.
 */
private const val STATUS_FINISHED = "\u5df2\u5b8c\u6210"

private fun callback() {
    // Intentionally empty page callback hook.
}

private fun callback(k: String, value: Map<String, Any?>) {
    // Intentionally empty event callback hook.
}

private fun getTargetId(state: MutableLongState): Long = state.longValue

private fun getCurrentUserId(state: MutableLongState): Long = state.longValue

private fun getCurrentPage(state: MutableIntState): Int = state.intValue

private fun getSmsCount(state: MutableIntState): Int = state.intValue

private fun getSelectedIndex(state: MutableIntState): Int = state.intValue

private fun getSmsItems(state: MutableState<List<SmsItem>>): List<SmsItem> = state.value

private fun getOmits(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun getOwnerShopCount(state: MutableIntState): Int = state.intValue

private fun getPaymentListening(state: MutableState<Boolean>): Boolean = state.value

private fun setPaymentListening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getStatusText(state: MutableState<String>): String = state.value

private fun getCashierOrder(state: MutableState<CashierOrderInfo>): CashierOrderInfo = state.value

private fun getProgress(state: MutableFloatState): Float = state.floatValue

private fun getPageIndex(state: MutableIntState): Int = state.intValue

private fun getPaymentCallbackId(state: MutableState<String>): String = state.value

private fun isPaymentBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setPaymentBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPayForOptions(state: MutableState<PayForOptions>): PayForOptions = state.value

/**
 * Returns null instead of throwing when the stored index is -1 or past the end of the list.
 */
private fun selectedItem(
    smsItems: MutableState<List<SmsItem>>,
    selectedIndex: MutableIntState,
): SmsItem? = getSmsItems(smsItems).getOrNull(getSelectedIndex(selectedIndex))

/**
 * Keeps the selection valid after a load. An empty list gives -1, and index 2 in a five-item list
 * stays 2. Index 4 in a three-item list becomes 1, and any out-of-range index in a one-item list
 * becomes 0.
 */
private fun ensureSelection(
    selectedIndex: MutableIntState,
    smsItems: List<SmsItem>,
) {
    val nextIndex = when {
        smsItems.isEmpty() -> -1
        getSelectedIndex(selectedIndex) in smsItems.indices -> getSelectedIndex(selectedIndex)
        smsItems.lastIndex >= 1 -> 1
        else -> 0
    }
    setSelectedIndex(selectedIndex, nextIndex)
}

/**
 * A blank id means nothing is registered. Calls made on result, on dispose and before a new
 * registration therefore do nothing after the first one clears the id.
 */
internal fun unregisterPaymentCallback(callbackId: MutableState<String>) {
    val currentId = getPaymentCallbackId(callbackId)
    if (currentId.isBlank()) {
        return
    }
    EventUtil.off(currentId)
    setPaymentCallbackId(callbackId, "")
}

private fun getReloadVersion(state: MutableIntState): Int = state.intValue

private fun setReloadVersion(state: MutableIntState, value: Int) { state.intValue = value }
private fun setSelectedIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setSmsCount(state: MutableIntState, value: Int) { state.intValue = value }
private fun setOwnerShopCount(state: MutableIntState, value: Int) { state.intValue = value }
private fun setCurrentUserId(state: MutableLongState, value: Long) { state.longValue = value }
private fun setTargetId(state: MutableLongState, value: Long) { state.longValue = value }
private fun setOmits(state: MutableState<Set<Long>>, value: Set<Long>) { state.value = value }
private fun setSmsItems(state: MutableState<List<SmsItem>>, value: List<SmsItem>) { state.value = value }
private fun setPaymentCallbackId(state: MutableState<String>, value: String) { state.value = value }
private fun setStatusText(state: MutableState<String>, value: String) { state.value = value }
private fun setCashierOrder(state: MutableState<CashierOrderInfo>, value: CashierOrderInfo) { state.value = value }
private fun setPayForOptions(state: MutableState<PayForOptions?>, value: PayForOptions) { state.value = value }
private fun setPayStarted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isAgreed(state: MutableState<Boolean>): Boolean = state.value
private fun setAgreed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setAgreeShakeDuration(state: MutableIntState, value: Int) { state.intValue = value }
private fun setAgreeShakeX(state: MutableFloatState, value: Float) { state.floatValue = value }

/**
 * Starts a page refresh in scope and returns at once. The counter is bumped synchronously, so any
 * later call, even one made before this coroutine starts, makes this one stop at its next check.
 * Writes happen in this order: current user id, resolved target, remaining count, omitted ids,
 * owner shop count, then the package list and selection.
 */
private fun loadPageData(
    scope: kotlinx.coroutines.CoroutineScope,
    reloadVersion: MutableIntState,
    onBack: () -> Unit,
    currentUserId: MutableLongState,
    target: MutableLongState,
    smsCount: MutableIntState,
    omits: MutableState<Set<Long>>,
    ownerShopCount: MutableIntState,
    smsItems: MutableState<List<SmsItem>>,
    selectedIndex: MutableIntState,
    showParamError: Boolean = false,
) {
    setReloadVersion(reloadVersion, getReloadVersion(reloadVersion) + 1)
    val version = getReloadVersion(reloadVersion)
    scope.launch {
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        val userId = userService.runtimeUserId
        setCurrentUserId(currentUserId, userId)
        // Falls back to the logged-in user when the route gave no target. For example, a route
        // target of 0 with user 42 loads for 42.
        val targetId = getTargetId(target).takeIf { it > 0L } ?: userId
        // Both ids are 0 or less, as when no user is logged in and the route gave no target; only
        // the first load reports this.
        if (targetId <= 0L) {
            if (showParamError) {
                Uni.showFailToast(LOAD_PARAM_ERROR)
                onBack()
            }
            return@launch
        }
        // The state is written only when the id changes, which avoids a redundant state write when
        // the target is already set.
        if (getTargetId(target) != targetId) {
            setTargetId(target, targetId)
        }
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        setSmsCount(smsCount, paymentService.getSmsCount(targetId))
        // A version check follows each service call, so a superseded load never overwrites newer
        // results.
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        setOmits(omits, paymentService.getSmsOmits(targetId).toSet())
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        // Counted for the logged-in user, not the target. A non-positive id or a failed request
        // gives 0.
        val currentOwnerShopCount = loadSmsOwnerShopCount(userId)
        setOwnerShopCount(ownerShopCount, currentOwnerShopCount)
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        // Packages are requested for the logged-in user when there is one, and for the target
        // otherwise.
        val itemUserId = userId.takeIf { it > 0L } ?: targetId
        val loadedItems = paymentService.getSmsItems(itemUserId)
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        // The list is written before the selection is checked, so ensureSelection can clamp the
        // index against the new list in the same step.
        setSmsItems(smsItems, loadedItems)
        ensureSelection(selectedIndex, loadedItems)
    }
}

/**
 * Handles saves from the omit page. The payload's target must equal the page's current target, so
 * saves for another target are ignored. A match starts a full reload without the parameter error
 * toast.
 */
private fun handleOmitRefresh(
    target: MutableLongState,
    scope: kotlinx.coroutines.CoroutineScope,
    reloadVersion: MutableIntState,
    onBack: () -> Unit,
    currentUserId: MutableLongState,
    smsCount: MutableIntState,
    omits: MutableState<Set<Long>>,
    ownerShopCount: MutableIntState,
    smsItems: MutableState<List<SmsItem>>,
    selectedIndex: MutableIntState,
    value: Any?,
) {
    val eventTargetId = value.asMap()?.get("target").asLong()
    if (eventTargetId != getTargetId(target)) {
        return
    }
    loadPageData(scope, reloadVersion, onBack, currentUserId, target, smsCount, omits, ownerShopCount, smsItems, selectedIndex)
}

/**
 * Registers the single listener for a cashier result. Any previous listener is removed first, so
 * only the newest order's event name is live. The name is stored so that unregisterPaymentCallback
 * can remove it, and the busy flag stays true until a result arrives.
 */
private fun registerPaymentCallback(
    callbackId: MutableState<String>,
    listening: MutableState<Boolean>,
    statusText: MutableState<String>,
    cashierOrder: MutableState<CashierOrderInfo>,
    scope: kotlinx.coroutines.CoroutineScope,
    reloadVersion: MutableIntState,
    onBack: () -> Unit,
    currentUserId: MutableLongState,
    target: MutableLongState,
    smsCount: MutableIntState,
    omits: MutableState<Set<Long>>,
    ownerShopCount: MutableIntState,
    smsItems: MutableState<List<SmsItem>>,
    selectedIndex: MutableIntState,
    eventName: String,
) {
    unregisterPaymentCallback(callbackId)
    setPaymentCallbackId(callbackId, eventName)
    setPaymentBusy(listening, true)
    // The value returned by on is not kept; removal goes through the stored event name.
    EventUtil.on(eventName) { value ->
        handlePaymentResult(
            statusText = statusText,
            cashierOrder = cashierOrder,
            scope = scope,
            reloadVersion = reloadVersion,
            onBack = onBack,
            currentUserId = currentUserId,
            target = target,
            smsCount = smsCount,
            omits = omits,
            ownerShopCount = ownerShopCount,
            smsItems = smsItems,
            selectedIndex = selectedIndex,
            listening = listening,
            callbackId = callbackId,
            value = value
        )
    }
}

/**
 * Processes one cashier result, then stops listening whatever the outcome. Missing fields keep the
 * current values: tradeStatus falls back to the shown status text. An order payload, if present,
 * replaces the stored order while keeping its pid.
 */
private fun handlePaymentResult(
    statusText: MutableState<String>,
    cashierOrder: MutableState<CashierOrderInfo>,
    scope: kotlinx.coroutines.CoroutineScope,
    reloadVersion: MutableIntState,
    onBack: () -> Unit,
    currentUserId: MutableLongState,
    target: MutableLongState,
    smsCount: MutableIntState,
    omits: MutableState<Set<Long>>,
    ownerShopCount: MutableIntState,
    smsItems: MutableState<List<SmsItem>>,
    selectedIndex: MutableIntState,
    listening: MutableState<Boolean>,
    callbackId: MutableState<String>,
    value: Any?,
) {
    val payload = value.asMap() ?: emptyMap()
    val tradeStatus = payload["tradeStatus"].asText(getStatusText(statusText))
    val orderPayload = payload["order"].asMap()
    if (orderPayload != null) {
        setCashierOrder(cashierOrder, CashierOrderInfo(orderPayload, getCashierOrder(cashierOrder).pid))
    }
    setStatusText(statusText, tradeStatus)
    // Either a true success flag or a finished trade status counts. For example, a payload with
    // success false but tradeStatus equal to STATUS_FINISHED still reloads the page.
    val isSuccess = payload["success"].asBool() ||
        tradeStatus == STATUS_FINISHED
    if (isSuccess) {
        // The reload refreshes the remaining count and the package list after a successful
        // purchase.
        loadPageData(scope, reloadVersion, onBack, currentUserId, target, smsCount, omits, ownerShopCount, smsItems, selectedIndex)
    }
    // Also runs for failed payments, so any single cashier result closes the listener.
    setPaymentBusy(listening, false)
    unregisterPaymentCallback(callbackId)
}


/**
 * Plays a damped horizontal shake on the consent row. Nine offsets shrink from 10dp to 0, each
 * held for its own duration, for 510ms in total. Ending on 0 leaves the row at rest.
 */
private fun runAgreeShake(
  scope: CoroutineScope,
  agreeShakeDuration: MutableIntState,
  agreeShakeX: MutableFloatState,
) {
  scope.launch {
    val frames = listOf(10f, -10f, 8f, -8f, 6f, -6f, 3f, -3f, 0f)
    val durations = listOf(100, 100, 80, 80, 50, 50, 20, 20, 10)
    // Each offset is held for the duration at the same position.
    frames.forEachIndexed { index, offset ->
      setAgreeShakeDuration(agreeShakeDuration, durations[index])
      setAgreeShakeX(agreeShakeX, offset)
      delay(durations[index].toLong())
    }
  }
}

/**
 * Creates the order and hands off to the cashier page. The user id state is preferred, and the
 * user service is asked only when that id is not positive. Both this id and the id chosen in the
 * PayFor sheet must be positive, or a toast ends the call before any request.
 */
private fun createSmsOrder(
  scope: CoroutineScope,
  currentUserId: MutableLongState,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  order: MutableState<CashierOrderInfo>,
  tradeStatus: MutableState<String>,
  paymentCallbackId: MutableState<String>,
  pendingPayment: MutableState<Boolean>,
  reloadVersion: MutableIntState,
  onBack: () -> Unit,
  target: MutableLongState,
  count: MutableIntState,
  omits: MutableState<Set<Long>>,
  ownerShopCount: MutableIntState,
  smsItems: MutableState<List<SmsItem>>,
  selectedIndex: MutableIntState,
  targetUserId: Long,
  smsItem: SmsItem,
) {
  val userId = getCurrentUserId(currentUserId).takeIf { it > 0L } ?: getUserService().getRuntimeUserId()
  if (userId <= 0L || targetUserId <= 0L) {
    Uni.showFailToast("账号信息异常，请重新登录后重试")
    return
  }
  scope.launch {
    try {
      // The loading indicator covers only the order request. The catch block hides it again, so a
      // request that throws still clears it.
      Uni.showLoading()
      val info = getPaymentService().unifiedSmsOrder(userId, targetUserId, smsItem)
      Uni.hideLoading()
      if (info != null) {
        setCashierOrder(order, info)
        setStatusText(tradeStatus, "待付款")
        // A fresh event name per order, so a result posted for an earlier order cannot reach this
        // listener.
        val callbackId = buildPaymentCallbackId()
        // Registered before navigating, so the cashier page cannot post its result before a
        // listener exists.
        registerPaymentCallback(
          paymentCallbackId,
          pendingPayment,
          tradeStatus,
          order,
          scope,
          reloadVersion,
          onBack,
          currentUserId,
          target,
          count,
          omits,
          ownerShopCount,
          smsItems,
          selectedIndex,
          callbackId,
        )
        // The cashier page receives the order as a route map, plus the callback id under which it
        // should post the result.
        onNavigate("pages/payment/cashier/cashier", mapOf("type" to "SMS", "order" to info.toRouteMap(), "callbackId" to callbackId))
      } else {
        // A null order shows the alert, and no listener is registered.
        showOrderFailedAlert()
      }
    } catch (error: Exception) {
      Uni.hideLoading()
      logger.error("[PaymentSms] requestH5Payment error", error.message)
      showOrderFailedAlert()
    }
  }
}

/**
 * Reports the end of a visit at most once per visit id. The call is launched on a new Main scope
 * rather than the page scope, because the page scope may already be cancelled when onDispose runs.
 */
private fun reportPageLeave(pageVisitId: MutableIntState) {
  val visitId = pageVisitId.intValue
  if (visitId <= 0) return
  pageVisitId.intValue = 0
  CoroutineScope(Dispatchers.Main).launch { getSystemService().leavePage(visitId) }
}

/**
 * One-button alert shared by the null-order path and the exception path of order creation.
 */
private fun showOrderFailedAlert() {
  Uni.showModal("提示", "获取订单信息失败", showCancel = false, confirmText = "知道了")
}

/**
 * Checks a pay click and opens the PayFor sheet. With no selection it returns silently; without
 * consent it shakes the agreement row and shows a toast. Otherwise it builds PayForOptions from
 * the page target, the route's second id and the package id. Its onConfirm creates the order for
 * the chosen user, using the package captured at click time.
 */
private fun requestH5Payment(
  targetUserId: Long,
  smsItems: MutableState<List<SmsItem>>,
  selectedIndex: MutableIntState,
  agreed: MutableState<Boolean>,
  scope: CoroutineScope,
  agreeShakeDuration: MutableIntState,
  agreeShakeX: MutableFloatState,
  target: MutableLongState,
  currentUserId: MutableLongState,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  order: MutableState<CashierOrderInfo>,
  tradeStatus: MutableState<String>,
  paymentCallbackId: MutableState<String>,
  pendingPayment: MutableState<Boolean>,
  reloadVersion: MutableIntState,
  onBack: () -> Unit,
  count: MutableIntState,
  omits: MutableState<Set<Long>>,
  ownerShopCount: MutableIntState,
  payForOptions: MutableState<PayForOptions?>,
  payStarted: MutableState<Boolean>,
) {
  val smsItem = selectedItem(smsItems, selectedIndex) ?: return
  if (!isAgreed(agreed)) {
    runAgreeShake(scope, agreeShakeDuration, agreeShakeX)
    Uni.showToast("请阅读并同意服务协议")
    return
  }
  setPayForOptions(
    payForOptions,
    PayForOptions(
      target = getTargetId(target),
      targetId = targetUserId,
      productId = smsItem.smsId,
      type = PayForType.SMS,
      onConfirm = { selection ->
        createSmsOrder(
          scope,
          currentUserId,
          onNavigate,
          order,
          tradeStatus,
          paymentCallbackId,
          pendingPayment,
          reloadVersion,
          onBack,
          target,
          count,
          omits,
          ownerShopCount,
          smsItems,
          selectedIndex,
          selection.userId,
          smsItem,
        )
      },
    ),
  )
  // SmsPage passes its showPayFor state here, so this opens the PayFor sheet.
  setPayStarted(payStarted, true)
}

private fun omitRefreshEffect(
  lifecycleOwner: LifecycleOwner,
  target: MutableLongState,
  scope: CoroutineScope,
  reloadVersion: MutableIntState,
  onBack: () -> Unit,
  currentUserId: MutableLongState,
  count: MutableIntState,
  omits: MutableState<Set<Long>>,
  ownerShopCount: MutableIntState,
  smsItems: MutableState<List<SmsItem>>,
  selectedIndex: MutableIntState,
  order: MutableState<CashierOrderInfo>,
  tradeStatus: MutableState<String>,
  paymentCallbackId: MutableState<String>,
  pageVersion: MutableIntState,
  effectScope: DisposableEffectScope,
): DisposableEffectResult {
  val observer = LifecycleEventObserver { _, event ->
    if (event == Lifecycle.Event.ON_RESUME && getTargetId(target) > 0L) {
      loadPageData(scope, reloadVersion, onBack, currentUserId, target, count, omits, ownerShopCount, smsItems, selectedIndex)
    }
  }
  lifecycleOwner.lifecycle.addObserver(observer)
  val off = EventUtil.on("payment.sms.omit.refresh") { payload ->
    handleOmitRefresh(target, scope, reloadVersion, onBack, currentUserId, count, omits, ownerShopCount, smsItems, selectedIndex, payload)
  }
  return effectScope.onDispose {
    lifecycleOwner.lifecycle.removeObserver(observer)
    EventUtil.off("payment.sms.omit.refresh", off)
  }
}

private fun toggleSelectedIndex(selectedIndex: MutableIntState, index: Int) {
  setSelectedIndex(selectedIndex, if (getSelectedIndex(selectedIndex) == index) -1 else index)
}

private fun navigateToRecords(onNavigate: (String, Map<String, Any?>) -> Unit) {
  onNavigate("pages/payment/records/records", mapOf("title" to "短信"))
}

private fun navigateToOmit(onNavigate: (String, Map<String, Any?>) -> Unit, target: MutableLongState) {
  onNavigate("pages/payment/sms/omit", mapOf("target" to getTargetId(target)))
}

private fun toggleAgreed(agreed: MutableState<Boolean>) {
  setAgreed(agreed, !isAgreed(agreed))
}

private fun navigateToProtocol(onNavigate: (String, Map<String, Any?>) -> Unit) {
  onNavigate("pages/common/protocol/protocol", mapOf("index" to 23))
}

/**
 * Entry point for the pay button; it forwards every state to requestH5Payment in the same order.
 */
private fun onPayClick(
  targetUserId: Long,
  smsItems: MutableState<List<SmsItem>>,
  selectedIndex: MutableIntState,
  agreed: MutableState<Boolean>,
  scope: CoroutineScope,
  agreeShakeDuration: MutableIntState,
  agreeShakeX: MutableFloatState,
  target: MutableLongState,
  currentUserId: MutableLongState,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  order: MutableState<CashierOrderInfo>,
  tradeStatus: MutableState<String>,
  paymentCallbackId: MutableState<String>,
  pendingPayment: MutableState<Boolean>,
  reloadVersion: MutableIntState,
  onBack: () -> Unit,
  count: MutableIntState,
  omits: MutableState<Set<Long>>,
  ownerShopCount: MutableIntState,
  payForOptions: MutableState<PayForOptions?>,
  payStarted: MutableState<Boolean>,
) {
  requestH5Payment(
    targetUserId,
    smsItems,
    selectedIndex,
    agreed,
    scope,
    agreeShakeDuration,
    agreeShakeX,
    target,
    currentUserId,
    onNavigate,
    order,
    tradeStatus,
    paymentCallbackId,
    pendingPayment,
    reloadVersion,
    onBack,
    count,
    omits,
    ownerShopCount,
    payForOptions,
    payStarted,
  )
}

private fun updatePayStarted(payStarted: MutableState<Boolean>, value: Boolean) {
  setPayStarted(payStarted, value)
}


// Top header of the SMS recharge screen: background image, nav bar,
// remaining message count and the optional shop setting chip.
@Composable
private fun SmsHeader(
    remainingCount: Int,
    shopCount: Int,
    canSetOmit: Boolean,
    statusBarTop: Dp,
    onBack: () -> Unit,
    onRecord: () -> Unit,
    onSettingClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Example: a 24dp status bar gives a 68dp nav area and leaves 127dp for the count block. The
    // clamp keeps the height at 0 when the inset is taller than the header.
    val navBarHeight = 44.dp + statusBarTop
    val contentHeight = (195.dp - navBarHeight).coerceAtLeast(0.dp)
    // The fixed 195dp height matches the top padding of the scrolling column in SmsPage.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(195.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // FillBounds stretches the image to fill the box, ignoring its aspect ratio.
        Image(
            painter = painterResource(cn.valrorio.payment.R.drawable.contract_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        NavBar(
            title = "短信充值",
            backIconColor = SmsGold,
            titleColor = SmsGold,
            navBackgroundColor = Color.Transparent,
            onBackClick = onBack,
            rightButton = {
                Row(
                    modifier = Modifier
                        .clickable { onRecord() }
                        .padding(start = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        symbol = "\uEACB",
                        iconSize = 16f,
                        iconColor = Color.Transparent
                    )
                    Text(
                        text = "充值记录",
                        color = SmsGold,
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        lineHeight = getDisplayService().getFontSize(12.5f).sp
                    )
                }
            }
        )
        // Pushed below the nav bar and centred vertically in the remaining height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = navBarHeight)
                .height(contentHeight),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Bottom alignment puts the small labels level with the foot of the large count; their
            // 5dp bottom padding lifts them slightly.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    text = "剩余",
                    modifier = Modifier.padding(end = 4.dp, bottom = 5.dp),
                    color = SmsGold,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    lineHeight = getDisplayService().getFontSize(17.5f).sp
                )
                Text(
                    text = remainingCount.toString(),
                    modifier = Modifier.padding(horizontal = 10.dp),
                    color = SmsGold,
                    fontSize = 37.5.sp,
                    lineHeight = 37.5.sp
                )
                Text(
                    text = "条",
                    modifier = Modifier.padding(bottom = 5.dp),
                    color = SmsGold,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    lineHeight = getDisplayService().getFontSize(17.5f).sp
                )
            }
            // The chip text shows the count that the caller computed and passed in as shopCount.
            if (canSetOmit) {
                Row(
                    modifier = Modifier
                        .padding(top = 15.dp)
                        .height(30.dp)
                        .clip(RoundedCornerShape(22.5.dp))
                        .background(SmsGold)
                        .clickable { onSettingClick() }
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "已设置" + shopCount + "个店铺可使用",
                        color = Color(0xFF272727),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Icon(
                        symbol = "\uEAC3",
                        iconSize = 14f,
                        iconColor = Color(0xFF272727),
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            }
        }
    }
}


/**
 * 短信充值：套餐网格。
 *
 * - 容器宽度 86.67%。
 * - 网格 3 列，不足一行时以占位补齐。
 * - 网格 gap：纵向 13，横向 10。
 */

@Composable
private fun SmsPackageGrid(
    items: List<SmsItem>,
    selectedIndex: Int,
    selectedColor: Color,
    cardBackground: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onSelect: (Int) -> Unit
) {
    // Each row holds up to three cards of equal weight.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.8667f),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // For example, 4 items give the rows [0,1,2] and [3].
        items.indices.chunked(3).forEach { rowIndices ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowIndices.forEach { index ->
                    val item = items[index]
                    val selected = index == selectedIndex
                    SmsPackageCard(
                        item = item,
                        selected = selected,
                        selectedColor = selectedColor,
                        cardBackground = cardBackground,
                        primaryTextColor = primaryTextColor,
                        secondaryTextColor = secondaryTextColor,
                        dividerColor = dividerColor,
                        onClick = remember(onSelect, index) { { onSelect(index) } },
                        modifier = Modifier.weight(1f)
                    )
                }
                // Fills short rows with weighted 70dp spacers so a lone card keeps a third of the
                // width; for example, 4 items leave 2 spacers in the second row.
                repeat(3 - rowIndices.size) {
                    Spacer(modifier = Modifier
                        .weight(1f)
                        .height(70.dp))
                }
            }
        }
    }
}



// Draws one selectable SMS package with its message count and price.
@Composable
private fun SmsPackageCard(
    item: SmsItem,
    selected: Boolean,
    selectedColor: Color,
    cardBackground: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A selected card switches all its text to white over the selected fill.
    val contentColor = if (selected) SmsWhite else primaryTextColor
    val subTextColor = if (selected) SmsWhite else secondaryTextColor

    // Clipping comes before the background so the fill follows the 15dp corners, and the border
    // draws the same shape.
    Column(
        modifier = modifier
            .height(70.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(if (selected) selectedColor else cardBackground)
            .border(
                1.dp,
                if (selected) selectedColor else dividerColor,
                RoundedCornerShape(15.dp)
            )
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = item.count.toString(),
                color = contentColor,
                fontSize = displayService.getFontSize(19f).sp,
                lineHeight = displayService.getFontSize(21f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Text(
                text = "条",
                color = contentColor,
                fontSize = displayService.getFontSize(19f).sp,
                lineHeight = displayService.getFontSize(21f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.padding(start = 3.dp)
            )
        }
        // The price goes through formatSmsMoney, so "30.00" reads "30元".
        Text(
            text = formatSmsMoney(item.money) + "元",
            color = subTextColor,
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 2.dp)
        )
    }
}

/**
 * Static notes block below the grid: narrower than the grid, with four numbered lines.
 */
@Composable
private fun SmsRechargeInstructions(titleColor: Color, textColor: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth(0.830f)
            .padding(top = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "充值说明",
            color = titleColor,
            fontSize = getDisplayService().getFontSize(13.0f).sp,
            fontWeight = FontWeight.Bold
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SmsInstructionText("1.用于店铺抽奖活动中抽奖人使用手机号验证码登录抽奖。", textColor)
            SmsInstructionText("2.每笔充值的短信条数有效期为一年，过期将自动失效并清除；请合理适当充值，建议少量多次、用完再充。", textColor)
            SmsInstructionText("3.充值的短信条数为虚拟商品消费，无法提现、退订或转赠他人。", textColor)
            SmsInstructionText("4.如有其他疑问请联系示例应用客服咨询。", textColor)
        }
    }
}

/**
 * One note line with 3dp top spacing and a fixed 16sp line height, while the font size follows the
 * display service.
 */
@Composable
private fun SmsInstructionText(text: String, textColor: Color) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 3.dp),
        color = textColor,
        fontSize = getDisplayService().getFontSize(11.0f).sp,
        lineHeight = 16.sp
    )
}


/**
 * Bottom area with a consent row, a divider and the pay button. The consent row moves horizontally
 * by agreeOffset, which SmsPage feeds from the shake animation. The pay button turns grey and
 * ignores taps while selected is false.
 */
@Composable
private fun SmsBottomBar(
    isAgree: Boolean,
    payText: String,
    selected: Boolean,
    agreeOffset: Dp,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    selectedColor: Color,
    onToggleAgree: () -> Unit,
    onProtocolClick: () -> Unit,
    onPayClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBackground)
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .offset(x = agreeOffset)
                .background(cardBackground),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.pressEffectClickable(PressPosition.Normal, onClick = onToggleAgree),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(
                        if (isAgree) R.drawable.toggle_check else R.drawable.toggle_bg
                    ),
                    contentDescription = null,
                    modifier = Modifier.padding(start = 25.dp, end = 8.dp).size(17.dp)
                )
                Text(
                    text = "我已阅读并同意",
                    color = primaryTextColor,
                    fontSize = getDisplayService().getFontSize(14f).sp
                )
            }
            // A weight with fill=false lets the link shrink and end in an ellipsis when the row is
            // too narrow, instead of pushing the closing mark off screen.
            Text(
                text = "《示例抽奖功能使用协议》",
                color = SmsRed,
                fontSize = getDisplayService().getFontSize(13f).sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .padding(start = 2.dp)
                    .weight(1f, fill = false)
                    .pressEffectClickable(PressPosition.Normal, onClick = onProtocolClick),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "。",
                color = primaryTextColor,
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }

        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .background(cardBackground),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.867f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(
                        if (selected) selectedColor
                        else colorResource(R.color.color_A9A9A9)
                    )
                    .clickable(enabled = selected) { onPayClick() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = payText,
                    color = SmsWhite,
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}


// 统计当前用户作为业主的店铺数量；未登录或加载失败时返回 0
private suspend fun loadSmsOwnerShopCount(currentUserId: Long): Int {
    // A non-positive id means no logged-in user, so the shop list is not requested.
    if (currentUserId <= 0L) return 0
    return try {
        // Counts each shop whose owner id, as a Long, equals the given id.
        shopService.getShopList().count { it.owner.userId.toLong() == currentUserId }
    } catch (e: Exception) {
        // Failures are logged and reported as zero shops.
        logger.error("[PaymentSms] loadSmsOwnerShopCount error", e.message)
        0
    }
}

// 充值目标用户：依次取顶层参数与嵌套 params 中第一个有效的正数
private fun resolveSmsTarget(params: Map<String, Any?>): Long = firstPositiveLong(
    params["target"],
    params["userId"],
    params["targetUserId"],
    params["uid"],
    params["params"].asMap()?.get("target"),
    params["params"].asMap()?.get("userId"),
)

// 充值目标店铺：依次取顶层参数与嵌套 params 中第一个有效的正数
private fun resolveSmsTargetId(params: Map<String, Any?>): Long = firstPositiveLong(
    params["targetId"],
    params["shopId"],
    params["storeId"],
    params["params"].asMap()?.get("targetId"),
    params["params"].asMap()?.get("shopId"),
)

// 返回第一个可解析为正数的值，均无效时返回 0
private fun firstPositiveLong(vararg values: Any?): Long {
    // Values are tried in argument order, so the top-level keys win over the nested params map.
    // For example, with no target key and a userId of 42 the result is 42.
    for (value in values) {
        val parsed = value.asLong()
        if (parsed > 0L) return parsed
    }
    // Zero tells callers that no usable id was found.
    return 0L
}

/**
 * Event name for one order's cashier result: the current millisecond plus a random suffix from 0
 * to 9999. Two orders in the same millisecond get different names unless their suffixes match.
 */
private fun buildPaymentCallbackId(): String =
    "sms-payment-${System.currentTimeMillis()}-${(0..9999).random()}"

// 金额去掉多余的小数零；无法解析时原样返回去除空白后的文本
private fun formatSmsMoney(money: String): String {
    val trimmed = money.trim()
    // Non-numeric text is shown as given, only trimmed.
    val value = trimmed.toDoubleOrNull() ?: return trimmed
    val whole = value.toLong()
    // Whole amounts drop their decimal part: "30.00" parses to 30.0, which equals 30, giving "30".
    if (value == whole.toDouble()) return whole.toString()
    // Other amounts go through Double.toString and BigDecimal: "12.50" becomes 12.5 and then
    // "12.5". toPlainString avoids exponent notation such as "1.0E-7" for very small values.
    return BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
}
