/*
 * Shows one order's details as a card of five title-value rows under a 订单详情 bar. All values come
 * from the map under params["order"], which the records page fills from
 * PaymentRecordItem.toOrderRouteMap. PaymentOrderPage wraps that map in a FapiaoItem once per
 * params. It then passes each field to OrderRow, which lays out the title and value on one line
 * and draws a divider under it.
 */
package cn.valrorio.payment.pages.payment.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.payment.R
import cn.valrorio.payment.models.FapiaoItem
import cn.valrorio.payment.models.asMap

private val OrderRed = Color(0xFFC40000)

/**
 * One order of the invoice list (its 开票中 tab), as the list hands it over in `order`
 * (FapiaoItem.toRouteMap()): order number, product, fee, trade time and status. No file names an
 * order details request, so the page shows what the route carries.
 */
@Composable
fun PaymentOrderPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // When asMap gives null, orEmpty hands FapiaoItem an empty map instead.
    val order = remember(params) { FapiaoItem(params["order"].asMap().orEmpty()) }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val secondaryTextColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(title = "订单详情", onBackClick = onBack)
        // The outer padding insets the card from the page, and clip rounds it before the
        // background is drawn. The inner horizontal padding keeps row text off the rounded edges.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(cardBackground)
                .padding(horizontal = 15.dp)
        ) {
            OrderRow("订单号", order.orderNumber, primaryTextColor, secondaryTextColor, dividerColor)
            OrderRow("商品", order.product, primaryTextColor, secondaryTextColor, dividerColor)
            // Only the amount row takes OrderRed for its value, and a blank fee shows as ¥ 0.00.
            OrderRow("金额", "¥ ${order.totalFee.ifBlank { "0.00" }}", primaryTextColor, OrderRed, dividerColor)
            OrderRow("交易时间", order.tradeTime, primaryTextColor, secondaryTextColor, dividerColor)
            OrderRow("交易状态", order.tradeStatus, primaryTextColor, secondaryTextColor, dividerColor)
        }
    }
}

/**
 * The title sits at the start and the value at the end, and the 12 dp start padding keeps a gap
 * when the value is long. A divider follows each row, the last one included.
 */
@Composable
private fun OrderRow(title: String, content: String, titleColor: Color, contentColor: Color, dividerColor: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both texts take their size from displayService for a base of 14.
        Text(text = title, color = titleColor, fontSize = displayService.getFontSize(14f).sp)
        Text(
            text = content,
            modifier = Modifier.padding(start = 12.dp),
            color = contentColor,
            fontSize = displayService.getFontSize(14f).sp
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
}
