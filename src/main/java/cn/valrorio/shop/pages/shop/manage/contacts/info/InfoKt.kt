package cn.valrorio.shop.pages.shop.manage.contacts.info

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger

private val EMPTY_ON_BACK: () -> Unit = { Unit }

private val EMPTY_ON_CHANGE_TYPE: (String, Map<String, Any?>) -> Unit = { _, _ -> Unit }

private fun readTypeState(state: MutableState<String>): String =
    state.value

private fun readShopState(state: MutableState<Shop?>): Shop? =
    state.value

private fun readContactInfoState(state: MutableState<ContactInfoModel>): ContactInfoModel =
    state.value

private fun readBookListState(state: MutableState<List<BookSummary>>): List<BookSummary> =
    state.value

private fun readBookContactsState(state: MutableState<List<BookContactsSnapshot>>): List<BookContactsSnapshot> =
    state.value

private fun readFlagState(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlagState(state: MutableState<Boolean>, value: Boolean): Unit {
    state.value = value
}

private fun readFlagState2(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlagState2(state: MutableState<Boolean>, value: Boolean): Unit {
    state.value = value
}

// Fills the contact with the signed-in user's profile when the contact has no owner yet
// or already belongs to that user; a custom name is kept.
private fun syncOwnerInfoOnShow(visible: Boolean, contactInfoState: MutableState<ContactInfoModel>): Unit {
    if (visible) {
        val user = userService.getUser()
        val currentUserId = user.userId.takeIf { it > 0L } ?: return
        if (readContactInfoState(contactInfoState).userId > 0L
            && readContactInfoState(contactInfoState).userId != currentUserId
        ) return

        // A name counts as custom only when non-blank and different from the stored nickname. For
        // example, name "Front desk" with nickname "Li" is kept, while a blank name or one equal
        // to "Li" takes the new nickname.
        val isHidden = readContactInfoState(contactInfoState).name.isNotBlank()
            && readContactInfoState(contactInfoState).name != readContactInfoState(contactInfoState).nickname
        val nextNickname = user.nickname
        writeContactInfoState(
            contactInfoState,
            readContactInfoState(contactInfoState).copy(
                nickname = nextNickname,
                name = if (isHidden) readContactInfoState(contactInfoState).name else nextNickname,
                phone = user.phone,
                portraitUrl = user.portraitUrl
            )
        )
    }
}

private suspend fun loadContext(
    params: Map<String, Any?>,
    typeState: MutableState<String>,
    contactInfoState: MutableState<ContactInfoModel>,
    shopState: MutableState<Shop?>
): Unit {
    writeTypeState(typeState, params["type"].asString(readTypeState(typeState)))
    // The contact is replaced only when an info value is present.
    params["info"]?.let { raw ->
        writeContactInfoState(contactInfoState, parseContactInfo(raw))
    }
    // Shop precedence is the passed shop, then the shop already held, then the current shop.
    val resolvedShop = (params["shop"] as? Shop) ?: readShopState(shopState) ?: shopService.getCurrentShop()
    writeShopState(shopState, resolvedShop)
}

private suspend fun loadBookList(
    booksState: MutableState<List<BookSummary>>,
    logger: Logger
): Unit {
    try {
        val currentUserId = userService.getRuntimeUserId()
        val books = bookService.getBookList()
            .filter { currentUserId <= 0L || it.userId == currentUserId }
            .map { book -> BookSummary(bookId = book.bookId) }
            .filter { it.bookId > 0L }
        writeBookListState(booksState, books)
    } catch (t: Throwable) {
        logger.error("[MinishopContactInfo] loadBookList error", t.message.orEmpty())
        // On failure the list is emptied rather than left holding the previous books.
        writeBookListState(booksState, emptyList())
    }
}

private suspend fun refreshBookContacts(
    contactInfoState: MutableState<ContactInfoModel>,
    bookContactsState: MutableState<List<BookContactsSnapshot>>,
    booksState: MutableState<List<BookSummary>>,
    logger: Logger
): Unit {
    // A contact with no owner has no snapshots, so stale ones from an earlier contact are cleared.
    if (readContactInfoState(contactInfoState).userId <= 0L) {
        writeBookContactsState(bookContactsState, emptyList())
        return
    }

    val snapshots = mutableListOf<BookContactsSnapshot>()
    // A book whose contacts fail to load is logged and skipped, so the snapshot list can hold
    // fewer entries than the book list.
    readBookListState(booksState).forEach { book ->
        try {
            snapshots.add(
                BookContactsSnapshot(
                    bookId = book.bookId,
                    contactUserIds = bookService.getBookContacts(book.bookId)
                        .mapNotNull { contact -> contact["userId"].asLong().takeIf { it > 0L } }
                )
            )
        } catch (t: Throwable) {
            logger.error("[MinishopContactInfo] refresh book contacts error", t.message.orEmpty())
        }
    }
    writeBookContactsState(bookContactsState, snapshots)
}
