/*
 * Draws one full-width, tappable row for the attendance group screen: a fixed label on the left,
 * and on the right a two-line week and time summary followed by an icon. GroupTimeRow tracks its
 * own touch state through a remembered interaction source and merges it with the caller's
 * navigationPressed flag, so the highlight can come from a finger or from outside. Text sizes pass
 * through displayService.getFontSize before becoming sp. A tap anywhere in the row calls onClick.
 */
package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

/**
 * Turning off font padding removes the extra space Android adds above and below text, so the two
 * stacked 14-size lines fit in the 50dp row.
 */
private val compactGroupTimeTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(
        includeFontPadding = false
    )
)

@Composable
internal fun GroupTimeRow(
    weekText: String,
    timeText: String,
    navigationPressed: Boolean = false,
    onClick: () -> Unit
) {
    // Remembered so the same source lasts across recompositions; clickable reports presses into
    // it, and the next line reads them back as state.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The background uses the pressed color while the finger is down or navigationPressed is true.
    // Because indication is null there is no ripple, so this color swap is the only press
    // feedback.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                colorResource(
                    if (pressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF
                )
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // Takes 92% of the width, and the outer row centers it, leaving 4% on each side.
        // SpaceBetween pushes the label to the left and the value group to the right.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
        ) {
            Text(
                "考勤打卡时间",
                fontSize = displayService.getFontSize(15f).sp,
                color = colorResource(R.color.color_000000)
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
            ) {
                // The end padding keeps the texts off the icon, and End alignment lines both texts
                // up against it.
                Column(
                    modifier = Modifier.padding(end = 7.5.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    // A single line with an ellipsis keeps long text from wrapping and growing
                    // past the fixed row height.
                    Text(
                        weekText,
                        fontSize = displayService.getFontSize(14f).sp,
                        color = colorResource(R.color.color_A9A9A9),
                        style = compactGroupTimeTextStyle,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        timeText,
                        fontSize = displayService.getFontSize(14f).sp,
                        color = colorResource(R.color.color_A9A9A9),
                        style = compactGroupTimeTextStyle,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // The icon size is a plain number, not passed through displayService.getFontSize
                // as the text sizes are.
                Icon(
                    symbol = "\ueac3",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_A9A9A9)
                )
            }
        }
    }
}
