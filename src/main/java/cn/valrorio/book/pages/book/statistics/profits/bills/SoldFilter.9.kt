package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * A null fontWeight leaves Text with its default weight.
 */
@Composable
private fun SoldFilterButton(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color? = null,
    fontWeight: FontWeight? = null,
    onClick: () -> Unit
) {
    // Falls back to the default text color when none is given
    val resolvedColor = textColor ?: colorResource(R.color.color_333333)
    Row(
        modifier = modifier
            .height(35.dp)
            .pressClickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 14sp size goes through getDisplayService().getFontSize, not a literal sp value. The
        // text stays on one line with an ellipsis.
        Text(
            text = text,
            color = resolvedColor,
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        FilterArrow(
            modifier = Modifier.padding(start = 2.5f.dp)
        )
    }
}

@Composable
private fun SoldDateBox(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Background, border and pressClickable all use the same 4dp corner shape. The press
    // background is transparent, so the white fill still shows.
    Row(
        modifier = modifier
            .height(30.dp)
            .background(
                color = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(4.dp)
            )
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
                shape = RoundedCornerShape(4.dp)
            )
            .pressClickable(
                onClick = onClick,
                backgroundColor = Color.Transparent,
                shape = RoundedCornerShape(4.dp)
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Font size steps down by 0.5sp, from the 14sp size returned by
        // getDisplayService().getFontSize down to 6sp. If the date still doesn't fit, it is
        // clipped, not ellipsized.
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp),
            color = colorResource(R.color.color_333333),
            // Shrinks the text in steps so the date fits the box
            autoSize = TextAutoSize.StepBased(
                minFontSize = 6.sp,
                maxFontSize = getDisplayService().getFontSize(14f).sp,
                stepSize = 0.5.sp
            ),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            maxLines = 1
        )
        // The text has weight 1, so it takes all the width the arrow leaves. That keeps the arrow
        // at the right edge.
        FilterArrow(
            modifier = Modifier.padding(
                start = 2.dp,
                end = 5.dp
            )
        )
    }
}

@Composable
private fun SoldSelectedTag(
    text: String,
    onClick: () -> Unit
) {
    // Modifier order matters here. The first 10dp padding sits outside the white background as a
    // gap. The last padding is inside it, around the text and icon.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .background(
                color = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(3.dp)
            )
            .pressClickable(
                onClick = onClick,
                backgroundColor = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(3.dp)
            )
            .padding(
                start = 10.dp,
                end = 10.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // There is no content description. The tap is handled by the whole tag row.
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}
