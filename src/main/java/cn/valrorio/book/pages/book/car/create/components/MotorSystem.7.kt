package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Engine slot: displacement input box followed by the cooldown picker button.
@Composable
private fun RowScope.MotorEngineSlot(
    motorPailiang: String,
    motorValue: String,
    onMotorPailiangClick: () -> Unit,
    onMotorCooldownClick: () -> Unit,
) {
    // weight(1f) splits the parent row's width evenly with any other weighted slot.
    Row(
        modifier = Modifier.weight(1f).height(32.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clickable comes after padding, so only the inner 80×16dp content area reacts to taps,
        // not the 10dp/5dp padding around it. The fixed 100dp width does not grow for long values.
        Row(
            modifier = Modifier.width(100.dp).height(26.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp)
                .clickable { onMotorPailiangClick() },
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The placeholder text and its grey color share the same isBlank check, so a
            // whitespace-only value also shows as empty.
            Text(
                text = motorPailiang.ifBlank { "请输入" },
                color = colorResource(if (motorPailiang.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(16f).sp,
            )
            // The unit is always shown, even next to the placeholder.
            Text(
                text = "cc",
                modifier = Modifier.padding(start = 4.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(16f).sp,
            )
        }
        // The minimum height follows the display service's scaled 40f font size, used here as dp.
        PickerTextButton(
            text = motorValue.ifBlank { "请选择" },
            isPlaceholder = motorValue.isBlank(),
            onClick = onMotorCooldownClick,
            modifier = Modifier.heightIn(min = getDisplayService().getFontSize(40f).dp)
                .padding(start = 10.dp, top = 0.dp, end = 13.dp, bottom = 0.dp),
        )
    }
}

// Gearbox slot: a single picker button aligned to the end of the row.
@Composable
private fun RowScope.MotorGearboxSlot(
    carGearbox: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 32dp height matches the engine slot's row, so both slots line up.
        PickerTextButton(
            text = carGearbox.ifBlank { "请选择" },
            isPlaceholder = carGearbox.isBlank(),
            onClick = onClick,
            modifier = Modifier.height(32.dp),
        )
    }
}
