package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// A text button with a trailing arrow icon.
@Composable
private fun SoldFilterButton(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = colorResource(id = R.color.color_333333),
    fontWeight: FontWeight? = null,
    contentStartPadding: Dp = 0.dp,
    contentEndPadding: Dp = 0.dp,
    pressedShape: RoundedCornerShape = RoundedCornerShape(0.dp),
    onClick: () -> Unit,
) {
    // Clipping comes before clickablePressed so the press highlight stays inside pressedShape, and
    // padding comes after it so the padded area still responds to taps. With the default 0.dp
    // shape, the pressed area is a plain rectangle.
    Row(
        modifier = modifier
            .height(35.dp)
            .clip(pressedShape)
            .clickablePressed(Color.Transparent, pressedShape, onClick)
            .padding(start = contentStartPadding, end = contentEndPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Long labels are cut to one line with an ellipsis, which only happens when the caller's
        // modifier limits the width.
        Text(
            text = text,
            color = textColor,
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The arrow tint is always color_333333 and does not follow textColor.
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
        )
    }
}

// A bordered, clickable box showing a date with auto-sized text and an arrow icon.
@Composable
private fun SoldDateBox(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Background, border and press feedback all use the same 4dp corner shape so the highlight
    // matches the outline.
    Row(
        modifier = modifier
            .height(30.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
            .border(0.5.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
            .clickablePressed(Color.Transparent, RoundedCornerShape(4.dp), onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text whatever width the arrow leaves, so a long date shrinks
        // instead of pushing the icon out. Auto-size tries sizes from 13 down to 9 in 0.5sp steps,
        // and both bounds go through getFontSize so they scale like other text. Ellipsis applies
        // only if even the smallest size does not fit.
        BasicText(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp),
            style = TextStyle(
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(13f).sp,
                textAlign = TextAlign.Center
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(
                minFontSize = displayService.getFontSize(9f).sp,
                maxFontSize = displayService.getFontSize(13f).sp,
                stepSize = 0.5.sp
            )
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.dp, end = 5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
        )
    }
}
