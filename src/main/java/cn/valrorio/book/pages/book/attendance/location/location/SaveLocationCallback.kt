/*
 * Bundles the picked POI list, the current map location, the position being edited and the group's
 * saved address settings into a no-argument callback that hands them all to saveLocation.
 */
package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Being a () -> Unit, it can stand in for a lambda, and it keeps no state of its own beyond the
 * references given at construction.
 */
internal class SaveLocationCallback(
    private val list: MutableState<List<LocationListItem>>,
    private val myLocation: MutableState<MapLocationInfo>,
    private val attendancePos: MutableState<AttendanceAddressItem>,
    private val addressList: MutableState<List<AttendanceAddressItem>>,
    private val type: MutableState<String>,
    private val typeIndex: MutableState<Int>,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val groupId: MutableLongState,
    private val settingRecord: MutableState<Map<String, Any>>,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        // Holders go through by reference, so saveLocation sees any changes made to them after
        // this callback was built.
        saveLocation(
            list = list,
            myLocation = myLocation,
            attendancePos = attendancePos,
            addressList = addressList,
            type = type,
            typeIndex = typeIndex,
            scope = scope,
            logger = logger,
            groupId = groupId,
            settingRecord = settingRecord,
            latestOnBack = latestOnBack
        )
    }
}
