package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.DailyStatisticsData

// Daily summary row: total cost, total income and balance cells.
@Composable
private fun DailyDetailsSummaryRow(data: DailyStatisticsData) {
    // Cell text comes from the name fields. A blank or whitespace-only name is shown as "0" below.
    val expenditure = data.allCost.name
    val income = data.allSale.name
    // Only the numeric value picks the balance color, so an earnings of exactly 0.0 counts as
    // non-negative. The shown text comes separately from the name.
    val earnings = data.earnings.value
    // Balance cell is red when non-negative, green when negative
    val incomeCellBackground = if (earnings >= 0.0) R.color.color_C40000 else R.color.color_279F45
    val incomeAmountValue = data.earnings.name

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // All three cells have weight 1f, so they split equally the width left after the two 10dp
        // spacers.
        DailyDetailsSummaryCell(
            title = "总支出(元)",
            value = expenditure.ifBlank { "0" },
            valueColor = R.color.color_279F45,
            backgroundColor = R.color.color_F0F0F0,
            labelColor = R.color.color_606060,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(10.dp))
        DailyDetailsSummaryCell(
            title = "总收入(元)",
            value = income.ifBlank { "0" },
            valueColor = R.color.color_C40000,
            backgroundColor = R.color.color_F0F0F0,
            labelColor = R.color.color_606060,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(10.dp))
        // This label is white because the background takes the sign color instead of the grey used
        // by the other two cells.
        DailyDetailsSummaryCell(
            title = "结余(元)",
            value = incomeAmountValue.ifBlank { "0" },
            valueColor = incomeCellBackground,
            backgroundColor = incomeCellBackground,
            labelColor = R.color.color_FFFFFF,
            modifier = Modifier.weight(1f)
        )
    }
}
