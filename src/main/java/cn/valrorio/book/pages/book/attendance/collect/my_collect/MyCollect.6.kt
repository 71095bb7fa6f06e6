package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BookAttendanceCollectMyCollectMyCollectPage(pageContext: PageContext) {
    val logger = remember(pageContext) { Logger(pageContext) }

    fun pre() {
        // A blank current date falls back to today before moving back one month; data loads
        // asynchronously, so this returns at once.
        val newDate = getMyCollectCalendarDate(
            dateValue = nowDate.fullDate.ifBlank { currentDateText() },
            addCount = -1L,
            unit = MyCollectDateUnit.MONTH,
        ).fullDate
        scope.launch { getData(newDate) }
    }

    fun next() {
        val newDate = getMyCollectCalendarDate(
            dateValue = nowDate.fullDate.ifBlank { currentDateText() },
            addCount = 1L,
            unit = MyCollectDateUnit.MONTH,
        ).fullDate
        scope.launch { getData(newDate) }
    }

    // Falls back to the current user when no target user is selected.
    fun openAskoffRecords() {
        navigator(
            "pages/book/attendance/askoff/records/records",
            mapOf("targetId" to (target.userId.takeIf { it > 0L } ?: userId)),
        )
    }

    fun openRouteRecords(date: String = currentDateText()) {
        // A blank date also falls back to today.
        navigator(
            "pages/book/attendance/route/route/route",
            mapOf("date" to date.ifBlank { currentDateText() }, "targetId" to (target.userId.takeIf { it > 0L } ?: userId)),
        )
    }

    suspend fun hasRouteRecords(date: String): Boolean {
        // Skips the request and reports no records when the user or book id is not positive.
        if (userId <= 0L || currentBook.bookId <= 0L) return false
        return try {
            val response = withContext(Dispatchers.IO) {
                httpManager.post(
                    "attendance/get/routeRecords",
                    mapOf("userId" to userId, "bookId" to currentBook.bookId, "date" to date),
                )
            }
            // Reports records only when the call returns code 200 and the unwrapped data holds at
            // least one row; any thrown error also yields false.
            response.responseCode() == 200 && response["data"].unwrapData().toRecordRows().isNotEmpty()
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun openApprovalPage(approval: Map<String, Any?>) {
        // A navigation failure is logged and shown as a toast instead of propagating.
        try {
            navigator("pages/book/attendance/approval/approval", approval)
        } catch (e: Throwable) {
            logger.error("[CollectMyCollect] open approval page error", e.message ?: "")
            Uni.showToast("打开失败")
        }
    }

}
