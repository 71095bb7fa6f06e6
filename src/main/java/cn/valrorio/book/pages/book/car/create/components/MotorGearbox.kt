/*
 * Draws a full-width row that shows a car's motor and gearbox values, each clickable and
 * forwarding to a caller callback, followed by a thin strip underneath. MotorGearbox picks each
 * value's text, grey placeholder colour and boldness from carInfoType and the two values, then
 * hands them to MotorGearboxTextButton, which draws the text with a trailing icon. Text sizes and
 * some heights scale through getDisplayService().getFontSize.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

@Composable
fun MotorGearbox(
    carInfoType: String = "精准",
    carSystem: String = "",
    carMotor: String = "",
    carGearbox: String = "",
    modifier: Modifier = Modifier,
    onMotor: () -> Unit = {},
    onGearbox: () -> Unit = {},
) {
    // Manual mode needs an exact match with "手动". The default "精准" and any other value are
    // non-manual.
    val isManual = carInfoType == "手动"
    // Nothing to show until a car system is chosen, except for manual entry
    if (!isManual && carSystem.isBlank()) return

    // With a blank motor, manual mode shows "请选择" and other modes show "/". For example,
    // carInfoType "精准" with a non-blank carSystem and carMotor "" shows "/".
    val motorText = when {
        isManual -> carMotor.ifBlank { "请选择" }
        else -> carMotor.ifBlank { "/" }
    }
    // A blank gearbox in manual mode falls back to "自动", so that mode never shows an empty
    // gearbox.
    val gearboxText = when {
        isManual -> carGearbox.ifBlank { "自动" }
        else -> carGearbox.ifBlank { "/" }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0)),
    ) {
        // The minimum height scales with the display service, so larger font settings make the row
        // taller.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(32f).dp)
                .background(colorResource(id = R.color.color_F0F0F0))
                .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "发动机/变速箱",
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(13f).sp,
            )
            // Weight 1f takes all width left after the label, and End arrangement pushes both
            // buttons to the right edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Placeholder (grey) applies only in manual mode with a blank motor. The
                // non-manual "/" fallback stays black.
                MotorGearboxTextButton(
                    text = motorText,
                    placeholder = isManual && carMotor.isBlank(),
                    bold = false,
                    modifier = Modifier.heightIn(min = getDisplayService().getFontSize(40f).dp),
                    onClick = onMotor,
                )
                // Bold applies only when a gearbox value exists, so the "自动" and "/" fallbacks
                // render normal weight. The height is a fixed 32.dp rather than scaled like the
                // motor's minimum.
                MotorGearboxTextButton(
                    text = gearboxText,
                    placeholder = isManual && carGearbox.isBlank(),
                    bold = carGearbox.isNotBlank(),
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .height(32.dp),
                    onClick = onGearbox,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A 0.5.dp strip spanning the width left after the 15.dp side paddings.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5f.dp)
                    .background(colorResource(id = R.color.color_F0F0F0)),
            )
        }
    }
}

@Composable
private fun MotorGearboxTextButton(
    text: String,
    placeholder: Boolean,
    bold: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Clickable is chained after the caller's modifier, so padding passed in, like the gearbox's
    // 16.dp start padding, sits outside the click area.
    Row(
        modifier = modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One line with ellipsis keeps long values from wrapping and pushing the row taller.
        Text(
            text = text,
            color = if (placeholder) {
                colorResource(id = R.color.color_A9A9A9)
            } else {
                colorResource(id = R.color.color_000000)
            },
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Icon(
            symbol = "\ueac3",
            iconSize = 14f,
            colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 5.dp),
        )
    }
}
