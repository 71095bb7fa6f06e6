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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Brand row: manual-input toggle title on the left, brand slot filling the rest of the row.
@Composable
private fun TruckSystemBrandRow(
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    onToggleManual: () -> Unit,
    onClick: () -> Unit,
    onInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit,
) {
    // Remembered so the same source survives recomposition; the click and the pressed-state read
    // must share it.
    val interactionSource = remember { MutableInteractionSource() }
    // With indication set to null, this pressed state is the only press feedback: it swaps the row
    // background colour.
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = getDisplayService().getFontSize(56f).dp)
            .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The blank-brand error is suppressed in the sell-car flow, so an empty brand is only
        // flagged when isSellCar is false.
        val showError = carSystem.isBlank() && !isSellCar
        CarSystemManualTitle(
            checked = isManualType,
            showError = showError,
            onToggle = onToggleManual,
        )

        // weight(1f) gives the slot all width left after the title.
        BrandTruckSystemSlot(
            isManualType = isManualType,
            disabled = disabled,
            carSystem = carSystem,
            onInput = onInput,
            onManualInputFocusChange = onManualInputFocusChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp),
        )
    }
}
