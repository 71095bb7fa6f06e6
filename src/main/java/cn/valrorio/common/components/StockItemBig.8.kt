package cn.valrorio.common.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

// Big info rows of a stock item: load their text parts and pick which price line to show.
@Composable
private fun StockBigInfo1Row(
    bill: Bill,
    hidePrice: Boolean,
) {
    val infos1 = remember(bill) {
        bookBillItemService.getInfos1List(bill)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.5.dp).height(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text parts only the width left after the price on the right, so the
        // price is never squeezed.
        StockTextPartsRow(infos1, Modifier.weight(1f))
        // Order matters: a nonzero assessStatus shows the estimated price even when hidePrice is
        // true, and with hidePrice and status 0 no price is shown.
        when {
            bill.assessStatus != 0 -> {
                // A blank estPrice would render as a bare unit, so it is shown as "0万".
                val estPrice = if (bill.estPrice.isBlank()) "0" else bill.estPrice
                StockMoneyText(
                    title = "预估售价",
                    value = "${estPrice}万",
                    titleSize = 11f,
                    valueSize = 11f,
                    color = Color(0xFFC40000),
                )
            }

            !hidePrice && bill.externalBiddingPrice.isNotBlank() -> {
                // "-1" shows the fixed label instead of an amount.
                val price =
                    if (bill.externalBiddingPrice == "-1") "面议" else "${bill.externalBiddingPrice}万"
                StockExternalPrice(bill, price)
            }

            // Reached only with a blank external price, so the row states that the item is
            // unpriced.
            !hidePrice -> {
                StockPriceLabelText(
                    text = "未标价不同步店铺",
                    size = 11f,
                    color = Color(0xFFC40000),
                )
            }
        }
    }
}

@Composable
private fun StockBigInfo2Row(
    bill: Bill,
    hidePrice: Boolean,
    costDisplay: MoneyDisplay,
) {
    // Keyed on bill, so the list is rebuilt only when the bill changes, not on every
    // recomposition.
    val infos = remember(bill) { bookBillItemService.getInfosList(bill) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 5.dp).height(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StockTextPartsRow(infos, Modifier.weight(1f))
        when {
            // As in the first row, a nonzero assessStatus shows costs regardless of hidePrice.
            bill.assessStatus != 0 -> {
                StockMoneyText(
                    title = "整备费用",
                    value = "${bill.servCosts}元",
                    titleSize = 11f,
                    valueSize = 11f,
                    color = Color(0xFF279F45),
                )
            }

            !hidePrice -> {
                // Staff price wins over the floor price; with neither, fall back to the cost line.
                val info = when {
                    bill.staffMoney.isNotBlank() -> "账本底价" to bill.staffMoney
                    bill.floorPrice.isNotBlank() -> "店铺底价" to bill.floorPrice
                    else -> null
                }
                val titleColor = colorResource(R.color.color_606060)
                if (info != null) {
                    StockMoneyText(
                        title = info.first,
                        value = "${info.second}万",
                        titleSize = 13f,
                        valueSize = 13f,
                        color = titleColor,
                    )
                } else if (costDisplay.money.name != "--") {
                    StockCostText(costDisplay)
                }
            }
        }
    }
}
