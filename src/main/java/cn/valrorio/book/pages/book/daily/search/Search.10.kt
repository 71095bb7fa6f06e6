package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
 * One bordered summary box with a small tinted header strip over a bold value. Colors are passed
 * as resource ids, so each caller picks its own palette.
 */
@Composable
private fun DailySearchSummaryCell(
    title: String,
    value: String,
    valueColorRes: Int,
    headBgColorRes: Int,
    headTextColorRes: Int,
    modifier: Modifier = Modifier
) {
    // The header (20dp) and value area (29dp) add up to 49dp, leaving 1dp of the 50dp height. Grow
    // one of them only if the other or the total changes too.
    Column(
        modifier = modifier
            .height(50.dp)
            .border(0.5.dp, colorResource(id = R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .background(colorResource(id = R.color.color_FFFFFF), RoundedCornerShape(4.dp))
    ) {
        // Only the top corners are rounded, matching the outer 4dp shape so the header fill does
        // not stick out past the rounded border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .background(
                    colorResource(id = headBgColorRes),
                    RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Single line with ellipsis, so a long title cannot push the value out of the
            // fixed-height cell.
            Text(
                text = title,
                color = colorResource(id = headTextColorRes),
                fontSize = getDisplayService().getFontSize(11f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(29.dp),
            contentAlignment = Alignment.Center
        ) {
            // The 4dp side padding keeps an ellipsized value off the border.
            Text(
                text = value,
                modifier = Modifier.padding(horizontal = 4.dp),
                color = colorResource(id = valueColorRes),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * A text label with a small down arrow. Tapping anywhere in the row calls onClick.
 */
@Composable
private fun DailySearchFilterButton(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area also takes taps.
    Row(
        modifier = Modifier
            .height(34.dp)
            .clickable(onClick = onClick)
            .padding(start = 10.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // No content description, because the label next to it already names the control.
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.dp)
                .size(10.dp)
        )
    }
}
