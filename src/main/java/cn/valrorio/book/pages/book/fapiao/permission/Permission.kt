package cn.valrorio.book.pages.book.fapiao.permission

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

// 加载账本联系人，可选打印完成日志
private suspend fun loadContacts(
    logger: Logger,
    currentBookId: MutableLongState,
    currentBookRole: MutableState<String>,
    contacts: MutableState<List<BookServiceBookContact>>,
    printLog: Boolean = true,
) {
    // Contacts are fetched for the book ID and role as they are read at call time, so a change to
    // either state before this call picks up the new book.
    val result = bookService.getBookContacts(
        bookId = currentBookId.longValue,
        bookRole = currentBookRole.value,
    )
    // The whole list is replaced rather than merged, so contacts missing from the result disappear
    // from the screen.
    contacts.value = result.list
    if (printLog) logger.info("加载账本联系人完成: bookId=${currentBookId.longValue} count=${contacts.value.size}")
}

// 不打印日志地重新加载联系人
private suspend fun reloadContacts(
    logger: Logger,
    currentBookId: MutableLongState,
    currentBookRole: MutableState<String>,
    contacts: MutableState<List<BookServiceBookContact>>,
) {
    // Same load as the initial one, with the completion log suppressed so repeated refreshes do
    // not flood the log.
    loadContacts(logger, currentBookId, currentBookRole, contacts, printLog = false)
}

// 提交备注名称修改
private suspend fun postAliasModify(
    userId: Long,
    bookId: Long,
    targetId: Long,
    alias: String,
): Map<String, Any> {
    return httpManager.post(
        "accountBook/modify/contact/alias",
        mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "targetId" to targetId,
            "alias" to alias,
        ),
    )
}

// 提交单项开关切换
private suspend fun postPermissionToggle(
    key: FapiaoPermissionKey,
    currentBookId: Long,
    targetUserId: Long,
): Map<String, Any> {
    // The endpoint comes from the key itself, so each toggle posts only the target user and book;
    // the server decides the new value.
    return httpManager.post(
        key.api,
        mapOf(
            "userId" to targetUserId,
            "bookId" to currentBookId,
        ),
    )
}

// 横向滚动时让表头跟随内容区域
private suspend fun syncHeaderScroll(
    contactListHorizontalScrollState: ScrollState,
    headerHorizontalScrollState: ScrollState,
    clampedContentScrollValue: Int,
) {
    // Only the list being dragged drives the other one, and an equal offset is skipped, so the two
    // scroll states never feed back into each other.
    if (contactListHorizontalScrollState.isScrollInProgress && headerHorizontalScrollState.value != clampedContentScrollValue) {
        headerHorizontalScrollState.scrollTo(clampedContentScrollValue)
    }
}

// 横向滚动时让内容区域跟随表头
private suspend fun syncContentScroll(
    headerHorizontalScrollState: ScrollState,
    contactListHorizontalScrollState: ScrollState,
    clampedHeaderScrollValue: Int,
) {
    // Mirror of the header sync: the list follows only while the header is actively scrolling.
    if (headerHorizontalScrollState.isScrollInProgress && contactListHorizontalScrollState.value != clampedHeaderScrollValue) {
        contactListHorizontalScrollState.scrollTo(clampedHeaderScrollValue)
    }
}
