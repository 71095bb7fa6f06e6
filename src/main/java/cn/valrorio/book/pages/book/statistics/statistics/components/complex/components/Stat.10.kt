package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun ComplexAuditValueRow(
    title: String,
    value: String,
    valueColor: Color? = null,
    titleColor: Color? = null,
    bold: Boolean = false,
    titleWidth: Dp = 73.dp,
    leftMargin: Dp = 10.dp,
    valueBaseFontSize: Float = 11f
) {
    // An explicit titleColor wins; otherwise bold titles use the darker color.
    val labelTextColor = titleColor ?: (if (bold) {
        colorResource(R.color.color_272727)
    }
    else {
        colorResource(R.color.color_8B8B8B)
    })
    val valueTextColor = valueColor ?: colorResource(R.color.color_272727)
    val rawFontSize = getDisplayService().getFontSize(valueBaseFontSize)
    val minFontSize = getDisplayService().getFontSize(7f)
    // Keyed on value and rawFontSize, so new text or a new base size restarts at the full size
    // instead of keeping an earlier shrunk size.
    val valueFontSize = remember(value, rawFontSize) { mutableFloatStateOf(rawFontSize) }
    // Starts at 0, so the first real measured width always resets the size.
    val lastWidthPx = remember { mutableIntStateOf(0) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = title,
            modifier = Modifier
                .padding(start = leftMargin)
                .width(titleWidth),
            color = labelTextColor,
            fontSize = getDisplayService().getFontSize(11f).sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = getDisplayService().getFontSize(13f).sp
        )
        // Wrapping is off and one line is allowed, so too-long text shows up as width overflow,
        // which drives the shrinking. It takes the row width left after the title.
        Text(
            text = value,
            modifier = Modifier
                .weight(1f)
                .onSizeChanged { sizePx ->
                    // A new width restarts shrinking from the base font size
                    if (sizePx.width != lastWidthPx.intValue) {
                        lastWidthPx.intValue = sizePx.width
                        valueFontSize.floatValue = rawFontSize
                    }
                },
            color = valueTextColor,
            fontSize = valueFontSize.floatValue.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            onTextLayout = { layoutResult ->
                // Shrinks the value font step by step until it fits on one line
                if (layoutResult.didOverflowWidth && valueFontSize.floatValue > minFontSize) {
                    // Each overflowing layout lowers the size by 0.5, which triggers another
                    // layout until the text fits or hits the floor. For example, a base of 11 and
                    // a floor of 7 take at most 8 steps.
                    valueFontSize.floatValue =
                        (valueFontSize.floatValue - 0.5f).coerceAtLeast(minFontSize)
                }
            }
        )
    }
}

@Composable
private fun ComplexDashedHorizontalLine(
    color: Color,
    modifier: Modifier = Modifier
) {
    // The dashed line is drawn in a full-width strip 1dp high.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
    ) {
        drawDashedLine(color, DEFAULT_DASHED_LINE_WIDTH)
    }
}
