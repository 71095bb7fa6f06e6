/*
 * Draws one tappable row of the car-creation form for the car's location, with a thin divider line
 * under it. The row shows a fixed label on the left and the city on the right, followed by a
 * trailing icon. An optional tip is drawn inside the same Box, so it sits over the row's
 * bottom-left corner rather than below it. Taps anywhere on the row go to onTap. All text sizes
 * and the row's minimum height come from getDisplayService().getFontSize.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

/**
 * An empty or blank tip hides the tip text entirely. A blank city shows in normal weight instead
 * of bold.
 */
@Composable
fun CarLocation(
    modifier: Modifier = Modifier,
    city: String = "北京",
    tip: String = "",
    isWholesale: Boolean = false,
    onTap: () -> Unit = {},
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .clickable(onClick = onTap)
                    .padding(start = 15.dp, end = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "车辆所在地",
                    style = createFormCompactTextStyle,
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                )
                // This Spacer and the city Text both have weight 1f, so they share equally the
                // width left after the label and icon. The city can therefore take at most half of
                // that width before it is cut to one line with an ellipsis.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = city,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    style = createFormCompactTextStyle,
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = if (city.isNotBlank()) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    symbol = "\ueac3",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 5.dp),
                )
            }
            // Box children overlap, so this tip is aligned to BottomStart of the Box and covers
            // the lower part of the row. It adds no height unless it is taller than the row.
            if (tip.isNotBlank()) {
                Text(
                    text = tip,
                    style = createFormCompactTextStyle,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    // Highlight the tip when a wholesale car has no location yet
                    color = colorResource(if (city.isBlank() && isWholesale) R.color.color_C40000 else R.color.color_C4C4C4),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    fontWeight = FontWeight.Normal,
                )
            }
        }

        // The divider is inset 15dp on both sides and drawn as a 0.5dp-high weighted Box filling
        // the rest of the width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}
