/*
 * Draws one form row. A fixed label sits on the left. The floor price is right-aligned, with an
 * optional red cursor bar and a unit suffix after it. A thin divider runs underneath. The row
 * keeps no editing state: the caller supplies the text and the cursor flag, and gets taps through
 * onTap, which both the label and the value area fire. Heights and font sizes pass through
 * getDisplayService().getFontSize, so the row scales with that service's setting.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
fun FloorPrice(
    modifier: Modifier = Modifier,
    isCursor: Boolean = false,
    floorPrice: String = "",
    onTap: () -> Unit = {},
) {
    // rememberUpdatedState lets the clickable lambdas below always call the latest onTap after
    // recomposition, without rebuilding the click handlers.
    val onTapState = rememberUpdatedState(onTap)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .padding(start = 30.dp, end = 30.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier.clickable(onClick = { onTapState.value() }),
                text = "给店铺内成员的销售底价",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )

            // weight(1f) gives this group all the width left after the label, which pushes the
            // value to the right edge and makes the whole group one tap target.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = { onTapState.value() }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                    text = if (floorPrice.isBlank()) "请输入" else floorPrice,
                    color = colorResource(if (floorPrice.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = if (!floorPrice.isBlank()) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // The cursor bar appears only when isCursor is true. It is a static glyph with no
                // blinking.
                if (isCursor) {
                    Text(
                        text = "|",
                        modifier = Modifier.padding(start = 3.dp),
                        color = colorResource(R.color.color_C40000),
                        fontSize = getDisplayService().getFontSize(15f).sp
                    )
                }

                // The unit label is always shown, even next to the placeholder.
                Text(
                    text = "万元",
                    modifier = Modifier.padding(start = 2.dp),
                    color = colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 30.dp, end = 30.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weighted Box spans the padded width, giving a 0.5dp divider inset 30dp from each
            // side.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}
