package cn.valrorio.common.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService
import cn.valrorio.common.services.CommonProfitDisplay

@Composable
private fun SoldBigTipsOverlay(scope: BoxScope, bill: Bill) {
    // Recomputed only when bill changes. Without tips, no row is composed at all.
    val hasTips = remember(bill) { bookBillItemService.hasTips(bill) }
    if (!hasTips) return

    Row(
        modifier = with(scope) { Modifier.align(Alignment.Center) },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // depositLabel is matched by exact text, so at most one of these three icons shows. Icons
        // appear left to right in the order of these checks.
        if (bill.depositLabel == "标记已定") {
            SoldBigTipIcon(R.drawable.earnest_money)
        }
        if (bill.depositLabel == "约看") {
            SoldBigTipIcon(R.drawable.yuekan_status)
        }
        if (bill.depositLabel == "已售") {
            SoldBigTipIcon(R.drawable.yishou)
        }
        if (bill.alarm) {
            SoldBigTipIcon(R.drawable.alarm_tip)
        }
        if (bill.approval == "待审批") {
            SoldBigTipIcon(R.drawable.approval)
        }
        if (bill.approval == "待复核") {
            SoldBigTipIcon(R.drawable.approval2)
        }
        // Either amount above zero shows the seal. Zero or negative amounts show none.
        if (bill.unpaidMoney > 0 || bill.uncollectedMoney > 0) {
            SoldBigTipIcon(R.drawable.uncleared_seal)
        }
    }
}

@Composable
private fun SoldBigTipIcon(icon: Int) {
    SoldAnyImage(
        model = icon,
        description = null,
        modifier = Modifier
            .padding(horizontal = 5.dp)
            .size(64.dp)
    )
}

@Composable
private fun SoldBigProfitText(display: CommonProfitDisplay) {
    val color = colorFromHexSoldBig(display.color)
    SoldFastSegments(
        segments = listOf(
            SoldFastTextSegment(text = display.text, fontSize = 14f, color = color),
            SoldFastTextSegment(text = display.symbol + soldBigMoneyName(display.money) + "元", fontSize = 14f, color = color, leadingSpace = 3f)
        ),
        singleLine = true,
        compact = true
    )
}

@Composable
private fun SoldBigTextPartsRow(head: List<String>, tail: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every head entry is followed by a separator, so one also sits between the last head
        // entry and the tail. An empty head leaves only the tail.
        head.forEach {
            SoldBigInfoText(it)
            SoldBigSepLine()
        }
        // The tail takes all width left after the head entries.
        SoldBigInfoText(tail, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun SoldBigInfoText(text: String, modifier: Modifier = Modifier) {
    SoldFastText(text, fontSize = 12f, color = colorResource(R.color.color_8B8B8B), modifier = modifier)
}

@Composable
private fun SoldBigPriceText(text: String, fontSize: Float, color: Color, modifier: Modifier = Modifier) {
    SoldFastText(text, fontSize = fontSize, color = color, bold = true, italic = false, underline = true, modifier = modifier)
}
