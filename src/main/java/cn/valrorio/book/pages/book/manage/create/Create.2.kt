package cn.valrorio.book.pages.book.manage.create

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun emitEmpty() {}

private fun navigateEmpty(route: String, params: Map<String, Any>) {}

private fun routeState(state: MutableState<CreatePageRouteState>): CreatePageRouteState {
    return state.value
}

private fun nameText(state: MutableState<String>): String {
    return state.value
}

private fun selectedBookIds(state: MutableState<List<Long>>): List<Long> {
    return state.value
}

private fun books(state: MutableState<List<Book>>): List<Book> {
    return state.value
}

private fun isNameWarningShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setNameWarningShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun submitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun focusRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFocusRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun hideInput(controller: SoftwareKeyboardController?, focusManager: FocusManager) {
    controller?.hide()
    focusManager.clearFocus(true)
    Uni.hideKeyboard()
}

private fun loadBooks(booksState: MutableState<List<Book>>) {
    val userId = userService.user.userId
    // Only books the user owns with the admin role are offered, and overview books are excluded
    // from the list.
    val books = if (userId <= 0L) {
        emptyList()
    } else {
        bookService.books.filter { book ->
            book.userId == userId &&
                book.bookRole == "管理员" &&
                book.bookType != "总览账本"
        }
    }
    setBooks(booksState, books)
}

private fun onBookNameChange(
    nameState: MutableState<String>,
    nameWarningShownState: MutableState<Boolean>,
    next: String
) {
    val limited = next.take(12)
    setBookName(nameState, limited)
    // The warning fires once the text reaches 12 characters, not only past it, so typing exactly
    // 12 already shows the toast; input of 15 characters is cut to its first 12.
    val exceeded = next.length >= 12 || limited.length >= 12
    if (!exceeded) {
        setNameWarningShown(nameWarningShownState, false)
        return
    }

    // The toast shows once per stretch of over-long input, and the flag resets as soon as the
    // length drops below 12, so the next overflow warns again.
    if (!isNameWarningShown(nameWarningShownState)) {
        Uni.showToast("账本名称不超过12个字")
        setNameWarningShown(nameWarningShownState, true)
    }
}

private fun toggleBook(
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    selectedBookIdsState: MutableState<List<Long>>,
    bookId: Long
) {
    // The keyboard is hidden first so tapping a book also ends name editing.
    hideInput(controller, focusManager)
    val current = selectedBookIds(selectedBookIdsState)
    // Selection toggles: an id already present is removed, otherwise it is appended, so the list
    // never holds duplicates.
    val next = if (current.contains(bookId)) {
        current.filterNot { it == bookId }
    } else {
        current + bookId
    }
    setSelectedBookIds(selectedBookIdsState, next)
}

private fun showVipDialog(onNavigate: (String, Map<String, Any>) -> Unit, message: String) {
    Uni.showModal(
        title = "提示",
        content = message.ifBlank { "需要升级VIP" },
        showCancel = true,
        cancelText = "取消",
        confirmText = "立即升级VIP"
    ) { result: UniShowModalResult ->
        if (result.confirm) {
            onNavigate("pages/payment/vip/vip", mapOf("up" to 1))
        }
    }
}

