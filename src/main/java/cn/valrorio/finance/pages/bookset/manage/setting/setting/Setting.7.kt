package cn.valrorio.finance.pages.bookset.manage.setting.setting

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

@Composable
private fun SettingTitle(text: String) {
    Text(
        text = text,
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(14f).sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
}

@Composable
private fun SaveFooter(
    safeAreaBottom: Dp,
    isSaving: Boolean,
    onSave: () -> Unit
) {
    // Without a bottom inset the footer is 74dp tall with 6dp and 10dp padding, leaving 58dp for
    // the 42dp button. With a 34dp inset it is 88dp tall, leaving 48dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .settingDivider(color = colorResource(R.color.color_F0F0F0), top = true)
            .padding(
                top = 6.dp,
                bottom = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The button is disabled while isSaving is true, which blocks repeat taps during a save.
        SaveButton(enabled = !isSaving, onSave = onSave)
    }
}

// Draws a thin divider line along the top or bottom edge.
private fun Modifier.settingDivider(color: Color, top: Boolean = false): Modifier {
    return drawBehind {
        val strokeWidth = 0.5.dp.toPx()
        // The stroke is centred on y, so it is moved in by half its width to stay fully inside the
        // bounds instead of being half cut off at the edge.
        val y = if (top) strokeWidth / 2f else size.height - strokeWidth / 2f
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = strokeWidth
        )
    }
}

@Composable
private fun SaveButton(
    enabled: Boolean,
    onSave: () -> Unit
) {
    // This same source is passed to clickable, and the default indication is turned off, so the
    // background colour is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // The disabled check comes first, so a press never shows the pressed colour while saving.
    val backgroundColor = when {
        !enabled -> colorResource(R.color.color_A9A9A9)
        isPressed -> colorResource(R.color.color_pressed)
        else -> colorResource(R.color.color_C40000)
    }

    // A 42dp corner radius on a 42dp height gives fully rounded ends.
    Row(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onSave
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "保存",
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(18f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}
