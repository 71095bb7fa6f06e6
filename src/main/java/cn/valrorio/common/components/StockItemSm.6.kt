package cn.valrorio.common.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.MoneyDisplay
import cn.valrorio.common.services.bookBillItemService

@Composable
private fun StockSmBottomPrice(bill: Bill, selected: Boolean, hidePrice: Boolean, display: MoneyDisplay) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // A nonzero assessStatus always shows the service cost instead of any price, even when
        // hidePrice or selected is true.
        if (bill.assessStatus != 0) {
            StockSmMoneyText("整备费用", bill.servCosts + "元", 11f, 11f, Color(0xFF279F45))
        } else if (!hidePrice && !selected) {
                // Prefer the ledger floor price, then the shop floor price, then the cost text
                val priceObj: Pair<String, String>? = when {
                    bill.staffMoney.isNotBlank() -> "账本底价" to bill.staffMoney
                    bill.floorPrice.isNotBlank() -> "店铺底价" to bill.floorPrice
                    else -> null
                }
                // Blank staffMoney and floorPrice both count as absent, so whitespace-only values
                // fall through to the cost text.
                if (priceObj != null) {
                    Row(
                        modifier = Modifier.padding(bottom = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        StockSmMoneyText(
                            priceObj.first,
                            priceObj.second + "万",
                            13f,13f,
                            colorResource(id = R.color.color_606060)
                        )
                    }
                } else if (display.money.name != "--") {
                    StockSmCostText(display)
                }
            }
    }
}

@Composable
private fun StockSmCostText(display: MoneyDisplay) {
    StockSmMoneyText(
        label = display.text,
        value = display.symbol + display.money.name + "元",
        labelSize = 13f,
        valueSize = 13f,
        color = colorFromHexSm(display.color),
        labelPadding = 4.dp
    )
}

@Composable
private fun BoxScope.StockSmTipsOverlay(bill: Bill) {
    // Keyed on bill, so hasTips runs again only when a different bill is passed in.
    val showTips = remember(bill) {bookBillItemService.hasTips(bill) }
    // Nothing below is drawn unless hasTips is true, even when a single condition would match.
    if (showTips) {
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = 17.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Each check is independent, so several icons can appear side by side in this order.
            if (bill.carStatus == "待整备") {
                StockSmOverlayIcon(R.drawable.daizhengbei)
            }
            if (bill.carStatus == "整备中") {
                StockSmOverlayIcon(R.drawable.zhengbeizhong)
            }
            if (bill.depositLabel== "标记已定") {
                StockSmOverlayIcon(R.drawable.earnest_money)
            }
            if (bill.depositLabel== "约看") {
                StockSmOverlayIcon(R.drawable.yuekan_status)
            }
            if (bill.depositLabel== "已售") {
                StockSmOverlayIcon(R.drawable.yishou)
            }
            if (bill.alarm) {
                StockSmOverlayIcon(R.drawable.alarm_tip)
            }
            if (bill.approval== "待审批") {
                StockSmOverlayIcon(R.drawable.approval)
            }
            if (bill.approval== "待复核") {
                StockSmOverlayIcon(R.drawable.approval2)
            }
            // Only a positive amount counts; zero or negative amounts add no seal.
            if (bill.unpaidMoney>0 || bill.uncollectedMoney>0) {
                StockSmOverlayIcon(R.drawable.uncleared_seal)
            }

        }
    }
}
