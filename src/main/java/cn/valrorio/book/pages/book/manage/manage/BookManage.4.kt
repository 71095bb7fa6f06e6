package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookPermissionService
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Helpers of the book manage page: board and link navigation, deleting or leaving a book,
// and the book-change and route-transition effects.
// Declared elsewhere:
//   fun selectedBook(state: MutableState<Book>): Book
//   fun navigateFromRow(key: String, scrollState: ScrollState, scope: CoroutineScope, requestId: MutableLongState, pressedRoute: MutableState<String>, onNavigate: (String, Map<String, Any?>) -> Unit, route: String, params: Map<String, Any?>? = null)
//   fun responseCode(map: Map<String, Any?>): Int
//   fun responseMsg(map: Map<String, Any?>, defaultValue: String): String
//   fun asTransitionRequestId(value: Any?): Long

private fun onBoardClick(
    scope: kotlinx.coroutines.CoroutineScope,
    transitionRequestId: androidx.compose.runtime.MutableLongState,
    pressedRoute: androidx.compose.runtime.MutableState<String>,
    logger: Logger,
    bookState: androidx.compose.runtime.MutableState<Book>,
    permissionService: BookPermissionService,
    scrollPositionKey: String,
    scrollState: androidx.compose.foundation.ScrollState,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // A nonzero request id means a route transition is still running, so taps are ignored until
    // the finished event resets it to 0.
    if (transitionRequestId.longValue != 0L) return
    // The row is marked pressed before the permission check, so every path that does not navigate
    // must clear it again.
    pressedRoute.value = "pages/book/manage/board/board"
    scope.launch {
        try {
            // Admins and manager-role users skip the remote board permission check. Everyone else
            // needs it on the IO dispatcher.
            if (selectedBook(bookState).bookRole != "管理员" && !selectedBook(bookState).managerRole) {
                val hasAuth = withContext(Dispatchers.IO) {
                    permissionService.hasBoardAuth(selectedBook(bookState))
                }
                if (!hasAuth) {
                    pressedRoute.value = ""
                    Uni.showToast(title = "您暂无发布账本公告的权限")
                    return@launch
                }
            }
            navigateFromRow(
                scrollPositionKey,
                scrollState,
                scope,
                transitionRequestId,
                pressedRoute,
                onNavigate,
                "pages/book/manage/board/board"
            )
        } catch (e: Throwable) {
            // This catches failures from the permission check as well as from navigation.
            pressedRoute.value = ""
            logger.error("[BookManage] open board error", e.message ?: "")
            Uni.showFailToast(title = "网络异常，请稍后再试")
        }
    }
}

private fun onLinkBookset(
    bookState: androidx.compose.runtime.MutableState<Book>,
    scrollPositionKey: String,
    scrollState: androidx.compose.foundation.ScrollState,
    scope: kotlinx.coroutines.CoroutineScope,
    transitionRequestId: androidx.compose.runtime.MutableLongState,
    pressedRoute: androidx.compose.runtime.MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val vipStatus = selectedBook(bookState).owner?.vip
    // Only the exact "未开通" status blocks. A missing owner or vip value goes on to navigate.
    if (vipStatus == "未开通") {
        Uni.showToast("该功能仅VIP版系统可使用")
        return
    }
    navigateFromRow(
        scrollPositionKey,
        scrollState,
        scope,
        transitionRequestId,
        pressedRoute,
        onNavigate,
        "pages/book/manage/linkbookset/linkbookset"
    )
}

// Picks the user's book just before the current one (or the second one when the current
// book comes first); 0 when there is none to fall back to.
private fun resolveDeleteFallbackBookId(
    bookState: androidx.compose.runtime.MutableState<Book>
): Long {
    val runtimeUserId = userService.runtimeUserId
    val currentBookId = selectedBook(bookState).bookId
    val userBooks = bookService.books.filter { it.userId == runtimeUserId }
    // With one book or fewer there is nothing to switch to.
    if (runtimeUserId <= 0L || currentBookId <= 0L || userBooks.size <= 1) return 0L

    val index = userBooks.indexOfFirst { it.bookId == currentBookId }
    if (index < 0) return 0L

    // For user books [A, B, C], deleting B falls back to A and deleting A falls back to B.
    val targetIndex = when {
        index > 0 -> index - 1
        else -> 1
    }
    return userBooks.getOrNull(targetIndex)?.bookId ?: 0L
}

/**
 * Selects the target book if the user still has it, otherwise the user's first book. Does nothing
 * when the user has no books.
 */
