/*
 * Renders one bill row for the statistics pages, plus a toggle strip that can be laid over it, and
 * opens the car create route for a vehicle bill. CashbookStatisticsBillItem is a clickable column
 * that tints while pressed and uses shouldUseSoldItem to choose SoldItemSm or StockItemSm.
 * openStatisticsVehicleDetails takes a navigation callback, so the caller decides how the route
 * and the parameter map are used. CashbookStatisticsToggle extends BoxScope, so it can only be
 * placed inside a Box.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.SoldItemSm
import cn.valrorio.common.components.StockItemSm
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni

private const val CAR_CREATE_ROUTE = "pages/book/car/create/create"

/**
 * Both ids must be positive. Otherwise a failure toast is shown and nothing navigates. The whole
 * Bill travels with its ids, and goHome is fixed to false.
 */
fun openStatisticsVehicleDetails(item: Bill, onNavigate: (String, Map<String, Any>) -> Unit) {
    if (item.billId > 0L && item.bookId > 0L) {
        onNavigate(
            CAR_CREATE_ROUTE,
            mapOf(
                "billId" to item.billId,
                "bookId" to item.bookId,
                "bill" to item,
                "goHome" to false
            )
        )
    } else {
        Uni.showFailToast("车辆信息异常")
    }
}

@Composable
fun CashbookStatisticsBillItem(
    item: Bill = Bill(),
    status: String = "库存",
    memberRole: String = "成员",
    showChuruStatus: Boolean = true,
    hidePrice: Boolean = false,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {}
) {
    // The clickable and the press-state reader share one remembered source, so the background
    // follows the press. With indication set to null, no ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val bgColor = colorResource(id = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(bgColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onTap
            )
    ) {
        // With the default status 库存, StockItemSm is always chosen, whatever the bill's own sale
        // status.
        if (shouldUseSoldItem(status, item)) {
            SoldItemSm(
                item = item,
                memberRole = memberRole,
                showChuruStatus = showChuruStatus,
                hidePrice = hidePrice,
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            StockItemSm(
                item = item,
                memberRole = memberRole,
                showChuruStatus = showChuruStatus,
                hidePrice = hidePrice,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// Explicit status wins; otherwise fall back to the bill's own sale status.
private fun shouldUseSoldItem(status: String, item: Bill): Boolean {
    if (status == "已售") return true
    if (status == "库存") return false
    // Any other status, such as an empty string, defers to saleStatus. A null saleStatus counts as
    // not sold.
    return (item.saleStatus ?: "") == "已售"
}

@Composable
fun BoxScope.CashbookStatisticsToggle(
    click: Boolean = false,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {}
) {
    // matchParentSize takes the enclosing Box's size without adding to it, so the toggle overlays
    // the row.
    Box(
        modifier = modifier.matchParentSize(),
        contentAlignment = Alignment.TopEnd
    ) {
        Box(
            modifier = Modifier
                .width(46.dp)
                .fillMaxHeight()
                .background(Color(0x26808080))
                .clickable(onClick = onTap),
            contentAlignment = Alignment.Center
        ) {
            // click only picks the drawable. The caller holds that state and must flip it in
            // onTap.
            Image(
                painter = painterResource(
                    id = if (click) R.drawable.toggle_checked else R.drawable.toggle_uncheck
                ),
                contentDescription = null,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}
