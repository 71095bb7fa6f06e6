/*
 * Routes a tap on a my-collect statistics row to the right attendance action, and draws the month
 * bar shown above the list. onApproval reads the current filter type and the row's id, approval
 * and type fields. It then either offers a leave choice, handles a missing clock through
 * handleMissWithoutRecord, or shows an action sheet whose picked index goes to handleRecordAction
 * or handleApprovalAction. Otherwise it calls getRecord or applyApproval directly. Several paths
 * open the remark sheet instead, by writing the shared action type, selected item and remark
 * states and then the show flag. Route entries first query attendance/get/routeRecords through
 * hasRouteRecords, and pages are opened through the callback held in requestState.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.core.services.httpManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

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
    // The caller passes its forceRefresh state as userIdState, so that value is compared here as
    // the current user id; a different target id means the row belongs to someone else.
    if (targetUserState.value.userId != userIdState.value) {
        if (item.type == "上班") {
            val options = listOf("上班未打卡", "下班未打卡")
            // Index 0 opens the remark sheet for a clock-in, index 1 only shows a toast, and any
            // other index does nothing.
            when (showActionSheetAwait(options)) {
                0 -> {
                    // The type and item are written and the remark cleared before showSheetState
                    // turns true, so the sheet opens on this row with an empty remark rather than
                    // the previous row's text.
                    actionTypeState.value = "上班"
                    selectedItemState.value = item
                    remarkState.value = ""
                    showSheetState.value = true
                }

                1 -> Uni.showToast("请先设置上班打卡")
            }
            return
        }
        // Rows that are not clock-in rows offer only the clock-out remark, so only index 0 acts.
        val options = listOf("下班未打卡")
        if (showActionSheetAwait(options) == 0) {
            actionTypeState.value = "下班"
            selectedItemState.value = item
            remarkState.value = ""
            showSheetState.value = true
        }
        return
    }

    // The user's own missing clock-out is patched at once, without a sheet.
    if (item.type != "上班") {
        patchClock(logger, bookState, groupNodesState, settingState, userIdState, requestState, scope, "下班", item)
        return
    }

    val options = listOf("申请上班补卡", "申请下班补卡")
    val action = showActionSheetAwait(options)
    // A negative index is ignored; 0 patches the clock-in and any other non-negative index patches
    // the clock-out.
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

/**
 * Acts on the index picked from the record sheet built in onApproval, whose entries are clock-in,
 * clock-out (or missing clock-out for clock-in rows) and, for attendance days only, the route
 * entry.
 */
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
    // Index 2 exists only when the sheet had a route entry; any other index, including a negative
    // one, falls through without action.
    when (action) {
        0 -> getRecord(logger, userIdState, bookState, requestState, item, "上班", recordType)
        1 -> {
            if (item.type != "上班") {
                getRecord(logger, userIdState, bookState, requestState, item, "下班", recordType)
            } else {
                // For a clock-in row, entry 1 reads as a missing clock-out, so the remark sheet
                // opens for 下班 instead of a record being loaded.
                actionTypeState.value = "下班"
                selectedItemState.value = item
                remarkState.value = ""
                showSheetState.value = true
            }
        }
        2 -> openRouteRecords(requestState, targetUserState, userIdState, itemDate(item))
    }
}

/**
 * Mirrors handleRecordAction for rows that carry an approval, and uses the same remark-sheet and
 * route steps.
 */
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
        // Entries 0 and 1 call applyApproval with identical arguments, so the chosen side does not
        // change the request.
        0 -> applyApproval(logger, userIdState, bookState, requestState, item)
        1 -> {
            if (item.type != "上班") {
                applyApproval(logger, userIdState, bookState, requestState, item)
            } else {
                actionTypeState.value = "下班"
                selectedItemState.value = item
                remarkState.value = ""
                showSheetState.value = true
            }
        }
        2 -> openRouteRecords(requestState, targetUserState, userIdState, itemDate(item))
    }
}

// Opens the route records of the target user, or of the current user when no target is selected.
private fun openRouteRecords(
    requestState: State<(String, Map<String, Any?>) -> Unit>,
    targetUserState: MutableState<MyCollectTargetUser>,
    userIdState: MutableState<Long>,
    date: String
) {
    // Example: with target userId 0 and current user 42, targetId is 42; a blank date becomes
    // currentDateText().
    requestState.value(
        "pages/book/attendance/route/route/route",
        mapOf("date" to date.ifBlank { currentDateText() }, "targetId" to (targetUserState.value.userId.takeIf { it > 0L } ?: userIdState.value)),
    )
}

// Whether the target user has route clock records on the date, asked as the route page asks (the
// viewer's userId, the target's targetId); any failure reads as none.
private suspend fun hasRouteRecords(userIdState: MutableState<Long>, bookState: MutableState<Book>, date: String, targetId: Long): Boolean {
    // Without a positive user id and book id no request is sent and the answer is false.
    if (userIdState.value <= 0L || bookState.value.bookId <= 0L) return false
    return try {
        // The post runs on Dispatchers.IO, so the calling dispatcher is not held by the network
        // call.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "attendance/get/routeRecords",
                mapOf("userId" to userIdState.value, "bookId" to bookState.value.bookId, "targetId" to targetId, "date" to date),
            )
        }
        // True only when the response code is 200 and the unwrapped data yields at least one
        // record row.
        responseCode(response) == 200 && toRecordRows(unwrapData(response["data"])).isNotEmpty()
    } catch (_: Throwable) {
        false
    }
}

