/*
 * Shows the finance products offered for a first purchase and buys the picked one. The product
 * list loads once per route params, and the selected index and the callback id state are also kept
 * per params. Each product is drawn with FinanceRow, shared with the renewal page. The buy button
 * passes the selected product to onBuyClick. That method creates the order off the main thread,
 * then hands it to payThroughCashier together with onBack.
 */
package cn.valrorio.payment.pages.payment.finance.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import cn.valrorio.payment.pages.payment.finance.finance.FinanceRow
import cn.valrorio.payment.pages.payment.invoice.invoice.payThroughCashier
import cn.valrorio.payment.services.paymentService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The first purchase of the finance services (opened by the user home when the user has no finance): the products
 * on offer, one picked, ordered and paid through the cashier. Once the cashier reports it paid the page goes back
 * to the user home, which then finds the finance (the finance has no info page like the invoicing service's).
 */
@Composable
fun PaymentFinanceAuthPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Stays empty if the load fails, which leaves no rows and a button that does nothing.
    val items = remember(params) { mutableStateOf<List<FinanceAuthItem>>(emptyList()) }
    val selectedIndex = remember(params) { mutableIntStateOf(0) }
    // Held across recompositions and handed as the same state object to payThroughCashier on every
    // purchase.
    val paymentCallbackId = remember(params) { mutableStateOf("") }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    LaunchedEffect(params) {
        try {
            // Order 0: no finance order yet, a first purchase.
            items.value = withContext(Dispatchers.IO) { paymentService.getFinanceAuthItems(0L) }
        } catch (e: Exception) {
            logger.error("[PaymentFinanceAuthPage] load items error", e.message)
        }
    }

    // getOrNull gives null, instead of throwing, while the list is empty or the index is past its
    // end.
    val item = items.value.getOrNull(selectedIndex.intValue)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(title = "开通财务服务", onBackClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The price goes in the content slot in the red accent. Tapping a row only moves the
            // selection.
            items.value.forEachIndexed { index, it ->
                FinanceRow(
                    it.name,
                    "¥${it.money}",
                    index == selectedIndex.intValue,
                    cardBackground,
                    primaryTextColor,
                    FinanceAuthRed,
                    dividerColor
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
                // A tap with no product loaded is ignored. Otherwise it buys the item that was
                // selected at the last recomposition.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(FinanceAuthRed)
                        .clickable { if (item != null) onBuyClick(scope, item, paymentCallbackId, onBack, onNavigate) },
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

/**
 * Launched in the page's scope, so leaving the page cancels an order request still in flight. The
 * order request runs on the IO dispatcher, between showing and hiding the loading indicator.
 */
private fun onBuyClick(
    scope: CoroutineScope,
    item: FinanceAuthItem,
    paymentCallbackId: MutableState<String>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    scope.launch {
        Uni.showLoading()
        // Bought for the user (no target: the service takes the runtime user), with no order to renew.
        val order = withContext(Dispatchers.IO) { paymentService.unifiedFinanceOrder(item) }
        Uni.hideLoading()
        // A null order leaves nothing to pay, so the user gets a modal and no cashier opens.
        if (order == null) {
            Uni.showModal("提示", "获取订单信息失败", showCancel = false, confirmText = "知道了")
            return@launch
        }
        // A paid order leads back; the cashier goes back itself after reporting, so both pages close.
        payThroughCashier("finance-auth-payment", "FINANCE", order.toRouteMap(), paymentCallbackId, onNavigate, onBack)
    }
}

/**
 * Accent for the buy button and the product prices on this page.
 */
private val FinanceAuthRed = Color(0xFFC40000)

private val logger = Logger("PaymentFinanceAuthPage")
