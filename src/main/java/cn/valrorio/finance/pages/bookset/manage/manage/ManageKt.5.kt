package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

// Draws one tappable row with a title, an optional badge, optional trailing content and a fixed icon.
@Composable
private fun ManageRow(
    title: String,
    badgeText: String = "",
    rightContent: @Composable (() -> Unit)? = null,
    navigationPressed: Boolean = false,
    onClick: () -> Unit,
) {
    // Keyed on title, so a row whose title changes gets a fresh interaction source and drops any
    // press in progress.
    val interactionSource = remember(title) { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The indication is null, so the only press feedback is this background swap, which
    // navigationPressed can also hold on.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(
                colorResource(
                    id = if (isPressed || navigationPressed) {
                        R.color.color_pressed
                    } else {
                        R.color.color_FFFFFF
                    }
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            // Blank or whitespace-only text, including the default "", shows no badge.
            if (badgeText.isNotBlank()) {
                // The start padding comes before clip and background, so the 5dp gap stays
                // uncoloured. Height and side padding come after, so they fall inside the red
                // shape.
                Box(
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(colorResource(R.color.color_C40000))
                        .height(15.dp)
                        .padding(horizontal = 4.dp),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    // Line height equal to the font size, with font padding off, keeps the bold
                    // text inside the badge's fixed 15dp height.
                    Text(
                        text = badgeText,
                        modifier = Modifier.wrapContentHeight(Alignment.CenterVertically),
                        color = colorResource(R.color.color_keyboard_confirm_text),
                        fontSize = getDisplayService().getFontSize(10f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = getDisplayService().getFontSize(10f).sp,
                        style = TextStyle(
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
        }
        // SpaceBetween pushes this group to the end. The 12dp start padding keeps it off the title
        // group.
        Row(
            modifier = Modifier.padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no rightContent, only the icon is drawn.
            rightContent?.invoke()
            Icon(
                icon = "\uEAC3",
                size = 14f,
                color = colorResource(R.color.color_A9A9A9),
                modifier = Modifier.padding(start = 8.dp)
            )
        }
    }
}
