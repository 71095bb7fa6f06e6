/*
 * Draws a tappable cost row with a fixed label, a summary of the first cost entry, a trailing
 * icon, a hint line and a bottom divider. The background shows the pressed color while the row's
 * own interaction source reports a press or while the caller passes navigationPressed. Taps call
 * onTap. The summary text comes from costName, which reads only the first CostRow in costList.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

/**
 * 定价记成本
 *
 * @param costList List[CostRow]
 * @param modifier Modifier
 * @param navigationPressed Boolean
 * @param onTap Function0[Unit]
 */
@Composable
fun Cost(
    costList: List<CostRow> = emptyList(),
    modifier: Modifier = Modifier,
    navigationPressed: Boolean = false,
    onTap: () -> Unit = {},
) {
    // The interaction source is remembered so it survives recomposition. The same instance is
    // passed to clickable, so its press state reflects touches on this row.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // The outer box is 52dp tall and the Row is 50dp, anchored at the top. The hint text and
    // divider are aligned to the bottom start, so they overlay the lower strip. Indication is
    // null, so the background color change is the only press feedback.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(
                color = if (isPressed || navigationPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onTap
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "记成本",
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
                    .padding(start = 15.dp)
            )
            // The weighted spacer takes all leftover width, which pushes the summary text and icon
            // to the end of the row.
            Spacer(modifier = Modifier.weight(1F))
            Row(
                modifier = Modifier
                    .padding(end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Font sizes go through the display service before being converted to sp.
                Text(
                    text = costName(costList),
                    color = colorResource(R.color.color_279F45),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon(
                    symbol = "\ueac3",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_333333),
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
        }
        Text(
            text = "每辆车里都记一笔成本",
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(10f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 15.dp, bottom = 2.dp)
        )
        // A 0.5dp line drawn along the bottom edge acts as the row divider.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(color = colorResource(R.color.color_DCDCDC))
        )
    }
}

/**
 * Builds the summary from the trimmed name and amount of the first entry, appending 元 after the
 * amount. For example, "Fuel " and "200" give "Fuel 200元", a blank name with "200" gives "200元",
 * and "Fuel" with a blank amount gives "Fuel元".
 */
private fun costName(costList: List<CostRow>): String {
    // An empty list yields an empty summary, so only the label and icon show.
    val cost = costList.firstOrNull() ?: return ""
    val name = cost.name.trim()
    val amount = cost.allMoney.name.trim()
    // When both parts are blank the result is empty, rather than just the unit.
    if (name.isBlank() && amount.isBlank()) return ""
    // The space is added only when both parts are present, so the result never starts or ends with
    // a stray separator.
    val separator = if (name.isBlank() || amount.isBlank()) "" else " "
    return "$name$separator${amount}元"
}
