package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun patchClock(
    logger: Logger,
    book: MutableState<Book>,
    groups: MutableState<List<MyCollectGroupNode>>,
    attendanceSetting: MutableState<MyCollectAttendanceSetting?>,
    userInfo: MutableState<Long>,
    notifyFn: State<((String, Map<String, Any?>) -> Unit)?>,
    scope: CoroutineScope,
    type: String,
    item: StatisticsListItem,
) {
    if (!checkAttendanceMember(book, groups, attendanceSetting)) {
        return
    }
    // A user or book id of zero or below stops here, before any request is sent.
    if (readUserId(userInfo) <= 0L || currentBook(book).bookId <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }
    val day = itemDate(item)
    val pathData = mapOf("date" to day)
    // Any type other than "上班" gets the clock-out subject.
    val message = mapOf(
        "records" to pathData,
        "subject" to (if (type == "上班") "申请上班补卡" else "申请下班补卡"),
        "type" to type,
    )

    Uni.showLoading()
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                url = "attendance/check/approval",
                data = mapOf(
                    "date" to day,
                    "subject" to "补卡",
                    "type" to type,
                    "userId" to readUserId(userInfo),
                    "bookId" to currentBook(book).bookId,
                ),
            )
        }
        // true when no approval is pending, so the patch clock can be opened directly
        val canApply = response["data"].unwrapData().asBoolean()
        // Loading is hidden before branching so it never stays over the modal or the opened page.
        Uni.hideLoading()
        if (canApply) {
            openPatchClock(notifyFn, logger, message)
            return
        }
        Uni.showModal(
            title = "提示",
            content = "当前已有待审批打卡，确定覆盖并重新打卡吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            onConfirm = {
                if (it.confirm) {
                    // The modal callback is not a suspend context, so the patch clock is opened
                    // from a coroutine launched on scope.
                    scope.launch {
                        openPatchClock(notifyFn, logger, message)
                    }
                }
            },
        )
    } catch (e: Exception) {
        // An exception skips the hideLoading above, so the loading indicator is closed here before
        // the toast.
        Uni.hideLoading()
        logger.error("[CollectMyCollect] attendance/check/approval error", e.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    }
}
