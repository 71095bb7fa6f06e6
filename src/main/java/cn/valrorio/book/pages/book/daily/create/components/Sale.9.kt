package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.displayService

// A tappable row with a title, an editable value with a blinking cursor, and a unit label.
@Composable
private fun SaleMoneyRow(
    title: String,
    value: String,
    valueColorRes: Int,
    enabled: Boolean,
    showCursor: Boolean,
    onEditClick: () -> Unit,
    onDisabledClick: () -> Unit,
) {
    // Taps are never dropped: a disabled row still reports the tap through onDisabledClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { if (enabled) onEditClick() else onDisabledClick() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 113dp width, including the 15dp start padding, keeps values aligned across
        // stacked rows.
        Text(
            text = title,
            modifier = Modifier
                .width(113.dp)
                .padding(start = 15.dp),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier
                .width(150.dp)
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank or whitespace-only value shows the grey placeholder. The weight lets the
            // text take whatever is left of the 150dp after the cursor and unit, ellipsizing long
            // amounts.
            Text(
                text = value.ifBlank { "请输入" },
                modifier = Modifier.weight(1f),
                color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else valueColorRes),
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The cursor stays in the layout and is hidden with alpha 0 rather than removed,
                // so the value text never shifts when the cursor toggles or the row is disabled.
                GifResourceImage(
                    resId = R.drawable.cursor,
                    modifier = Modifier
                        .width(2.dp)
                        .height(16.dp)
                        .alpha(if (enabled && showCursor) 1f else 0f),
                )
            }
            Text(
                text = "元",
                modifier = Modifier.padding(start = 3.dp, end = 15.dp),
                color = colorResource(valueColorRes),
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // The divider is emitted as a sibling of the Row, so the caller's container decides where it
    // sits.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}
