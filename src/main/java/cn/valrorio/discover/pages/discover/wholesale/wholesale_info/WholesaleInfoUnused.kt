/*
 * Thin private wrappers around the wholesale info page's car actions: a bold tappable label that
 * opens the car edit form, a details opener, a maintenance toggle and a delete launcher. The
 * label, details and delete wrappers forward their state holders unchanged to openEditCar,
 * openDetails or deleteCar. Those holders are the selected car, the car list and its loading flag,
 * the dialog state and the dialog visibility flag. Every caller therefore works on the same
 * MutableState objects the page owns, and any change the delegates make is seen by the page at
 * once. The maintenance toggle is the only wrapper with logic of its own: it flips a local
 * visibility flag and writes the same value into the car form map.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Keyboard
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item.WholesaleItemComponent
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.common.services.getUserService
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.border
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asLong
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * One logger for the file, created with the file's top-level values under the page's tag.
 */
private val logger: cn.valrorio.core.utils.Logger = Logger("WholesaleInfoPage")

// The other version's edit label, details/maintenance/delete wrappers (WholesaleInfoDialogState and their
// list/dialog states exist nowhere); WholesaleInfoScreen calls openEditCar, openDetails and deleteCar itself.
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
    // Colour and font size are read during composition. The 16f base size goes through getFontSize
    // first, and whatever that returns is used as sp.
    val color = colorResource(R.color.color_333333)
    val fontSize = getDisplayService().getFontSize(16.0f).sp
    // The click lambda is remembered against every value it captures. It is rebuilt only when one
    // of these ten keys changes instance. Without the full key list, a swapped state holder would
    // leave the lambda calling openEditCar with the old one.
    val onClick = remember(
        selectedCar, keyboardController, labelPicker, effectKey, carListState,
        carListLoadingState, dialogState, showDialogState, scrollState, onCarUpdated,
    ) {
        {
            // The argument order differs from this composable's parameter order: openEditCar takes
            // onCarUpdated, effectKey and scrollState before the list and dialog states.
            openEditCar(
                selectedCar, keyboardController, labelPicker, onCarUpdated, effectKey, scrollState,
                carListState, carListLoadingState, dialogState, showDialogState,
            )
        }
    }
    // The text is a fixed escaped string. Because clickable comes after padding, the 15dp end
    // padding lies outside the touch target.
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
    // This is pure delegation: the route state comes first, then the same holders in openEditCar's
    // order. Nothing is read or changed here.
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
    // The flipped value is computed once and used for both writes, so the UI flag and the form
    // field get the same value. For example, false becomes true in both.
    val visible = !maintenanceVisible.value
    maintenanceVisible.value = visible
    // The form map carries this flag under the key showWholesaleMaintenance; setCarBooleanField
    // performs the write into the map.
    setCarBooleanField(carForm, "showWholesaleMaintenance", visible)
}

/**
 * The caller's scope is passed through, so deleteCar can launch its work there and that work ends
 * with the page's scope. onDeleted is forwarded as the last argument.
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

/**
 * File-private colour constant built from a packed ARGB literal.
 */
private val BoundGreen = Color(0xFF279F45)
