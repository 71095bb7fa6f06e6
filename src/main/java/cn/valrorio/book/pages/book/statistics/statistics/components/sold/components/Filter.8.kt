package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.delay

@Composable
private fun SoldSelectedTag(
    item: SoldSelectedTagItem,
    onClick: () -> Unit
) {
    // The start padding comes before the click modifier, so that 10 dp gap is neither tinted nor
    // tappable. The horizontal padding comes after it, inside the tinted area.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .clickablePressed(
                normalColor = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(3.dp),
                onClick = onClick
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The last text gets no end padding because the close icon adds its own 8 dp start
        // padding.
        item.texts.forEachIndexed { index, text ->
            Text(
                text,
                modifier = Modifier.padding(
                    end = if (index == item.texts.lastIndex) 0.dp else 6.dp
                ),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Image(
            painter = painterResource(id = R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.dp)
                .size(9.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(color = colorResource(R.color.color_000000))
        )
    }
}

/**
 * Text containing "----" passes through unchanged; otherwise every slash becomes a dash, e.g.
 * "x/y" → "x-y".
 */
private fun displayDateText(text: String): String {
    return if (text.contains("----")) text else text.replace("/", "-")
}

@Composable
private fun SoldFilterArrow(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(id = R.drawable.book_down),
        contentDescription = null,
        modifier = modifier
            .requiredSize(10.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
    )
}

// Shows the pressed color while pressed and for a short moment after a tap.
@Composable
private fun Modifier.clickablePressed(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onClick: () -> Unit
): Modifier {
    // Remembered so the same source, and the press state collected from it, survives
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    var tapFeedbackVisible by remember { mutableStateOf(false) }
    // Keyed on the flag, so the effect restarts each time a tap sets it true, then clears it after
    // 100 ms. A second tap while the flag is still true leaves the key unchanged, so the delay is
    // not restarted.
    LaunchedEffect(tapFeedbackVisible) {
        if (tapFeedbackVisible) {
            delay(100)
            tapFeedbackVisible = false
        }
    }
    // The flag keeps the pressed color up for about 100 ms after a tap, even when the press itself
    // ends too quickly to show.
    val backgroundColor = if (isPressed || tapFeedbackVisible) colorResource(R.color.color_pressed) else normalColor
    return this
        .background(
            color = backgroundColor,
            shape = shape
        )
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = {
                tapFeedbackVisible = true
                onClick()
            }
        )
}
