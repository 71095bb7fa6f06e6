package cn.valrorio.common.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill

@Composable
private fun StockBigOverviewRow(bill: Bill) {
    // A blank overview emits nothing, so no 18dp gap is left.
    if (bill.overview.isBlank()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(18.dp)
            .padding(top = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        StockFastText(
            text = bill.overview,
            fontSize = 12f,
            color = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun BoxScope.StockBigTipsOverlay(bill: Bill) {
    Row(
        modifier = Modifier.align(Alignment.Center),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // These checks are independent, so several icons can appear side by side in this order,
        // and each matches only the exact status text.
        if (bill.carStatus == "待整备") StockTipIcon(R.drawable.daizhengbei)
        if (bill.carStatus == "整备中") StockTipIcon(R.drawable.zhengbeizhong)
        if (bill.depositLabel == "标记已定") StockTipIcon(R.drawable.earnest_money)
        if (bill.depositLabel == "约看") StockTipIcon(R.drawable.yuekan_status)
        if (bill.depositLabel == "已售") StockTipIcon(R.drawable.yishou)
        if (bill.alarm) StockTipIcon(R.drawable.alarm_tip)
        if (bill.approval == "待审批") StockTipIcon(R.drawable.approval)
        if (bill.approval == "待复核") StockTipIcon(R.drawable.approval2)
        // The icon appears when either amount is above zero; zero or negative amounts on both
        // sides show nothing.
        if (bill.unpaidMoney > 0 || bill.uncollectedMoney > 0) StockTipIcon(R.drawable.uncleared_seal)
    }
}

@Composable
private fun StockTipIcon(icon: Int) {
    // Each icon has 5dp padding on both sides, so neighbours sit 10dp apart.
    StockAnyImage(
        data = icon,
        contentDescription = null,
        modifier = Modifier
            .padding(start = 5.dp, end = 5.dp)
            .size(64.dp)
    )
}

@Composable
private fun StockTextPartsRow(
    parts: List<String>,
    modifier: Modifier = Modifier
) {
    val textColor = colorResource(R.color.color_8B8B8B)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Only the last part takes the leftover width. An empty list gives an empty row.
        parts.forEachIndexed { index, item ->
            StockFastText(
                text = item,
                fontSize = 12f,
                color = textColor,
                modifier = if (index == parts.lastIndex) Modifier.weight(1f) else Modifier
            )
            // The separator goes only between parts, never after the last one.
            if (index < parts.lastIndex) BillItemSepLine()
        }
    }
}
