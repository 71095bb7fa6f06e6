/*
 * Shows the VIP levels the server offers and sells the chosen one through a pay-for picker and the
 * cashier page. PaymentVipPage keeps all page state in remembered Compose state objects and hands
 * them to top-level functions. loadVipData fills the level list, and through selectVipItem it also
 * sets the selection and the bottom bar's offer. onBuyClick opens the picker, places the order
 * once an account is confirmed, listens on a per-order event and navigates to the cashier. A paid
 * report on that event clears the pending flag and runs the success handling, while resuming with
 * a payment pending reloads the levels and keeps the selection.
 */
package cn.valrorio.payment.pages.payment.vip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.components.payfor.PayFor
import cn.valrorio.payment.components.payfor.PayForOptions
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.PayForType
import cn.valrorio.payment.models.PaymentServiceVipItem
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.pages.payment.invoice.invoice.unregisterPaymentCallback
import cn.valrorio.payment.services.paymentService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The VIP levels on offer, their benefits side by side, and the purchase of the chosen level for
 * the current user or (route target / pay-for picker) another account, through the cashier.
 */
@Composable
fun PaymentVipPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Launches the loads and the order coroutines; they are cancelled when the page leaves
    // composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Rebuilt only when the params map changes; since the first load is keyed on these flags, new
    // flags start a new load with a fresh initial selection.
    val routeFlags = remember(params) {
        VipPageRouteFlags(
            target = params["target"].asLong(),
            targetId = params["targetId"].asLong(),
            vid = params["vid"].asText(),
            up = params["up"].asBool(),
        )
    }
    // Levels in server order; selectedIndex, both LazyRows and the bottom bar all index into this
    // list.
    val items = remember { mutableStateOf<List<PaymentServiceVipItem>>(emptyList()) }
    val vipItemsLoading = remember { mutableStateOf(false) }
    // Bumped by each load; a load whose number is no longer current discards its list and leaves
    // the loading flag to the newer load.
    val vipLoadVersion = remember { mutableIntStateOf(0) }
    // Read again at the start of every load; onBuyClick pays from it when it is positive.
    val currentUserId = remember { mutableLongStateOf(getUserService().runtimeUserId) }
    val selectedIndex = remember { mutableIntStateOf(0) }
    val managerCount = remember { mutableIntStateOf(1) }
    val managerBooks = remember { mutableStateOf<List<Book>>(emptyList()) }
    // Offer shown in the bottom bar, rebuilt by selectVipItem from the selected level.
    val vipParam = remember { mutableStateOf(VipParamUi()) }
    val userRefreshKey = remember { mutableIntStateOf(0) }
    // Name of the level last ordered; showVipUpgradeSuccess prefers it to the shown title and
    // clears it.
    val pendingUpgradeLevel = remember { mutableStateOf("") }
    // Id of the event the cashier reports on; replaced with each order.
    val paymentCallbackId = remember { mutableStateOf("") }
    // True from a placed order until a paid report arrives; while true, every ON_RESUME reloads
    // the levels.
    val pendingPayment = remember { mutableStateOf(false) }
    val order = remember { mutableStateOf(CashierOrderInfo()) }
    val pageVisitId = remember { mutableIntStateOf(0) }
    val showPayFor = remember { mutableStateOf(false) }
    val payForOptions = remember { mutableStateOf<PayForOptions?>(null) }

    // Collected so the cards and the benefits table recompose when dark mode changes.
    val isDarkMode by displayService.isDarkMode.collectAsState()
    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val bodyTextColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    // The user's own VIP is read again whenever a purchase bumps the key.
    val userVip = remember(userRefreshKey.intValue) { getUserService().user.vip }

    LaunchedEffect(routeFlags) {
        loadVipData(scope, vipLoadVersion, items, vipItemsLoading, currentUserId, selectedIndex, routeFlags, managerCount, vipParam, onNavigate, managerBooks, withInitialSelection = true)
    }

    // Keyed on the lifecycle owner only, so the observer is added once per owner;
    // VipPageDisposable, given the observer and the payment state, supplies the effect's disposal.
    DisposableEffect(lifecycleOwner) {
        // Back from the cashier with an order still open: the levels are read again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && pendingPayment.value) {
                // Keeps the current index (clamped to the new list) instead of recomputing it from
                // the route, so the user's pick survives the return from the cashier.
                loadVipData(scope, vipLoadVersion, items, vipItemsLoading, currentUserId, selectedIndex, routeFlags, managerCount, vipParam, onNavigate, managerBooks, withInitialSelection = false)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        VipPageDisposable(lifecycleOwner, observer, paymentCallbackId, pendingPayment, order, pageVisitId)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(title = "VIP会员", onBackClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(VipGold)
                    .padding(15.dp)
            ) {
                // The header describes the user's own VIP, not the level selected below.
                Text(
                    text = if (userVip.body.isNotBlank()) userVip.body else "VIP会员",
                    color = VipBrown,
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                // Status, or "未开通" when blank, followed by the end date only when one is set.
                Text(
                    text = userVip.status.ifBlank { "未开通" } + if (userVip.endTime.isNotBlank()) "  有效期至 ${userVip.endTime}" else "",
                    color = VipBrown,
                    fontSize = displayService.getFontSize(13f).sp
                )
            }
            val inlinedItems = items.value
            // Empty when there are two levels or fewer.
            val rowItems = inlinedItems.drop(2)
            // Selection goes by index into the full list; the item argument is not used.
            val onSelect = { index: Int, _: PaymentServiceVipItem -> selectVipItem(selectedIndex, items, vipParam, index) }
            LazyRow(contentPadding = PaddingValues(start = 15.dp)) {
                // The first two levels stand as their own items; the rest follow from index 2.
                inlinedItems.take(2).forEachIndexed { index, item ->
                    item(key = item.vid.ifBlank { "inlined-$index" }) {
                        // The trailing spacer is added only when this card is the last level,
                        // which happens only with one or two levels in all.
                        VipItemCard(
                            item = item,
                            isSelected = index == selectedIndex.intValue,
                            addTrailingSpacer = index == inlinedItems.lastIndex,
                            isDarkMode = isDarkMode,
                            primaryTextColor = primaryTextColor,
                            bodyTextColor = bodyTextColor,
                            dividerColor = dividerColor,
                            onSelect = { onSelect(index, item) }
                        )
                    }
                }
                // The remaining levels go through VipItemsRowItem, which gets the full list, the
                // selection and the same onSelect.
                items(
                    count = rowItems.size,
                    key = VipItemsRowKey({ index, item -> item.vid.ifBlank { "row-$index" } }, rowItems),
                    contentType = VipItemsRowContentType(rowItems)
                ) { index ->
                    VipItemsRowItem(rowItems, selectedIndex.intValue, inlinedItems, isDarkMode, primaryTextColor, bodyTextColor, dividerColor, onSelect)(this, index)
                }
            }
            // Row count of the benefits table is the longest details list; levels with 3, 5 and 4
            // details give 5 rows.
            val detailCount = inlinedItems.maxOfOrNull { it.details.size } ?: 0
            if (detailCount > 0) {
                Text(
                    text = "会员权益",
                    modifier = Modifier.padding(start = 15.dp, top = 20.dp, bottom = 10.dp),
                    color = primaryTextColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
                // One fixed height per row, so every column lines its rows up; VipDetailColumn
                // reads it at indices 0 to detailCount - 1.
                val detailRowHeights = List(detailCount) { 40.dp }
                LazyRow(contentPadding = PaddingValues(horizontal = 15.dp)) {
                    // One column per level across the whole list, not only the first two.
                    items(
                        count = inlinedItems.size,
                        key = VipDetailTableKey({ index, item -> item.vid.ifBlank { "detail-$index" } }, inlinedItems),
                        contentType = VipDetailTableContentType(inlinedItems)
                    ) { index ->
                        VipDetailTableItem(inlinedItems, detailCount, detailRowHeights, isDarkMode, pageBackground, dividerColor)(this, index)
                    }
                }
            }
            Spacer(Modifier.height(30.dp))
        }
        // The bar offers the level picked among those the server gives; with none given there is nothing to buy.
        if (items.value.isNotEmpty()) VipBottomBar(
            vipParam = vipParam.value,
            cardBackground = cardBackground,
            dividerColor = dividerColor,
            onBuy = {
                onBuyClick(scope, routeFlags, items, selectedIndex, vipParam, currentUserId, order, pendingUpgradeLevel, paymentCallbackId, pendingPayment, payForOptions, showPayFor, onNavigate) { payload ->
                    scope.launch {
                        // Handed the payload together with the refresh key and all the state a
                        // reload and the success notice need.
                        handleVipPaymentSuccess(payload, userRefreshKey, scope, vipLoadVersion, items, vipItemsLoading, currentUserId, selectedIndex, routeFlags, managerCount, vipParam, onNavigate, managerBooks, pendingUpgradeLevel)
                    }
                }
            }
        )
    }

    // Placed after the page Column so the picker draws over it; onBuyClick fills its options
    // before showing it.
    PayFor(
        isShow = showPayFor.value,
        options = payForOptions.value,
        onVisibleChange = { showPayFor.value = it },
    )
}

