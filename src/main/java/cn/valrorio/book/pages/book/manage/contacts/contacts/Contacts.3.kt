package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loading code for the contacts page: fetches the contact lists and the apply list
// and sends the results to the page state.
private suspend fun initContacts(
    logger: Logger,
    bookId: MutableLongState,
    activeContacts: MutableState<List<ContactItemState>>,
    inactiveContacts: MutableState<List<ContactItemState>>,
    showLoading: Boolean
) {
    if (bookIdOf(bookId) <= 0L) return
    if (showLoading) Uni.showLoading("加载中")
    try {
        val activeMaps = withContext(Dispatchers.IO) { getBookService().getBookContacts(bookIdOf(bookId)) }
        val activeList = activeMaps.map { it.toContactItemState() }
        val inactiveMaps = withContext(Dispatchers.IO) { getBookService().getNotactiveContacts(bookIdOf(bookId)) }
        val inactiveList = inactiveMaps.map { it.toContactItemState() }
        // Both lists are set only after both fetches succeed, so a failure in either fetch leaves
        // the page's previous lists in place.
        setActiveContacts(activeContacts, activeList)
        setInactiveContacts(inactiveContacts, inactiveList)
    } catch (e: Exception) {
        logger.error("[BookManageContactsContactsPage] init contacts error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Hide only when this call showed the loader; runs on failure too.
        if (showLoading) {
            Uni.hideLoading()
        }
    }
}

private suspend fun loadApplyList(
    logger: Logger,
    bookId: MutableLongState,
    applyState: MutableState<List<ContactApplyItemState>>,
    contactBook: ContactBookState
) {
    // Non-root or non-positive id clears the list, so no stale applies remain.
    if (!contactBook.isRoot() || bookIdOf(bookId) <= 0L) {
        setApplyList(applyState, emptyList())
        return
    }
    val applyList = try {
        val maps = withContext(Dispatchers.IO) { getBookService().getApplyList(bookIdOf(bookId)) }
        maps.map { it.toContactApplyItemState() }
    } catch (e: Exception) {
        logger.error("[BookManageContactsContactsPage] load apply list error", e.message ?: "")
        // A failed fetch clears the list, with no toast, unlike contacts.
        emptyList()
    }
    setApplyList(applyState, applyList)
}
