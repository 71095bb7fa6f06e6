/*
 * Renders a tappable 50dp income row: a left label, then the first sale row's name and amount in
 * bold red with a trailing icon on the right, and a small hint pinned to the bottom-left. The
 * caller supplies the list and the tap handler. The background switches to the pressed colour
 * while the row is pressed or when the caller passes navigationPressed. Only the first list entry
 * is ever shown.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.sale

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
import cn.valrorio.common.services.displayService

@Composable
fun Sale(
    saleList: List<SaleRow> = emptyList(),
    modifier: Modifier = Modifier,
    navigationPressed: Boolean = false,
    onTap: () -> Unit = {},
) {
    // This remembered source is passed to clickable, which reports presses into it, and the
    // pressed flag read from it drives the background colour.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Indication is null, so the only press feedback is the background colour switch.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(if (pressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(interactionSource = source, indication = null, onClick = onTap),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "记收入",
                modifier = Modifier.padding(start = 15.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The weighted spacer takes all leftover width, which pushes the name and icon group
            // to the right edge.
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier.padding(end = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = saleName(saleList),
                    color = colorResource(id = R.color.color_C40000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon("\uEAC3", 14f, colorResource(id = R.color.color_333333), modifier = Modifier.padding(start = 4.dp))
            }
        }
        // Because this hint is aligned to BottomStart inside the Box, it overlaps the 50dp Row
        // instead of adding height.
        Text(
            text = "每辆车里都记一笔收入",
            modifier = Modifier.align(Alignment.BottomStart).padding(start = 15.dp, bottom = 2.dp),
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(10f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// Name of the first row plus its amount (falling back to the amount's name when the value is blank).
private fun saleName(saleList: List<SaleRow>): String {
    // An empty list yields an empty string, so the right side shows only the icon.
    val sale = saleList.firstOrNull() ?: return ""
    val title = sale.name.trim()
    val value = sale.allMoney.value.trim().ifBlank { sale.allMoney.name.trim() }
    val result = buildString {
        append(title)
        // The space is added only when both parts are present, so a blank name gives "120元" with
        // no leading space.
        if (title.isNotBlank() && value.isNotBlank()) append(" ")
        append(value)
        append("元")
    }
    // Without this check, two blank fields would still produce the bare currency suffix. For
    // example, name " Bus " and value "120" give "Bus 120元", but both blank give "".
    return if (title.isBlank() && value.isBlank()) "" else result
}
