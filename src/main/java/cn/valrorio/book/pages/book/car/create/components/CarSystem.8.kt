package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

@Composable
private fun RowScope.EnergyDriveSlot(
    energyType: String,
    driveModeText: String,
    isManualType: Boolean,
    onEnergyTypeClick: () -> Unit,
    onDriveModeClick: () -> Unit
) {
    Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank energy type always shows the prompt, but it is greyed only for manual entry.
        val energyDisplayText = if (energyType.isBlank()) "请选择" else energyType
        PickerTextButton(
            text = energyDisplayText,
            isPlaceholder = isManualType && energyType.isBlank(),
            onClick = onEnergyTypeClick
        )
        PickerTextButton(
            text = driveModeText,
            isPlaceholder = isManualType && driveModeText == "请选择",
            modifier = Modifier.padding(start = 10.dp, end = 13.dp),
            onClick = onDriveModeClick
        )
    }
}

@Composable
private fun PickerTextButton(
    text: String,
    isPlaceholder: Boolean,
    onClick: () -> Unit,
    textScale: Float = 1f,
    clipOverflow: Boolean = false,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .height(32.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(if (isPlaceholder) R.color.color_A9A9A9 else R.color.color_000000),
            fontSize = displayService.getFontSize(14f).times(textScale).sp,
            fontWeight = if (isPlaceholder || text.isBlank() || text == "/") FontWeight.Normal else FontWeight.Bold,
            overflow = if (clipOverflow) TextOverflow.Clip else TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        Icon(
            modifier = Modifier.padding(start = 6.dp),
            text = "\uEAB5",
            size = 14f,
            textColor = colorResource(R.color.color_8B8B8B)
        )
    }
}

@Composable
private fun CarSystemDivider(startPadding: Int, endPadding: Int, lineColorResId: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = startPadding.dp, end = endPadding.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(0.5f.dp)
                .background(colorResource(lineColorResId))
        )
    }
}

/**
 * Non-blank input gets the accent colour and blank input gets the placeholder grey.
 */
@Composable
private fun carSystemInputColor(value: String): Color =
    colorResource(if (value.isNotBlank()) R.color.color_A90000 else R.color.color_A9A9A9)

// Shortens the plug-in hybrid label; blank values fall back to a prompt or "/".
private fun resolveMotorText(carMotor: String, isManualType: Boolean): String {
    // The shortening runs first, but the blank checks below test the raw carMotor.
    val normalized = carMotor.replace("插电式混动", "插电式")
    return when {
        isManualType && carMotor.isBlank() -> "请选择"
        isManualType -> normalized
        carMotor.isBlank() -> "/"
        else -> normalized
    }
}

private fun resolveGearboxText(carGearbox: String, isManualType: Boolean): String =
    when {
        // A blank manual gearbox defaults to "自动" instead of a prompt, so this field never shows
        // as a placeholder.
        isManualType && carGearbox.isBlank() -> "自动"
        isManualType -> carGearbox
        carGearbox.isBlank() -> "/"
        else -> carGearbox
    }

private fun resolveDriveModeText(driveMode: String, isManualType: Boolean): String =
    when {
        isManualType && driveMode.isBlank() -> "请选择"
        isManualType -> driveMode
        driveMode.isBlank() -> "/"
        else -> driveMode
    }
