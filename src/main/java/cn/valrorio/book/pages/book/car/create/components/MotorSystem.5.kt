package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun MotorSystemBrandRow(
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    onToggleManual: () -> Unit,
    onClick: () -> Unit,
    onInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit,
) {
    // Remembered so the same source survives recomposition. The clickable and the pressed
    // background share it, so the row's colour tracks its own presses.
    val interactionSource = remember { MutableInteractionSource() }
    // getFontSize comes from the display service scope, so the 56 minimum height scales with the
    // font setting. With indication null, the pressed colour replaces the ripple.
    val modifier = getDisplayService().run {
        Modifier
            .fillMaxWidth()
            .heightIn(min = getFontSize(56f).dp)
            .background(
                colorResource(
                    if (interactionSource.collectIsPressedWithQuickTapAsState().value)
                        R.color.color_pressed
                    else
                        R.color.color_FFFFFF
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(end = 15.dp)
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only a blank car system on a non-sell car counts as history. Any text, or a sell car,
        // clears it.
        val isHistory = carSystem.isBlank() && !isSellCar
        CarSystemManualTitle(
            isManualType = isManualType,
            isHistory = isHistory,
            onToggleManual = onToggleManual
        )
        // Weight 1 gives the slot all width left after the title.
        MotorBrandCarSystemSlot(
            isManualType = isManualType,
            disabled = disabled,
            carSystem = carSystem,
            onInput = onInput,
            onManualInputFocusChange = onManualInputFocusChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp)
        )
    }
}
