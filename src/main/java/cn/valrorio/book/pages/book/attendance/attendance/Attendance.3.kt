package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.attendance.AttendanceTabState
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.BookService
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun refreshBookSnapshot(stateBook: MutableState<Book>) {
    setBook(stateBook, getBookManagerService().getBook().copy())
}

private fun isManager(stateBook: MutableState<Book>, stateGroups: MutableState<List<AttendanceGroupItem>>): Boolean {
    // The book-level role alone grants manager tabs; otherwise any single managed group does.
    if (stateBook.value.bookRole == "管理员") return true
    return stateGroups.value.any { it.manager }
}

private fun maxTabIndex(stateBook: MutableState<Book>, stateGroups: MutableState<List<AttendanceGroupItem>>): Int {
    // Managers get tabs 0 to 3; everyone else only 0 and 1.
    return if (isManager(stateBook, stateGroups)) 3 else 1
}

private fun normalizeTabIndex(
    permissionLoaded: MutableState<Boolean>,
    stateBook: MutableState<Book>,
    stateGroups: MutableState<List<AttendanceGroupItem>>,
    index: Int
): Int {
    // Negative indexes fall back to the first tab; upper bounds depend on the role and group
    // permissions below.
    if (index < 0) return 0
    // Until the groups are loaded, a higher tab is kept as long as it is within range
    if (!permissionLoaded.value && stateBook.value.bookRole != "管理员" && index > 1) {
        return index.coerceAtMost(3)
    }
    val maxIndex = maxTabIndex(stateBook, stateGroups)
    return if (index > maxIndex) maxIndex else index
}

private fun ensureTabIndexValid(
    stateTabIndex: MutableIntState,
    permissionLoaded: MutableState<Boolean>,
    stateBook: MutableState<Book>,
    stateGroups: MutableState<List<AttendanceGroupItem>>
) {
    val next = normalizeTabIndex(permissionLoaded, stateBook, stateGroups, stateTabIndex.intValue)
    if (next != stateTabIndex.intValue) {
        setTabIndex(stateTabIndex, next)
    }
    // The normalized index is stored for the current book id on every call, even when it was
    // already valid.
    AttendanceTabState.write(getBookManagerService().getBook().bookId, next)
}

private fun emitAttendanceEvent(eventName: String) {
    EventUtil.fire(eventName, mapOf("source" to "attendance_main"))
}

private suspend fun loadUserAndBook(stateBook: MutableState<Book>) {
    refreshBookSnapshot(stateBook)
}

private suspend fun refreshPermissions(log: Logger) {
    val bookId = getBookManagerService().getBook().bookId
    // Without a book id there is nothing to refresh.
    if (bookId <= 0L) return
    try {
        withContext(Dispatchers.IO) {
            BookService.getInstance().refreshPermissions(bookId)
        }
    } catch (e: Exception) {
        // Failures are only logged, so the screen carries on with the permissions it already has.
        log.error("[AttendanceMain] refresh permissions error", e.message ?: "")
    }
}

private suspend fun loadBookContacts(log: Logger) {
    val bookId = getBookManagerService().getBook().bookId
    if (bookId <= 0L) return
    try {
        withContext(Dispatchers.IO) {
            BookService.getInstance().getBookContacts(bookId)
        }
    } catch (e: Exception) {
        log.error("[AttendanceMain] load contacts error", e.message ?: "")
    }
}

private suspend fun loadGroups(
    log: Logger,
    stateGroups: MutableState<List<AttendanceGroupItem>>,
    groupsLoaded: MutableState<Boolean>
) {
    val userId = getUserService().getUser().userId
    val bookId = getBookManagerService().getBook().bookId
    // Without a user id and a book id there is nothing to query, so the group list is cleared and
    // marked loaded with no request sent.
    if (userId <= 0L || bookId <= 0L) {
        setGroups(stateGroups, emptyList())
        groupsLoaded.value = true
        return
    }
    try {
        val respAny = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "attendance/group/list",
                mapOf("userId" to userId, "bookId" to bookId)
            )
        }
        // A non-200 response is treated like an empty group list.
        val groups = if (respAny.responseCode() == 200) {
            respAny["data"].unwrapData().asMapList().map { it.toAttendanceGroupItem() }
        } else {
            emptyList()
        }
        setGroups(stateGroups, groups)
    } catch (e: Exception) {
        log.error("[AttendanceMain] attendance/group/list error", e.message ?: "")
        setGroups(stateGroups, emptyList())
    }
    // The groups count as loaded after success, a non-200 response and an exception alike, so
    // anything waiting on this flag never stays blocked by a failed request.
    groupsLoaded.value = true
}
