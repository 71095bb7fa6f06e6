package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun onEmptyAction() {}

fun onIgnoredResult(reason: String, payload: Map<String, Any>) {}

private fun readUserId(state: MutableState<Long>): Long = state.value

private fun writeUserId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readBook(state: MutableState<Book>): Book = state.value

private fun readCalendarDateInfo(state: MutableState<MyCollectCalendarDateInfo>): MyCollectCalendarDateInfo = state.value

private fun readTargetUser(state: MutableState<MyCollectTargetUser>): MyCollectTargetUser = state.value

private fun readStatistics(state: MutableState<MyStatisticsData>): MyStatisticsData = state.value

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readFilterText(state: MutableState<String>): String = state.value

private fun readPageIndex(state: MutableState<Int>): Int = state.value

private fun writePageIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readGroupNodes(state: MutableState<List<MyCollectGroupNode>>): List<MyCollectGroupNode> = state.value

private fun readAttendanceSetting(state: MutableState<MyCollectAttendanceSetting>): MyCollectAttendanceSetting = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLabel(state: MutableState<String>): String = state.value

private fun readStatisticsItem(state: MutableState<StatisticsListItem>): StatisticsListItem = state.value

private fun readHintText(state: MutableState<String>): String = state.value

private fun syncAppState(
    userId: MutableState<Long>,
    book: MutableState<Book>
) {
    writeUserId(userId, userService.getUser().userId)
    val serviceBook = bookService.getBook()
    // A book from the service is stored as a copy rather than the service's own instance.
    if (serviceBook != null) {
        writeBook(book, serviceBook.copy())
    } else {
        // No book from the service: keep the current book but take the service's book id
        writeBook(book, readBook(book).copy(bookId = bookService.getBookId()))
    }
}

private suspend fun syncTargetNameByContacts(
    book: MutableState<Book>,
    targetUser: MutableState<MyCollectTargetUser>,
    logger: Logger
) {
    // Both the book id and the target user id must be positive; otherwise the target user is left
    // unchanged.
    if (readBook(book).bookId <= 0L || readTargetUser(targetUser).userId <= 0L) return
    // A failure is logged and leaves the target user unchanged.
    runCatching {
        val contacts = withContext(Dispatchers.IO) {
            bookContactService.getContacts(readBook(book).bookId)
        }
        // Only the first contact with a matching user id is used.
        val matched = contacts.firstOrNull { it.userId == readTargetUser(targetUser).userId }
        if (matched != null) {
            writeTargetUser(
                targetUser,
                readTargetUser(targetUser).copy(
                    name = matched.name.ifBlank { readTargetUser(targetUser).name },
                    portrait = resolvePortrait(matched.portrait)
                )
            )
        }
    }.onFailure {
        logger.error("[CollectMyCollect] sync target name error", it.message.orEmpty())
    }
}

private suspend fun getAttendanceSetting(
    userId: MutableState<Long>,
    book: MutableState<Book>,
    attendanceSetting: MutableState<MyCollectAttendanceSetting>,
    logger: Logger
) {
    // Without a positive user id and book id, no request is sent and the setting is reset to its
    // defaults.
    if (readUserId(userId) <= 0L || readBook(book).bookId <= 0L) {
        writeAttendanceSetting(attendanceSetting, MyCollectAttendanceSetting())
        return
    }
    runCatching {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "attendance/get/setting",
                mapOf("userId" to readUserId(userId), "bookId" to readBook(book).bookId, "groupId" to 0L)
            )
        }
        // A non-200 response leaves the current setting unchanged, unlike the missing-id case
        // above, which resets it.
        if (responseCode(response) != 200) return@runCatching
        val data = unwrapData(response["data"])
        // Data that is missing or not a map is treated as empty, so the status falls back to the
        // default label.
        val payload = asMap(data) ?: emptyMap<String, Any>()
        val setting = asMap(payload["setting"])
        // The setting fields may be nested under "setting"; when that map is missing or empty,
        // they are read from the top level of the payload instead.
        val target = if (setting.isNullOrEmpty()) payload else setting
        val statusText = firstString(target, "status")
        // A blank status is stored as the fixed default label.
        writeAttendanceSetting(
            attendanceSetting,
            MyCollectAttendanceSetting(
                statusText = statusText.ifBlank { "\u5173\u95ED" },
                groupId = firstLong(target, "groupId")
            )
        )
    }.onFailure {
        logger.error("[CollectMyCollect] attendance/get/setting error", it.message.orEmpty())
    }
}
