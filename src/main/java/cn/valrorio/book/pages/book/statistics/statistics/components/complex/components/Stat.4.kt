package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

@Composable
private fun ComplexStatHeader(
    title: String,
    headerColor: Color,
    headerTextColor: Color,
    onShowTip: () -> Unit
) {
    // The whole 20.dp strip is the tap target for onShowTip, so tapping the total label also shows
    // the tip.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .background(headerColor)
            .clickable(onClick = onShowTip),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Title and total label get the same font scaling, one line and ellipsis so they stay
        // inside the fixed 20.dp height. SpaceBetween keeps them at opposite edges.
        Text(
            text = title,
            modifier = Modifier.padding(start = 10.dp),
            color = headerTextColor,
            fontSize = getDisplayService().getFontSize(11f).sp,
            textAlign = TextAlign.Center,
            lineHeight = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = "○总计",
            modifier = Modifier.padding(end = 10.dp),
            color = headerTextColor,
            fontSize = getDisplayService().getFontSize(11f).sp,
            textAlign = TextAlign.Center,
            lineHeight = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun ComplexStatFooter(
    showMore: Boolean,
    headerColor: Color,
    headerTextColor: Color,
    onToggleShowMore: () -> Unit
) {
    // The footer reuses the header colours so the block reads as framed; the whole strip toggles
    // showMore.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .background(headerColor)
            .clickable(onClick = onToggleShowMore),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label names the next action, so it reads "expand" while collapsed.
        Text(
            text = if (!showMore) "点击展开显示" else "点击收起",
            modifier = Modifier.padding(end = 8.dp),
            color = headerTextColor,
            fontSize = getDisplayService().getFontSize(11f).sp,
            textAlign = TextAlign.Center,
            lineHeight = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The glyph switches on the same flag as the label; change both together.
        Icon(
            if (showMore) "\uEAB6" else "\uEAB5",
            12f,
            headerTextColor
        )
    }
}
