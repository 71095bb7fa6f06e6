/*
 * Draws one full-width, 62dp-tall tappable row for a cost entry, with a bold title on the left and
 * a bold value pushed to the right, optionally followed by an icon. One MutableInteractionSource
 * is shared by the clickable modifier and the background, so the row changes color while it is
 * held down. The isRefund flag changes the value's color and its end padding.
 */
package cn.valrorio.book.pages.book.car.cost.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

@Composable
fun CostName(
    title: String = "",
    value: String = "",
    showArrow: Boolean = true,
    isRefund: Boolean = false,
    onItemClick: () -> Unit = {}
) {

    val source = remember { MutableInteractionSource() }
    // This state is read during composition, so each press or release recomposes the row. Because
    // the clickable sets indication to null, this background swap is the only press feedback.
    val isPressed by source.collectIsPressedAsState()
    val lineColor = colorResource(R.color.color_DCDCDC)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp)
            .background(
                if (isPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF)
            )
            .drawBehind {
                // With 0.dp this evaluates to 0f, so the line sits at y = 0 along the top edge of
                // the row.
                val borderSize = 0.dp.toPx()
                drawLine(
                    color = lineColor,
                    start = Offset(0f, borderSize / 2),
                    end = Offset(size.width, borderSize / 2),
                    strokeWidth = borderSize
                )
            }
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onItemClick
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 15.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        // The weight gives this inner Row all the width left after the title. The title has no
        // weight, so it keeps its natural width.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The inner weight lets the value fill the space before the icon, so a long value is
            // cut off with an ellipsis while the icon keeps its place. For a non-refund row the
            // text is drawn in color_279F45 with a 10dp end padding. A refund row uses
            // color_606060 and 15dp.
            Text(
                text = value,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = if (isRefund) 15.dp else 10.dp),
                color = if (isRefund) colorResource(R.color.color_606060) else colorResource(R.color.color_279F45),
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // When showArrow is false, nothing takes the icon's place, so the value's own end
            // padding is the only gap before the row's edge.
            if (showArrow) {
                //箭头
                Icon("\ueac3", 13f, colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(end = 15.dp))
            }
        }
    }
}
