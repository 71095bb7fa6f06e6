package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Bottom bar with a top divider line and a red rounded confirm button,
// padded above the navigation bar.
@Composable
private fun ContractFilterBottomButton(onSure: () -> Unit) {
    val displayService = getDisplayService()
    val bottomSafeInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val buttonHeight = 42.dp
    val buttonTopSpace = 6.dp
    val buttonBottomSpace = if (bottomSafeInset > 0.dp) bottomSafeInset else 20.dp
    // Height is 54dp plus the bottom space. With no inset that is 74dp; with a 34dp inset it is
    // 88dp.
    val buttonTotalHeight = 54.dp + buttonBottomSpace
    // The bottom padding falls back to 10dp, not the 20dp used in the height. The extra 10dp stays
    // above the button, since the content aligns to the bottom. With no inset, the 74dp bar leaves
    // 58dp for content, so 16dp sits above the 42dp button.
    val bottomSafeHeight = if (bottomSafeInset > 0.dp) bottomSafeInset else 10.dp
    val lineColor = colorResource(id = R.color.color_DCDCDC)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .height(buttonTotalHeight)
            .drawBehind {
                // This is drawn before the padding modifier, so the divider spans the full bar
                // width at its top edge.
                drawLine(
                    color = lineColor,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx()
                )
            }
            .padding(start = 15.dp, top = buttonTopSpace, end = 15.dp, bottom = bottomSafeHeight),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(buttonHeight)
                .clip(RoundedCornerShape(21.dp))
                .background(colorResource(id = R.color.color_C40000))
                .clickable { onSure() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "确定",
                color = colorResource(id = R.color.color_FFFFFF),
                fontSize = displayService.getFontSize(16F).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
