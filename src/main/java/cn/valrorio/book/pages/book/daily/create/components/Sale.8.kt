package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

/**
 * One tappable 55dp row plus its own divider. The whole row reacts to taps even when showArrow is
 * false.
 */
@Composable
private fun SaleTopRow(title: String, value: String, valueColorRes: Int, showArrow: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            modifier = Modifier.width(113.dp).padding(start = 15.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer pushes the value to the right edge, past the fixed 113dp title
        // column.
        Spacer(modifier = Modifier.weight(1f))
        // A blank or whitespace-only value shows the grey placeholder, and valueColorRes is
        // ignored. Longer values are cut to one line at 200dp with an ellipsis.
        Text(
            text = value.ifBlank { "请选择" },
            modifier = Modifier.widthIn(max = 200.dp),
            color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else valueColorRes),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (showArrow) {
            Icon(
                icon = "\ueac3",
                size = 12f,
                color = colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 8.dp, end = 12.dp)
            )
        } else {
            // Keeps a 15dp right margin without the icon, matching the title's 15dp start padding.
            Spacer(modifier = Modifier.width(15.dp))
        }
    }
    // Emitted after the Row in the caller's scope, so it sits below the row only when the caller
    // stacks children vertically.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}
