package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

// List of investment users; each row opens the records of that user.
@Composable
private fun InvestmentUserList(
    rows: List<InvestmentUserStat>,
    onOpenRecordByUser: (InvestmentUserStat) -> Unit
) {
    Column(
        modifier = Modifier
            .padding(top = 5.dp)
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // showDivider is false only for the last index; an empty list draws nothing.
        rows.forEachIndexed { index, userStat ->
            InvestmentUserRow(
                item = userStat,
                showDivider = index < rows.lastIndex,
                onClick = remember(onOpenRecordByUser, userStat) { { onOpenRecordByUser(userStat) } }
            )
        }
    }
}

@Composable
private fun InvestmentUserRow(
    item: InvestmentUserStat,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    val money = item.money
    // Negative totals use the first color and zero or positive totals the second, so a zero total
    // is colored like a gain.
    val amountColorRes = if (money < 0.0) R.color.color_279F45 else R.color.color_C40000
    val amountColor = colorResource(amountColorRes)
    val lineColor = colorResource(R.color.color_DCDCDC)
    // A blank preformatted string falls back to formatting the raw amount, so whitespace-only text
    // never shows as the amount.
    val moneyString = item.moneyStr.ifBlank { formatAmount(money) }
    // Trimming comes before the blank check, so a name of only spaces gets the placeholder, and
    // the same name goes to the avatar and the label.
    val displayName = item.name.trim().ifBlank { "未命名成员" }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(portrait = item.portrait, name = displayName)
        Row(
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                // Bottom divider, skipped for the last row
                .drawBehind {
                    // The line is drawn at the bottom edge of the inner row only, so it starts
                    // after the avatar and the avatar column stays unbroken.
                    if (showDivider) {
                        drawLine(
                            color = lineColor,
                            start = Offset(0f, size.height),
                            end = Offset(size.width, size.height),
                            strokeWidth = 1.dp.toPx()
                        )
                    }
                }
                .padding(end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the name takes the leftover width, so a long name is cut with an ellipsis while
            // the label, amount and arrow keep their size.
            Text(
                text = displayName,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "投资合计",
                modifier = Modifier.padding(
                    end = 7.dp
                ),
                color = amountColor,
                fontSize = getDisplayService().getFontSize(14f).sp
            )
            Text(
                text = "${moneyString}元",
                modifier = Modifier.padding(
                    end = 10.dp
                ),
                color = amountColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Icon(
                text = "\ueac3",
                size = 13f,
                color = colorResource(R.color.color_A9A9A9)
            )
        }
    }
}
