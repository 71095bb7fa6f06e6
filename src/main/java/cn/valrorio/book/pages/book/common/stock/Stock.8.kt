package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.StockItemBig
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getDisplayService

/**
 * A removable filter chip: tapping anywhere on its content calls onRemove.
 */
@Composable
private fun StockSelectedChip(
    item: StockSelectedFilterItem,
    onRemove: () -> Unit
) {
    // Order matters: the start padding sits outside the white background as a gap between chips,
    // and the horizontal padding sits inside it. Clickable comes last, so taps land only on the
    // text-and-icon area, not the side padding.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .background(colorResource(id = R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .padding(horizontal = 10.dp)
            .clickable(onClick = onRemove),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.displayText(),
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The icon has no description because the chip's text already names the filter. The tint
        // keeps it grey whatever the drawable's own colour.
        Image(
            painter = painterResource(id = R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp),
            colorFilter = ColorFilter.tint(colorResource(id = R.color.color_333333))
        )
    }
}

@Composable
private fun StockListItem(
    item: Bill,
    memberRole: String,
    selectedMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Aligning to the end places the toggle over the right edge of the full-width item, not
        // beside it.
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The mark is shown only while selection mode is on, so a leftover selected flag never
            // shows outside that mode.
            StockItemBig(
                item = item,
                selected = selectedMode && selected,
                // Bill's own role first, then the given member role, then a generic label
                memberRole = item.bookRole.ifBlank { memberRole.ifBlank { "成员" } },
                modifier = Modifier.fillMaxWidth()
            )
            if (selectedMode) {
                Image(
                    painter = painterResource(id = if (selected) R.drawable.toggle_red else R.drawable.toggle_gray),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 30.dp)
                        .size(22.dp)
                )
            }
        }
        // Every row ends with its own divider, the last one included.
        DividerLine()
    }
}