private fun submitCreate(
    scope: CoroutineScope,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    submittingState: MutableState<Boolean>,
    nameState: MutableState<String>,
    routeStateHolder: MutableState<CreatePageRouteState>,
    logger: Logger,
    onNavigate: (String, Map<String, Any>) -> Unit,
    selectedBookIdsState: MutableState<List<Long>>
) {
    hideInput(controller, focusManager)
    // This guard drops repeated taps while a request is in flight; the flag is set inside the
    // coroutine and cleared in finally, so an early return or a thrown error both release it.
    if (submitting(submittingState)) {
        return
    }

    // The trimmed name is both checked and sent, so surrounding spaces never reach the request and
    // a name of only spaces counts as empty.
    val name = nameText(nameState).trim()
    if (name.isBlank()) {
        Uni.showToast(if (routeState(routeStateHolder).isOverview) "请输入总览账本名称" else "请输入账本名称")
        return
    }

    val userId = userService.user.userId
    // A user id of zero or below is treated as no signed-in user, both here and when filtering the
    // book list.
    if (userId <= 0L) {
        Uni.showFailToast("用户信息异常，请重新登录后重试")
        return
    }

    scope.launch {
        setSubmitting(submittingState, true)
        Uni.showLoading("正在新建账本")
        try {
            val createRequest = CreateBookRequest(
                userId,
                name,
                routeState(routeStateHolder).isOverview,
                selectedBookIds(selectedBookIdsState)
            )
            val response = withContext(Dispatchers.IO) {
                requestCreateBook(createRequest)
            }

            // Any code other than 200 ends the launch before the book list is refreshed; 600 is
            // the only code that opens the VIP upgrade dialog instead of a failure toast.
            val code = response.responseCode()
            if (code != 200) {
                Uni.hideLoading()
                if (code == 600) {
                    showVipDialog(onNavigate, response.responseMsg("需要升级VIP"))
                } else {
                    Uni.showFailToast(response.responseMsg("新建失败"))
                }
                return@launch
            }

            val responseData = response["data"]
            val createdBookId = responseData.resolveCreatedBookId(name)
            // The book list is refreshed before the new book is selected, so the selection can
            // look up the freshly created book.
            withContext(Dispatchers.IO) {
                refreshBooks()
            }

            val selectedBookId = applyCreatedBookSelection(
                data = responseData,
                createdBookId = createdBookId,
                bookName = name,
                userId = userId
            )
            // A selected id of zero or below only logs a warning; creation still counts as success
            // and the page navigates on.
            if (selectedBookId <= 0L) {
                logger.warn("[BookManageCreate] created book not found after create", "name=$name")
            }

            Uni.hideLoading()
            Uni.showSuccessToast("新建成功")
            // The pause lets the success toast stay visible before leaving the page.
            delay(1100L)
            onNavigate("pages/MainPage", mapOf("index" to 0))
        } catch (error: Throwable) {
            // Any failure, including a malformed response, is reported as a network error, and
            // loading is hidden here because the success path never got to hide it.
            logger.error("[BookManageCreate] create failed", error.message ?: "")
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            setSubmitting(submittingState, false)
        }
    }
}

private fun registerAutoFocus(
    seq: Long,
    scope: CoroutineScope,
    controller: SoftwareKeyboardController?,
    nameInputRequester: FocusRequester,
    focusRequestedState: MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    val eventId = EventUtil.on(
        "main.routeAutoFocus.ready",
        { payload ->
            val payloadMap = payload.asMap()
            val payloadSeq = payloadMap?.get("__routeAutoFocusRequestId").asLong()
            // Only the event whose request id matches this page's sequence triggers focus, and a
            // sequence of zero never matches, so other pages' ready events are ignored.
            if (seq != 0L && payloadSeq == seq) {
                scope.launch {
                    autoFocusSubscription(
                        controller = controller,
                        focusRequesterState = nameInputRequester,
                        focusRequestedState = focusRequestedState
                    )
                }
            }
        }
    )
    // The listener is removed when the effect leaves composition, so a disposed page cannot react
    // to later ready events.
    return disposableEffectScope.onDispose {
        EventUtil.off(eventId)
    }
}

private fun autoFocusSubscription(
    controller: SoftwareKeyboardController?,
    focusRequesterState: FocusRequester,
    focusRequestedState: MutableState<Boolean>
) {
    setFocusRequested(focusRequestedState, true)
    // Focus calls can throw when the field is not yet attached; the failure is swallowed and the
    // platform keyboard is still shown.
    runCatching {
        focusRequesterState.requestFocus()
        focusRequesterState.captureFocus()
        controller?.show()
    }
    Uni.showKeyboard("")
}

private fun runAndHide(
    action: () -> Unit,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager
) {
    hideInput(controller, focusManager)
    action()
}

private fun LazyListScope.populateBookList(
    bookTypeColor: Color,
    fontColor: Color,
    booksState: MutableState<List<Book>>,
    itemBgColor: Color,
    selectedColor: Color,
    itemBorderColor: Color,
    itemTextColor: Color,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    selectedBookIdsState: MutableState<List<Long>>
) {
    item {
        OverviewHeader(bookTypeColor, fontColor)
    }
    // Items are keyed by the book so selection and scroll state follow each book when the list
    // changes.
    items(
        books(booksState),
        key = { book -> bookKey(book) }
    ) { book ->
        BookItem(
            book = book,
            itemBgColor = itemBgColor,
            selectedColor = selectedColor,
            fontColor = fontColor,
            itemBorderColor = itemBorderColor,
            itemTextColor = itemTextColor,
            controller = controller,
            focusManager = focusManager,
            selectedBookIdsState = selectedBookIdsState
        )
    }
    item {
        BookFooter()
    }
}
