package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/** 固定底部主按钮条。 */
@Composable
private fun AdjustPriceBottomBar(
    canSave: Boolean,
    safeAreaBottom: Dp,
    saving: Boolean,
    modifier: Modifier = Modifier,
    onSave: () -> Unit,
) {
    // With a safe area, both the extra height and the bottom padding equal it. Without one, the
    // bar gains 20dp but pads only 10dp, so the button sits higher above the edge.
    val bottomInset = if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    val btnHeight = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val displayService = getDisplayService()
    Column(
        modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
        // Example: with no safe area, the height is 74dp; minus 6dp top and 10dp bottom padding
        // leaves 58dp for the 42dp button. With a 34dp inset, the height is 88dp and 48dp remains.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp + bottomInset)
                .padding(
                    start = 15.dp,
                    end = 15.dp,
                    top = 6.dp,
                    bottom = btnHeight
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 21dp corner radius is half the 42dp height, giving full round ends. Only saving
            // disables taps; canSave changes just the colour, so onSave still runs when canSave is
            // false.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(if (canSave) R.color.color_C40000 else R.color.color_A9A9A9))
                    .clickable(enabled = !saving, onClick = { onSave() }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "确定调价",
                    color = Color.White,
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
