package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the attendance groups of the current book; any failure leaves the list empty.
private suspend fun getGroups(
    userId: MutableState<Long>,
    currentBook: MutableState<Book>,
    groups: MutableState<List<MyCollectGroupNode>>,
    log: Logger
) {
    // Non-positive ids mean no user or book is set, so the list is cleared without a request and
    // no groups from an earlier book remain.
    if (userId.value <= 0 || currentBook.value.bookId <= 0) {
        groups.value = emptyList()
        return
    }
    try {
        // Only the request runs on the IO dispatcher; the state writes below happen back on the
        // caller's context.
        val resp = withContext(Dispatchers.IO) {
            httpManager.post(
                "attendance/group/list",
                mapOf("userId" to userId.value, "bookId" to currentBook.value.bookId)
            )
        }
        val code = resp.responseCode()
        if (code == 200) {
            val rows = resp["data"].unwrapData().toRecordRows()
            groups.value = rows.map {
                MyCollectGroupNode(
                    userId = it.firstLong("userId"),
                    manager = it.firstBoolean("manager"),
                    role = it.firstString("role")
                )
            }
        } else {
            // Any response code other than 200 is handled like a failure and leaves the list
            // empty.
            groups.value = emptyList()
        }
    } catch (e: Throwable) {
        log.error("[CollectMyCollect] attendance/group/list error", e.message ?: "")
        groups.value = emptyList()
    }
}

// Loads the askoff count of the target user for the selected date; any failure yields 0.
private suspend fun getAskoffCount(
    userId: MutableState<Long>,
    target: MutableState<MyCollectTargetUser>,
    currentBook: MutableState<Book>,
    myData: MutableState<MyStatisticsData>,
    askoffCount: MutableState<Int>
) {
    // A missing id on any side or a blank date skips the request and reports 0.
    if (userId.value <= 0 || target.value.userId <= 0 || currentBook.value.bookId <= 0 || myData.value.date.isBlank()) {
        askoffCount.value = 0
        return
    }
    try {
        val resp = withContext(Dispatchers.IO) {
            httpManager.post(
                "attendance/get/askoffCount",
                mapOf(
                    "userId" to userId.value,
                    "targetId" to target.value.userId,
                    "bookId" to currentBook.value.bookId,
                    "date" to myData.value.date
                )
            )
        }
        val code = resp.responseCode()
        askoffCount.value = if (code == 200) resp["data"].unwrapData().asInt() else 0
    } catch (_: Throwable) {
        askoffCount.value = 0
    }
}
