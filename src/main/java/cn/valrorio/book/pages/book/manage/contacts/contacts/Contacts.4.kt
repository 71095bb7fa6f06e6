package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

// -------------------- 状态 --------------------
internal fun bookIdOf(state: MutableLongState): Long = state.longValue

private fun bookStateOf(state: MutableState<ContactBookState>): ContactBookState = state.value

private fun contactsOf(state: MutableState<List<ContactItemState>>): List<ContactItemState> = state.value

private fun isLoadingFlag(state: MutableState<Boolean>): Boolean = state.value

private suspend fun loadBook(state: MutableLongState): ContactBookState {
    return runCatching { state.longValue.fetchContactBook() }
        .onFailure { Uni.showFailToast("账本详情：${it.message}") }
        .getOrDefault(ContactBookState())
}

private suspend fun refreshBookPermissions(
    state: MutableLongState,
    book: ContactBookState,
): ContactBookState {
    // Custom permissions apply only when this flag is 1; otherwise the book is returned unchanged.
    if (book.allowCustomPermission != 1) return book

    // Uses the book's user id if positive, else the owner info; if neither yields a positive id,
    // the refresh is skipped.
    val myUserId = book.myUserId.takeIf { it > 0L } ?: utilsUnstable.fetchOwnerInfo()?.userId ?: 0L
    if (myUserId <= 0L) return book

    return runCatching { state.longValue.fetchUserPermission(myUserId) }
        .fold(onSuccess = { permission ->
            val fallbackRole = book.bookRole.ifBlank {
                when (permission.role) {
                    3 -> "管理员"
                    1 -> "记账人"
                    else -> "查账人"
                }
            }
            book.copy(
                bookRole = fallbackRole,
                addDoc = permission.applyDoc,
                modifyDoc = permission.modifyDoc,
                secretAmount = permission.secretAmount,
                secretMember = permission.secretMember,
                exportAccount = if (permission.security == 0) 1 else 0,
                viewCapital = if (permission.security == 0) 1 else 0,
                searchDoc = if (permission.security == 0) 1 else 0,
            )
        }, onFailure = { book })
}

private suspend fun initContacts(
    logger: Logger,
    state: MutableLongState,
    state1: MutableState<List<ContactItemState>>,
    state2: MutableState<List<ContactItemState>>,
    showLoading: Boolean,
) {
    if (bookIdOf(state) <= 0L) return
    // Only the first page of 500 is fetched. On failure, both lists are set empty.
    val data = runCatching { state.longValue.fetchContacts(cpage = 1, size = 500) }
        .onFailure(logger::e)
        .getOrDefault(emptyList())
    state1.value = data
    state2.value = data
}

private suspend fun loadApplyList(
    logger: Logger,
    state: MutableLongState,
    state1: MutableState<List<ContactApplyItemState>>,
    book: ContactBookState,
) {
    val myUserId = book.myUserId.takeIf { it > 0L } ?: book.userId.takeIf { it > 0L } ?: 0L
    // Without a user id or manage rights, the list is cleared so a stale one isn't shown.
    if (myUserId <= 0L || book.manageMember != 1) {
        state1.value = emptyList()
        return
    }
    val bookId = bookIdOf(state)
    if (bookId <= 0L) return
    val data = runCatching { bookId.fetchApplyList(relateUserId = myUserId, size = 500) }
        .onFailure(logger::e)
        .getOrDefault(emptyList())
    state1.value = data
}

internal suspend fun initPageData(
    navigateBack: () -> Unit,
    state: MutableLongState,
    state1: MutableState<Boolean>,
    state2: MutableState<Boolean>,
    state3: MutableState<ContactBookState>,
    state4: MutableState<List<ContactItemState>>,
    logger: Logger,
    state5: MutableState<List<ContactItemState>>,
    state6: MutableState<List<ContactApplyItemState>>,
    showLoading: Boolean,
) {
    // Skip when there is no book yet or a load is already running
    if (bookIdOf(state) <= 0L || isLoadingFlag(state1)) return
    setLoadingFlag(state1, true)
    setPendingFlag(state2, showLoading)
    try {
        val book = loadBook(state)
        if (book.bookId <= 0L) {
            Uni.showFailToast("账本信息异常")
            navigateBack()
            return
        }
        setBookState(state3, book)
        initContacts(logger, state, state4, state5, showLoading && contactsOf(state4).isEmpty())
        // Book state is published twice: first unrefreshed, so the page fills early, then with
        // permissions applied. If the refresh fails, the unrefreshed book stays.
        val refreshed = refreshBookPermissions(state, book)
        setBookState(state3, refreshed)
        loadApplyList(logger, state, state6, refreshed)
    } finally {
        setPendingFlag(state2, false)
        setLoadingFlag(state1, false)
    }
}

private fun goCreateDoc(
    navigateTo: (String, Map<String, Any>) -> Unit,
    state: MutableState<ContactBookState>,
    state1: MutableLongState,
    item: ContactItemState,
) {
    // Creating needs a positive user id plus the "管理员" role or modifyDoc.
    if (item.userId > 0L && (bookStateOf(state).bookRole == "管理员" || bookStateOf(state).modifyDoc)) {
        navigateTo(
            "pages/book/manage/contacts/record/create/create",
            mapOf("info" to item.toRouteMap(), "bookId" to bookIdOf(state1)),
        )
        return
    }
    showAlert("您暂无权限新建人事档案！如有需要请联系账本管理员给您开通权限")
}

private fun setBookState(state: MutableState<ContactBookState>, book: ContactBookState) {
    state.value = book
}

private fun setLoadingFlag(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun setPendingFlag(state: MutableState<Boolean>, pending: Boolean) {
    state.value = pending
}
