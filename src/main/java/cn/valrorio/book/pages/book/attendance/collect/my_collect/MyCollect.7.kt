package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Attendance record and approval loaders for the collect page, plus the patch-clock opener.
// Used here, declared elsewhere in this file:
//   private fun Map<String, Any>.responseCode(): Int
//   private fun Map<String, Any>.responseMsg(fallback: String): String
//   private fun Any?.unwrapData(): Any?
//   suspend fun openApprovalPage(navigateState, logger, map)

/** 拉取考勤记录并打开审批页。 */
private suspend fun getRecord(
    logger: Logger,
    userIdState: MutableState<Long>,
    currentBookState: MutableState<Book>,
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    item: StatisticsListItem,
    type: String,
    subject: String,
) {
    // A non-positive user or book id means the state is not ready. The request is skipped before
    // any loading indicator is shown.
    if (userIdState.value <= 0L || currentBookState.value.bookId <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }
    Uni.showLoading()
    try {
        // Only the HTTP call runs on IO. Toasts and navigation stay on the caller's context.
        val data = withContext(Dispatchers.IO) {
            httpManager.post("attendance/get/records", mapOf(
                "userId" to userIdState.value,
                "id" to item.id,
                "bookId" to currentBookState.value.bookId,
                "type" to type,
                "subject" to subject,
            ))
        }
        // Loading is hidden before branching, so both the success and error paths dismiss it.
        Uni.hideLoading()
        if (data.responseCode() == 200) {
            openApprovalPage(navigateState, logger, mapOf("record" to data["data"].unwrapData()))
        } else {
            Uni.showToast(data.responseMsg("加载失败"))
        }
    } catch (e: Exception) {
        // A failure in the request skips the hideLoading above, so it is repeated here. The error
        // is only logged, with no toast.
        Uni.hideLoading()
        logger.error("[CollectMyCollect] attendance/get/records error", e.message ?: "")
    }
}

/** 拉取审批单并打开审批页。 */
private suspend fun applyApproval(
    logger: Logger,
    userIdState: MutableState<Long>,
    currentBookState: MutableState<Book>,
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    item: StatisticsListItem,
) {
    if (userIdState.value <= 0L || currentBookState.value.bookId <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }
    Uni.showLoading()
    try {
        val data = withContext(Dispatchers.IO) {
            // The approval id comes from item.approval, not item.id.
            httpManager.post("attendance/get/approval", mapOf(
                "userId" to userIdState.value,
                "id" to item.approval,
                "bookId" to currentBookState.value.bookId,
            ))
        }
        Uni.hideLoading()
        // A non-200 response returns without a toast, unlike getRecord, which shows the server
        // message.
        if (data.responseCode() != 200) return
        openApprovalPage(navigateState, logger, mapOf("approval" to data["data"].unwrapData()))
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[CollectMyCollect] attendance/get/approval error", e.message ?: "")
    }
}

private suspend fun openPatchClock(
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    logger: Logger,
    map: Map<String, Any>,
) {
    // A navigation failure is logged and shown as a toast instead of propagating to the caller.
    runCatching { navigateState.value("pages/book/attendance/patch_clock/patch_clock", map) }
        .onFailure {
            logger.error("[CollectMyCollect] open patch-clock error", it.message ?: "")
            Uni.showToast("打开失败")
        }
}
