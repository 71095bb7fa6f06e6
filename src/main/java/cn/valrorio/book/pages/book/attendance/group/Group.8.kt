package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

@Composable
private fun GroupDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // 0.92 matches the row content width, so the line spans exactly the text area; the white
        // box fills the side margins.
        Spacer(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(0.5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}

@Composable
private fun GroupInfoRow(
    title: String,
    value: String,
    navigationPressed: Boolean = false,
    onClick: () -> Unit,
) {
    // Keyed on title, so a row whose title changes gets a fresh source and drops any press state
    // it was holding.
    val interactionSource = remember(title) { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The row also shows as pressed when the caller passes navigationPressed, even without a
    // touch.
    val highlighted = pressed || navigationPressed
    val backgroundColor = if (highlighted) R.color.color_pressed else R.color.color_FFFFFF

    // Ripple is turned off, so the background swap below is the only press feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(backgroundColor))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 92% width centered leaves a 4% margin on each side.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Weighted children are measured after unweighted ones, so the title keeps its full
            // width and the value gets what remains, ellipsizing first when space is short.
            Row(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = value,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 7.5.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon(
                    name = "\ueac3",
                    size = 14.dp,
                    color = colorResource(R.color.color_A9A9A9),
                )
            }
        }
    }
}
