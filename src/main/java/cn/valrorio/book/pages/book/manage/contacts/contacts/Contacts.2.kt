package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun readBookId(state: MutableLongState): Long = state.longValue

private fun readContactList(state: MutableState<List<ContactItemState>>): List<ContactItemState> = state.value

private fun readOtherContactList(state: MutableState<List<ContactItemState>>): List<ContactItemState> = state.value

private fun readUpdatedAt(state: MutableLongState): Long = state.longValue

private fun showAlert(message: String) {
    Uni.showModal(content = message, showCancel = false)
}

private fun patchContactAlias(
    contactsState: MutableState<List<ContactItemState>>,
    allContactsState: MutableState<List<ContactItemState>>,
    targetUserId: Long,
    alias: String,
): Boolean {
    if (targetUserId <= 0L) return false
    // True when either list held the user id; both lists are always rewritten.
    var patched = false
    writeContactList(contactsState, readContactList(contactsState).map { item ->
        if (item.userId == targetUserId) {
            patched = true
            item.withAlias(alias)
        } else {
            item
        }
    })
    writeOtherContactList(allContactsState, readOtherContactList(allContactsState).map { item ->
        if (item.userId == targetUserId) {
            patched = true
            item.withAlias(alias)
        } else {
            item
        }
    })
    return patched
}

private fun applyAliasPayload(
    bookIdState: MutableLongState,
    lastAliasUpdatedAtState: MutableLongState,
    contactsState: MutableState<List<ContactItemState>>,
    allContactsState: MutableState<List<ContactItemState>>,
    payload: Any?,
) {
    val data = payload.asMap() ?: return
    // A zero or missing bookId, or no current book id, lets the payload through.
    val bookId = data["bookId"].asLong()
    // Payloads that belong to another book are ignored.
    if (bookId > 0L && readBookId(bookIdState) > 0L && bookId != readBookId(bookIdState)) return
    // targetId is read first, with userId passed as its fallback value.
    val userId = data["targetId"].asLong(data["userId"].asLong())
    val alias = data["alias"].asString(data["userAlias"].asString())
    val updatedAt = data["updatedAt"].asLong()
    // Only strictly newer stamps apply, so repeated or out-of-order payloads are dropped: with 200
    // already applied, stamps 150 or 200 are ignored and 201 is taken.
    if (userId <= 0L || updatedAt <= 0L || updatedAt <= readUpdatedAt(lastAliasUpdatedAtState)) return
    // The stamp advances before patching, so it moves forward even when no listed contact has this
    // user id.
    writeUpdatedAt(lastAliasUpdatedAtState, updatedAt)
    patchContactAlias(contactsState, allContactsState, userId, alias)
}

private fun applyDeletedContactPayload(
    bookIdState: MutableLongState,
    contactsState: MutableState<List<ContactItemState>>,
    allContactsState: MutableState<List<ContactItemState>>,
    payload: Any?,
) {
    val data = payload.asMap() ?: return
    val bookId = data["bookId"].asLong()
    // Payloads that belong to another book are ignored.
    if (bookId > 0L && readBookId(bookIdState) > 0L && bookId != readBookId(bookIdState)) return
    val deletedUserId = data["deletedUserId"].asLong()
    val deletedPhone = data["deletedPhone"].asString().trim()
    if (deletedUserId <= 0L && deletedPhone.isBlank()) return
    fun matchDeleted(item: ContactItemState): Boolean {
        // A user id takes precedence; a phone match only removes contacts without a user id,
        // comparing trimmed phones.
        return if (deletedUserId > 0L) item.userId == deletedUserId
        else item.userId <= 0L && item.phone.trim() == deletedPhone
    }
    writeContactList(contactsState, readContactList(contactsState).filterNot(::matchDeleted))
    writeOtherContactList(allContactsState, readOtherContactList(allContactsState).filterNot(::matchDeleted))
}

private suspend fun loadBook(bookIdState: MutableLongState): ContactBookState {
    val entity = withContext(Dispatchers.IO) {
        bookService.getBookById(readBookId(bookIdState))
    }
    // A missing book yields a default state instead of null.
    return entity?.toContactBookState() ?: ContactBookState()
}

private suspend fun refreshBookPermissions(bookIdState: MutableLongState, fallback: ContactBookState): ContactBookState {
    val entity = withContext(Dispatchers.IO) {
        bookService.refreshPermissions(readBookId(bookIdState))
    }
    // A null refresh result keeps the caller's state.
    return entity?.toContactBookState() ?: fallback
}
