package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
private fun CarSystemSubRow(
    label: String,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = getDisplayService().getFontSize(32f).dp)
            .background(colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            fontSize = getDisplayService().getFontSize(14f).sp,
            color = colorResource(R.color.color_8B8B8B),
        )
        content()
    }
}

@Composable
private fun RowScope.MotorGearboxSlot(
    motor: String,
    gearbox: String,
    hasValue: Boolean,
    isWaitingFill: Boolean,
    onPickMotor: () -> Unit,
    onPickGearbox: () -> Unit,
) {
    // weight(1f) gives this slot the row width left after the label.
    BoxWithConstraints(modifier = Modifier.weight(1f)) {
        val density = LocalDensity.current
        // This is the width left after reserving 73.dp. It is clamped at zero so a very narrow
        // slot gives 0 instead of a negative width.
        val availableWidthPx =
            with(density) {
                (maxWidth - 73.dp)
                    .coerceAtLeast(0.dp)
                    .toPx()
            }
        val measurer = rememberTextMeasurer()
        val mainFontSizePx: Float = getDisplayService().getFontSize(14f)
        // The motor is highlighted only when it has a value and is waiting to be filled.
        val displayWaitingFill = hasValue && isWaitingFill
        val motorWidthPx =
            measurer
                .measure(
                    text = motor,
                    style =
                        TextStyle(
                            fontSize = mainFontSizePx.sp,
                            fontWeight =
                                if (!displayWaitingFill &&
                                    motor.isNotBlank() &&
                                    !motor.equals("/")
                                ) {
                                    FontWeight.Bold
                                } else {
                                    FontWeight.Normal
                                },
                        ),
                    softWrap = false,
                    maxLines = 1,
                ).size.width
                .toFloat()
        val gearboxWidthPx =
            measurer
                .measure(
                    text = gearbox,
                    style =
                        TextStyle(
                            fontSize = mainFontSizePx.sp,
                            fontWeight =
                                if (gearbox.isNotBlank() && !gearbox.equals("/")) {
                                    FontWeight.Bold
                                } else {
                                    FontWeight.Normal
                                },
                        ),
                    softWrap = false,
                    maxLines = 1,
                ).size.width
                .toFloat()
        // Shrink both labels together when they don't fit the remaining width
        val scale =
            if (motorWidthPx + gearboxWidthPx <= availableWidthPx ||
                motorWidthPx + gearboxWidthPx <= 0f
            ) {
                1f
            } else {
                ((availableWidthPx / (motorWidthPx + gearboxWidthPx)) * 0.98f).coerceIn(0.1f, 1f)
            }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PickerTextButton(
                text = motor,
                highlight = displayWaitingFill,
                enabled = true,
                onClick = onPickMotor,
                scale = scale,
                modifier = Modifier.padding(start = 10.dp, end = 5.dp),
            )
            PickerTextButton(
                text = gearbox,
                highlight = false,
                enabled = true,
                onClick = onPickGearbox,
                scale = scale,
                modifier = Modifier.padding(start = 5.dp, end = 13.dp),
            )
        }
    }
}
