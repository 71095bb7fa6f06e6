package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val BookRolePermission = "管理员"
private const val BookNamePermissionMessage = "仅创建人和管理员可修改"
private const val AutoBookNavigationRoute = "pages/book/manage/autobook/autobook/autobook"

private fun doUpdateBookName(
    scope: CoroutineScope,
    book: MutableState<Book>,
    logger: Logger,
    refreshSignal: MutableIntState,
    name: String
) {
    // Leading and trailing spaces are removed, so a name made only of spaces counts as empty and
    // is rejected.
    val nextName = name.trim()

    if (nextName.isEmpty()) {
        Uni.showFailToast("请输入账本名称")
        return
    }

    val bookId = currentBook(book).bookId
    // Ids of zero or below stop here, before any network request is made.
    if (bookId <= 0) {
        Uni.showFailToast("账本信息异常，请返回重试")
        return
    }

    scope.launch {
        Uni.showLoading("修改中...")
        try {
            val channelResp = withContext(Dispatchers.IO) {
                requestBookName(bookId, nextName)
            }
            if (responseCode(channelResp) != 200) {
                Uni.showFailToast(responseMsg(channelResp, "修改失败"))
                return@launch
            }

            // Local copies change only after the server returns 200, so a failed request leaves
            // the shared book, storage and screen unchanged.
            bookManagerService.book.bookName = nextName
            withContext(Dispatchers.IO) {
                applyBookNameLocally(bookId, nextName)
            }
            refreshLocalBook(book, refreshSignal)
            Uni.showSuccessToast("修改成功")
        } catch (e: Throwable) {
            // A null exception message is logged as empty text.
            logger.error("[BookManage] modify book name error", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on every exit, including the early return after a non-200 response, so the
            // loading overlay never stays up.
            Uni.hideLoading()
        }
    }
}

private fun onBookNameClick(
    book: MutableState<Book>,
    scope: CoroutineScope,
    logger: Logger,
    refreshSignal: MutableIntState
) {
    // Only the 管理员 role or a manager may rename the book. Contact access is looser.
    if (currentBook(book).bookRole != BookRolePermission && !currentBook(book).managerRole) {
        Uni.showToast(BookNamePermissionMessage)
        return
    }

    Uni.showModal(
        title = "修改账本名称",
        content = currentBook(book).bookName,
        showCancel = true,
        editable = true,
        cancelText = "取消",
        confirmText = "确定",
        editPlaceholder = "请输入账本名称",
        maxLength = 15,
        onConfirm = { result ->
            if (!result.confirm) return@showModal
            doUpdateBookName(scope, book, logger, refreshSignal, result.content)
        }
    )
}

private fun showNoPermissionModal() {
    Uni.showModal(
        title = "提示",
        content = "您暂无权限管理账本成员！如有需要请联系账本管理员给您开通添加或查看个人档案权限。",
        showCancel = false,
        confirmText = "确定"
    )
}

private fun onBookContactClick(
    book: MutableState<Book>,
    pressedRoute: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    navigationRequestId: MutableLongState,
    pressedRouteState: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Access is allowed if any one of the four flags is set.
    if (currentBook(book).bookRole != BookRolePermission &&
        !currentBook(book).managerRole &&
        !currentBook(book).getDoc &&
        !currentBook(book).addMember
    ) {
        showNoPermissionModal()
        return
    }

    navigateFromRow(
        pressedRoute,
        scrollState,
        scope,
        navigationRequestId,
        pressedRouteState,
        onNavigate,
        "pages/book/manage/contacts/contacts/contacts",
        mapOf("bookId" to currentBook(book).bookId)
    )
}

private fun onPermissionClick(
    pressedRoute: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    navigationRequestId: MutableLongState,
    pressedRouteState: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    navigateFromRow(
        pressedRoute,
        scrollState,
        scope,
        navigationRequestId,
        pressedRouteState,
        onNavigate,
        "pages/book/manage/permission/permission/permission"
    )
}

private fun onDefaultAuthorityClick(
    book: MutableState<Book>,
    pressedRoute: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    navigationRequestId: MutableLongState,
    pressedRouteState: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    navigateFromRow(
        pressedRoute,
        scrollState,
        scope,
        navigationRequestId,
        pressedRouteState,
        onNavigate,
        "pages/book/car/authority/authority",
        mapOf(
            "book" to currentBook(book).toRouteMap(),
            "type" to "默认"
        )
    )
}

private fun onAutoBookClick(
    scope: CoroutineScope,
    navigationRequestId: MutableLongState,
    pressedRouteState: MutableState<String>,
    logger: Logger,
    book: MutableState<Book>,
    autoBookOpen: MutableState<Boolean>,
    pressedRoute: String,
    scrollState: ScrollState,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Taps are ignored while navigationRequestId is nonzero, so a second tap cannot start another
    // load or navigation.
    if (navigationRequestId.value != 0L) return

    // Set before the asynchronous status load so the row shows as pressed during the wait. The
    // catch block clears it again if the load fails.
    pressedRouteState.value = AutoBookNavigationRoute

    scope.launch {
        Uni.showLoading()
        try {
            val bookId = currentBook(book).bookId
            // Navigation happens only after the status load returns. If the load throws, the page
            // is not opened.
            loadAutoBookStatus(logger, autoBookOpen, bookId)
            navigateFromRow(
                pressedRoute,
                scrollState,
                scope,
                navigationRequestId,
                pressedRouteState,
                onNavigate,
                AutoBookNavigationRoute
            )
        } catch (e: Throwable) {
            setPressedRoute(pressedRouteState, "")
            logger.error("[BookManage] open autobook error", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}
