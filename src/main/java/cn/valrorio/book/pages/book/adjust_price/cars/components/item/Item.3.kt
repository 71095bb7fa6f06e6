package cn.valrorio.book.pages.book.adjust_price.cars.components.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService

@Composable
private fun RowScope.StockContent(bill: Bill, dealer: String) {
    // Weight makes this column take the row width left after its siblings.
    Column(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .height(64.5.dp)
            .weight(1F),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        TitleRow(bill)
        InfoAndPriceRow(bookBillItemService.getInfos1List(bill)) {
            // Assessed bills (assessStatus above zero) show the estimated sale price; otherwise
            // the external bidding price if present, else the no-price text.
            if (bill.assessStatus > 0) {
                PriceText("预估售价${moneyWan(bill.estPrice)}", R.color.color_C40000, 11f)
            } else if (bill.externalBiddingPrice.isNotBlank()) {
                MoneyWithIcon(
                    R.drawable.biaojia,
                    externalBiddingPriceText(bill),
                    R.color.color_C40000,
                    25.toFloat(),
                    12.5f
                )
            } else {
                PriceText(noPriceText(bill), R.color.color_C40000, 11f)
            }
        }
        InfoAndPriceRow(bookBillItemService.getInfosList(bill)) {
            // Same assessStatus split as the first row: assessed bills show preparation costs in
            // green, others show the floor price or, when blank, the getChengben result for this
            // dealer.
            if (bill.assessStatus > 0) {
                PriceText(
                    "整备费用${yuanText(bill.servCosts.toString())}",
                    R.color.color_279F45,
                    11f
                )
            } else {
                if (bill.floorPrice.isBlank()) {
                    bookBillItemService.getChengben(bill, dealer).let {
                        MoneyLabel(
                            it.text,
                            "${moneyName(it.money)}元",
                            moneyColor(it.color)
                        )
                    }
                } else {
                    val floorPrice = bill.floorPrice.let { if (it.isBlank()) "--" else it }
                    MoneyWithIcon(
                        R.drawable.floor_price,
                        moneyWan(floorPrice),
                        R.color.color_606060,
                        50.toFloat(),
                        12.5f,
                    )
                }
            }
        }
    }
}
