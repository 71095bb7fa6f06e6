package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.models.MoneyInfo

// Daily summary composables: a money row with a label and value, and a thin divider line.
@Composable
private fun DailySummaryMoneyRow(
    label: String,
    money: MoneyInfo,
    activeColor: Color,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DailyFastText(
            normalText = label,
            fontSize = 11f,
            color = colorResource(R.color.color_8B8B8B)
        )
        // The text comes from name, falling back to "0" when blank, but the colour follows value:
        // only an exact 0.0 turns grey, so any nonzero amount, however small, uses activeColor.
        DailyFastText(
            normalText = money.name.ifBlank { "0" },
            fontSize = 13f,
            color = if (money.value == 0.0) colorResource(R.color.color_8B8B8B) else activeColor,
            modifier = Modifier.padding(start = 6.dp),
            isBold = true
        )
    }
}

@Composable
private fun DailySummaryDivider() {
    // The row insets the line 60dp from the start and 15dp from the end; the box fills the width
    // left between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 60.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // At 0.5dp the line is one physical pixel tall on a 2x-density screen.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}