private fun applyDeleteSelection(targetBookId: Long) {
    val runtimeUserId = userService.runtimeUserId
    val userBooks = bookService.books.filter { it.userId == runtimeUserId }
    if (runtimeUserId > 0L && userBooks.isNotEmpty()) {
        val selectableBookId = userBooks.firstOrNull { it.bookId == targetBookId }?.bookId
            ?: userBooks.first().bookId
        if (selectableBookId > 0L) {
            bookManagerService.selectBook(selectableBookId)
        }
    }
}

private fun doDeleteBook(
    scope: kotlinx.coroutines.CoroutineScope,
    bookState: androidx.compose.runtime.MutableState<Book>,
    onBack: () -> Unit,
    logger: Logger
) {
    // The fallback is worked out before the delete and refresh, while the current book is still in
    // the list and can be located.
    val fallbackBookId = resolveDeleteFallbackBookId(bookState)
    // The role is read once here so the loading and success texts match the confirmed action.
    val isOwner = selectedBook(bookState).bookRole == "管理员"
    scope.launch {
        Uni.showLoading(title = if (isOwner) "正在删除账本" else "正在退出账本")
        try {
            val response = withContext(Dispatchers.IO) { bookService.deleteBook(selectedBook(bookState).bookId) }
            if (responseCode(response) != 200) {
                Uni.showModal(
                    title = "警告",
                    content = responseMsg(response, "操作失败"),
                    showCancel = false,
                    confirmText = "知道了"
                )
                // On a non-200 response the page stays open, and finally still hides the loading.
                return@launch
            }
            Uni.showSuccessToast(title = if (isOwner) "删除账本成功" else "退出账本成功")
            // The list is refreshed before selecting, so the selection is checked against the
            // books left after the delete.
            withContext(Dispatchers.IO) { bookService.refreshBooks() }
            applyDeleteSelection(fallbackBookId)
            // The wait keeps the success toast visible before leaving the page.
            delay(1000)
            onBack()
        } catch (e: Throwable) {
            logger.error("[BookManage] delete book error", e.message ?: "")
            Uni.showFailToast(title = "网络异常，请稍后再试")
        } finally {
            // Runs on success, early return and failure alike, so the loading never stays up.
            Uni.hideLoading()
        }
    }
}

private fun onDeleteBookClick(
    bookState: androidx.compose.runtime.MutableState<Book>,
    scope: kotlinx.coroutines.CoroutineScope,
    onBack: () -> Unit,
    logger: Logger
) {
    val isOwner = selectedBook(bookState).bookRole == "管理员"
    Uni.showModal(
        title = "重要提示",
        content = if (isOwner) "确定删除该账本吗？" else "确定退出该账本吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = if (isOwner) "删除" else "退出",
        onComplete = { result ->
            if (result.confirm == true) {
                doDeleteBook(scope, bookState, onBack, logger)
            }
        }
    )
}

// Bumps the revision counter whenever the selected book changes.
private fun DisposableEffectScope.bookChangeEffect(
    bookChangeRev: MutableIntState
): DisposableEffectResult {
    // The subscription is undone on dispose so a left page no longer bumps the counter.
    val unsub = bookManagerService.onBookChange { bookChangeRev.intValue += 1 }
    return onDispose { unsub() }
}

// Clears the pressed route once the transition it started has finished.
private fun DisposableEffectScope.routeTransitionEffect(
    transitionRequestId: MutableLongState,
    pressedRoute: MutableState<String>,
    scrollPositionKey: String,
    scrollState: ScrollState
): DisposableEffectResult {
    val listenerId = EventUtil.on("main.routeTransition.finished") { payload ->
        val params = payload as? Map<*, *>
        val requestId = asTransitionRequestId(params?.get("__routeTransitionRequestId"))
        // Only the finished event carrying this page's own nonzero request id clears the pressed
        // state. Events from other transitions are ignored.
        if (requestId != 0L && requestId == transitionRequestId.longValue) {
            pressedRoute.value = ""
            transitionRequestId.longValue = 0L
        }
    }
    return onDispose {
        EventUtil.off(listenerId)
        MiniAppRouteTransition.removeOnDispose(scrollPositionKey, scrollState, true)
    }
}

private fun onBooksClick(
    scrollPositionKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    transitionRequestId: MutableLongState,
    pressedRoute: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    navigateFromRow(
        scrollPositionKey,
        scrollState,
        scope,
        transitionRequestId,
        pressedRoute,
        onNavigate,
        "pages/book/manage/books/books"
    )
}

private fun onLinksClick(
    bookState: MutableState<Book>,
    scrollPositionKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    transitionRequestId: MutableLongState,
    pressedRoute: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    navigateFromRow(
        scrollPositionKey,
        scrollState,
        scope,
        transitionRequestId,
        pressedRoute,
        onNavigate,
        "pages/book/manage/links/links",
        mapOf("bookId" to selectedBook(bookState).bookId)
    )
}
