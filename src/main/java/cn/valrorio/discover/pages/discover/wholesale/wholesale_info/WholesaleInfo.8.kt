package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

// Rows for the wholesale info screen: a date row, a binding row and a generic
// label/value row with an arrow, plus the colour used for the bound state.

private val BoundGreen = Color(0xFF279F45)

@Composable
private fun WholesaleDateRow(
    wholesaleDate: String,
    days: String,
    onClick: () -> Unit
) {
    val tip = buildDaysTip(days)
    ValueArrowRow(
        title = "批发期限",
        tip = tip,
        value = wholesaleDate.ifBlank { "请选择" },
        valuePlaceholder = wholesaleDate.isBlank(),
        arrowSymbol = "\uEAC3",
        onClick = onClick
    )
}

@Composable
private fun WholesaleBindingRow(
    title: String,
    bound: Boolean,
    onClick: () -> Unit
) {
    val value = if (bound) "已绑定" else "未绑定"
    val color = if (bound) BoundGreen else colorResource(id = R.color.color_C40000)
    // valuePlaceholder must stay false here, or the green and red state colours would be replaced
    // by grey.
    ValueArrowRow(
        title = title,
        value = value,
        valueColor = color,
        valuePlaceholder = false,
        onClick = onClick
    )
}

@Composable
private fun ValueArrowRow(
    title: String,
    tip: String = "",
    value: String,
    valueColor: Color? = null,
    valuePlaceholder: Boolean = false,
    arrowSymbol: String = "\uEAC3",
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives title and tip all spare width, which keeps the value and arrow pinned
        // to the right edge.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp
            )
            // A blank tip is skipped entirely, so no stray 4dp gap follows the title.
            if (tip.isNotBlank()) {
                Text(
                    text = tip,
                    modifier = Modifier.padding(start = 4.dp),
                    color = colorResource(id = R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
        }
        // The value is capped at 150dp on one line with an ellipsis, so a long value cannot
        // squeeze the title out.
        Text(
            text = value,
            modifier = Modifier.widthIn(max = 150.dp),
            color = if (valuePlaceholder) {
                colorResource(id = R.color.color_A9A9A9)
            } else {
                valueColor ?: colorResource(id = R.color.color_000000)
            },
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = if (valuePlaceholder) FontWeight.Normal else FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            name = arrowSymbol,
            modifier = Modifier.padding(start = 8.dp),
            size = if (arrowSymbol == "\uEAB5") 12f else 14f,
            tint = colorResource(id = R.color.color_A9A9A9)
        )
    }
}
