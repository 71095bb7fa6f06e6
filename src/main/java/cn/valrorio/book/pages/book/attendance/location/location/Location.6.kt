package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Opens the distance picker preselected on the current radius; a positive choice updates the address.
private fun openAroundPicker(
    controller: LabelPickerController,
    addressState: MutableState<AttendanceAddressItem>
) {
    val addr = addressState.value
    // Options are matched by comparing strings, so the radius is converted with toString; a radius
    // not in the list gives -1, and that falls back to preselecting the first option.
    val current = aroundOptions.indexOfFirst { it.value == addr.around.toString() }.takeIf { it >= 0 } ?: 0
    controller.open(
        LabelPickerOptions(
            options = aroundOptions,
            selectedIndexes = listOf(current),
            onResult = { result ->
                val selected = result.value.firstOrNull().asInt()
                if (selected > 0) {
                    // Copies from the state's value at result time, not the captured addr, so
                    // changes made while the picker was open are kept. A result of zero or less
                    // leaves the address unchanged.
                    updateAddress(addressState, addressState.value.copy(around = selected))
                }
            }
        )
    )
}

private fun launchLocate(
    scope: CoroutineScope,
    logger: Logger,
    addressState: MutableState<AttendanceAddressItem>,
    addrText: MutableState<String>,
    nearbyPois: MutableState<List<LocationListItem>>
) {
    // The lookup runs in a coroutine on the caller's scope and is cancelled along with that scope.
    scope.launch { locateCurrentPosition(logger, addressState, addrText, nearbyPois) }
}

private fun onTextChanged(addrText: MutableState<String>, text: String) {
    updateText(addrText, text)
}

private fun onPositionSelected(index: Int, nearbyPois: MutableState<List<LocationListItem>>) {
    selectPosition(nearbyPois, index)
}

@Composable
private fun rightButtonsContent(
    scope: CoroutineScope,
    pageState: State<*>,
    logger: Logger,
    bookId: MutableState<String>,
    selectedId: MutableState<String?>,
    addressState: MutableState<AttendanceAddressItem>,
    lastActionTime: MutableLongState,
    inputPage: MutableState<*>,
    addAddressCtrl: MutableState<*>,
    holder: MutableState<*>,
    formState: MutableState<*>
) {
    val isModify = isModifyMode(bookId)
    // Both actions are rebuilt only when scope, pageState or logger change. The other arguments
    // are passed as state holders rather than their values, so the remembered lambdas are not
    // keyed on what those holders contain.
    val onDelete = remember(scope, pageState, logger) { locationDeleteAction(bookId, selectedId, addressState, scope, logger, lastActionTime, inputPage, pageState) }
    val onSave = remember(scope, pageState, logger) { locationSaveAction(addAddressCtrl, holder, formState, selectedId, bookId, addressState, scope, logger, lastActionTime, inputPage, pageState) }
    LocationRightButtons(isModify, onDelete, onSave)
}

@Composable
private fun LocationRightButtons(showDelete: Boolean, onDelete: () -> Unit, onSave: () -> Unit) {
    Row(
        modifier = Modifier.padding(end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showDelete) {
            Text(
                text = "删除",
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onDelete() }
            )
            // The gap exists only next to the delete button, so save sits flush when delete is
            // hidden.
            Spacer(modifier = Modifier.size(10.dp))
        }
        Text(
            text = "保存",
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable { onSave() }
        )
    }
}
