package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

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

/**
 * 日期行组件
 */
@Composable
private fun DateRow(
    label: String,
    value: String,
    onClick: () -> Unit
) {
    // The row supplies its own pressed colour because the clickable below passes indication =
    // null, which turns off the default press ripple. This source feeds both the clickable and the
    // background.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(if (isPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_454545),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // weight(1f) gives the value the width left after the label, so a long value is cut with
        // an ellipsis instead of pushing the ">" out of the row.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank value, whether empty or whitespace only, shows the "请选择" placeholder in
            // grey. The text and the colour both use isBlank, so they always agree.
            Text(
                text = value.ifBlank { "请选择" },
                fontSize = getDisplayService().getFontSize(16f).sp,
                color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_454545),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Text(
                text = ">",
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = colorResource(R.color.color_A9A9A9),
                modifier = Modifier.padding(start = 10.dp)
            )
        }
    }

    // The divider comes after the Row, so the caller receives two stacked siblings rather than one
    // node.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * 状态行组件
 */
@Composable
private fun StatusRow(
    isUsing: Boolean,
    onClick: () -> Unit
) {
    // This follows the same pressed-colour pattern as DateRow because the ripple is also disabled
    // here.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(if (isPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "是否启用",
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_454545)
        )

        // The image only shows isUsing, with toggle2 when it is true. Taps anywhere on the row go
        // to onClick, and the caller decides the new state.
        Image(
            painter = painterResource(if (isUsing) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(37.5.dp, 22.5.dp)
        )
    }

    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}
