/*
 * Passes every argument unchanged, by name, to refreshOnShowData, so this refresh shares its
 * logic, the caller's role flag and the shared state it updates.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.info

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

private suspend fun contactsInitRefresh(
    isRoleOwner: Boolean,
    info: MutableState<ContactInfoModel>,
    books: MutableState<List<BookSummary>>,
    logger: Logger,
    bookSnapshots: MutableState<List<BookContactsSnapshot>>
) {
    refreshOnShowData(
        isRoleOwner = isRoleOwner,
        info = info,
        books = books,
        logger = logger,
        bookSnapshots = bookSnapshots
    )
}
