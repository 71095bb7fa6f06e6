/*
 * Loads the attendance page's state for the current book and computes the pending-approval badge
 * count, writing results into Compose state holders supplied by the caller. initPage first calls
 * loadUserAndBook, then reads the book id from bookManagerService and picks one of three paths:
 * clear state when there is no valid book, keep state for the same book, or fully reload for a new
 * book. loadAttendanceCount asks isManager first, then posts the same params to two approval-count
 * endpoints and adds the results.
 */
package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.attendance.AttendanceTabState
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun initPage(
    book: MutableState<Book>,
    groups: MutableState<List<AttendanceGroupItem>>,
    myApprovalCount: MutableIntState,
    managerState: MutableState<Boolean>,
    tabIndex: MutableIntState,
    bookIdState: MutableLongState,
    logger: Logger
) {
    loadUserAndBook(book)
    val bookId = bookManagerService.book.bookId
    // With no valid book id, state is cleared and managerState is set true before the tab is
    // checked.
    if (bookId <= 0L) {
        groups.value = emptyList()
        myApprovalCount.intValue = 0
        managerState.value = true
        bookIdState.longValue = 0L
        ensureTabIndexValid(tabIndex, managerState, book, groups)
        return
    }
    // Same book as the last load: nothing is reset. Only non-managers refetch groups.
    if (bookIdState.longValue == bookId) {
        if (!managerState.value) {
            loadGroups(logger, groups, managerState)
            ensureTabIndexValid(tabIndex, managerState, book, groups)
        }
        return
    }
    // A previous id of 0 marks the first load on this page, as opposed to a book switch.
    val previousBookId = bookIdState.longValue
    bookIdState.longValue = bookId
    // A first load restores the saved tab; switching books starts over at the first tab.
    tabIndex.intValue = if (previousBookId == 0L) AttendanceTabState.read(bookId) else {
        AttendanceTabState.reset(bookId)
        0
    }
    groups.value = emptyList()
    myApprovalCount.intValue = 0
    managerState.value = book.value.bookRole == "管理员"
    loadBookContacts(logger)
    loadGroups(logger, groups, managerState)
    refreshPermissions(logger)
    // On a first load, the saved tab is normalized again once role and groups are known.
    if (previousBookId == 0L) {
        tabIndex.intValue = normalizeTabIndex(managerState, book, groups, AttendanceTabState.read(bookId))
    }
    ensureTabIndexValid(tabIndex, managerState, book, groups)
}

internal suspend fun loadAttendanceCount(
    logger: Logger,
    book: MutableState<Book>,
    groups: MutableState<List<AttendanceGroupItem>>,
    myApprovalCount: MutableIntState
) {
    if (!isManager(book, groups)) {
        myApprovalCount.intValue = 0
        return
    }
    val userId = userService.user.userId
    val storedBookId = bookManagerService.book.bookId
    // A non-positive user or book id leaves the badge at 0 without any request.
    if (userId <= 0L || storedBookId <= 0L) {
        myApprovalCount.intValue = 0
        return
    }
    val params = mapOf("userId" to userId, "bookId" to storedBookId)
    // The shown count is the sum of both approval endpoints.
    var baseCount = 0
    try {
        val response = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("attendance/get/approvalCount", params) }
        if (response.responseCode() == 200) {
            baseCount = response["data"].unwrapData().asInt()
        }
    } catch (e: Exception) {
        logger.error("[AttendanceMain] attendance/get/approvalCount error", e.message ?: "")
    }
    // A failed or non-200 second call keeps only baseCount. For example, 3 and 2 show 5, but 3 and
    // an exception show 3.
    try {
        val response = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("attendance/get/approvalCount2", params) }
        myApprovalCount.intValue = if (response.responseCode() == 200) {
            response["data"].unwrapData().asInt() + baseCount
        } else {
            baseCount
        }
    } catch (e: Exception) {
        myApprovalCount.intValue = baseCount
    }
}
