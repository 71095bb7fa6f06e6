/*
 * Submits an address list after a save through submitSetting; unlike the delete action, the tip
 * text comes from the caller.
 */
package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.core.utils.Logger

/**
 * nextList and tip are fixed values captured at construction; the remaining holders are passed on
 * by reference.
 */
internal class SubmitSaveAction(
    private val nextList: List<AttendanceAddressItem>,
    private val tip: String,
    private val logger: Logger,
    private val groupId: MutableLongState,
    private val settingRecord: MutableState<Map<String, Any>>,
    private val addressList: MutableState<List<AttendanceAddressItem>>,
    private val latestOnBack: State<() -> Unit>
) {
    suspend operator fun invoke() {
        // latestOnBack becomes the onSuccessBack argument.
        submitSetting(
            logger = logger,
            groupId = groupId,
            settingRecord = settingRecord,
            addressList = addressList,
            onSuccessBack = latestOnBack,
            nextList = nextList,
            tip = tip
        )
    }
}
