/*
 * Packages the state for deleting an attendance location into a no-argument callback that passes
 * everything, unchanged, to deleteLocation.
 */
package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Implements () -> Unit, so an instance can be passed wherever a plain click handler is expected.
 */
internal class DeleteLocationCallback(
    private val type: MutableState<String>,
    private val addressList: MutableState<List<AttendanceAddressItem>>,
    private val typeIndex: MutableState<Int>,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val groupId: MutableLongState,
    private val settingRecord: MutableState<Map<String, Any>>,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        // Passes the holders rather than their values, so deleteLocation reads whatever they hold
        // when the callback fires.
        deleteLocation(
            type = type,
            addressList = addressList,
            typeIndex = typeIndex,
            scope = scope,
            logger = logger,
            groupId = groupId,
            settingRecord = settingRecord,
            latestOnBack = latestOnBack
        )
    }
}
