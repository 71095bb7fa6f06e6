/*
 * Draws a 40dp-tall row with a date-type selector on the left and a start/end date pair on the
 * right, each shown as a tappable text-plus-arrow trigger. DateRangeRow resolves one arrow painter
 * and passes it to all three triggers, so a caller-supplied painter replaces the default drawable
 * everywhere. The row keeps no selection state: taps only fire the callbacks, and the shown
 * strings change only when the caller passes new values. All font sizes go through
 * getDisplayService().getFontSize before becoming sp.
 */
package cn.valrorio.book.pages.book.customer.customer.components.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

import kotlinx.coroutines.delay

@Composable
fun DateRangeRow(
    dateType: String = "",
    startDate: String = "",
    endDate: String = "",
    dateFontSize: Number = 13,
    dateTypeButtonHeight: Number = 30,
    arrowPainter: Painter? = null,
    dateTypeStartEdgeInset: Dp = 0.dp,
    modifier: Modifier = Modifier,
    onDateTypeClick: () -> Unit = {},
    onStartDateChange: () -> Unit = {},
    onEndDateChange: () -> Unit = {},
) {
    // painterResource is composable, so the fallback is resolved here in composition rather than
    // inside a click or effect.
    val resolvedArrowPainter = arrowPainter ?: painterResource(id = R.drawable.book_down)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 下拉框一
        DateRangeTrigger(
            text = dateType,
            fontSize = 13f,
            height = dateTypeButtonHeight.toFloat(),
            showBorder = false,
            arrowPainter = resolvedArrowPainter,
            modifier = if (dateTypeStartEdgeInset > 0.dp) {
                // A positive inset places the trigger flush with the row's start edge and moves
                // the inset inside as start padding. For example, an inset of 12.dp gives 0dp
                // outside and 12dp inside, while an inset of 0 gives 9dp outside and the default
                // 8dp inside.
                Modifier.padding(end = 10.dp)
            } else {
                Modifier.padding(start = 9.dp, end = 10.dp)
            },
            startEdgeContentInset = dateTypeStartEdgeInset,
            onClick = onDateTypeClick
        )

        // 下拉框二
        Row(
            modifier = Modifier.weight(1f).padding(end = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both date triggers take weight 1f inside the weighted inner row, so they split the
            // width left after the "-" equally. A long date ellipsizes instead of pushing its
            // partner off screen.
            DateRangeTrigger(
                text = startDate,
                fontSize = dateFontSize.toFloat(),
                height = 30f,
                showBorder = true,
                arrowPainter = resolvedArrowPainter,
                modifier = Modifier.weight(1f),
                onClick = onStartDateChange
            )
            // The separator uses the same scaled size as the dates, so it stays in proportion with
            // them.
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 6.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(dateFontSize.toFloat()).sp
            )
            DateRangeTrigger(
                text = endDate,
                fontSize = dateFontSize.toFloat(),
                height = 30f,
                showBorder = true,
                arrowPainter = resolvedArrowPainter,
                modifier = Modifier.weight(1f),
                onClick = onEndDateChange
            )
        }
    }
}

@Composable
private fun DateRangeTrigger(
    text: String,
    fontSize: Float,
    height: Float,
    showBorder: Boolean,
    arrowPainter: Painter,
    modifier: Modifier = Modifier,
    startEdgeContentInset: Dp = 0.dp,
    onClick: () -> Unit,
) {
    // With an inset, only the end corners are rounded, which keeps the start edge square to match
    // the flush placement.
    val shape = if (startEdgeContentInset > 0.dp) {
        RoundedCornerShape(
            topEnd = 3.dp,
            bottomEnd = 3.dp
        )
    } else {
        RoundedCornerShape(4.dp)
    }
    val interactionSource = remember { MutableInteractionSource() }
    // This is true only while a press is held, so a quick tap might never show the pressed color.
    val isPressed by interactionSource.collectIsPressedAsState()
    // This flag keeps the pressed color visible for 100ms after each tap, covering taps that end
    // too fast to show it.
    var tapFeedbackVisible by remember { mutableStateOf(false) }
    // 点击后短暂显示按下颜色，100ms 后复位
    LaunchedEffect(tapFeedbackVisible) {
        // The effect is keyed on the flag, so it restarts when the flag turns true. A second tap
        // within 100ms leaves the key unchanged, so the timer is not extended.
        if (tapFeedbackVisible) {
            delay(100)
            tapFeedbackVisible = false
        }
    }
    val containerColor = colorResource(
        id = if (isPressed || tapFeedbackVisible) R.color.color_pressed else R.color.color_FFFFFF
    )
    val borderModifier = if (showBorder) {
        Modifier.border(
            width = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC),
            shape = shape
        )
    } else {
        Modifier
    }
    // The handler is keyed on onClick, so passing a new callback rebuilds it. The feedback flag is
    // set before the caller's action runs.
    val handleClick = remember(onClick) {
        {
            tapFeedbackVisible = true
            onClick()
        }
    }

    // The shape is clipped before the background so the colour fills only the rounded area.
    // Because clickable comes before padding, the padded area also takes taps. The indication is
    // null because the colour change is the feedback.
    Row(
        modifier = modifier
            .height(height.dp)
            .clip(shape)
            .background(containerColor)
            .then(borderModifier)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = handleClick
            )
            .padding(
                start = if (startEdgeContentInset > 0.dp) startEdgeContentInset else 8.dp,
                end = 8.dp
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(fontSize).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The arrow is fixed at 10dp. Its gap from the text is 6dp on bordered triggers and 4dp on
        // the borderless one.
        Image(
            painter = arrowPainter,
            contentDescription = null,
            modifier = Modifier
                .padding(start = if (showBorder) 6.dp else 4.dp)
                .size(10.dp),
            contentScale = ContentScale.Fit
        )
    }
}
