/*
 * Small adapters that connect the location page's callbacks to location functions defined
 * elsewhere in this package. One adapter starts the locate routine in a caller-supplied coroutine
 * scope. Two others forward text edits and list selections with their arguments reordered. The
 * composable builds the delete and save callbacks and passes them to LocationRightButtons. All
 * page data moves through MutableState holders handed in by the caller, so the callees write their
 * results into the same objects the page reads from.
 */
package cn.valrorio.book.pages.book.attendance.location.location
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.PickerItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.GetCurrentLocationOptions
import cn.valrorio.common.services.LocationService
import androidx.compose.runtime.State
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.LabelPickerOptions
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.services.LocationInfo
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fire-and-forget: this returns as soon as the coroutine is launched and does not return the Job,
 * so the caller cannot cancel one locate on its own. The work stops only when the whole scope is
 * cancelled. Results arrive only through the address, text and nearby-list holders passed in.
 */
private fun launchLocate(
    scope: CoroutineScope,
    logger: Logger,
    addressState: MutableState<AttendanceAddressItem>,
    addrText: MutableState<String>,
    nearbyPois: MutableState<List<LocationListItem>>
) {
    scope.launch { locateCurrentPosition(logger, addressState, addrText, nearbyPois) }
}

/**
 * Puts the holder first, which is the parameter order updateText expects.
 */
private fun onTextChanged(addrText: MutableState<String>, text: String) {
    updateText(addrText, text)
}

/**
 * The index comes first here but goes second to selectPosition. Keep that in mind when changing
 * either signature.
 */
private fun onPositionSelected(index: Int, nearbyPois: MutableState<List<LocationListItem>>) {
    selectPosition(nearbyPois, index)
}

/**
 * Builds the nav-bar action buttons. The delete and save lambdas are remembered with scope,
 * pageState and logger as the only keys. They therefore capture the holder objects passed on first
 * composition. If a different MutableState instance is passed later, the remembered lambdas keep
 * the old one until one of those three keys changes.
 */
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
    // Not remembered, so it is recomputed from bookId on every recomposition and the delete button
    // follows changes to that state.
    val isModify = isModifyMode(bookId)
    val onDelete = remember(scope, pageState, logger) { locationDeleteAction(bookId, selectedId, addressState, scope, logger, lastActionTime, inputPage, pageState) }
    val onSave = remember(scope, pageState, logger) { locationSaveAction(addAddressCtrl, holder, formState, selectedId, bookId, addressState, scope, logger, lastActionTime, inputPage, pageState) }
    LocationRightButtons(isModify, onDelete, onSave)
}
