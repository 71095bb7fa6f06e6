package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.delay

// Success selector button: a pressable row with a label and an arrow image.
@Composable
private fun SuccessSelectorButton(
    text: String,
    modifier: Modifier,
    horizontalArrangement: Arrangement.Horizontal,
    arrowPainter: Painter,
    startEdgeContentInset: androidx.compose.ui.unit.Dp = 0.dp,

    onClick: () -> Unit
) {
    // With a start inset, only the end corners round (3 dp); otherwise all four round at 4 dp.
    val shape = if (startEdgeContentInset > 0.dp) {
        RoundedCornerShape(0.dp, 3.dp, 3.dp, 0.dp)
    } else {
        RoundedCornerShape(4.dp)
    }
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    var tapFeedback by remember { mutableStateOf(false) }
    // Restarts only when the key flips to true, then clears it after 100 ms; a second tap while it
    // is still true leaves the key unchanged, so the tint ends 100 ms after the first tap.
    LaunchedEffect(tapFeedback) {
        if (tapFeedback) {
            delay(100)
            tapFeedback = false
        }
    }

    // Inset padding comes after background and clickable, so the inset strip is tinted and
    // tappable too.
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(shape)
            .background(
                colorResource(
                    if (pressed || tapFeedback) R.color.color_pressed else R.color.color_FFFFFF
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                // Keeps the pressed tint visible after a quick tap that ends before the press
                // state is drawn.
                tapFeedback = true
                onClick()
            }
            .padding(start = startEdgeContentInset),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Label is capped at 54 dp on one line, ellipsized, so the arrow stays in view.
        Text(
            text = text,
            modifier = Modifier.widthIn(max = 54.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            painter = arrowPainter,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 4.dp)
                .size(10.dp),
            contentScale = ContentScale.Fit
        )
    }
}
