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
import cn.valrorio.common.services.displayService

// Brand row: a pressable header with the manual title and the brand slot laid out side by side.
@Composable
private fun CarSystemBrandRow(
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    showManualToggle: Boolean,
    onToggleManual: () -> Unit,
    onClick: () -> Unit,
    onInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit) {
    // The same interaction source feeds both clickable and the pressed flag, so the row's
    // background tracks its own presses. With indication set to null, that colour swap is the only
    // press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressedState = interactionSource.collectIsPressedWithQuickTapAsState()

    // The minimum height comes from displayService.getFontSize(56f) rather than a fixed 56.dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = displayService.getFontSize(56f).dp)
            .background(
                colorResource(
                    if (pressedState.value) R.color.color_pressed
                    else R.color.color_FFFFFF
                )
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title shows its placeholder state only when carSystem is blank and the car is not a
        // sell car. A sell car never gets it, even when blank.
        CarSystemManualTitle(
            isManualType = isManualType,
            isPlaceholderState = carSystem.isBlank() && !isSellCar,
            showManualToggle = showManualToggle,
            onToggleManual = onToggleManual
        )
        // weight(1f) gives the slot all width left after the title.
        BrandCarSystemSlot(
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
