/*
 * Renews one of the finances passed in the route. The finances are listed first, then the products
 * for the chosen finance's order. Choosing another finance changes orderId, which clears and
 * reloads the products and resets the product selection once the new list arrives. The pay button
 * sends the selected product and that orderId to onPayClick, which orders and pays through
 * payThroughCashier with onBack. FinanceRow draws both kinds of row here and also serves the
 * first-purchase page.
 */
package cn.valrorio.payment.pages.payment.finance.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.FinanceAuthItem
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMapList
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.pages.payment.invoice.invoice.payThroughCashier
import cn.valrorio.payment.services.paymentService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The renewal of the user's finance services (route param list: the user home's financeBuy/getFinances data): the
 * picked finance's products (those of its order), one picked, ordered for that order and paid through the cashier;
 * once the cashier reports it paid the page goes back.
 */
@Composable
fun PaymentFinancePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Read once per route params and not reloaded, so the list of finances is fixed while the page
    // is open.
    val finances = remember(params) { params["list"].asMapList() }
    val financeIndex = remember(params) { mutableIntStateOf(0) }
    val items = remember(params) { mutableStateOf<List<FinanceAuthItem>>(emptyList()) }
    val selectedIndex = remember(params) { mutableIntStateOf(0) }
    val paymentCallbackId = remember(params) { mutableStateOf("") }
    // No file names a finance's fields: its order is read as orderId, as the invoicing service's
    // info names its order; its name and end time as name and endTime.
    val orderId = finances.getOrNull(financeIndex.intValue)?.get("orderId").asLong()

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val secondaryTextColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    // Keyed on orderId as well, so each change of finance cancels the running load and starts one
    // for the new order.
    LaunchedEffect(params, orderId) {
        // Cleared first so the previous finance's products are neither shown nor bought under the
        // new order while the load runs.
        items.value = emptyList()
        try {
            items.value = withContext(Dispatchers.IO) { paymentService.getFinanceAuthItems(orderId) }
            // The reset happens only after a successful load. Otherwise index 2 left over from a
            // longer list would point past a two-item list, getOrNull would give null, and the
            // button would do nothing.
            selectedIndex.intValue = 0
        } catch (e: Exception) {
            // On failure the list stays empty, which leaves no product rows and a button that does
            // nothing.
            logger.error("[PaymentFinancePage] load items error", e.message)
        }
    }

    val item = items.value.getOrNull(selectedIndex.intValue)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(title = "财务服务续费", onBackClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each finance row shows the finance's name and end time. Tapping one selects it, and
            // the reload follows through orderId.
            finances.forEachIndexed { index, finance ->
                FinanceRow(
                    title = finance["name"].asText(),
                    content = finance["endTime"].asText(),
                    selected = index == financeIndex.intValue,
                    cardBackground = cardBackground,
                    titleColor = primaryTextColor,
                    contentColor = secondaryTextColor,
                    dividerColor = dividerColor
                ) { financeIndex.intValue = index }
            }
            // Product rows for the current order, with the price in red.
            items.value.forEachIndexed { index, it ->
                FinanceRow(
                    title = it.name,
                    content = "¥${it.money}",
                    selected = index == selectedIndex.intValue,
                    cardBackground = cardBackground,
                    titleColor = primaryTextColor,
                    contentColor = FinanceRed,
                    dividerColor = dividerColor
                ) { selectedIndex.intValue = index }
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
                // Ignored while no product is loaded. Otherwise it pays for the selected product
                // against the orderId read at this recomposition.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(FinanceRed)
                        .clickable { if (item != null) onPayClick(scope, item, orderId, paymentCallbackId, onBack, onNavigate) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "立即续费",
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
 * One selectable row, also used by the first-purchase page: title on the left, content on the
 * right. The border is red when the row is selected and the divider colour otherwise. Clipping
 * comes before background, border and clickable so all of them follow the rounded shape.
 */
@Composable
internal fun FinanceRow(
    title: String,
    content: String,
    selected: Boolean,
    cardBackground: Color,
    titleColor: Color,
    contentColor: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(cardBackground)
            .border(1.dp, if (selected) FinanceRed else dividerColor, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = titleColor, fontSize = displayService.getFontSize(15f).sp)
        Text(text = content, color = contentColor, fontSize = displayService.getFontSize(14f).sp)
    }
}

/**
 * The same flow as the first purchase, but it passes sourceOrderId so the new order renews the
 * selected finance's order. It runs in the page's scope, so leaving the page cancels a pending
 * request.
 */
private fun onPayClick(
    scope: CoroutineScope,
    item: FinanceAuthItem,
    orderId: Long,
    paymentCallbackId: MutableState<String>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    scope.launch {
        Uni.showLoading()
        // Bought for the user (no target: the service takes the runtime user), renewing the picked
        // finance's order.
        val order = withContext(Dispatchers.IO) { paymentService.unifiedFinanceOrder(item, sourceOrderId = orderId) }
        Uni.hideLoading()
        // No order means nothing to pay: a modal tells the user and no cashier opens.
        if (order == null) {
            Uni.showModal("提示", "获取订单信息失败", showCancel = false, confirmText = "知道了")
            return@launch
        }
        // A paid order leads back; the cashier goes back itself after reporting, so both pages close.
        payThroughCashier("finance-page-payment", "FINANCE", order.toRouteMap(), paymentCallbackId, onNavigate, onBack)
    }
}

private val FinanceRed = Color(0xFFC40000)

private val logger = Logger("PaymentFinancePage")
