/*
 * Shows a book's battery report packages and sells one through the cashier. On entry it loads the
 * package, which holds the remaining query count, and then the item list, one after the other on
 * the IO dispatcher. The selected index picks the item that the pay button hands to onPayClick.
 * onPayClick creates the order and passes it to payThroughCashier, together with the page's
 * remembered callback id state, onNavigate and onBack.
 */
package cn.valrorio.payment.pages.payment.battery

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
import cn.valrorio.payment.models.BatteryItem
import cn.valrorio.payment.models.BatteryPkg
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.pages.payment.invoice.invoice.payThroughCashier
import cn.valrorio.payment.services.paymentService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The battery report packages of a book (route param bookId, sent by the discover battery report): the book's
 * remaining queries and the packages on offer; the picked one is ordered and paid through the cashier, and once the
 * cashier reports it paid the page goes back.
 */
@Composable
fun PaymentBatteryPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Scope of the composition: the order coroutine launched from the pay button is cancelled when
    // the page leaves the composition.
    val scope = rememberCoroutineScope()
    // Keyed on params, so new route params recompute the book id and reset every state below that
    // is keyed the same way.
    val bookId = remember(params) { params["bookId"].asLong() }
    // Starts as a package built from the book id alone, so the count line has a value before
    // getBatteryPkg returns; a failed load leaves this placeholder.
    val pkg = remember(params) { mutableStateOf(BatteryPkg(bookId)) }
    val items = remember(params) { mutableStateOf<List<BatteryItem>>(emptyList()) }
    // The selection is kept as a position, not as an item, so a reloaded list keeps the same slot;
    // 0 picks the first package by default.
    val selectedIndex = remember(params) { mutableIntStateOf(0) }
    // Remembered per params and passed to payThroughCashier on each purchase, so every order
    // started from this page shares one state object.
    val paymentCallbackId = remember(params) { mutableStateOf("") }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val secondaryTextColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    // Both loads sit in one try, so if getBatteryPkg throws, the items are never requested and the
    // list stays empty; the error is only logged.
    LaunchedEffect(params) {
        try {
            pkg.value = withContext(Dispatchers.IO) { paymentService.getBatteryPkg(bookId) }
            items.value = withContext(Dispatchers.IO) { paymentService.getBatteryItems(bookId) }
        } catch (e: Exception) {
            logger.error("[PaymentBatteryPage] load error", e.message)
        }
    }

    // Resolved on every recomposition; getOrNull gives null while the list is empty or when the
    // index is past its end, and then the pay button does nothing.
    val item = items.value.getOrNull(selectedIndex.intValue)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(title = "电池检测查询包", onBackClick = onBack)
        // weight(1f) gives the list all the height the pay bar leaves, so the bar stays at the
        // bottom while a long list scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Shows pkg.count, the placeholder value until the package loads.
            Text(
                text = "剩余查询次数：${pkg.value.count}次",
                color = primaryTextColor,
                fontSize = displayService.getFontSize(15f).sp
            )
            // A tap only moves the index; the red border then follows on the next recomposition
            // because selected is computed from the state.
            items.value.forEachIndexed { index, it ->
                val selected = index == selectedIndex.intValue
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(cardBackground)
                        .border(1.dp, if (selected) BatteryRed else dividerColor, RoundedCornerShape(10.dp))
                        .clickable { selectedIndex.intValue = index }
                        .padding(horizontal = 15.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "${it.count}次", color = primaryTextColor, fontSize = displayService.getFontSize(15f).sp, fontWeight = FontWeight.Bold)
                    // The per-unit note is left out when blank, so SpaceBetween then spreads just
                    // the count and the price.
                    if (it.per.isNotBlank()) Text(text = it.per, color = secondaryTextColor, fontSize = displayService.getFontSize(13f).sp)
                    // Two decimals, for example a money of 9.9 shows as "¥9.90".
                    Text(text = "¥${"%.2f".format(it.money)}", color = BatteryRed, fontSize = displayService.getFontSize(15f).sp)
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardBackground)
        ) {
            HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
            // navigationBarsPadding keeps the button above the system navigation bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(top = 6.dp, bottom = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // The click uses the item captured in this composition, which is the one shown as
                // selected when the user tapped.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(BatteryRed)
                        .clickable { if (item != null) onPayClick(scope, bookId, item, paymentCallbackId, onBack, onNavigate) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "立即购买",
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
 * Shows loading around the order call on IO; when no order comes back, a modal is shown and
 * nothing is navigated.
 */
private fun onPayClick(
    scope: CoroutineScope,
    bookId: Long,
    item: BatteryItem,
    paymentCallbackId: MutableState<String>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    scope.launch {
        Uni.showLoading()
        val order = withContext(Dispatchers.IO) { paymentService.unifiedBatteryOrder(bookId, item) }
        Uni.hideLoading()
        if (order == null) {
            Uni.showModal("提示", "获取订单信息失败", showCancel = false, confirmText = "知道了")
            return@launch
        }
        // BATTERY2: a book's package, as the maintain package page orders MAINTAIN2; the battery
        // report's own single query orders BATTERY. Both read the same order status. A paid order
        // leads back; the cashier goes back itself after reporting, so both pages close.
        payThroughCashier("battery-page-payment", "BATTERY2", order.toRouteMap(), paymentCallbackId, onNavigate, onBack)
    }
}

/**
 * One red for the selected border, the prices and the pay button.
 */
private val BatteryRed = Color(0xFFC40000)

private val logger = Logger("PaymentBatteryPage")
