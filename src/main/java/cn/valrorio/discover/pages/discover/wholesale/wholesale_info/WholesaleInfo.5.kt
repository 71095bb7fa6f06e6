package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import kotlinx.coroutines.CoroutineScope

// Clickable "edit car info" label; tapping it opens the car edit form.
@Composable
private fun EditCarInfoLabel(
    selectedCar: MutableState<Map<String, Any>>,
    keyboardController: KeyboardController,
    labelPicker: LabelPickerController,
    effectKey: String,
    carListState: MutableState<List<Map<String, Any>>>,
    carListLoadingState: MutableState<Boolean>,
    dialogState: MutableState<WholesaleInfoDialogState>,
    showDialogState: MutableState<Boolean>,
    scrollState: ScrollState,
    onCarUpdated: (String, Map<String, Any?>) -> Unit,
) {
    val color = colorResource(R.color.color_333333)
    val fontSize = getDisplayService().getFontSize(16.0f).sp
    // Every argument is a key, so the click handler is rebuilt only when one of them changes.
    // Otherwise a recomposition reuses the same lambda, which still holds the values it captured.
    val onClick = remember(
        selectedCar, keyboardController, labelPicker, effectKey, carListState,
        carListLoadingState, dialogState, showDialogState, scrollState, onCarUpdated,
    ) {
        {
            // openEditCar takes onCarUpdated before effectKey and scrollState, and carListState
            // after them. This differs from this function's own parameter order, so reordering
            // either list needs care.
            openEditCar(
                selectedCar, keyboardController, labelPicker, onCarUpdated, effectKey, scrollState,
                carListState, carListLoadingState, dialogState, showDialogState,
            )
        }
    }
    Text(
        text = "\u4fee\u6539\u8f66\u8f86\u4fe1\u606f",
        modifier = Modifier
            .padding(end = 15.dp)
            .clickable(onClick = onClick),
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
    )
}

// Opens the details view of the car described by the route state.
private fun openCarDetails(
    routeState: WholesaleInfoRouteState,
    selectedCar: MutableState<Map<String, Any>>,
    keyboardController: KeyboardController,
    labelPicker: LabelPickerController,
    onCarUpdated: (String, Map<String, Any?>) -> Unit,
    effectKey: String,
    scrollState: ScrollState,
    carListState: MutableState<List<Map<String, Any>>>,
    carListLoadingState: MutableState<Boolean>,
    dialogState: MutableState<WholesaleInfoDialogState>,
    showDialogState: MutableState<Boolean>,
) {
    openDetails(
        routeState, selectedCar, keyboardController, labelPicker, onCarUpdated, effectKey, scrollState,
        carListState, carListLoadingState, dialogState, showDialogState,
    )
}

// Toggles the maintenance section and mirrors the flag into the car form.
private fun toggleMaintenance(
    maintenanceVisible: MutableState<Boolean>,
    carForm: MutableState<Map<String, Any>>,
) {
    // The toggled value is read once and used for both writes, so the visibility state and the
    // form's "showWholesaleMaintenance" field always end up equal.
    val visible = !maintenanceVisible.value
    maintenanceVisible.value = visible
    setCarBooleanField(carForm, "showWholesaleMaintenance", visible)
}

/**
 * Passes its arguments to deleteCar unchanged and in the same order. The onDeleted callback is
 * handed over as is.
 */
private fun deleteSelectedCar(
    scope: CoroutineScope,
    selectedCar: MutableState<Map<String, Any>>,
    carListState: MutableState<List<Map<String, Any>>>,
    carListLoadingState: MutableState<Boolean>,
    dialogState: MutableState<WholesaleInfoDialogState>,
    showDialogState: MutableState<Boolean>,
    effectKey: String,
    onDeleted: () -> Unit,
) {
    deleteCar(
        scope, selectedCar, carListState, carListLoadingState, dialogState, showDialogState, effectKey, onDeleted,
    )
}
