package cn.valrorio.shop.pages.shop.car.details.components.info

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

/**
 * 价格头部：车系标题、价格行（首付、月供）以及差价说明。
 */
@Composable
private fun InfoPriceHeader(
    bill: InfoBill,
    isBids: Boolean,
    state: InfoPriceState,
) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(start = 15.dp, top = 12.5.dp, end = 15.dp, bottom = 0.dp)) {
        Text(
            text = carSystemTitle(bill),
            modifier = Modifier.padding(start = 0.dp, top = 5.dp, end = 0.dp, bottom = 10.dp),
            color = colorResource(R.color.color_333333),
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom
        ) {
            // 竞价且尚无账单时不显示价格
            if (!isBids || bill.billId != 0L) {
                PriceText(
                    state.price,
                    state.priceUnit,
                    state.priceImg
                )
            }

            // The down-payment and monthly-payment texts depend only on checkExternalBiddingPrice,
            // so they can still show when the price above is hidden during bidding.
            if(state.checkExternalBiddingPrice){
                // The outer row aligns children to the bottom, so this 4dp bottom padding lifts
                // these texts above the price's bottom edge.
                Row(modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically){
                    // Both flags must equal "是" exactly; any other value, including an empty
                    // string, hides the text.
                    if(bill.showDownPayment == "是"){
                        // Only the exact string "0" gets the zero-down wording; "0.0" would read
                        // "首付0.0万左右". For "3" the text is "首付3万左右".
                        val downText = when(bill.firstPay){
                            "0" -> "零首付购车"
                            else -> "首付${bill.firstPay}万左右"
                        }

                        Text(
                            text = downText,
                            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 7.5.dp, bottom = 0.dp),
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = 13.sp,
                            lineHeight = 14.sp
                        )
                    }

                    if(bill.showMonthlyInstallment == "是"){
                        val monthText = "月供${monthMoneyText(bill)}元左右"
                        Text(
                            text = monthText,
                            color = Color(0xFF279F45),
                            fontSize = 13.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
            }
        }

        // Difference lines are drawn whether or not the price is shown.
        PriceDiffLines(state)
    }
}
