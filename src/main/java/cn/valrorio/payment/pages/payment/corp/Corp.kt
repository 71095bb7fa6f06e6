/*
 * Sells company verification through the cashier, either new or as a renewal when the renew param
 * is set. It loads the product list and sells only its first item. A pay tap creates the order,
 * registers a listener under a fresh callback id, stores that id and the order in state, and then
 * opens the cashier with the id. When the cashier reports the order paid, a new purchase opens the
 * empty verification form; a renewal goes through delayedOpenRenewal. PaymentCallbackDisposable
 * receives both states as the page's dispose hook.
 */
package cn.valrorio.payment.pages.payment.corp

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.R
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.PaymentCompanyItem
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.pages.payment.invoice.invoice.unregisterPaymentCallback
import cn.valrorio.payment.services.paymentService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Company verification (企业认证) bought through the cashier: a new one, or the renewal of the
 * route's corp. Once the cashier reports the order paid, the verification form is opened (for a
 * renewal with the corp and the renew flag).
 */
@Composable
fun PaymentCorpPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // A missing renew param reads as false, and a missing corp reads as an empty map.
    val renew = remember(params) { params["renew"].asBool() }
    val renewalCorp = remember(params) { params["corp"].asMap().orEmpty() }
    val items = remember(params) { mutableStateOf<List<PaymentCompanyItem>>(emptyList()) }
    // Holds the id of the listener registered by the last pay tap, so it can be unregistered on
    // the next tap or on success.
    val paymentCallbackId = remember(params) { mutableStateOf("") }
    // The last created order, kept in state that is passed to the dispose hook.
    val renewalOrder = remember(params) { mutableStateOf(CashierOrderInfo()) }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val secondaryTextColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    // A failed load leaves the list empty, so the rows show blanks and the pay button does
    // nothing.
    LaunchedEffect(params) {
        try {
            items.value = withContext(Dispatchers.IO) { paymentService.getCompanyAuthItems() }
        } catch (e: Exception) {
            logger.error("[PaymentCorpPage] load items error", e.message)
        }
    }

    DisposableEffect(Unit) {
        // Returned as the effect's result, so its dispose runs when the page leaves the
        // composition.
        PaymentCallbackDisposable(paymentCallbackId, renewalOrder)
    }

    // Only the first product is shown and sold.
    val item = items.value.firstOrNull()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(title = if (renew) "企业认证续费" else "企业认证", onBackClick = onBack)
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
                    .padding(horizontal = 15.dp)
            ) {
                // The company name row appears only for a renewal.
                if (renew) CorpRow("企业名称", renewalCorp["name"].asText(), primaryTextColor, secondaryTextColor, dividerColor)
                CorpRow("服务", item?.name.orEmpty(), primaryTextColor, secondaryTextColor, dividerColor)
                // Price as "¥" plus money, for example "¥199"; empty while no item has loaded.
                CorpRow("价格", item?.money?.let { "¥$it" }.orEmpty(), primaryTextColor, CorpRed, dividerColor)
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
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(CorpRed)
                        .clickable {
                            if (item != null) onPayClick(scope, item, renew, renewalCorp, renewalOrder, paymentCallbackId, onNavigate)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (renew) "立即续费" else "立即支付",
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
private fun CorpRow(title: String, content: String, titleColor: Color, contentColor: Color, dividerColor: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = titleColor, fontSize = displayService.getFontSize(14f).sp)
        Text(text = content, color = contentColor, fontSize = displayService.getFontSize(14f).sp)
    }
    HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
}

internal fun paymentCallbackIdValue(state: MutableState<String>): String = state.value

/**
 * An unset or foreign state value yields an empty order instead of a cast failure.
 */
internal fun renewalOrderValue(state: MutableState<*>): CashierOrderInfo = state.value as? CashierOrderInfo ?: CashierOrderInfo()

/**
 * Opens the verification form for the paid renewal: the corp goes as a JSON object string, as the
 * corp pages send it.
 */
internal fun openRenewalForm(onNavigate: (String, Map<String, Any?>) -> Unit, renewalCorp: Map<String, Any?>) {
    // The renew flag goes as a boolean next to the corp's JSON string.
    onNavigate(AUTH_ROUTE, mapOf("corp" to JSONObject(renewalCorp).toString(), "renew" to true))
}

private fun onPayClick(
    scope: CoroutineScope,
    item: PaymentCompanyItem,
    renew: Boolean,
    renewalCorp: Map<String, Any?>,
    renewalOrder: MutableState<CashierOrderInfo>,
    paymentCallbackId: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Checked before launching, so a bad account shows a toast and no request is sent.
    val userId = userService.getRuntimeUserId()
    if (userId <= 0L) {
        Uni.showFailToast("账号信息异常，请重新登录后重试")
        return
    }
    scope.launch {
        try {
            Uni.showLoading()
            val response: Map<String, Any?> = withContext(Dispatchers.IO) {
                // The order of the verification form (companyAuthBuy/unified/order), here with the
                // renewed corp as its info.
                httpManager.post<Map<String, Any?>>(
                    "companyAuthBuy/unified/order",
                    mapOf("userId" to userId, "productId" to item.pid, "price" to item.money, "version" to "V2", "info" to renewalCorp)
                )
            }
            Uni.hideLoading()
            val data = response["data"].asMap()
            // The status is read from code, and from status when code is absent; a missing data
            // map fails the same way as a bad code.
            if (response["code"].asInt(response["status"].asInt()) != 200 || data == null) {
                Uni.showModal("提示", "获取订单信息失败", showCancel = false, confirmText = "知道了")
                return@launch
            }
            // The order is built from the reply plus the product id.
            val order = CashierOrderInfo(data, item.pid)
            renewalOrder.value = order
            // Milliseconds plus a random number from 0 to 9999 keep ids apart between taps, for
            // example "corp-page-payment-<millis>-42".
            val callbackId = "corp-page-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
            // The previous tap's listener is removed before the id is replaced, so an earlier
            // order's report cannot open the form as well.
            unregisterPaymentCallback(paymentCallbackId)
            paymentCallbackId.value = callbackId
            EventUtil.on(callbackId) { event ->
                val payload = event.asMap() ?: emptyMap()
                // Only the cashier's report of a paid order leads on to the form.
                if (payload["success"].asBool() || payload["tradeStatus"].asText() == "已完成") {
                    if (renew) {
                        // A renewal's navigation goes through delayedOpenRenewal in the page
                        // scope, which receives the callback id state and the corp.
                        scope.launch { delayedOpenRenewal(paymentCallbackId, onNavigate, renewalCorp) }
                    } else {
                        // The listener is unregistered before navigating, so a repeated report
                        // does not open the form twice.
                        unregisterPaymentCallback(paymentCallbackId)
                        onNavigate(AUTH_ROUTE, emptyMap())
                    }
                }
            }
            // The listener is in place before the cashier opens, so its report cannot arrive
            // unheard.
            onNavigate(CASHIER_ROUTE, mapOf("type" to "COMPANY", "order" to order.toRouteMap(), "callbackId" to callbackId))
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            // Any other failure, in the request or in building the order, ends with the same modal
            // as a bad reply.
            Uni.hideLoading()
            logger.error("[PaymentCorpPage] order error", e.message)
            Uni.showModal("提示", "获取订单信息失败", showCancel = false, confirmText = "知道了")
        }
    }
}

private val CorpRed = Color(0xFFC40000)

private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"

private const val AUTH_ROUTE = "pages/user/corp/auth/auth"

private val logger = Logger("PaymentCorpPage")
