package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.DailySectionData
import cn.valrorio.common.components.Icon

// Summary row: title and subtitle, the sale and cost totals, and the balance with an arrow icon.
@Composable
private fun DailySummaryItem(
    title: String,
    sub: String,
    section: DailySectionData,
    onClick: () -> Unit
) {
    // Background and clickable come before padding, so the whole 46dp row, padding included, is
    // filled and responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 45dp width keeps the title column the same in every row. The weighted middle
        // column takes the remaining space, which pins the balance to the right end.
        Column(
            modifier = Modifier.width(45.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            DailyFastText(title, 15f, colorResource(R.color.color_272727), isBold = true)
            DailyFastText(
                sub,
                10f,
                colorResource(R.color.color_8B8B8B),
                Modifier.padding(top = 2.dp)
            )
        }

        // 总收入、支出部分 (权重1)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            DailySummaryMoneyRow("总收入", section.allSale, Color(0xFFC40000))
            DailySummaryMoneyRow("总支出", section.allCost, Color(0xFF279F45), Modifier.padding(top = 2.dp))
        }

        // 结余部分 (固定在右侧)
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // Colour follows the sign of the value, matching the totals: red as for sales when
                // positive, green as for costs when negative, grey only when exactly 0.0. Any tiny
                // non-zero Double still gets red or green.
                val balanceColor = when {
                    section.earnings.value == 0.0 -> colorResource(R.color.color_8B8B8B)
                    section.earnings.value < 0.0 -> Color(0xFF279F45)
                    else -> Color(0xFFC40000)
                }
                // The shown text comes from name and the colour from value, so the two must
                // describe the same amount. A blank name shows "0".
                DailyFastText(
                    section.earnings.name.ifBlank { "0" },
                    15f,
                    balanceColor,
                    isBold = true
                )
                DailyFastText(
                    "结余(元)",
                    10f,
                    colorResource(R.color.color_606060),
                    Modifier.padding(top = 2.dp)
                )
            }
            Icon(
                "\ueac3",
                13f,
                colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 10.dp)
            )
        }
    }
}
