package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.services.getDisplayService

@Composable
private fun DailyBillsSummaryRow(
    data: DailyStatisticsData,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(65.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 5.dp, end = 5.dp, top = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DailyBillsSummaryCell(
            title = "总支出(元)",
            money = data.allCost,
            positiveColorRes = R.color.color_279F45,
        )

        Spacer(modifier = Modifier.size(5.dp))

        DailyBillsSummaryCell(
            title = "总收入(元)",
            money = data.allSale,
            positiveColorRes = R.color.color_C40000,
        )

        Spacer(modifier = Modifier.size(5.dp))

        // Earnings take the income colour when zero or positive and the cost colour when negative.
        // A zero balance still shows grey, because the cell disables itself.
        DailyBillsSummaryCell(
            title = "结余(元)",
            money = data.earnings,
            positiveColorRes = if (data.earnings.value >= 0) R.color.color_C40000 else R.color.color_279F45,
        )
    }
}

@Composable
private fun RowScope.DailyBillsSummaryCell(
    title: String,
    money: MoneyInfo,
    positiveColorRes: Int,
) {
    // Any non-zero amount, negative included, counts as enabled and gets the coloured header and
    // amount; exactly zero greys both out.
    val enabled = money.value != 0.0
    val positiveColor = colorResource(positiveColorRes)
    val zeroColor = colorResource(R.color.color_606060)

    // With weight(1f) the three cells split the width equally after the two 5dp spacers and the
    // row's 10dp horizontal padding.
    Column(
        modifier = Modifier
            .height(50.dp)
            .weight(1f)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 20dp header plus the 30dp body fill the 50dp column exactly. Only the top corners
        // are rounded, matching the column's 4dp shape, so the header fill stays inside the
        // outline.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .background(
                    if (enabled) positiveColor else colorResource(R.color.color_F0F0F0),
                    RoundedCornerShape(
                        topStart = 4.dp,
                        topEnd = 4.dp,
                        bottomStart = 0.dp,
                        bottomEnd = 0.dp,
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = title,
                color = if (enabled) colorResource(R.color.color_FFFFFF) else zeroColor,
                fontSize = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The text is the preformatted name, not derived from value; a blank name falls back
            // to "0", so that label can show beside a non-zero value.
            Text(
                text = money.name.ifBlank {
                    "0"
                },
                modifier = Modifier
                    .padding(horizontal = 4.dp),
                color = if (enabled) positiveColor else zeroColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
