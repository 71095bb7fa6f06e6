package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import cn.valrorio.common.components.TiandiMapConfig
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val isModifyMode = bookAttendanceLocationTiandituTiandituPageIsModifyMode(stateOwnerTagId)
    // Only scope, state and logger are keys, so a new delete lambda is built only when one of
    // these changes; different MutableState holders passed in later are not picked up until then.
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
    // Same keys as the delete action, so both lambdas are rebuilt together or not at all.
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
    TiandituRightButtons(
        showDelete = isModifyMode,
        onDelete = deleteAction,
        onSave = saveAction
    )

}

internal fun mapReadyCenter(scope: CoroutineScope, stateMarkers: MutableState<List<Double>>, controller: TiandiMapController) {
    bookAttendanceLocationTiandituTiandituPageCenterMap(scope, stateMarkers, controller)
}

internal fun locationChangeWithIndex(scope: CoroutineScope, stateMapLocationInfo: MutableState<TiandituMapLocationInfo>, logger: Logger, lat: Double, lng: Double, index: Int) {
    onMapLocationChange(scope, stateMapLocationInfo, logger, lat, lng)
}

internal fun onLocationChanged(scope: CoroutineScope, stateMapLocationInfo: MutableState<TiandituMapLocationInfo>, logger: Logger, lat: Double, lng: Double) {
    onMapLocationChange(scope, stateMapLocationInfo, logger, lat, lng)

}

/**
 * Any config change recenters the map from the current marker list, the same as when the map first
 * becomes ready.
 */
internal fun onConfigChanged(scope: CoroutineScope, stateMarkers: MutableState<List<Double>>, controller: TiandiMapController, config: TiandiMapConfig) {
    bookAttendanceLocationTiandituTiandituPageCenterMap(scope, stateMarkers, controller)

}

private fun onMapLocationChange(
    scope: CoroutineScope,
    stateMapLocationInfo: MutableState<TiandituMapLocationInfo>,
    logger: Logger,
    lat: Double,
    lng: Double
) {
    // The location is written before the fetch is launched, so the POI lookup reads the new
    // coordinates rather than the previous ones.
    bookAttendanceLocationTiandituTiandituPageUpdateMapLocation(stateMapLocationInfo, lat, lng)
    // The fetch runs in the caller's scope and stops if that scope is cancelled; rapid location
    // changes each launch their own fetch.
    scope.launch { bookAttendanceLocationTiandituTiandituPageFetchPois(logger, stateMapLocationInfo) }
}

@Composable
private fun TiandituRightButtons(
    showDelete: Boolean,
    onDelete: () -> Unit,
    onSave: () -> Unit
) {
    Row(
        modifier = Modifier.padding(end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Delete appears only in modify mode, which is checked on each composition from the owner
        // tag id.
        if (showDelete) {
            Text(
                modifier = Modifier.clickable(onClick = onDelete),
                text = "删除",
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
            // The gap sits inside the branch, so without delete the save button has no leading
            // space.
            Spacer(modifier = Modifier.size(10.dp))
        }
        Text(
            modifier = Modifier.clickable(onClick = onSave),
            text = "保存",
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}
