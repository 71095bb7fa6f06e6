package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

private val StageGreen = Color(0xFF279F45)

// Car title, price line with optional down-payment / monthly-installment hints, then the price info rows.
@Composable
private fun PriceHeader(
    bill: StagesBill,
    newCarPrice: Double,
    carTax: Double,
    zhidaojia: Double
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, top = 12.dp, bottom = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With softWrap false, the title breaks only at explicit line breaks, so maxLines = 2
        // applies just to those. Long text is ellipsized on its first line.
        Text(
            text = bill.carSystemText(),
            modifier = Modifier.padding(top = 5.dp, bottom = 10.dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = getDisplayService().getFontSize(23f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 2
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // weight(1f) gives this row all the width the outer row has.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.Bottom
            ) {
                PriceText(bill)
                // The hints depend on checkExternalBiddingPrice(). Inside, the two flags are
                // independent, so either, both or neither hint may appear.
                if (bill.checkExternalBiddingPrice()) {
                    // The 3dp bottom padding lifts the smaller hint text above the bottom edge
                    // shared with PriceText.
                    Row(
                        modifier = Modifier.padding(bottom = 3.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both flags are compared as text, so only this exact string shows a hint.
                        // Any other value, including null, hides it.
                        if (bill.showDownPayment == "是") {
                            Text(
                                text = if (bill.firstPay == "0") "零首付购车" else "首付${bill.firstPay}万左右",
                                modifier = Modifier.padding(start = 8.dp),
                                color = colorResource(id = R.color.color_8B8B8B),
                                fontSize = getDisplayService().getFontSize(13f).sp,
                                lineHeight = getDisplayService().getFontSize(14f).sp
                            )
                        }
                        if (bill.showMonthlyInstallment == "是") {
                            Text(
                                text = "月供${bill.currentMonthMoney()}元左右",
                                modifier = Modifier.padding(start = 8.dp),
                                color = StageGreen,
                                fontSize = getDisplayService().getFontSize(13f).sp,
                                lineHeight = getDisplayService().getFontSize(14f).sp
                            )
                        }
                    }
                }
            }
        }
        PriceInfoRows(bill, newCarPrice, carTax, zhidaojia)
    }
}
