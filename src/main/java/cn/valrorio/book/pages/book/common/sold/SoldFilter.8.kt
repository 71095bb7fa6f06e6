package cn.valrorio.book.pages.book.common.sold

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Sold-filter button: a single-line label followed by a filter arrow.
@Composable
private fun SoldFilterButton(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color? = null,
    fontWeight: FontWeight? = null,
    fontSize: Float = 13f,
    contentStartPadding: Dp = 0.dp,
    contentEndPadding: Dp = 0.dp,
    pressedShape: RoundedCornerShape = RoundedCornerShape(0.dp),
    buttonHeight: Dp = 35.dp,
    onClick: () -> Unit,
) {
    // Content padding comes after pressClickable, so taps on the padding still fire onClick. The
    // press color is transparent, so a press shows no tint.
    Row(
        modifier = modifier
            .height(buttonHeight)
            .pressClickable(
                pressedColor = Color.Transparent,
                pressedShape = pressedShape,
                onClick = onClick,
            )
            .padding(start = contentStartPadding, end = contentEndPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null textColor falls back to color_333333. Size is scaled by the display service, and
        // a single ellipsized line keeps the label within the fixed height.
        Text(
            text = text,
            color = textColor ?: colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(fontSize).sp,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        FilterArrow(modifier = Modifier.padding(start = 2.5f.dp))
    }
}

// Bordered date box with a centered label and a filter arrow; compact mode shrinks text and spacing.
@Composable
private fun SoldDateBox(
    text: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // Background, border and press shape share the same 4dp corner so their outlines match.
    Row(
        modifier = modifier
            .height(30.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
            .border(0.5f.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .pressClickable(
                pressedColor = Color.Transparent,
                pressedShape = RoundedCornerShape(4.dp),
                onClick = onClick,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label fill the width left beside the arrow, so the arrow stays at
        // the end.
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(start = if (compact) 2.dp else 5.dp),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(if (compact) 13f else 14f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The arrow's end padding equals the label's start padding (5dp, or 2dp compact), which
        // keeps the centered label balanced in the box.
        FilterArrow(
            modifier = Modifier.padding(start = if (compact) 1.dp else 2.dp, end = if (compact) 2.dp else 5.dp),
            size = if (compact) 8.dp else 10.dp,
        )
    }
}
