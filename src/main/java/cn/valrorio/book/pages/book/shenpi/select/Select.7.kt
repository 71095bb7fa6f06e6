package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Thin divider line along the bottom edge of the filter panel.
private fun DrawScope.drawBottomLine(color: Color) {
    // The line sits 0.5dp above the bottom edge so the 0.5dp stroke, which is centred on it, stays
    // inside the drawn area.
    drawLine(
        color = color,
        start = Offset(0f, size.height - 0.5.dp.toPx()),
        end = Offset(size.width, size.height - 0.5.dp.toPx()),
        strokeWidth = 0.5.dp.toPx()
    )
}

/**
 * 筛选按钮（文本+下拉箭头）
 */
@Composable
private fun FilterButton(
    text: String,
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Center,
    startPadding: Dp = 5.dp,
    endPadding: Dp = 5.dp,
    onClick: () -> Unit
) {
    // Clickable comes before padding, so the padded margins also accept taps. The height is fixed
    // at 30dp, matching DateButton.
    Row(
        modifier = modifier
            .height(30.dp)
            .clickable(onClick = onClick)
            .padding(start = startPadding, end = endPadding),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is capped at 90dp and cut to one ellipsized line, so a long value cannot push
        // the arrow out of the row.
        Text(
            text = text,
            modifier = Modifier.widthIn(max = 90.dp),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(3.dp))
        // The arrow is decorative; the text already carries the meaning, hence no content
        // description.
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}

/**
 * 日期筛选按钮（带边框背景）
 */
@Composable
private fun DateButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clip comes before clickable so the press ripple follows the 4dp rounded corners instead of
    // spilling square.
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without fill the text takes only the width it needs, but it can still shrink and
        // ellipsize when the row is narrow, keeping the arrow visible.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(3.dp))
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}
