/*
 * Submits an address list after a deletion by forwarding it to submitSetting with a fixed success
 * tip.
 */
package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.core.utils.Logger

/**
 * nextList is a plain list fixed at construction, while the other arguments are state holders that
 * are read when submitSetting runs.
 */
internal class SubmitDeleteAction(
    private val nextList: List<AttendanceAddressItem>,
    private val logger: Logger,
    private val groupId: MutableLongState,
    private val settingRecord: MutableState<Map<String, Any>>,
    private val addressList: MutableState<List<AttendanceAddressItem>>,
    private val latestOnBack: State<() -> Unit>
) {
    suspend operator fun invoke() {
        // latestOnBack is handed over as the onSuccessBack argument.
        submitSetting(
            logger = logger,
            groupId = groupId,
            settingRecord = settingRecord,
            addressList = addressList,
            onSuccessBack = latestOnBack,
            nextList = nextList,
            tip = "删除成功"
        )
    }
}
