/*
 * Glue for the Tianditu map location page. The composable builds the delete and save callbacks
 * from the page's shared MutableState holders and passes them to TiandituRightButtons. The map
 * entry points (map ready, location change, config change) all forward to two handlers. The first
 * two recentre from the marker list, and the other two update stateMapLocationInfo. aroundOptions
 * holds the fixed choices offered in a single-select list.
 */
package cn.valrorio.book.pages.book.attendance.location.tianditu
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.SelectSingleOptionInputItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.TiandiMap
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getConfigService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.State
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.TiandiMapConfig
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.LocationInfo
import org.json.JSONArray
import org.json.JSONObject

// Page actions: delete (only in modify mode) and save, remembered per scope, map state and logger.
@Composable
internal fun tiandituPageActions(
    scope: CoroutineScope,
    state: State<*>,
    logger: Logger,
    stateOwnerTagId: MutableState<String>,
    stateMarkers: MutableState<*>,
    stateRadiusMarkers: MutableState<*>,
    circles: MutableState<*>,
    overTime: MutableState<*>,
    plan: MutableState<*>,
    saveState: MutableState<*>
) {
    // Evaluated on every recomposition, not remembered, so showDelete follows stateOwnerTagId as
    // it changes.
    val isModifyMode = bookAttendanceLocationTiandituTiandituPageIsModifyMode(stateOwnerTagId)
    // Keyed only on scope, state and logger. The holders captured here stay bound until one of
    // those keys changes, even if the caller passes new holder instances.
    val deleteAction = remember(scope, state, logger) {
        bookAttendanceTiandituDeleteAction(
            stateOwnerTagId = stateOwnerTagId,
            stateMarkers = stateMarkers,
            stateRadiusMarkers = stateRadiusMarkers,
            scope = scope,
            logger = logger,
            circles = circles,
            overTime = overTime,
            mapController = state
        )
    }
    // The call uses named arguments, so the mapping from the page's holders to the action's
    // parameters is fixed by the names written here, not by their order.
    val saveAction = remember(scope, state, logger) {
        bookAttendanceTiandituSaveAction(
            circles = plan,
            overTime = saveState,
            stateMarkers = stateMarkers,
            stateOwnerTagId = stateOwnerTagId,
            stateRadiusMarkers = stateRadiusMarkers,
            scope = scope,
            logger = logger,
            planData = circles,
            showModal = overTime,
            mapController = state
        )
    }
    // The delete button is shown only in modify mode. Save is always passed.
    TiandituRightButtons(
        showDelete = isModifyMode,
        onDelete = deleteAction,
        onSave = saveAction
    )

}

/**
 * Called when the map is ready. It centres the map from the current marker coordinate list using
 * the same routine as onConfigChanged.
 */
internal fun mapReadyCenter(scope: CoroutineScope, stateMarkers: MutableState<List<Double>>, controller: TiandiMapController) {
    bookAttendanceLocationTiandituTiandituPageCenterMap(scope, stateMarkers, controller)
}

/**
 * Routes to the same handler as onLocationChanged, so both entry points update
 * stateMapLocationInfo in the same way for a given lat/lng.
 */
internal fun locationChangeWithIndex(scope: CoroutineScope, stateMapLocationInfo: MutableState<TiandituMapLocationInfo>, logger: Logger, lat: Double, lng: Double, index: Int) {
    onMapLocationChange(scope, stateMapLocationInfo, logger, lat, lng)
}

internal fun onLocationChanged(scope: CoroutineScope, stateMapLocationInfo: MutableState<TiandituMapLocationInfo>, logger: Logger, lat: Double, lng: Double) {
    onMapLocationChange(scope, stateMapLocationInfo, logger, lat, lng)

}

/**
 * A config change reruns the same centring as mapReadyCenter, using the marker list as it stands
 * at that moment.
 */
internal fun onConfigChanged(scope: CoroutineScope, stateMarkers: MutableState<List<Double>>, controller: TiandiMapController, config: TiandiMapConfig) {
    bookAttendanceLocationTiandituTiandituPageCenterMap(scope, stateMarkers, controller)

}

/**
 * Twelve choices in ascending order: 100 to 1000 in steps of 100, then 2000 and 3000. In each item
 * the value and the label are the same string, so any consumer has to parse the value to get a
 * number.
 */
private val aroundOptions: List<SelectSingleOptionInputItem> = listOf(
    SelectSingleOptionInputItem("100", "100"),
    SelectSingleOptionInputItem("200", "200"),
    SelectSingleOptionInputItem("300", "300"),
    SelectSingleOptionInputItem("400", "400"),
    SelectSingleOptionInputItem("500", "500"),
    SelectSingleOptionInputItem("600", "600"),
    SelectSingleOptionInputItem("700", "700"),
    SelectSingleOptionInputItem("800", "800"),
    SelectSingleOptionInputItem("900", "900"),
    SelectSingleOptionInputItem("1000", "1000"),
    SelectSingleOptionInputItem("2000", "2000"),
    SelectSingleOptionInputItem("3000", "3000"),
)
