package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookPermissionService
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * Loads the current book's details from the local database, the server and the
 * permission service, then refreshes the local book state.
 */
private suspend fun loadBookData(
    logger: Logger,
    bookState: MutableState<Book>,
    refreshTick: MutableIntState,
    permissionService: BookPermissionService,
    autoBookStatus: MutableState<Boolean>,
) {
    val bookId = bookService.getBookId()
    val book = bookManagerService.getBook()
    // A failure at any step skips the rest, and is only logged.
    runCatching {
        if (bookId > 0L && book.bookId > 0L) {
            withContext(Dispatchers.IO) { bookService.getBookById(bookId) }?.let { local ->
                if (local.bookName.isNotBlank()) book.bookName = local.bookName
                if (local.contactCount > 0) book.contactCount = local.contactCount
                if (local.bookRole.isNotBlank()) book.bookRole = local.bookRole
                if (local.bookType.isNotBlank()) book.bookType = local.bookType
                // Unlike the other fields, this is always overwritten: a non-positive local value
                // clears the flag.
                book.managerRole = local.managerRole > 0
                if (local.roleName.isNotBlank()) book.roleName = local.roleName
                if (local.stockCount > 0) book.stockCount = local.stockCount
            }
            val remoteBookData = withContext(Dispatchers.IO) {
                httpManager.post("accountBook/getBook", mapOf("userId" to userService.getRuntimeUserId(), "bookId" to bookId))
            }
            val remoteData = remoteBookData
            // Applied after the local copy, so server values win for the fields it sets. Any other
            // response code keeps the local values.
            if (remoteData.responseCode() == 200) remoteData["data"].asMap()?.let { book.applyBookData(it) }
            book.carAuthority = withContext(Dispatchers.IO) { permissionService.getCarAuthority(bookId) }
            book.bookset = getLinkBookset(logger, bookId)
            loadAutoBookStatus(logger, autoBookStatus, bookId)
        }
    }.onFailure { logger.error("[BookManage] load book data error", it.message.orEmpty()) }
    // Runs even when loading failed or was skipped, so the state is refreshed with whatever the
    // book already holds.
    refreshLocalBook(bookState, refreshTick)
}
