/*
 * Pays an order handed over in route params and reports the result back through an event named by
 * the caller. Pay methods come from the cashier config, loaded once. A coupon choice comes back
 * through the CASHIER_SELECT event and changes only the order's useCoin. The paying flag ties the
 * steps together: the pay button sets it, reportAndLeave clears it and reports only while it is
 * set. Because of that, the WeChat answer and the direct path after Alipay, or after an unopened
 * WeChat, each report once per payment at most.
 */
package cn.valrorio.payment.pages.payment.cashier

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.constants.Events
import cn.valrorio.common.services.WXShareEventHandler
import cn.valrorio.common.services.WeChatPayParams
import cn.valrorio.common.services.alipayService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.R
import cn.valrorio.payment.models.CashierConfigInfo
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.CashierPaymentParams
import cn.valrorio.payment.models.asDouble
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.paymentService
import cn.valrorio.payment.services.responseCode

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The cashier that the payment pages open with their order (route params type, order, callbackId): the order's title
 * and amount, its coin coupon when the order offers one, and the pay methods that the cashier config offers. The
 * order is paid through the chosen method's SDK; when that flow ends (Alipay returns, WeChat answers or cannot be
 * opened) the order's status is read from its status endpoint and reported to the caller's callbackId as
 * {success, tradeStatus, order}, and the page goes back. Only the status marks the order paid, never the SDK's answer.
 */
