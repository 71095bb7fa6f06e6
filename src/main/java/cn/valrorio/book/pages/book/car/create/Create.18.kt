package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import cn.valrorio.common.models.BillDetail

// Lays out the cost, income and profit figures of a bill in a row of tappable cards;
// tapping a card reports the tab it belongs to.
@Composable
private fun CreateStatisticsPanel(detail: BillDetail, onStatistics: (Int) -> Unit) {
    val showProfit = detail.profitSetting.showProfit
    val items = buildList {
        add(
            CreateStatisticsItem(
                title = "总成本",
                value = formatMoneyDisplay(detail.allCost),
                valueColor = Color(0xFF279F45),
                targetTab = 2
            )
        )
        add(
            CreateStatisticsItem(
                title = "总收入",
                value = formatMoneyDisplay(detail.allSale),
                valueColor = Color(0xFFC40000),
                targetTab = 3
            )
        )
        // Shares tab 3 with the income card, so tapping either reports the same tab. The title
        // comes from yingli's own name and falls back to the fixed label only when that name is
        // blank.
        add(
            CreateStatisticsItem(
                title = detail.yingli.name.ifBlank { "预计盈利" },
                value = formatMoneyDisplay(detail.yingli),
                valueColor = profitColor(detail.yingli.value),
                targetTab = 3
            )
        )
        // The lirun card is added only when showProfit is set, so the row holds three or four
        // cards.
        if (showProfit) {
            add(
                CreateStatisticsItem(
                    title = detail.lirun.name.ifBlank { "利润" },
                    value = formatMoneyDisplay(detail.lirun),
                    valueColor = profitColor(detail.lirun.value),
                    targetTab = 4
                )
            )
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every card gets weight 1f, so the cards split the width equally. With four cards, each
        // gets a quarter of what is left after the 5.dp side padding and three 5.dp gaps.
        items.forEach { item ->
            CreateStatisticsCard(
                item = item,
                modifier = Modifier.weight(1f),
                onClick = { onStatistics(item.targetTab) },
            )
        }
    }
}
