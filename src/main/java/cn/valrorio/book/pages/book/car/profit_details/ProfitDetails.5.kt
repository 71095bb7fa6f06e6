package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Draws a single stat card: a colored title bar above a value area
 * that shows either a lock icon or the value text.
 */
@Composable
private fun ProfitDetailsStatCard(
    title: String,
    value: String,
    locked: Boolean,
    topColorRes: Int,
    valueColorRes: Int,
    showProfit: Boolean,
    modifier: Modifier = Modifier
) {
    // The fixed 44dp height is the 18dp title bar plus the 26dp value area.
    Column(
        modifier = modifier.height(44.dp)
    ) {
        // When locked, the bar turns grey and topColorRes is ignored.
        Box(
            Modifier
                .fillMaxWidth()
                .height(18.dp)
                .background(
                    colorResource(if (locked) R.color.color_F0F0F0 else topColorRes),
                    RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // One line only; long titles end in an ellipsis.
            Text(
                text = title,
                color = if (locked) colorResource(R.color.color_8B8B8B) else Color.White,
                fontSize = getDisplayService().getFontSize(11.0f).sp,
                lineHeight = getDisplayService().getFontSize(11.0f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The clip comes before the background so the white fill follows the rounded bottom
        // corners, and the border uses the same shape to trace them.
        Box(
            Modifier
                .fillMaxWidth()
                .height(26.dp)
                .clip(RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .then(
                    Modifier.border(
                        0.5.dp,
                        colorResource(R.color.color_DCDCDC),
                        RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // When locked, the value is never drawn and a lock icon takes its place.
            if (locked) {
                Image(
                    painter = painterResource(R.drawable.lock),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
            } else {
                // Shrinks from the top size down to 8 in 0.5 steps until the value fits on one
                // line, so long values lose size instead of wrapping; the top is 15 when
                // showProfit is set, else 17, and fontSize and lineHeight use the same top size.
                Text(
                    text = value,
                    color = colorResource(valueColorRes),
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = getDisplayService().getFontSize(8.0f).sp,
                        maxFontSize = getDisplayService().getFontSize(if (showProfit) 15.0f else 17.0f).sp,
                        stepSize = 0.5.sp
                    ),
                    fontSize = getDisplayService().getFontSize(if (showProfit) 15.0f else 17.0f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(if (showProfit) 15.0f else 17.0f).sp,
                    overflow = TextOverflow.Clip,
                    maxLines = 1
                )
            }
        }
    }
}
