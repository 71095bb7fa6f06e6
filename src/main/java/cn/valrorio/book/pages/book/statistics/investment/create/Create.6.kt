package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

/**
 * 投入/转出 切换栏
 * */
@Composable
@Suppress("FunctionName", "LongParameterList")
private fun InvestmentCreateTabBar(
    activeTab: Int,
    redColor: Color,
    greenColor: Color,
    onTapCost: () -> Unit,
    onTapSale: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(51.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .investmentBottomDivider(colorResource(R.color.color_DCDCDC)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // activeTab 0 selects this tab and 1 selects the other. Any other value leaves both
        // unselected. The equal weights split the row width in half.
        InvestmentTabItem(
            label = "投入",
            selected = activeTab == 0,
            color = redColor,
            modifier = Modifier.weight(1f),
            onClick = onTapCost
        )
        // Index 1 goes with onTapSale and greenColor, so the activeTab values callers pass must
        // follow this order.
        InvestmentTabItem(
            label = "转出",
            selected = activeTab == 1,
            color = greenColor,
            modifier = Modifier.weight(1f),
            onClick = onTapSale
        )
    }
}
