package cn.valrorio.common.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill

@Composable
private fun SoldBigInfos1Row(bill: Bill, selected: Boolean) {
    // Cached per bill, so the head list and tail text are rebuilt only when a bill unequal to the
    // previous one arrives.
    val head = remember(bill) { getSoldBigInfos1HeadList(bill) }
    val tail = remember(bill) { getSoldBigInfos1TailText(bill) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.5.dp)
            .height(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighted, so the text gets only the width left after the right-hand Row, which wraps its
        // own content.
        SoldBigTextPartsRow(
            head,
            tail,
            Modifier
                .weight(1f)
                .padding(end = 4.dp)
        )
        Row(
            modifier = Modifier.wrapContentWidth(Alignment.End),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val soldMoney = soldBigMoneyName(bill.soldMoney)
            // The sold amount is hidden when soldBigMoneyName returns the "--" placeholder or the
            // row is selected; the spacer below still applies.
            if (soldMoney != "--" && !selected) {
                val color = colorResource(R.color.color_606060)
                SoldFastSegments(
                    listOf(
                        SoldFastTextSegment("售", 14f, color),
                        SoldFastTextSegment("$soldMoney万", 14f, color, trailingGap = 3f)
                    ),
                    highlight = true,
                    fill = true
                )
            }
            // Placeholder width when the profit is not yet split
            if (bill.profit == "利润未分") {
                Spacer(Modifier.width(21.dp))
            }
        }
    }
}

/**
 * Same layout as SoldBigInfos1Row, but with less top padding and the profit instead of the sold
 * amount on the right.
 */
@Composable
private fun SoldBigInfosRow(bill: Bill, selected: Boolean, memberRole: String) {
    val head = remember(bill) { getSoldBigInfosHeadList(bill) }
    val tail = remember(bill) { getSoldBigInfosTailText(bill) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .height(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SoldBigTextPartsRow(
            head,
            tail,
            Modifier
                .weight(1f)
                .padding(end = 4.dp)
        )
        Row(
            modifier = Modifier.wrapContentWidth(Alignment.End),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Also keyed on memberRole because the result depends on it; a null result shows no
            // profit text.
            val profitDisplay = remember(bill, memberRole) { getSoldBigPrimaryProfitDisplay(bill, memberRole) }
            if (!selected && profitDisplay != null) {
                SoldBigProfitText(profitDisplay)
            }
            // Placeholder width when the profit is not yet split
            if (bill.profit == "利润未分") {
                Spacer(Modifier.width(21.dp))
            }
        }
    }
}
