package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// One day's attendance entry: status row with optional patch button, then an optional location link.
@Composable
private fun MyStatisticsRecordNode(
    typeText: String,
    node: DayRecordNode,
    outStatusColor: Color,
    onPatchClick: () -> Unit,
    onLocationClick: (DayRecordLocation) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the texts whatever width the fixed 60dp patch button leaves. The
            // three texts, each capped at 80dp, wrap onto a new line when they don't fit.
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(7.5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                itemVerticalAlignment = Alignment.CenterVertically
            ) {
                // Line height equals font size and font padding is off, so wrapped lines stay
                // tight and line up with the 20dp button.
                Text(
                    text = typeText,
                    color = colorResource(R.color.color_353535),
                    fontSize = displayService.getFontSize(12f).sp,
                    lineHeight = displayService.getFontSize(12f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 80.dp),
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
                Text(
                    text = node.day,
                    color = colorResource(R.color.color_353535),
                    fontSize = displayService.getFontSize(12f).sp,
                    lineHeight = displayService.getFontSize(12f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 80.dp),
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
                // The status text takes its color from the caller, not from fillState.
                Text(
                    text = node.fillState.text,
                    color = outStatusColor,
                    fontSize = displayService.getFontSize(12f).sp,
                    lineHeight = displayService.getFontSize(12f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 80.dp),
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
            }
            if (shouldShowPatchButton(node)) {
                Row(
                    modifier = Modifier
                        .width(60.dp)
                        .height(20.dp)
                        .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 10.dp))
                        .background(colorResource(R.color.color_C40000))
                        .clickable(onClick = onPatchClick),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Fills the 60dp button so TextAlign.Center centres the label. With one line
                    // and no ellipsis, a longer label is cut off.
                    Text(
                        text = patchButtonText(node),
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.color_save_text),
                        fontSize = displayService.getFontSize(11f).sp,
                        textAlign = TextAlign.Center,
                        lineHeight = displayService.getFontSize(11f).sp,
                        maxLines = 1,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                }
            }
        }
        // The location link appears only when the address has at least one non-whitespace
        // character, so an empty or all-space address hides it. The link text never shows the
        // address itself.
        if (node.location.address.trim().isNotBlank()) {
            // Keyed on node and onLocationClick so the click lambda keeps its identity across
            // recompositions. A new node or callback rebuilds it, so a click always reports the
            // current location.
            val onLocationNodeClick = remember(node, onLocationClick) {
                { onLocationClick(node.location) }
            }
            Row(
                modifier = Modifier
                    .padding(top = 7.5.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .clickable(onClick = onLocationNodeClick),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Decorative icon, because the text beside it carries the meaning.
                Image(
                    painter = painterResource(id = R.drawable.location2),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 5.dp)
                        .size(14.dp)
                )
                // The font size scales through displayService, but the line height stays a fixed
                // 15.sp.
                Text(
                    text = "查看定位 >>",
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(13f).sp,
                    lineHeight = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
