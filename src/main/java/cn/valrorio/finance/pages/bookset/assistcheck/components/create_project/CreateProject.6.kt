package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

// Composable rows for the create-project form:
// a date row with a label, a value and a click action, and a status row with a toggle.
@Composable
private fun DateRow(label: String, value: String, onClick: () -> Unit) {
    // The same interaction source goes to clickable below, so pressing anywhere on the row flips
    // the background. With indication = null, that colour change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPress by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(if (isPress) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_454545)
        )
        // weight(1f) gives the value only the width left after the label, so a long value is cut
        // with an ellipsis instead of pushing ">" off the row.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank value, whether empty or only whitespace, shows the grey "请选择" placeholder.
            Text(
                text = if (value.isBlank()) "请选择" else value,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                fontSize = getDisplayService().getFontSize(16f).sp,
                color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_454545),
            )
            Text(
                text = ">",
                modifier = Modifier.padding(start = 10.dp),
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = colorResource(R.color.color_A9A9A9)
            )
        }
    }
    // The divider sits outside the Row, so it lies under the row only when the caller places this
    // in a Column.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * The toggle shows isUsing as passed in and never changes it itself, so onClick must flip the
 * state held by the caller.
 */
@Composable
private fun StatusRow(isUsing: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPress by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(if (isPress) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "是否启用",
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_454545)
        )
        // toggle2 means enabled and toggle1 disabled.
        Image(
            painter = painterResource(id = if (isUsing) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(37.5.dp, 22.5.dp)
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}