// 点击统计条目：按当前筛选类型选择打卡类型、处理打卡记录或处理审批
internal suspend fun onApproval(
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
    requestToasted: State<(String, Map<String, Any?>) -> Unit>,
    scope: CoroutineScope,
    targetItem: StatisticsListItem
) {
    // The filter type picks the branch; the leave filter is handled before any id or approval
    // check.
    val type = filterTypePicker.value
    
    // 请假项目
    if (type == "请假") {
        // A full-day leave row offers leave for both the clock-in and the clock-out side.
        if (targetItem.content == "1天") {
            chooseSetType(
                currentTypeLabel,
                currentItem,
                pendingReviewId,
                actionVisible,
                targetItem,
                listOf("上班请假", "下班请假")
            )
            return
        }

        // 上班项目
        if (targetItem.type == "上班") {
            // A clock-in row under the leave filter offers clock-in leave or the missing
            // clock-out.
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
        // Any other leave row offers the done clock-in or clock-out leave.
        return
    }

    // 未申请 表格无内容
    if (targetItem.id == 0L && targetItem.approval == 0L) {
        // Rows with neither a record id nor an approval act only under the missing-clock filter;
        // under any other filter the tap is ignored.
        if (type != "缺卡") return
        // forceRefresh is handed on in the user id position, here and in every later call below.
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
    val approvalType = subjectByType(type)

    // 无审批 按打卡记录处理
    if (targetItem.approval == 0L) {
        // 已打卡 且 ID 为 0 无意义
        if (targetItem.id == 0L) {
            return
        }

        // For these three filters the sheet order is fixed: 0 clock-in, 1 clock-out or missing
        // clock-out, and 2 route (attendance days only).
        if (type == "出勤天数" || type == "外勤" || type == "旷工") {
            val list = mutableListOf("上班打卡")
            if (targetItem.type == "上班") {
                list.add("下班未打卡")
            } else {
                list.add("下班打卡")
            }
            if (type == "出勤天数") {
                // The route target is the selected target user when its id is positive, else
                // forceRefresh.value; the check runs before the sheet is shown so the label can
                // say whether records exist.
                val hasRoute = hasRouteRecords(forceRefresh, selectedBook, itemDate(targetItem), actionTargetUser.value.userId.takeIf { it > 0L } ?: forceRefresh.value)
                // Example: with no route rows the entry reads 行程打卡(无), yet it stays selectable and
                // index 2 still opens the route page.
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
        // Under other filters the record matching the row's own type is loaded, with no sheet.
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
        // Only the attendance-days filter shows a sheet for rows with an approval; 外勤 and 旷工 rows
        // skip it.
        if (type == "出勤天数") {
            val list = mutableListOf("审批上班打卡")
            if (targetItem.type == "上班") {
                list.add("下班未打卡")
            } else {
                list.add("审批下班打卡")
            }
            val hasRoute = hasRouteRecords(forceRefresh, selectedBook, itemDate(targetItem), actionTargetUser.value.userId.takeIf { it > 0L } ?: forceRefresh.value)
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
        // 外勤 and 旷工 rows with an approval go straight to applyApproval, as do rows under every
        // filter not matched above.
        applyApproval(logger, forceRefresh, selectedBook, requestToasted, targetItem)
        return
    }

    // 审批
    applyApproval(logger, forceRefresh, selectedBook, requestToasted, targetItem)
}

/**
 * Holds no state: the caller supplies the month title and the three callbacks, so moving between
 * months or picking one happens outside this composable.
 */
@Composable
internal fun MyCollectMonthSelector(
    monthTitle: String,
    onPre: () -> Unit,
    onNext: () -> Unit,
    onPick: () -> Unit,
) {
    // 选择月份区域
    Column(modifier = Modifier.fillMaxWidth()){
        // A white 45dp row with the label at the left edge and the month controls at the right.
        Row(modifier = Modifier.fillMaxWidth().height(45.dp).background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically){
            // Font sizes pass through getDisplayService().getFontSize before becoming sp, so text
            // size comes from the display service rather than the raw number.
            Text(
                text = "选择月份",
                modifier = Modifier.padding(start = 15.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp)
            Row(modifier = Modifier.height(45.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ){
                // The left arrow calls onPre, tapping the title calls onPick, and the right arrow
                // calls onNext.
                MyCollectArrowButton("\uEAB4", onPre)
                Text(
                    text = monthTitle,
                    modifier = Modifier.clickable(onClick = onPick),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                MyCollectArrowButton("\uEAC3", onNext)
            }
        }
        // A 5dp grey strip below the bar separates it from the content under it.
        Box(modifier = Modifier.fillMaxWidth().height(5.dp).background(colorResource(id = R.color.color_F0F0F0)))
    }
}
