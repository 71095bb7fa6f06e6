package cn.valrorio.book.pages.book.customer.customer.components.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R

// Stock info column: a title, a row with the date info and bidding price,
// and a row with the power info and either the cost or the floor price.
@Composable
private fun StockInfoBlock(
    info: CustomerBillInfo,
    bookRole: String,
) {
    // The fixed 52.5dp height with SpaceBetween pins the title to the top, the last row to the
    // bottom and the date row between them.
    Column(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(52.5.dp)
            .fillMaxWidth()
            .padding(end = 5.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        TitleText(text = carSystemTitle(info))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            MetaRow(dateMetaParts(info), modifier = Modifier.weight(1f))
            IconMoneyText(
                iconRes = R.drawable.biaojia,
                text = "${biddingPriceText(info)}万",
                colorRes = R.color.color_C40000,
                iconWidth = 25f,
                iconHeight = 12.5f,
                spacing = 1.5f,
            )
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the meta text whatever width is left, which keeps the price pushed
            // against the right edge.
            MetaRow(powerMetaParts(info), Modifier.weight(1f), true)

            if (!hasFloorPrice(info)) {
                val chengben = getChengben(info, bookRole)
                // When the amount is blank, "--" is shown instead. The 80dp minimum width stops
                // the row from shifting when amounts differ in length.
                IconMoneyText(
                    iconRes = chengben.iconRes,
                    text = "${chengben.money.name.ifBlank { "--" }}元",
                    colorRes = chengben.colorRes,
                    iconWidth = 13f,
                    iconHeight = 13f,
                    modifier = Modifier.widthIn(min = 80.dp),
                    spacing = -1.5f,
                )
            }

            // This uses the same check as the cost branch, so the floor price replaces the cost.
            // Floor price is in 万 and cost in 元.
            if (hasFloorPrice(info)) {
                FloorPriceMoneyText("${floorPriceText(info)}万")
            }
        }
    }
}
