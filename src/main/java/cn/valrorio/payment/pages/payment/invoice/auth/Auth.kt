/*
 * Runs the page that buys the invoicing product: it loads the product and invoice info for an
 * order, places a new order when the buy button is tapped, and sends that order to the cashier
 * route with a one-off event id. Five remembered states keyed on params hold the order, product,
 * info, callback id and a waiting flag, and the loader, the lifecycle observer and the click flow
 * all read and write them. The order is: load on entry, then buy, which sets the order and starts
 * waiting. After that, either a paid event stops waiting, reloads and opens the info route, or a
 * resume while still waiting reloads.
 */
package cn.valrorio.payment.pages.payment.invoice.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.InvoiceAuthInfo
import cn.valrorio.payment.models.InvoiceAuthItem
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.pages.payment.invoice.invoice.unregisterPaymentCallback

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens the invoicing service (开票宝): shows the product on offer, places its order and hands it to
 * the cashier; once the cashier reports the order paid, the invoice info of that order is opened.
 */
@Composable
fun InvoiceAuthPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Loads and the buy flow are launched in this scope, so they are cancelled when the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // All five states are keyed on params, so a new params map starts the page over with default
    // order, product and info, no callback id and no pending payment.
    val order = remember(params) { mutableStateOf(CashierOrderInfo()) }
    val invoiceItem = remember(params) { mutableStateOf(InvoiceAuthItem()) }
    val info = remember(params) { mutableStateOf(InvoiceAuthInfo()) }
    val paymentCallbackId = remember(params) { mutableStateOf("") }
    val waitingPayment = remember(params) { mutableStateOf(false) }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val secondaryTextColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    // This runs once per params value, using the id that activeOrderId picks: the placed order's
    // id while it is positive, otherwise the route's orderId.
    LaunchedEffect(params) {
        loadPageData(scope, params, order, invoiceItem, info, orderId = activeOrderId(params, order))
    }

    DisposableEffect(lifecycleOwner) {
        // Back from the cashier while an order waits: the order's items and info are read again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isWaitingPayment(waitingPayment)) {
                // The reload is launched because loadPageData suspends. activeOrderId is read
                // again at resume time, so an order placed by the buy button is the one reloaded.
                scope.launch { loadPageData(scope, params, order, invoiceItem, info, orderId = activeOrderId(params, order)) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The block's last value is its DisposableEffectResult, so what this builds runs when the
        // owner changes or the page leaves. It is handed the observer and the callback, waiting
        // and order states.
        InvoiceAuthDisposable(lifecycleOwner, observer, paymentCallbackId, waitingPayment, order)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(title = "开通开票宝", onBackClick = onBack)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopCenter
        ) {
            // The product state is read here, so every write to invoiceItem recomposes the card
            // with the new name, price and status.
            InvoiceAuthCard(
                item = currentInvoiceItem(invoiceItem),
                cardBackground = cardBackground,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                dividerColor = dividerColor
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardBackground)
        ) {
            HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(top = 6.dp, bottom = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // Each tap runs the whole buy flow in onBuyClick against the page's shared states.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(InvoiceAuthRed)
                        .clickable {
                            onBuyClick(scope, params, onNavigate, order, invoiceItem, info, paymentCallbackId, waitingPayment)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "立即开通",
                        color = Color.White,
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

@Composable
private fun InvoiceAuthCard(
    item: InvoiceAuthItem,
    cardBackground: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color
) {
    Column(
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth(0.893f)
            .clip(RoundedCornerShape(10.dp))
            .background(cardBackground)
            .padding(bottom = 25.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.fp_icon),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 35.dp, bottom = 10.dp)
                .size(70.dp),
            contentScale = ContentScale.Fit
        )
        // A blank name falls back to the fixed product title.
        Text(
            text = item.name.ifBlank { "车商记开票宝" },
            modifier = Modifier.padding(bottom = 20.dp),
            color = primaryTextColor,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        Column(modifier = Modifier.fillMaxWidth(0.88f)) {
            // A blank price shows nothing rather than a lone currency sign. For example, "99"
            // shows as "¥99", and the status text is shown as given.
            InvoiceAuthRow("价格:", if (item.price.isBlank()) "" else "¥${item.price}", primaryTextColor, InvoiceAuthRed, dividerColor)
            InvoiceAuthRow("状态:", item.status, primaryTextColor, secondaryTextColor, dividerColor)
        }
    }
}

/**
 * Draws one label and value line, with the value pushed to the far end by SpaceBetween, followed
 * by a thin divider.
 */
@Composable
private fun InvoiceAuthRow(title: String, content: String, titleColor: Color, contentColor: Color, dividerColor: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = titleColor, fontSize = displayService.getFontSize(13f).sp)
        Text(text = content, color = contentColor, fontSize = displayService.getFontSize(13f).sp)
    }
    HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
}

/**
 * Reads the product of the order (the first one on offer) and the invoice info the order holds.
 */
internal suspend fun loadPageData(
    scope: CoroutineScope,
    params: Map<String, Any?>,
    order: MutableState<CashierOrderInfo>,
    invoiceItem: MutableState<InvoiceAuthItem>,
    info: MutableState<InvoiceAuthInfo>,
    orderId: Long,
) {
    // coroutineScope makes the info request a child of this call. If loadItems throws, the pending
    // info request is cancelled and the error reaches the catch, leaving both states unchanged.
    try {
        coroutineScope {
            // The info request starts first and overlaps the items request instead of running
            // after it.
            val nextInfo = async(Dispatchers.IO) { loadNextInfo(orderId) }
            val items = withContext(Dispatchers.IO) { loadItems(orderId) }
            // An empty list keeps the product already shown.
            items.firstOrNull()?.let { invoiceItem.value = it }
            // Info is written only after the product, so a failed info request can leave a new
            // product beside old info.
            info.value = nextInfo.await()
        }
    } catch (e: Exception) {
        // Errors are logged and dropped, and the page keeps whatever the states already held.
        logger.error("[InvoiceAuthPage] loadPageData error", e.message)
    }
}

/**
 * The order placed on this page, else the one the route names.
 */
internal fun activeOrderId(params: Map<String, Any?>, order: MutableState<CashierOrderInfo>): Long =
    currentOrder(order).id.takeIf { it > 0L } ?: params["orderId"].asLong()

/**
 * These readers return the value current at call time, which lets lambdas that outlive a
 * composition, such as the payment listener, see later writes.
 */
internal fun currentInvoiceItem(state: MutableState<InvoiceAuthItem>): InvoiceAuthItem = state.value

internal fun currentOrder(state: MutableState<CashierOrderInfo>): CashierOrderInfo = state.value

internal fun currentPaymentCallbackId(state: MutableState<String>): String = state.value

internal fun isWaitingPayment(state: MutableState<Boolean>): Boolean = state.value

/**
 * Places an order for the product now shown and opens the cashier. The order state is written
 * before the listener is registered, and the listener removes itself after the first event it
 * receives, paid or not.
 */
private fun onBuyClick(
    scope: CoroutineScope,
    params: Map<String, Any?>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    order: MutableState<CashierOrderInfo>,
    invoiceItem: MutableState<InvoiceAuthItem>,
    info: MutableState<InvoiceAuthInfo>,
    paymentCallbackId: MutableState<String>,
    waitingPayment: MutableState<Boolean>,
) {
    scope.launch {
        try {
            Uni.showLoading()
            // requestNextOrder reads the product state itself. A null result ends the flow with a
            // modal and leaves order and waiting unchanged.
            val orderInfo = withContext(Dispatchers.IO) { requestNextOrder(invoiceItem) }
            Uni.hideLoading()
            if (orderInfo == null) {
                Uni.showModal(content = "下单失败", showCancel = false, confirmText = "确定")
                return@launch
            }
            order.value = orderInfo
            // Setting this before leaving for the cashier is what lets the resume observer reload
            // when the user returns without a paid event.
            waitingPayment.value = true
            // Each tap gets a fresh id of the form invoice-auth-payment-<millis>-<0..9999>, so
            // events meant for an earlier cashier visit do not reach this listener.
            val callbackId = "invoice-auth-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
            // This is called before the new id is stored, so it still sees the previous id.
            unregisterPaymentCallback(paymentCallbackId)
            paymentCallbackId.value = callbackId
            EventUtil.on(callbackId) { event ->
                val payload = event.asMap() ?: emptyMap()
                // An event can carry the cashier's updated order. It replaces the order state,
                // paired with the pid of the product shown at that moment.
                payload["order"].asMap()?.let { order.value = CashierOrderInfo(it, currentInvoiceItem(invoiceItem).pid) }
                // Only the cashier's report of a paid order leads on to the invoice info.
                if (payload["success"].asBool() || payload["tradeStatus"].asText() == "已完成") {
                    // Waiting is cleared first so that a resume during the reload does not start a
                    // second one.
                    waitingPayment.value = false
                    scope.launch {
                        // The reload is awaited so that the rawData read next is the info after
                        // payment. An empty map opens the info route with no params.
                        reloadAfterPaymentCallback(scope, params, order, invoiceItem, info)
                        val raw = info.value.rawData
                        onNavigate(INVOICE_INFO_ROUTE, if (raw.isEmpty()) emptyMap() else mapOf("info" to raw))
                    }
                }
                unregisterPaymentCallback(paymentCallbackId)
            }
            // The listener is registered before navigating, so it is in place before the cashier
            // can report.
            onNavigate(
                CASHIER_ROUTE,
                mapOf("order" to orderInfo.toRouteMap(), "type" to "INVOICE", "callbackId" to callbackId)
            )
        } catch (e: CancellationException) {
            // Cancellation hides the loading overlay and is rethrown, so the coroutine ends as
            // cancelled instead of showing the error modal.
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[InvoiceAuthPage] onBuyClick error", e.message)
            Uni.showModal(content = "获取订单信息失败", showCancel = false, confirmText = "确定")
        }
    }
}

private val InvoiceAuthRed = Color(0xFFC40000)

/**
 * The cashier route receives the order map, the type and the callback id to report back on.
 */
private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"

/**
 * The info route is opened after payment, with the info's raw map under the key info.
 */
private const val INVOICE_INFO_ROUTE = "pages/payment/invoice/info/info"

private val logger = Logger("InvoiceAuthPage")
