package cn.valrorio.book.pages.book.adjust_price.cars.components.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookBillItemService
import cn.valrorio.common.services.getDisplayService

// Footer line of a bill item: stock or assess day count, status date, and a price,
// cost or profit label on the right.
@Composable
private fun FooterRow(bill: Bill, status: String, memberRole: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 106.5.dp, top = 2.5.dp, end = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 makes this row take only the width the right label leaves, so a long status
        // date is cut with an ellipsis instead of pushing the price off.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (bill.assessStatus > 0) "评估" else "库存",
                color = colorResource(id = R.color.color_606060),
                fontWeight = FontWeight.Bold,
                fontSize = getDisplayService().getFontSize(12f).sp
            )
            // The day count is drawn larger and in a different colour from the "天" unit after it.
            Text(
                text = if (bill.assessStatus > 0) bill.assessDays.toString() else bill.stockDays.toString(),
                modifier = Modifier.padding(horizontal = 2.dp),
                color = colorResource(id = R.color.color_C40000),
                fontWeight = FontWeight.Bold,
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            Text(
                text = "天",
                color = colorResource(id = R.color.color_606060),
                fontWeight = FontWeight.Bold,
                fontSize = getDisplayService().getFontSize(12f).sp
            )
            SepLine()
            Text(
                text = statusDateText(bill, status),
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The same assessStatus > 0 test picks the left label and day count, so the assess price
        // always pairs with assess days, and stock days with the cost or profit side.
        if (bill.assessStatus > 0) {
            PriceText(
                "评估收价${moneyWan(bill.assessPrice)}",
                R.color.color_279F45,
                11f
            )
        } else {
            // An unsold bill with a blank floorPrice gets no right-hand label.
            if (status != "已售" && bill.floorPrice.isNotBlank()) {
                val display = getBookBillItemService().getChengben(bill, memberRole)
                MoneyLabel(
                    display.text,
                    "${moneyName(display.money)}元",
                    moneyColor(display.color)
                )
            } else if (status == "已售") {
                val display = getBookBillItemService().getLirunDisplay(bill, memberRole)
                val yingli = getBookBillItemService().getYingliDisplay(bill, memberRole)
                // The profit label shows only when both the lirun and yingli displays allow it,
                // and only the yingli text and amount are drawn.
                if (display.show && yingli.show) {
                    MoneyLabel(
                        yingli.text,
                        "${moneyName(yingli.money)}元",
                        moneyColor(yingli.color)
                    )
                }
            }
        }
    }
}
