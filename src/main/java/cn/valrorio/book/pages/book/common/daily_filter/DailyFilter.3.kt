package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

@Composable
private fun DailyFilterNavConfirm(onClick: () -> Unit) {
    // A fixed 44x44dp box gives a steady tap target whatever the label's width.
    Row(
        modifier = Modifier.width(44f.dp).height(44f.dp).clickable { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "确定",
            color = colorResource(id = R.color.color_C40000),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun DailyFilterLeftSectionItem(
    section: DailyFilterSection,
    active: Boolean,
    onClick: () -> Unit
) {
    // Background comes before clickable so the ripple draws over the fill, and padding comes after
    // clickable so the full 45dp row, padding included, takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45f.dp)
            .background(
                if (active) Color(0xFFC40000)
                else colorResource(id = R.color.color_F0F0F0)
            )
            .clickable { onClick() }
            .padding(horizontal = 8f.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Two lines at 14sp fit the 45dp row height, and longer titles are cut with an ellipsis.
        Text(
            text = section.leftTitle,
            color = if (active) Color.White else colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

@Composable
private fun DailyFilterRightSectionHeader(
    section: DailyFilterSection,
    count: Int,
    onSelectAll: () -> Unit
) {
    // The start padding comes after clickable, so the tap area spans the full header width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36f.dp)
            .background(colorResource(id = R.color.color_F0F0F0))
            // the header only reacts to taps when there is something to select
            .clickable(enabled = count > 0) { onSelectAll() }
            .padding(start = 15f.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = section.title,
            color = colorResource(id = R.color.color_C40000),
            fontSize = displayService.getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The "全选" label appears only when the header is also tappable (count > 0), so an empty
        // section never shows an action that does nothing. SpaceBetween keeps the title at the
        // start either way.
        if (count > 0) Text(
            text = "全选",
            modifier = Modifier.width(44f.dp).padding(end = 10f.dp),
            color = colorResource(id = R.color.color_606060),
            fontSize = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Center
        )
    }
}
