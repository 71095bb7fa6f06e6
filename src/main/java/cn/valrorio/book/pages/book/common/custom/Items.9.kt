package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun CustomItemsConfirmButton(
    bottomBarExtraHeight: Dp,
    bottomPadding: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // colorResource is composable and cannot be called inside the drawBehind draw scope, so the
    // color is read here first.
    val borderColor = colorResource(R.color.color_DCDCDC)
    // With Bottom alignment the button sits just above bottomPadding, and the extra height grows
    // the bar upward rather than pushing the button off-screen.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .height(54.dp + bottomBarExtraHeight)
            .drawBehind {
                // Thin border line along the top edge
                drawLine(
                    color = borderColor,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx()
                )
            }
            .padding(top = 6.dp, bottom = bottomPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Bottom
    ) {
        // Radius 21dp is half the 42dp height, giving a pill shape; clip comes before background
        // and clickable so both the fill and the touch ripple stay inside the rounded outline.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.87f)
                .height(42.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(colorResource(R.color.color_C40000))
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Font size goes through the display service instead of a fixed 18sp.
            Text(
                text = "确定",
                color = colorResource(R.color.color_FFFFFF),
                fontSize = getDisplayService().getFontSize(18f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun CustomItemsDividerLine(color: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(2.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DividerLine(color)
    }
}
