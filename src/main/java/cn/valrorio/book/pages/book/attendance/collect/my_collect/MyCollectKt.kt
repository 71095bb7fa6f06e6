package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

// Suspend handlers for the missing-clock, record and approval actions of the my-collect page.

// Another user's missing clock opens the remark sheet; the user's own missing clock is patched.
private suspend fun handleMissWithoutRecord(
    targetUserState: MutableState<MyCollectTargetUser>,
    userIdState: MutableState<Long>,
    logger: Logger,
    bookState: MutableState<Book>,
    groupNodesState: MutableState<List<MyCollectGroupNode>>,
    settingState: MutableState<MyCollectAttendanceSetting>,
    requestState: State<(String, Map<String, Any?>) -> Unit>,
    scope: CoroutineScope,
    actionTypeState: MutableState<String>,
    selectedItemState: MutableState<StatisticsListItem>,
    remarkState: MutableState<String>,
    showSheetState: MutableState<Boolean>,
    item: StatisticsListItem
) {
    // Another user's row offers only the remark sheet, never a patch; only the user's own rows
    // reach patchClock below.
    if (targetUser(targetUserState).userId != currentUserId(userIdState)) {
        if (item.type == "上班") {
            val options = listOf("上班未打卡", "下班未打卡")
            when (showActionSheetAwait(options)) {
                0 -> {
                    setActionType(actionTypeState, "上班")
                    setSelectedItem(selectedItemState, item)
                    setRemark(remarkState, "")
                    // The sheet flag is set last, after action type, item and remark, so the sheet
                    // opens with all three already set. The remark is cleared so no earlier text
                    // carries over.
                    setFlag(showSheetState, true)
                }

                // On a 上班 row, picking 下班未打卡 for another user only shows a toast.
                1 -> Uni.showToast("请先设置上班打卡")
            }
            return
        }
        val options = listOf("下班未打卡")
        if (showActionSheetAwait(options) == 0) {
            setActionType(actionTypeState, "下班")
            setSelectedItem(selectedItemState, item)
            setRemark(remarkState, "")
            setFlag(showSheetState, true)
        }
        return
    }

    // An own non-上班 row is patched as 下班 without asking.
    if (item.type != "上班") {
        patchClock(logger, bookState, groupNodesState, settingState, userIdState, requestState, scope, "下班", item)
        return
    }

    val options = listOf("申请上班补卡", "申请下班补卡")
    val action = showActionSheetAwait(options)
    // A negative result means nothing was chosen, so no patch is sent. Index 0 patches 上班; any
    // other index patches 下班.
    if (action >= 0) {
        patchClock(
            logger,
            bookState,
            groupNodesState,
            settingState,
            userIdState,
            requestState,
            scope,
            if (action == 0) "上班" else "下班",
            item
        )
    }
}

private suspend fun handleRecordAction(
    logger: Logger,
    userIdState: MutableState<Long>,
    bookState: MutableState<Book>,
    requestState: State<(String, Map<String, Any?>) -> Unit>,
    actionTypeState: MutableState<String>,
    selectedItemState: MutableState<StatisticsListItem>,
    remarkState: MutableState<String>,
    showSheetState: MutableState<Boolean>,
    targetUserState: MutableState<MyCollectTargetUser>,
    action: Int,
    item: StatisticsListItem,
    recordType: String
) {
    // Option 0 fetches the 上班 record and option 2 opens route records for the item's date. Option
    // 1 fetches 下班 except on a 上班 row, where it opens the 下班 remark sheet. Other values do
    // nothing.
    when (action) {
        0 -> getRecord(logger, userIdState, bookState, requestState, item, "上班", recordType)
        1 -> {
            if (item.type != "上班") {
                getRecord(logger, userIdState, bookState, requestState, item, "下班", recordType)
            } else {
                setActionType(actionTypeState, "下班")
                setSelectedItem(selectedItemState, item)
                setRemark(remarkState, "")
                setFlag(showSheetState, true)
            }
        }
        2 -> openRouteRecords(requestState, targetUserState, userIdState, item.itemDate())
    }
}

private suspend fun handleApprovalAction(
    logger: Logger,
    userIdState: MutableState<Long>,
    bookState: MutableState<Book>,
    requestState: State<(String, Map<String, Any?>) -> Unit>,
    actionTypeState: MutableState<String>,
    selectedItemState: MutableState<StatisticsListItem>,
    remarkState: MutableState<String>,
    showSheetState: MutableState<Boolean>,
    targetUserState: MutableState<MyCollectTargetUser>,
    action: Int,
    item: StatisticsListItem
) {
    when (action) {
        // applyApproval gets no clock type, so options 0 and 1 send the same request for the item.
        0 -> applyApproval(logger, userIdState, bookState, requestState, item)
        1 -> {
            if (item.type != "上班") {
                applyApproval(logger, userIdState, bookState, requestState, item)
            } else {
                setActionType(actionTypeState, "下班")
                setSelectedItem(selectedItemState, item)
                setRemark(remarkState, "")
                setFlag(showSheetState, true)
            }
        }
        2 -> openRouteRecords(requestState, targetUserState, userIdState, item.itemDate())
    }
}
