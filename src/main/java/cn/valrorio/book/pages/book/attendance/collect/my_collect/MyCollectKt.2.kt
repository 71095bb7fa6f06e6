package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

// 点击统计条目：按当前筛选类型选择打卡类型、处理打卡记录或处理审批
private suspend fun onApproval(
    filterTypePicker: MutableState<String>,
    currentTypeLabel: MutableState<String>,
    currentItem: MutableState<StatisticsListItem>,
    pendingReviewId: MutableState<String>,
    actionVisible: MutableState<Boolean>,
    actionTargetUser: MutableState<MyCollectTargetUser>,
    forceRefresh: MutableState<Long>,
    logger: Logger,
    selectedBook: MutableState<Book>,
    sourceGroups: MutableState<List<MyCollectGroupNode>>,
    sourceSetting: MutableState<MyCollectAttendanceSetting>,
    requestToasted: State<(String, Map<String, Any>) -> Unit>,
    scope: CoroutineScope,
    targetItem: StatisticsListItem
) {
    // The filter type is read once here, so every branch below follows the picker value at the
    // moment of the tap.
    val type = filterTypePicker.value
    
    // 请假项目
    if (type == "请假") {
        // A full-day leave item offers leave for both the on-duty and off-duty halves. Partial
        // items offer leave only for their own half.
        if (targetItem.content == "1天") {
            chooseSetType(
                currentTypeLabel,
                currentItem,
                pendingReviewId,
                actionVisible,
                targetItem,
                listOf("上班请假", "下班请假")
            )
            // Leave is handled before the record and approval checks, so a leave item never
            // reaches those handlers.
            return
        }

        // 上班项目
        if (targetItem.type == "上班") {
            chooseSetType(
                currentTypeLabel,
                currentItem,
                pendingReviewId,
                actionVisible,
                targetItem,
                listOf("上班请假", "下班未打卡")
            )
            return
        }

        // 下班项目
        chooseSetType(
            currentTypeLabel,
            currentItem,
            pendingReviewId,
            actionVisible,
            targetItem,
            listOf("上班已打卡", "下班请假")
        )
        return
    }

    // 未申请 表格无内容
    if (targetItem.id == 0L && targetItem.approval == 0L) {
        // An item with neither a record id nor an approval is acted on only under the missed-punch
        // filter. Under any other filter the tap does nothing.
        if (type != "缺卡") return
        handleMissWithoutRecord(
            actionTargetUser,
            forceRefresh,
            logger,
            selectedBook,
            sourceGroups,
            sourceSetting,
            requestToasted,
            scope,
            currentTypeLabel,
            currentItem,
            pendingReviewId,
            actionVisible,
            targetItem
        )
        return
    }

    // 的审批类型
    val approvalType = type.subjectByType()

    // 无审批 按打卡记录处理
    if (targetItem.approval == 0L) {
        // 已打卡 且 ID 为 0 无意义
        if (targetItem.id == 0L) {
            return
        }

        // Only these three types get a choice sheet. Every other type opens its record directly.
        if (type == "出勤天数" || type == "外勤" || type == "旷工") {
            val list = mutableListOf("上班打卡")
            if (targetItem.type == "上班") {
                list.add("下班未打卡")
            } else {
                list.add("下班打卡")
            }
            if (type == "出勤天数") {
                val hasRoute = hasRouteRecords(forceRefresh, selectedBook, targetItem.itemDate())
                // The route entry is always added, even without route records, so the sheet always
                // has three entries here.
                list.add("行程打卡" + if (hasRoute) "" else "(无)")
            }
            // 弹出选择框
            val which = showActionSheetAwait(list)
            handleRecordAction(
                logger,
                forceRefresh,
                selectedBook,
                requestToasted,
                currentTypeLabel,
                currentItem,
                pendingReviewId,
                actionVisible,
                actionTargetUser,
                which,
                targetItem,
                approvalType
            )
            return
        }
        getRecord(
            logger,
            forceRefresh,
            selectedBook,
            requestToasted,
            targetItem,
            targetItem.type,
            approvalType
        )
        return
    }

    // 待审批
    if (type == "出勤天数" || type == "外勤" || type == "旷工") {
        if (type == "出勤天数") {
            val list = mutableListOf("审批上班打卡")
            if (targetItem.type == "上班") {
                list.add("下班未打卡")
            } else {
                list.add("审批下班打卡")
            }
            val hasRoute = hasRouteRecords(forceRefresh, selectedBook, targetItem.itemDate())
            list.add("行程打卡" + if (hasRoute) "" else "(无)")
            // 弹出选择框
            val which = showActionSheetAwait(list)
            handleApprovalAction(
                logger,
                forceRefresh,
                selectedBook,
                requestToasted,
                currentTypeLabel,
                currentItem,
                pendingReviewId,
                actionVisible,
                actionTargetUser,
                which,
                targetItem
            )
            return
        }
        applyApproval(logger, forceRefresh, selectedBook, requestToasted, targetItem)
        return
    }

    // 审批
    applyApproval(logger, forceRefresh, selectedBook, requestToasted, targetItem)
}
