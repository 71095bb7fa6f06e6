package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

// A date row (label plus chosen value or a placeholder) and a status row with an on/off toggle,
// both highlighted while pressed and followed by a thin divider.

@Composable
private fun DateRow(label: String, value: String, onClick: () -> Unit) {
    // The same source feeds clickable below, so the press state seen here drives the background;
    // with indication null this colour swap is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val bg = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = bg))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(id = R.color.color_454545),
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // weight(1f) gives this group only the width the label leaves, so a long value is cut with
        // an ellipsis rather than pushing the label or arrow off the row.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank or whitespace-only value counts as unset, so the grey placeholder shows
            // instead of an empty slot.
            val hasValue = value.isNotBlank()
            Text(
                text = if (hasValue) value else "请选择",
                color = colorResource(id = if (hasValue) R.color.color_454545 else R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(16f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = ">",
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
        }
    }
    // The divider is emitted after the Row, not inside it, so it lands in the caller's layout
    // directly below the row.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
}

/**
 * Holds no toggle state of its own: the caller supplies isUsing and must flip it in onClick for
 * the image to change.
 */
@Composable
private fun StatusRow(isUsing: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val bg = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = bg))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "是否启用", color = colorResource(id = R.color.color_454545), fontSize = getDisplayService().getFontSize(15f).sp)
        // toggle2 is the on image and toggle1 the off image; the fixed size keeps both the same
        // footprint.
        Image(
            painter = painterResource(id = if (isUsing) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(37.5.dp, 22.5.dp),
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
}