/**
 * A 110dp card for one level showing its name, its price (money, else price) and a "当前版本" line for
 * the held level; the red border marks the selection and a tap calls onSelect.
 */
@Composable
internal fun VipItemCard(
    item: PaymentServiceVipItem,
    isSelected: Boolean,
    addTrailingSpacer: Boolean,
    isDarkMode: Boolean,
    primaryTextColor: Color,
    bodyTextColor: Color,
    dividerColor: Color,
    onSelect: () -> Unit,
) {
    Row {
        Column(
            modifier = Modifier
                .padding(end = 10.dp)
                .width(110.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (isDarkMode) VipDarkCard else Color.White)
                .border(1.dp, if (isSelected) VipRed else dividerColor, RoundedCornerShape(8.dp))
                .clickable(onClick = onSelect)
                .padding(vertical = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = item.name, color = primaryTextColor, fontSize = displayService.getFontSize(15f).sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(text = "¥${item.money.ifBlank { item.price }}", color = VipRed, fontSize = displayService.getFontSize(18f).sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // Levels not held get an empty text, so the line's space stays and the cards keep one
            // height.
            Text(text = if (item.isBuy) "当前版本" else "", color = bodyTextColor, fontSize = displayService.getFontSize(12f).sp)
        }
        if (addTrailingSpacer) Spacer(Modifier.width(5.dp))
    }
}

/**
 * One column of the benefits table: the level's name, then detailCount rows separated by dividers.
 */
@Composable
internal fun VipDetailColumn(
    item: PaymentServiceVipItem,
    rowIndex: Int,
    detailCount: Int,
    detailRowHeights: List<Dp>,
    isDarkMode: Boolean,
    pageBackground: Color,
    dividerColor: Color,
) {
    // Columns alternate their shade so the levels read apart.
    val columnBackground = when {
        // Dark mode gives every column one shade; otherwise odd columns are white and even ones
        // take the page background, e.g. 0 page, 1 white, 2 page.
        isDarkMode -> VipDarkCard
        rowIndex % 2 == 1 -> Color.White
        else -> pageBackground
    }
    Column(modifier = Modifier.width(110.dp).background(columnBackground)) {
        Text(
            text = item.name,
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            color = VipBrown,
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        for (row in 0 until detailCount) {
            HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
            Box(
                modifier = Modifier.fillMaxWidth().height(detailRowHeights[row]),
                contentAlignment = Alignment.Center
            ) {
                // A level with fewer details than detailCount shows "-" in the missing rows; with
                // 3 details and detailCount 5, rows 3 and 4.
                Text(
                    text = item.details.getOrNull(row) ?: "-",
                    color = if (isDarkMode) Color.White else Color(0xFF333333),
                    fontSize = displayService.getFontSize(12f).sp,
                    textAlign = TextAlign.Center,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * Price and buy button of the selected offer; the button turns grey when the level can't be bought
 * but still takes taps, which onBuyClick answers with a toast.
 */
@Composable
private fun VipBottomBar(vipParam: VipParamUi, cardBackground: Color, dividerColor: Color, onBuy: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(cardBackground)) {
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 15.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "¥${vipParam.price}", color = VipRed, fontSize = displayService.getFontSize(20f).sp, fontWeight = FontWeight.Bold)
            Box(
                modifier = Modifier
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(if (vipParam.canBuy) VipRed else Color(0xFFA9A9A9))
                    .clickable(onClick = onBuy)
                    .padding(horizontal = 25.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(text = vipParam.buttonText, color = Color.White, fontSize = displayService.getFontSize(15f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Reads the levels (the whole init when an initial selection is wanted) and the shown offer; a
 * load that a later one overtook is dropped. Runs on the page's scope, so it returns at once.
 */
internal fun loadVipData(
    scope: CoroutineScope,
    vipLoadVersion: MutableIntState,
    items: MutableState<List<PaymentServiceVipItem>>,
    vipItemsLoading: MutableState<Boolean>,
    currentUserId: MutableLongState,
    selectedIndex: MutableIntState,
    routeFlags: VipPageRouteFlags,
    managerCount: MutableIntState,
    vipParam: MutableState<VipParamUi>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    managerBooks: MutableState<List<Book>>,
    withInitialSelection: Boolean,
) {
    // The number is taken and stored before launching, so a load begun later always carries a
    // higher one.
    val version = vipLoadVersion.intValue + 1
    vipLoadVersion.intValue = version
    vipItemsLoading.value = true
    scope.launch {
        try {
            currentUserId.longValue = getUserService().runtimeUserId
            // The fetch runs on the IO dispatcher; the state writes after it run back in the page
            // scope.
            val list = withContext(Dispatchers.IO) { fetchVipItems(withInitialSelection, items) }
            // Overtaken by a newer load: nothing is written, and the finally leaves the loading
            // flag to that load.
            if (version != vipLoadVersion.intValue) return@launch
            items.value = list
            // A first load picks by route; a reload keeps the index, clamped to the new list: with
            // 3 levels a kept index of 5 becomes 2, and an empty list gives 0.
            val index = if (withInitialSelection) initialVipIndex(list, routeFlags) else selectedIndex.intValue
            selectVipItem(selectedIndex, items, vipParam, index.coerceIn(0, maxOf(list.lastIndex, 0)))
        } catch (e: Exception) {
            logger.error("[PaymentVipPage] loadVipData error", e.message)
        } finally {
            // Only the latest load clears the flag, so an overtaken load can't hide one still
            // running.
            if (version == vipLoadVersion.intValue) vipItemsLoading.value = false
        }
    }
}

/**
 * The level the route names (vid), else for an upgrade the first one that may be bought and is not
 * held, else the first one that may be bought.
 */
private fun initialVipIndex(list: List<PaymentServiceVipItem>, routeFlags: VipPageRouteFlags): Int {
    // A vid the list lacks falls through to the next rule.
    if (routeFlags.vid.isNotBlank()) list.indexOfFirst { it.vid == routeFlags.vid }.takeIf { it >= 0 }?.let { return it }
    // Levels [held and buyable, buyable, not buyable] with up set give 1; without up, the last
    // rule gives 0.
    if (routeFlags.up) list.indexOfFirst { it.canBuy && !it.isBuy }.takeIf { it >= 0 }?.let { return it }
    // indexOfFirst returns -1 when nothing may be bought, and that is coerced to 0.
    return list.indexOfFirst { it.canBuy }.coerceAtLeast(0)
}

/**
 * Selects a level by index and rebuilds the bar's offer from it, with the end time taken from the
 * user's own VIP.
 */
private fun selectVipItem(
    selectedIndex: MutableIntState,
    items: MutableState<List<PaymentServiceVipItem>>,
    vipParam: MutableState<VipParamUi>,
    index: Int,
) {
    // Set even when the index is past the list's end; the offer then stays as it was.
    selectedIndex.intValue = index
    val item = currentVipItems(items).getOrNull(index) ?: return
    val vip = getUserService().user.vip
    // The button reads renew for the held level and upgrade otherwise, followed by the level's
    // name.
    vipParam.value = VipParamUi(
        vid = item.vid,
        title = item.name,
        price = item.money.ifBlank { item.price },
        endTime = vip.endTime,
        canBuy = item.canBuy,
        buttonText = (if (item.isBuy) "立即续费 " else "立即升级 ") + item.name,
    )
}

/**
 * Single read point for the level list, shared by selection and purchase.
 */
internal fun currentVipItems(items: MutableState<List<PaymentServiceVipItem>>): List<PaymentServiceVipItem> = items.value

/**
 * Read and write the key that makes the page read the user's VIP again.
 */
internal fun getUserRefreshKey(state: MutableIntState): Int = state.intValue

internal fun setUserRefreshKey(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Tells the user which level was opened; the level is the one ordered, else the one shown.
 */
internal fun showVipUpgradeSuccess(
    pendingUpgradeLevel: MutableState<String>,
    vipParam: MutableState<VipParamUi>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Clearing the name means a later success with no new order falls back to the shown title.
    val level = pendingUpgradeLevel.value.ifBlank { vipParam.value.title }
    pendingUpgradeLevel.value = ""
    Uni.showSuccessToast("已开通$level")
}

/**
 * Opens the pay-for picker for the selected level; the order, the cashier listener and the
 * navigation all wait for the picker's confirm.
 */
private fun onBuyClick(
    scope: CoroutineScope,
    routeFlags: VipPageRouteFlags,
    items: MutableState<List<PaymentServiceVipItem>>,
    selectedIndex: MutableIntState,
    vipParam: MutableState<VipParamUi>,
    currentUserId: MutableLongState,
    order: MutableState<CashierOrderInfo>,
    pendingUpgradeLevel: MutableState<String>,
    paymentCallbackId: MutableState<String>,
    pendingPayment: MutableState<Boolean>,
    payForOptions: MutableState<PayForOptions?>,
    showPayFor: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onPaid: (Map<String, Any?>) -> Unit,
) {
    // No level at the selection, as with an empty list: nothing happens.
    val item = currentVipItems(items).getOrNull(selectedIndex.intValue) ?: return
    if (!vipParam.value.canBuy) {
        Uni.showToast("当前版本不可购买")
        return
    }
    // The order is placed once the pay-for picker names the account the level is bought for.
    payForOptions.value = PayForOptions(
        target = routeFlags.target,
        targetId = routeFlags.targetId,
        productId = item.vid,
        type = PayForType.VIP,
        onConfirm = { selection ->
            scope.launch {
                // The id read at the last load when it is positive, else the runtime id read now.
                val payer = currentUserId.longValue.takeIf { it > 0L } ?: getUserService().runtimeUserId
                try {
                    Uni.showLoading()
                    // Orders the level for the account chosen in the picker, with payer as the
                    // paying user.
                    val info = withContext(Dispatchers.IO) { paymentService.unifiedVipOrder(payer, selection.userId, item) }
                    // Hidden before the null check, so the modal is never shown under the loading
                    // indicator.
                    Uni.hideLoading()
                    if (info == null) {
                        Uni.showModal("提示", "获取订单信息失败", showCancel = false, confirmText = "知道了")
                        return@launch
                    }
                    order.value = info
                    pendingUpgradeLevel.value = item.name
                    // From here on, each return to the page reloads the levels until a paid report
                    // arrives.
                    pendingPayment.value = true
                    // The current time plus a random number in 0..9999 keeps the ids of separate
                    // orders apart.
                    val callbackId = "vip-page-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
                    // Called while the state still holds the previous order's id, before the new
                    // id is stored.
                    unregisterPaymentCallback(paymentCallbackId)
                    paymentCallbackId.value = callbackId
                    EventUtil.on(callbackId) { event ->
                        val payload = event.asMap() ?: emptyMap()
                        // An order in the report replaces the stored one and is tied to this
                        // level's vid.
                        payload["order"].asMap()?.let { order.value = CashierOrderInfo(it, item.vid) }
                        // Only the cashier's report of a paid order counts as a purchase.
                        if (payload["success"].asBool() || payload["tradeStatus"].asText() == "已完成") {
                            pendingPayment.value = false
                            onPaid(payload)
                        }
                        // Reached after every report, paid or not.
                        unregisterPaymentCallback(paymentCallbackId)
                    }
                    // The cashier gets the order as a route map and the event id it must report
                    // on.
                    onNavigate(CASHIER_ROUTE, mapOf("type" to "VIP", "order" to info.toRouteMap(), "callbackId" to callbackId))
                } catch (e: CancellationException) {
                    // The loading indicator is hidden and the exception rethrown, so the coroutine
                    // still ends as cancelled.
                    Uni.hideLoading()
                    throw e
                } catch (e: Exception) {
                    // Any other failure of the order call ends in the same modal as a null order.
                    Uni.hideLoading()
                    logger.error("[PaymentVipPage] order error", e.message)
                    Uni.showModal("提示", "获取订单信息失败", showCancel = false, confirmText = "知道了")
                }
            }
        },
    )
    // Shows the picker; nothing is ordered until it confirms.
    showPayFor.value = true
}

/**
 * Colours for prices and the selection border (red), the VIP header (gold and brown) and dark-mode
 * cards.
 */
private val VipRed = Color(0xFFC40000)
private val VipGold = Color(0xFFF6E0C7)
private val VipBrown = Color(0xFF6B4A2B)
private val VipDarkCard = Color(0xFF2B2B2B)

/**
 * Route the order is sent to for payment.
 */
private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"

/**
 * Tags this page's error logs.
 */
private val logger = Logger("PaymentVipPage")