@Composable
fun PaymentCashierPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The WeChat answer arrives outside composition, and its reportAndLeave is launched in this
    // scope.
    val scope = rememberCoroutineScope()
    // Order type passed to getCashierOrderStatus so it reads the right status endpoint.
    val type = remember(params) { params["type"].asText() }
    // Event name under which the result payload is fired for the page that opened the cashier.
    val callbackId = remember(params) { params["callbackId"].asText() }
    // Mutable so a coupon choice can replace it; a missing or unreadable order param builds the
    // order from an empty map.
    val order = remember(params) { mutableStateOf(CashierOrderInfo(params["order"].asMap().orEmpty())) }
    // Default config until payment/get/config answers; a failed load keeps it.
    val config = remember { mutableStateOf(CashierConfigInfo()) }
    // The user's explicit pick; empty until a method row is tapped, so chosen falls back below.
    val method = remember { mutableStateOf("") }
    // True from a pay tap until the status has been read; it blocks a second tap and a second
    // report.
    val paying = remember { mutableStateOf(false) }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val secondaryTextColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    // Runs once when the page enters the composition.
    LaunchedEffect(Unit) {
        try {
            // The pay methods on offer (payment/get/config): no file names this request; chosen beside the
            // cashier's payment request, payment/unified/order/v2.
            val response: Map<String, Any?> = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>("payment/get/config", mapOf("userId" to userService.getRuntimeUserId()))
            }
            // Applied only when the reply carries a data map; the config is normalized before use.
            response["data"].asMap()?.let { config.value = CashierConfigInfo(it).normalized() }
        } catch (e: Exception) {
            logger.error("[PaymentCashierPage] load config error", e.message)
        }
    }

    // The coupon event and the WeChat answer are both unhooked on dispose, so a closed cashier
    // neither edits an order nor reports.
    DisposableEffect(Unit) {
        // The coin coupon picked on the select-coupon page comes back with the order.
        val couponSubscription = EventUtil.on(Events.CASHIER_SELECT) { data ->
            data.asMap()?.get("order").asMap()?.let { order.value = order.value.withUseCoin(it["useCoin"].asDouble()) }
        }
        // An opened WeChat answers through WXPayEntryActivity; the pay flow ends there.
        val onWeChatResp: (BaseResp) -> Unit = { resp ->
            if (resp is PayResp) scope.launch { reportAndLeave(type, order.value, callbackId, paying, onBack) }
        }
        WXShareEventHandler.registerOnWXRespCallback(onWeChatResp)
        // off and unregister are given the same subscription and lambda objects that were
        // registered, so they remove exactly these listeners.
        onDispose {
            EventUtil.off(Events.CASHIER_SELECT, couponSubscription)
            WXShareEventHandler.unregisterOnWXRespCallback(onWeChatResp)
        }
    }

    // WeChat is listed first, then Alipay; for example wxPay false and aliPay true gives [aliPay].
    val offered = listOfNotNull(WX_PAY.takeIf { config.value.wxPay }, ALI_PAY.takeIf { config.value.aliPay })
    // A pick that is no longer offered is ignored; for example an empty method with both offered
    // resolves to wxPay.
    val chosen = method.value.takeIf { it in offered } ?: offered.first()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(title = "收银台", onBackClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(15.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(cardBackground)
                    .padding(vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (order.value.body.isNotBlank()) {
                    Text(text = order.value.body, color = secondaryTextColor, fontSize = displayService.getFontSize(14f).sp)
                    Spacer(Modifier.height(8.dp))
                }
                // totalAmount is shown as the order holds it, unformatted.
                Text(
                    text = "¥${order.value.totalAmount}",
                    color = primaryTextColor,
                    fontSize = displayService.getFontSize(28f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
            if (order.value.showCoin) {
                Spacer(Modifier.height(10.dp))
                CashierRow(
                    title = "积分优惠券",
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(cardBackground)
                        .clickable {
                            // Passes the event name subscribed above, so the choice made on the
                            // coupon page returns through that subscription.
                            onNavigate(SELECT_COUPON_ROUTE, mapOf("order" to order.value.toRouteMap(), "event" to Events.CASHIER_SELECT))
                        },
                    titleColor = primaryTextColor
                ) {
                    // A used coin of 5.0 shows "-¥5.00" in red; zero or less shows the prompt to
                    // choose.
                    Text(
                        text = if (order.value.useCoin > 0.0) "-¥${"%.2f".format(order.value.useCoin)}" else "去选择",
                        color = if (order.value.useCoin > 0.0) CashierRed else secondaryTextColor,
                        fontSize = displayService.getFontSize(14f).sp
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(cardBackground)
            ) {
                // A divider goes only between rows, never above the first.
                offered.forEachIndexed { index, item ->
                    if (index > 0) HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
                    CashierRow(
                        title = if (item == WX_PAY) "微信支付" else "支付宝支付",
                        modifier = Modifier.clickable { method.value = item },
                        titleColor = primaryTextColor
                    ) {
                        // The check mark follows chosen, not method, so the fallback method shows
                        // as picked before any tap.
                        if (item == chosen) {
                            Image(painter = painterResource(R.drawable.check), contentDescription = null, modifier = Modifier.size(19.5.dp))
                        } else {
                            Box(modifier = Modifier.size(19.5.dp).border(1.dp, dividerColor, CircleShape))
                        }
                    }
                }
            }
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
                // order.value is read at tap time, so a coupon applied earlier is part of the
                // payment.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(CashierRed)
                        .clickable { onPayClick(scope, type, callbackId, order.value, chosen, paying, onBack) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "确认支付",
                        color = Color.White,
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * The caller's modifier comes before the padding, so its clip, background and click cover the
 * padded area as well.
 */
@Composable
private fun CashierRow(title: String, modifier: Modifier, titleColor: Color, end: @Composable () -> Unit) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = titleColor, fontSize = displayService.getFontSize(15f).sp)
        end()
    }
}

private fun onPayClick(
    scope: CoroutineScope,
    type: String,
    callbackId: String,
    order: CashierOrderInfo,
    method: String,
    paying: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    // A tap during a payment that is still running is dropped.
    if (paying.value) return
    val userId = userService.getRuntimeUserId()
    // Checked before the flag is set, so a bad account never leaves paying stuck at true.
    if (userId <= 0L) {
        Uni.showFailToast("账号信息异常，请重新登录后重试")
        return
    }
    // Set before the coroutine starts, so a second tap while the order is being created returns at
    // the guard.
    paying.value = true
    scope.launch {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) {
            // Sends every pricing field of the order, including the coupon, coin and VIP choices
            // made on this page.
            paymentService.createCashierPayment(
                CashierPaymentParams(
                    userId = userId, orderId = order.id, orderNumber = order.orderNumber, body = order.body,
                    payId = order.pid, buyType = order.buyType, showCoin = order.showCoin, showCoupon = order.showCoupon,
                    useCoupon = order.useCoupon, useCoin = order.useCoin, coinPrice = order.coinPrice,
                    maxPrice = order.maxPrice, showVip = order.showVip, useVip = order.useVip,
                    showSpec = order.showSpec, useSpec = order.useSpec
                )
            )
        }
        Uni.hideLoading()
        val data = response["data"].asMap()
        // A non-200 code or a missing data map clears paying so the user can tap again; the
        // reply's msg is shown when present.
        if (response.responseCode() != 200 || data == null) {
            paying.value = false
            Uni.showModal("提示", response["msg"].asText("获取支付信息失败"), showCancel = false, confirmText = "知道了")
            return@launch
        }
        // No file tells the reply's form: it is taken to hold the chosen method's pay params under the config's key
        // for it, wxPay the fields of WeChat's pay request, aliPay Alipay's order string.
        if (method == WX_PAY) {
            val wx = data[WX_PAY].asMap().orEmpty()
            val sent = weChatService.pay(
                WeChatPayParams(
                    appId = wx["appId"].asText(), partnerId = wx["partnerId"].asText(), prepayId = wx["prepayId"].asText(),
                    nonceStr = wx["nonceStr"].asText(), timeStamp = wx["timeStamp"].asText(),
                    packageValue = wx["packageValue"].asText(), sign = wx["sign"].asText(), signType = wx["signType"].asText()
                )
            )
            // WeChat opened, so the report waits for its PayResp through the callback registered
            // above; if it could not be opened, the code falls through and reports now.
            if (sent) return@launch
        } else {
            alipayService.pay(data[ALI_PAY].asText())
        }
        // Reached after Alipay's pay call or after a WeChat launch that failed; the status decides
        // the outcome.
        reportAndLeave(type, order, callbackId, paying, onBack)
    }
}

/**
 * Reads the order's status and reports it to the caller's callback, once a pay flow: paid only when the status
 * endpoint says 已完成, the callers' word for a paid order; a status that could not be read goes without tradeStatus.
 */
private suspend fun reportAndLeave(
    type: String,
    order: CashierOrderInfo,
    callbackId: String,
    paying: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    // Clearing the flag first makes any later call for the same payment return here, for example a
    // WeChat answer after a report already made; an answer that arrives with no payment running is
    // ignored the same way.
    if (!paying.value) return
    paying.value = false
    Uni.showLoading()
    val status = withContext(Dispatchers.IO) { paymentService.getCashierOrderStatus(type, order) }
    Uni.hideLoading()
    // success is true only for an exact match; a null status gives false and the payload then has
    // no tradeStatus key.
    val payload = mutableMapOf<String, Any?>("success" to (status?.tradeStatus == PAID_STATUS), "order" to order.toRouteMap())
    if (status != null) payload["tradeStatus"] = status.tradeStatus
    // Fired before going back, so the caller gets the result while the cashier is still on the
    // stack.
    EventUtil.fire(callbackId, payload)
    onBack()
}

private val CashierRed = Color(0xFFC40000)

/**
 * Both the method id and the key of its pay params in the payment reply.
 */
private const val WX_PAY = "wxPay"

private const val ALI_PAY = "aliPay"

/**
 * Compared with the status endpoint's tradeStatus to mark an order paid.
 */
private const val PAID_STATUS = "已完成"

private const val SELECT_COUPON_ROUTE = "pages/payment/coin_shop/select_coupon/select_coupon"

private val logger = Logger("PaymentCashierPage")
